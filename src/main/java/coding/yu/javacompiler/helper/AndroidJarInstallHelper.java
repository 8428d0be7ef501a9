package coding.yu.javacompiler.helper;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs android.jar, the classes that user code is compiled against, from the app's assets
 * into its files folder.
 */
public class AndroidJarInstallHelper {
    private static final String TAG = "AndroidJarInstallHelper";
    private static final String ANDROID_JAR = "android.jar";

    private static AndroidJarInstallHelper sInstance;

    private final Context mContext;
    private final File mJarFile;

    private AndroidJarInstallHelper(Context context) {
        mContext = context.getApplicationContext();
        mJarFile = new File(mContext.getFilesDir(), ANDROID_JAR);
    }

    public static AndroidJarInstallHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AndroidJarInstallHelper(context);
        }
        return sInstance;
    }

    public String getAndroidJarPath() {
        return mJarFile.getAbsolutePath();
    }

    /**
     * Copies the jar on a worker thread when it is not installed yet. The copy is renamed into
     * place when complete, so a half-copied jar is never taken for an installed one.
     */
    public void installIfNeed() {
        if (mJarFile.isFile()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                File tmp = new File(mJarFile.getPath() + ".tmp");
                try {
                    InputStream in = mContext.getAssets().open(ANDROID_JAR);
                    OutputStream out = new FileOutputStream(tmp);
                    try {
                        byte[] buffer = new byte[64 * 1024];
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                        }
                    } finally {
                        in.close();
                        out.close();
                    }
                    tmp.renameTo(mJarFile);
                } catch (IOException e) {
                    Log.e(TAG, "android.jar is not installed", e);
                }
            }
        }, "AndroidJarInstallThread").start();
    }
}
