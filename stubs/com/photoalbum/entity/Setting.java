package com.photoalbum.entity;

import java.util.Locale;

/**
 * Stand-in for the photo album library's settings: keeps the locale the album formats its dates
 * with.
 */
public class Setting {
    private static final Setting instance = new Setting();
    private Locale locale = Locale.getDefault();

    public static Setting getInstance() {
        return instance;
    }

    public Setting locale(Locale locale) {
        this.locale = locale;
        return this;
    }

    public Locale getLocale() {
        return locale;
    }
}
