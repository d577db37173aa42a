/*
 * Turns the date text of the answers into epoch milliseconds for FileBean and FolderBean; no date
 * never throws and always reads as 0.
 */
package com.cv.filemanager.database.mf;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * MediaFire dates ("2013-05-13 12:34:56", the server's time zone, US Central).
 */
final class MfDates {

    private MfDates() {
    }

    /**
     * The time in milliseconds, or 0 when the text is missing or not a date.
     */
    static long toMillis(String created) {
        if (created == null) {
            return 0;
        }
        try {
            // A new format on each call, as SimpleDateFormat is not thread-safe; Locale.US keeps
            // the parsing independent of the device locale.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("America/Chicago"));
            return format.parse(created).getTime();
        } catch (Exception e) {
            // Any parse failure, such as text in another layout, gives 0 just like a missing date.
            return 0;
        }
    }
}
