/*
 * Contract for compiling source with given input, reporting through a callback.
 */
package coding.yu.javacompiler.helper.compile.base;

public interface ICompiler {
    void compile(String source, String input, ICompileResult result);

    CompilerInfo getCompilerInfo();
}
