/*
 * Walks the text once and copies each character, putting a '/' before the escape character itself
 * and before the two LIKE wildcards. For example, 50%_off becomes 50/%/_off, and null gives null.
 */
package com.cv.filemanager.smb;

/**
 * Escapes user text for a SQL LIKE pattern, with '/' as the escape character: '/', '%' and '_'
 * each get a '/' in front. A caller that sees the text grow adds {@code escape '/'} to its clause.
 */
public final class SqlEscaper {

    private SqlEscaper() {
    }

    public static String escapeLike(String text) {
        if (text == null) {
            return null;
        }
        // The extra 8 only sizes the builder up front; it grows beyond that when needed.
        StringBuilder sb = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '/' || c == '%' || c == '_') {
                sb.append('/');
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
