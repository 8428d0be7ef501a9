/*
 * Callback receiving one compile outcome (success, failure or network error) with a message.
 */
package coding.yu.javacompiler.helper.compile.base;

public interface ICompileResult {
    void onSucceed(String msg);

    void onFailed(String msg);

    void onNetworkError(String msg);
}
