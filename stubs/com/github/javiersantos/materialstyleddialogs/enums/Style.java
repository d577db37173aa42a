package com.github.javiersantos.materialstyleddialogs.enums;

/**
 * Stand-in for the header styles of MaterialStyledDialogs
 * ({@code com.github.javiersantos:MaterialStyledDialogs}), which is not on Maven Central.
 * HEADER_WITH_ICON (the default) shows the icon in the coloured header and the title below it;
 * HEADER_WITH_TITLE shows the title in the header.
 */
public enum Style {
    HEADER_WITH_ICON,
    HEADER_WITH_TITLE
}
