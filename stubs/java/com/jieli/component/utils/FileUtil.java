// Stand-in for FileUtil of the Jieli component library (com.jieli.component), which no registry
// serves. Paths under external storage.
package com.jieli.component.utils;

import android.os.Environment;

import java.io.File;

public class FileUtil {

    /** Returns external storage/appDir/dir1[/dir2][/dir3] (null parts skipped), creating the folders. */
    public static String splicingFilePath(String appDir, String dir1, String dir2, String dir3) {
        File dir = new File(Environment.getExternalStorageDirectory(), appDir);
        for (String name : new String[]{dir1, dir2, dir3}) {
            if (name != null) dir = new File(dir, name);
        }
        dir.mkdirs();
        return dir.getPath();
    }

    public static boolean checkFileExist(String path) {
        return new File(path).exists();
    }

    public static void deleteFile(File file) {
        file.delete();
    }
}
