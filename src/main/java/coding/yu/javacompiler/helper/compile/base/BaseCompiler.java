/*
 * Base for compilers that keeps the shared HTTP client, result callback and compiler info;
 * subclasses implement compile and getCompilerInfo.
 */
package coding.yu.javacompiler.helper.compile.base;

import okhttp3.OkHttpClient;

public abstract class BaseCompiler implements ICompiler {

    protected static final String REPORT_COMPILE_SUCCEED = "compile_succeed";
    protected static final String REPORT_COMPILE_FAILED_DUE_TO_SERVER = "compile_failed_due_to_server";
    protected static final String REPORT_COMPILE_FAILED_DUE_TO_CLIENT = "compile_failed_due_to_client";
    protected OkHttpClient mClient;
    protected ICompileResult mCompileResult;
    protected CompilerInfo mCompilerInfo;

    public BaseCompiler(OkHttpClient client) {
        mClient = client;
        // getCompilerInfo runs here, before subclass field initializers, so overrides must not
        // rely on subclass fields.
        mCompilerInfo = getCompilerInfo();
    }
}
