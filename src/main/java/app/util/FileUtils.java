package app.util;

import android.graphics.BitmapFactory;

public class FileUtils {

    /** True when the file at path decodes as an image (only its size is read). */
    public static boolean isValidImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth > 0 && options.outHeight > 0;
    }
}
