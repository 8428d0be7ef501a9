package coding.yu.javacompiler.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Writes content to the file at path, replacing the file if it exists. The folder must exist.
     */
    public static void writeString2File(String path, String content) throws IOException {
        OutputStream out = new FileOutputStream(path);
        try {
            out.write(content.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Deletes file; a folder is deleted with everything it holds, the folder itself too.
     */
    public static void deleteAllFiles(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAllFiles(child);
            }
        }
        file.delete();
    }
}
