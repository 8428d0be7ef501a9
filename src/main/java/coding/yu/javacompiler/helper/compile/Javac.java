package coding.yu.javacompiler.helper.compile;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.DiagnosticListener;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * The in-app javac: runs the compiler in this process with javac's command-line arguments and
 * returns javac's exit code (0 when the code compiled).
 */
public class Javac {

    /**
     * dx reads class files of Java 8 at most, and without string concatenation by invokedynamic.
     */
    private static final String[] RELEASE = {"--release", "8"};

    public static int compile(String[] args) {
        return compile(args, null, null);
    }

    public static int compile(String[] args, DiagnosticListener<? super JavaFileObject> listener) {
        return compile(args, listener, null);
    }

    /**
     * @param writer gets javac's messages, as javac would print them
     */
    public static int compile(String[] args, PrintWriter writer) {
        return compile(args, null, writer);
    }

    private static int compile(String[] args, DiagnosticListener<? super JavaFileObject> listener,
                               PrintWriter writer) {
        List<String> options = new ArrayList<>(Arrays.asList(RELEASE));
        List<File> files = new ArrayList<>();
        for (String arg : args) {
            if (arg.endsWith(".java")) {
                files.add(new File(arg));
            } else {
                options.add(arg);
            }
        }
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // This file manager only names the sources; with none given, the task makes its own and
        // closes it (and the jars it opened) when done.
        StandardJavaFileManager sources = compiler.getStandardFileManager(null, null, null);
        Boolean succeed = compiler.getTask(writer, null, listener, options, null,
                sources.getJavaFileObjectsFromFiles(files)).call();
        if (writer != null) {
            writer.flush();
        }
        return succeed ? 0 : 1;
    }
}
