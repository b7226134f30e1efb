/*
 * Immutable value for one menu row: the three values are fixed by the constructor and only read
 * afterwards, and nothing here checks them for null.
 */
package com.lanlalio.app.android.components;

/**
 * One entry of the slide menu: icon, title and the activity it opens.
 */
public class SlideMenuItem {
    private int iconRes;
    private String title;
    private Class<?> target;

    public SlideMenuItem(int iconRes, String title, Class<?> target) {
        this.iconRes = iconRes;
        this.title = title;
        this.target = target;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getTitle() {
        return title;
    }

    public Class<?> getTarget() {
        return target;
    }
}
