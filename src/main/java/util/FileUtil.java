package util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    /**
     * Copies every asset under dir ("" for all of them) into the files directory, keeping the
     * folder structure. Existing files of the same name are replaced.
     */
    public static void copyAssetDirToFiles(Context context, String dir) throws IOException {
        AssetManager assets = context.getAssets();
        String[] names = assets.list(dir);
        if (names == null) {
            return;
        }
        for (String name : names) {
            String path = dir.length() == 0 ? name : dir + "/" + name;
            String[] children = assets.list(path);
            if (children != null && children.length > 0) {
                new File(context.getFilesDir(), path).mkdirs();
                copyAssetDirToFiles(context, path);
            } else {
                copyAssetFileToFiles(context, path);
            }
        }
    }

    private static void copyAssetFileToFiles(Context context, String path) throws IOException {
        InputStream in = context.getAssets().open(path);
        File file = new File(context.getFilesDir(), path);
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * The text after the last '.', in its own case; "" when the name has none.
     */
    public static String getFileSuffix(String fileName) {
        int index = fileName.lastIndexOf('.');
        return index < 0 ? "" : fileName.substring(index + 1);
    }

    public static String getFileSuffix(File file) {
        return getFileSuffix(file.getName());
    }

    /**
     * True when both are null or both name the same absolute path.
     */
    public static boolean isEqual(File a, File b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.getAbsolutePath().equals(b.getAbsolutePath());
    }
}
