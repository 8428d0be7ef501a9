/*
 * Sends Java source, Base64-encoded, and stdin to a remote compile endpoint as a URL-encoded form,
 * then turns its JSON reply into a success, failure or network-error callback. Like the other
 * compiler, it caches its info lazily, keeps the callback in the inherited field and enqueues the
 * request on the shared OkHttp client, so results arrive on a worker thread. Each outcome is also
 * counted as a statistics event keyed by the class name.
 */
package coding.yu.javacompiler.helper.compile;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import coding.yu.javacompiler.helper.compile.base.BaseCompiler;
import coding.yu.javacompiler.helper.compile.base.CompilerInfo;
import coding.yu.javacompiler.helper.compile.base.ICompileResult;

import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ShucunwangCompiler extends BaseCompiler {
    private final static String URL_CODE_SEND = "http://runcode-api2-ng.shucunwang.com/compile2";
    private final static String CODE_NUM = "8";

    public ShucunwangCompiler(OkHttpClient client) {
        super(client);
    }

    @Override
    public CompilerInfo getCompilerInfo() {
        if (mCompilerInfo == null) {
            mCompilerInfo = new CompilerInfo();
            mCompilerInfo.setName(getClass().getSimpleName());
            mCompilerInfo.setUrl(URL_CODE_SEND);
        }
        return mCompilerInfo;
    }

    @Override
    public void compile(String code, String input, @NonNull final ICompileResult result) {
        // Only the first occurrence is rewritten. For example, "public class Main {" becomes
        // "class Main {", while any later "public class" text stays as it is.
        if (code.contains("public class ")) {
            code = code.replaceFirst("public class ", "class ");
        }
        mCompileResult = result;
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("language", CODE_NUM);
        // getBytes() uses the platform default charset, which is UTF-8 on Android. Base64.DEFAULT
        // wraps the output with line breaks, which the form encoding then escapes.
        builder.add("code", Base64.encodeToString(code.getBytes(), Base64.DEFAULT));
        builder.add("stdin", input);

        Request request = new Request.Builder()
                .addHeader("Origin", "http://www.dooccn.com")
                .addHeader("Referer", "http://www.dooccn.com/c/")
                .addHeader("Accept-Language", "zh-cn")
                .url(URL_CODE_SEND)
                .post(builder.build())
                .build();

        mClient.newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(final Call call, final IOException e) {
                        String msg = e.getMessage();
                        // Both branches yield the same text. Any other exception message reaches
                        // the callback unchanged.
                        if (TextUtils.isEmpty(msg)) {
                            msg = "Network is unreachable";
                        } else if (msg.contains("shucunwang")) {
                            msg = "Network is unreachable";
                        }
                        mCompileResult.onNetworkError(msg);

                        MiStatInterface.recordCountEvent(getClass().getSimpleName(), REPORT_COMPILE_FAILED_DUE_TO_CLIENT);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            String html = response.body().string();
                            try {
                                // JSONObject.get throws JSONException when a key is missing, so a
                                // reply lacking any of the four fields below ends up in the catch
                                // block.
                                JSONObject object = new JSONObject(html);
                                String output = (String) object.get("output");
                                String langId = (String) object.get("langid");
                                String errors = (String) object.get("errors");
                                String time = (String) object.get("time");

                                // A non-empty errors field takes priority over output. For
                                // example, {"errors":"","output":"3",...} calls onSucceed("3"),
                                // while a non-empty errors string calls onFailed with that text.
                                if (!TextUtils.isEmpty(errors)) {
                                    mCompileResult.onFailed(errors);
                                } else {
                                    mCompileResult.onSucceed(output);
                                }
                                // Recorded as a success whenever the reply parsed, whether or not
                                // the code compiled.
                                MiStatInterface.recordCountEvent(getClass().getSimpleName(), REPORT_COMPILE_SUCCEED);
                            } catch (JSONException e) {
                                // A body that is not the expected JSON is reported to the caller
                                // as a network error and counted as a server-side failure.
                                String msg = e.getMessage();
                                if (TextUtils.isEmpty(msg)) {
                                    msg = "JSON parse error";
                                }
                                mCompileResult.onNetworkError(msg);

                                MiStatInterface.recordCountEvent(getClass().getSimpleName(), REPORT_COMPILE_FAILED_DUE_TO_SERVER);
                            }
                        } else {
                            mCompileResult.onNetworkError("Compile error, code:" + response.code());
                            // The body was never read here, so closing the response releases the
                            // connection.
                            response.close();
                            MiStatInterface.recordCountEvent(getClass().getSimpleName(), REPORT_COMPILE_FAILED_DUE_TO_SERVER);
                        }
                    }
                });
    }
}
