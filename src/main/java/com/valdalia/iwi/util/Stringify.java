package com.valdalia.iwi.util;

import android.os.Bundle;

import java.util.Iterator;

public class Stringify {
    private final static String TAG = Stringify.class.getSimpleName();

    /**
     * Prints off all the key/value pairs contained in this Bundle.
     */
    public static void print(Bundle b) {
        // A null Bundle logs "null" instead of throwing.
        if (b == null) {

            IWILOG.i(TAG, "null");

            return;
        }

        for (String key : b.keySet()) {
            IWILOG.i(TAG, String.format("%s: %s", key, b.get(key)));
        }
    }
}
