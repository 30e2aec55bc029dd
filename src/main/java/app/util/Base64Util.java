package app.util;

import android.util.Base64;

public class Base64Util {

    /** The bytes that Base64 text stands for; line breaks in the text are skipped. */
    public static byte[] decode(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
