package coding.yu.javacompiler;

import android.os.Environment;

public class Config {

    /**
     * Folder on external storage where SaveDialogHelper writes the user's code files.
     */
    public static final String PATH_CODE_FILE =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/JavaCompiler";
}
