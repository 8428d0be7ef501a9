/*
 * Sends Java source and optional stdin to a remote run service in a single multipart form field
 * and reports the result through the callback passed to compile. The request is enqueued on the
 * shared OkHttp client, so the callback methods run on an OkHttp worker thread, not the caller's.
 * getCompilerInfo builds the name and endpoint once and caches them. Each outcome is also counted
 * as a statistics event, tagged with the class name and one of three report keys.
 */
package coding.yu.javacompiler.helper.compile;

import android.text.TextUtils;

import coding.yu.javacompiler.helper.compile.base.BaseCompiler;
import coding.yu.javacompiler.helper.compile.base.CompilerInfo;
import coding.yu.javacompiler.helper.compile.base.ICompileResult;
import coding.yu.javacompiler.utils.Timestamp;

import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AnyCodesCompiler extends BaseCompiler {
    private final static String URL_CODE_SEND = "http://www.anycodes.cn/web/cgi-bin/run.php";

    public AnyCodesCompiler(OkHttpClient client) {
        super(client);
    }

    @Override
    public CompilerInfo getCompilerInfo() {
        // Built lazily on first call and then reused, so the name and URL are fixed for the life
        // of this object.
        if (mCompilerInfo == null) {
            mCompilerInfo = new CompilerInfo();
            mCompilerInfo.setName(getClass().getSimpleName());
            mCompilerInfo.setUrl(URL_CODE_SEND);
        }
        return mCompilerInfo;
    }

    @Override
    public void compile(String code, String input, final ICompileResult result) {
        mCompileResult = result;

        // command flag sent in front of the request body, depends on whether stdin is given
        String template;
        if (TextUtils.isEmpty(input)) {
            template = "4";
        } else {
            template = "2";
        }
        // The body joins the flag, a timestamp, the code, a fixed header line, the stdin, the
        // language and a second timestamp, each after its own marker. The code and input are
        // inserted as they are, with no escaping.
        String postCode = template + "anycodex_cmd_mesg=anycodex_timestamp=" + Timestamp.getUnixTimestamp()
                + "anycodex_code_mesg=" + code
                + "anycodex_header_mesg=//If you need the sub Class file, then write your code here." + "\n" +
                "anycodex_stdin_mesg=" + input
                + "anycodex_lang_flag=Javaanycodex_time_flag=" + Timestamp.getJavaTimestamp()
                + "\n";

        // Everything travels in one form field named "data".
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("data", postCode);

        Request request = new Request.Builder()
                .url(URL_CODE_SEND)
                .post(builder.build())
                .build();

        mClient.newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(final Call call, final IOException e) {
                        String msg = e.getMessage();
                        // An empty exception message becomes a generic retry hint, and a message
                        // that names the host becomes "Network is unreachable."; any other message
                        // passes through unchanged.
                        if (TextUtils.isEmpty(msg)) {
                            msg = "Compile Error, please try again.";
                        } else if (msg.contains("anycodes")) {
                            msg = "Network is unreachable.";
                        }
                        mCompileResult.onNetworkError(msg);

                        MiStatInterface.recordCountEvent(getClass().getSimpleName(), REPORT_COMPILE_FAILED_DUE_TO_CLIENT);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            String html = response.body().string();
                            // A reply counts as a compile failure only if it contains both
                            // ".java:" and "error". For example, "Main.java:3: error: ';'
                            // expected" goes to onFailed, while plain program output such as
                            // "Hello" goes to onSucceed.
                            if (html.contains(".java:") && html.contains("error")) {
                                mCompileResult.onFailed(html);
                            } else {
                                mCompileResult.onSucceed(html);
                            }
                            // Counted as a success event even when the code failed to compile,
                            // because the server did answer.
                            MiStatInterface.recordCountEvent(getClass().getSimpleName(), REPORT_COMPILE_SUCCEED);
                        } else {
                            // A non-2xx status is reported as a network error carrying the code,
                            // for example a 502 gives "Compile error, code:502".
                            mCompileResult.onNetworkError("Compile error, code:" + response.code());
                            // The body is not read on this path, so the response is closed
                            // explicitly. On the success path, string() reads the body and closes
                            // it.
                            response.close();

                            MiStatInterface.recordCountEvent(getClass().getSimpleName(), REPORT_COMPILE_FAILED_DUE_TO_SERVER);
                        }
                    }
                });
    }
}
