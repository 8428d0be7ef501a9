/*
 * Compiles one Java source string into classes.dex under the app's files directory with javac and
 * dx, and reports each stage to a callback on the main thread. javacCompile stores the code and
 * starts a chain of messages on one worker thread: check the android jar, wipe and recreate the
 * project folders, trial-compile the code as Default.java, work out the main class name, then
 * recompile under that name and dex the classes. Each step queues the next only when it succeeds,
 * so steps never overlap. They share mCode, mMainClassName, the error counters and the output
 * buffer.
 */
package coding.yu.javacompiler.helper;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import coding.yu.javacompiler.helper.compile.DexTool;
import coding.yu.javacompiler.helper.compile.Javac;
import coding.yu.javacompiler.utils.FileUtils;
import com.android.dx.cf.direct.DirectClassFile;
import com.android.dx.cf.direct.StdAttributeFactory;
import com.android.dx.cf.iface.Method;
import com.android.dx.cf.iface.MethodList;
import com.android.dx.rop.code.AccessFlags;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticListener;

/**
 * @description: java code compiler.
 */
public class JavacCompilerHelper {

    private static final String TAG = "JavacCompilerHelper";
    private static final String PROJECT_DIR = "DefaultProject";
    private static final String DEFAULT_CODE_FILE = "Default.java";
    private static final String SUFFIX_JAVA = ".java";
    private static final String DEFAULT_DEX_NAME = "classes.dex";

    /**
     * Created by the first getInstance call; later calls return it and ignore their context
     * argument.
     */
    private static JavacCompilerHelper sInstance;

    /**
     * Started in the constructor and never quit, so the one worker thread lives as long as the
     * singleton and runs every compile step in order.
     */
    private final HandlerThread mHandlerThread;
    private final H mWorkerHandler;
    private final Handler mUIHandler;
    private String mCode;
    private JavacCompileCallback mCallback;
    private Context mContext;
    private String mProjectRootPath;
    private String mProjectSrcPath;
    private String mProjectClsPath;
    private String mProjectDexPath;
    private String mProjectTmpPath;
    /**
     * Number of ERROR diagnostics seen in the trial compile of Default.java; it is compared with 1
     * to tell a file-name-only failure from a real one.
     */
    private int mDefaultCodeErrorCount = 0;
    /**
     * Set either from the public-class diagnostic text or by scanning the trial-compiled class
     * files, then used as the source file name and passed to onCompileSucceed.
     */
    private String mMainClassName;
    private boolean mBuildDefaultCodeFailedByPublic = false;
    /**
     * Collects the compiler's text output through mPrintWriter; it is reset at the start of each
     * compile request, and failure messages are built from the bytes it holds.
     */
    private ByteArrayOs2Is mOutputStream = new ByteArrayOs2Is();
    private PrintWriter mPrintWriter = new PrintWriter(mOutputStream);

    private JavacCompilerHelper(Context context) {
        // Only the application context is kept, because the singleton outlives any activity that
        // calls getInstance.
        mContext = context.getApplicationContext();
        mHandlerThread = new HandlerThread("JavacCompilerThread");
        mHandlerThread.start();
        mWorkerHandler = new H(mHandlerThread.getLooper());
        mUIHandler = new Handler(Looper.getMainLooper());

        // All project folders sit under the app's private files directory, so their paths are
        // rebuilt from it and need no external storage.
        mProjectRootPath = mContext.getFilesDir().getAbsolutePath() + "/" + PROJECT_DIR;
        mProjectSrcPath = mProjectRootPath + "/src";
        mProjectClsPath = mProjectRootPath + "/cls";
        mProjectDexPath = mProjectRootPath + "/dex";
        mProjectTmpPath = mProjectRootPath + "/tmp";
    }

    public static JavacCompilerHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new JavacCompilerHelper(context);
        }
        return sInstance;
    }

    /**
     * @return the absolute path of the dex target.
     */
    public String getProjectDexTargetPath() {
        return mProjectDexPath + "/" + DEFAULT_DEX_NAME;
    }

    public void setJavacCallback(JavacCompileCallback callback) {
        mCallback = callback;
    }

    /**
     * Returns at once; results arrive later through the callback. The callback must be set before
     * this call, because every stage calls it without a null check.
     */
    public void javacCompile(String code) {
        mCode = code;
        mWorkerHandler.sendEmptyMessage(H.MSG_CHECK_LOCAL_COMPILE);
    }

    private void checkLocalCompileModel() {
        //init field
        mDefaultCodeErrorCount = 0;
        mMainClassName = null;
        mBuildDefaultCodeFailedByPublic = false;
        mOutputStream.reset();
        final File jarFile = new File(AndroidJarInstallHelper.getInstance(mContext).getAndroidJarPath());
        // The jar check and its callback run on the main thread; only on success is MSG_MKDIR sent
        // back to the worker, so a missing android jar ends the chain here.
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (jarFile.exists() && jarFile.isFile()) {
                    mCallback.onCheckJavacSucceed();
                    mWorkerHandler.sendEmptyMessage(H.MSG_MKDIR);
                } else {
                    mCallback.onCheckJavacFailed();
                }
            }
        });
    }

    private void makeDefaultDir() {
        File root = new File(mProjectRootPath);
        File src = new File(mProjectSrcPath);
        File cls = new File(mProjectClsPath);
        File dex = new File(mProjectDexPath);
        File tmp = new File(mProjectTmpPath);

        // Wipes the whole project tree first, so class files from an earlier run cannot be picked
        // up by the tmp scan in findExeClassName or dexed again.
        FileUtils.deleteAllFiles(root);//clear

        root.mkdirs();
        src.mkdirs();
        cls.mkdirs();
        dex.mkdirs();
        tmp.mkdirs();

        // The next step is queued before onReadyCompile is posted, but the two run on different
        // threads, so the callback may arrive while the trial compile is already running.
        mWorkerHandler.sendEmptyMessage(H.MSG_BUILD_DEFAULT_CODE);
        mUIHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onReadyCompile();
                    }
                }
        );
    }

    /**
     * Compile briefly code to verify that the code is correct,
     * Note: You can get the class name of the main entry from the error message caused by compilation.
     */
    private void buildDefaultCode(String code) {
        File defaultCodeFile = new File(mProjectTmpPath, DEFAULT_CODE_FILE);
        try {
            FileUtils.writeString2File(defaultCodeFile.getAbsolutePath(), code);
            // The trial compile writes into tmp, away from cls, and its diagnostics go to the
            // listener below rather than to the text buffer.
            int result = compile(defaultCodeFile.getAbsolutePath(), mProjectTmpPath, new DiagnosticListener() {
                @Override
                public void report(Diagnostic diagnostic) {
                    if (diagnostic == null) return;
                    Diagnostic.Kind kind = diagnostic.getKind();
                    // Only ERROR diagnostics are counted; warnings and notes do not stop the
                    // build.
                    if (kind.compareTo(Diagnostic.Kind.ERROR) == 0) {
                        mDefaultCodeErrorCount++;
                        //compiler.err.class.public.should.be.in.file
                        if ("compiler.err.class.public.should.be.in.file".equals(diagnostic.getCode())) {
                            String msg = diagnostic.getMessage(null);
                            if (msg == null) return;
                            if (msg.contains("should be declared in a file named")) {
                                String[] msgs = msg.split(" ");
                                // The message must split into at least three words, so msgs[1]
                                // exists when the class name is read.
                                int difference = 2;
                                if (msgs.length <= difference) {
                                    return;
                                }
                                //class Main is public should be declared in a file named Main.java
                                //class Error is public should be declared in a file named Error.java
                                if (msgs[0].equals("class")) { //get className
                                    // For "class Main is public, should be declared in a file
                                    // named Main.java", splitting on spaces gives msgs[1] =
                                    // "Main", which becomes the main class name.
                                    mMainClassName = msgs[1].trim();
                                    mBuildDefaultCodeFailedByPublic = true;
                                }
                            }
                        }
                    }
                }
            });

            //no error message, or only the public class file name error. That means that the user code is right. Then find the executable class.
            if (result == 0
                    || (mBuildDefaultCodeFailedByPublic && mDefaultCodeErrorCount == 1)) {
                mWorkerHandler.sendEmptyMessage(H.MSG_FIND_EXE_CLASS);
            } else {
                // Compiles the same file a second time with the writer, only to capture the
                // compiler's text output for the failure message; its return value is not used.
                compile(defaultCodeFile.getAbsolutePath(), mProjectTmpPath, mPrintWriter);
                // getBuf returns the whole internal array, which may be longer than the data, so
                // only size() bytes are copied before the array is handed to the main thread.
                final byte[] bytes = new byte[mOutputStream.size()];
                System.arraycopy(mOutputStream.getBuf(), 0, bytes, 0, mOutputStream.size());
                mUIHandler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                mCallback.onCompileFailed(new String(bytes));
                            }
                        }
                );
            }
        } catch (final IOException e) {
            mUIHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Appending "" turns a null exception message into the text "null"
                            // instead of passing null to the callback.
                            mCallback.onCompileFailed(e.getMessage() + "");
                        }
                    }
            );
        }
    }

    private void findExeClassName() {
        // When the diagnostic already named the public class, the tmp scan is skipped. In that
        // case the trial compile had an error, so tmp may hold no class files.
        if (!TextUtils.isEmpty(mMainClassName)) {
            mWorkerHandler.sendEmptyMessage(H.MSG_FULL_REBUILD_BY_NEW_FILE);
            return;
        }
        File tmp = new File(mProjectTmpPath);
        File[] list = tmp.listFiles();
        List<File> fileList = new ArrayList<>(Arrays.asList(list));
        List<File> tmpRemove = new ArrayList<>();
        for (int i = 0; i < fileList.size(); i++) {
            File file = fileList.get(i);
            // Names with "$" are nested or anonymous classes, and the copied source file is not a
            // class, so neither can be the entry class.
            if (file.getName().contains("$")) {
                tmpRemove.add(file);
            }
            if (file.getName().equals(DEFAULT_CODE_FILE)) {
                tmpRemove.add(file);
            }
        }
        fileList.removeAll(tmpRemove);
        if (fileList.isEmpty()) {
            mUIHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            mCallback.onCompileFailed("Not found the executable class");
                        }
                    }
            );
        } else if (fileList.size() == 1) {
            // With a single top-level class, its file name without the extension is the main
            // class, e.g. "Foo.class" gives "Foo".
            mMainClassName = fileList.get(0).getName().split("\\.")[0];
            mWorkerHandler.sendEmptyMessage(H.MSG_FULL_REBUILD_BY_NEW_FILE);
        } else {
            //more classes: the first one that declares main is the main class
            mMainClassName = fileList.get(0).getName().split("\\.")[0];
            for (File file : fileList) {
                if (hasMainMethod(file)) {
                    mMainClassName = file.getName().split("\\.")[0];
                    break;
                }
            }
            mWorkerHandler.sendEmptyMessage(H.MSG_FULL_REBUILD_BY_NEW_FILE);
        }
    }

    /**
     * @return whether the class file declares public static void main(String[]).
     */
    private boolean hasMainMethod(File classFile) {
        // The whole class file is read into memory, with its length narrowed to int, before dx
        // parses it.
        byte[] bytes = new byte[(int) classFile.length()];
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(classFile));
            try {
                in.readFully(bytes);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return false;
        }
        DirectClassFile cf = new DirectClassFile(bytes, classFile.getName(), false);
        // Sets the standard attribute factory that dx uses when the class bytes are parsed.
        cf.setAttributeFactory(StdAttributeFactory.THE_ONE);
        MethodList methods = cf.getMethods();
        // Both bits must be set: a method that is static but not public, or public but not static,
        // fails the mask test below.
        int mainFlags = AccessFlags.ACC_PUBLIC | AccessFlags.ACC_STATIC;
        for (int i = 0; i < methods.size(); i++) {
            Method method = methods.get(i);
            // Matches only the name main with one String array parameter and a void return, so
            // overloads such as main(int) are ignored.
            if ("main".equals(method.getName().getString())
                    && "([Ljava/lang/String;)V".equals(method.getDescriptor().getString())
                    && (method.getAccessFlags() & mainFlags) == mainFlags) {
                return true;
            }
        }
        return false;
    }

    /**
     * full dex only solution
     */
    private void fullRebuildByNewFile() {
        // The source file is named after the main class, so a public class now matches its file
        // name and javac accepts it.
        File codeFile = new File(mProjectSrcPath, mMainClassName + SUFFIX_JAVA);
        try {
            FileUtils.writeString2File(codeFile.getAbsolutePath(), mCode);
            // The output is copied whether or not the build fails, but it is shown only on
            // failure.
            final int result = compile(codeFile.getAbsolutePath(), mProjectClsPath, mPrintWriter);
            final byte[] bytes = new byte[mOutputStream.size()];
            System.arraycopy(mOutputStream.getBuf(), 0, bytes, 0, mOutputStream.size());
            if (result != 0) {
                mUIHandler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                mCallback.onCompileFailed(new String(bytes));
                            }
                        }
                );
            } else {
                // Dexing runs synchronously on the worker thread before the result is posted. The
                // dex folder was emptied at the start, so a dex file there comes from this build.
                dexBuildClasses(mProjectClsPath, mProjectDexPath);
                // Success is judged by whether classes.dex exists after dx returns, not by any
                // result code from dx.
                final boolean dexed = new File(getProjectDexTargetPath()).isFile();
                mUIHandler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (dexed) {
                                    mCallback.onCompileSucceed(mMainClassName);
                                } else {
                                    mCallback.onCompileFailed("dx failed, " + DEFAULT_DEX_NAME + " was not written");
                                }
                            }
                        }
                );
            }
        } catch (final IOException e) {
            mUIHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            mCallback.onCompileFailed(e.getMessage() + "");
                        }
                    }
            );
        }
    }

    /**
     * compile classs
     *
     * @param inputFile
     * @param outputDir
     */
    private int compile(String inputFile, String outputDir) {
        // The class path is the current directory plus the android jar, joined with ':' as the
        // path separator; -d sends class files to outputDir.
        String jarPath = AndroidJarInstallHelper.getInstance(mContext).getAndroidJarPath();
        String[] args = {
                "-verbose",
                "-cp",
                ".:" + jarPath,
                "-d",
                outputDir,
                inputFile
        };
        // Callers treat a return value of 0 as a successful compile.
        return Javac.compile(args);
    }

    private int compile(String inputFile, String outputDir, DiagnosticListener listener) {
        String jarPath = AndroidJarInstallHelper.getInstance(mContext).getAndroidJarPath();
        String[] args = {
                "-verbose",
                "-cp",
                ".:" + jarPath,
                "-d",
                outputDir,
                inputFile
        };
        return Javac.compile(args, listener);
    }

    private int compile(String inputFile, String outputDir, PrintWriter writer) {
        String jarPath = AndroidJarInstallHelper.getInstance(mContext).getAndroidJarPath();
        String[] args = {
                "-verbose",
                "-cp",
                ".:" + jarPath,
                "-d",
                outputDir,
                inputFile
        };
        return Javac.compile(args, writer);
    }

    private void dexBuildClasses(String inputDir, String outputDir) {
        // dx reads every class file under inputDir and writes its output into outputDir;
        // fullRebuildByNewFile then looks there for classes.dex.
        String[] args = {
                "--dex",
                "--verbose",
                "--no-strict",
                "--output=" + outputDir,
                inputDir
        };
        DexTool.main(args);
    }

    public interface JavacCompileCallback {
        void onCheckJavacFailed();

        void onCheckJavacSucceed();

        void onReadyCompile();

        void onCompileFailed(String msg);

        /**
         * @param mainClassName main class name
         */
        void onCompileSucceed(String mainClassName);
    }

    /**
     * Runs each compile step on the worker looper; each step sends the next message, so the stages
     * run one after another on that one thread.
     */
    class H extends Handler {

        static final int MSG_CHECK_LOCAL_COMPILE = 1000;
        static final int MSG_MKDIR = 1001;
        static final int MSG_BUILD_DEFAULT_CODE = 1002;
        static final int MSG_FIND_EXE_CLASS = 1003;
        static final int MSG_FULL_REBUILD_BY_NEW_FILE = 1004;

        private H(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_CHECK_LOCAL_COMPILE) {
                checkLocalCompileModel();
            }
            if (msg.what == MSG_MKDIR) {
                makeDefaultDir();
            }
            if (msg.what == MSG_BUILD_DEFAULT_CODE) {
                buildDefaultCode(mCode);
            }
            if (msg.what == MSG_FIND_EXE_CLASS) {
                findExeClassName();
            }
            if (msg.what == MSG_FULL_REBUILD_BY_NEW_FILE) {
                fullRebuildByNewFile();
            }
        }
    }

    /**
     * A byte output stream that exposes its internal buffer. Callers must copy or read only the
     * first size() bytes of getBuf.
     */
    public class ByteArrayOs2Is extends ByteArrayOutputStream {

        public ByteArrayOs2Is() {
            super(1024);
        }

        public ByteArrayOs2Is(int size) {
            super(size);
        }

        public synchronized InputStream asInputStream() {
            // The stream reads the live buffer up to the current count without copying it, so
            // later writes past that count are not seen.
            return new ByteArrayInputStream(buf, 0, count);
        }

        public synchronized byte[] getBuf() {
            return buf;
        }
    }
}
