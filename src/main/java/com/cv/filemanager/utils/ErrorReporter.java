/*
 * Holds a static error-reporting hook that takes an exception, a message and a context.
 */
package com.cv.filemanager.utils;

import android.content.Context;

public class ErrorReporter {


    public static void reportError(Exception e, String message, Context context) {
    }


}
