/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which no registry
 * serves. Only the members the app calls: a FrameLayout that, attached with SLIDING_WINDOW, takes
 * the window's content (action bar included) into itself and lays the menu layout behind it.
 * toggle() really shows and hides the menu by sliding the content aside.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_WINDOW = 0;

    private final FrameLayout behind;
    private View content;
    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_FULLSCREEN;
    private int behindOffset;
    private float fadeDegree;
    private boolean selectorEnabled;
    private boolean menuShowing;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        behind.setVisibility(View.GONE);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Stored but never read: this stub handles no touch, so only toggle() opens the menu, while in
     * the library this mode lets a swipe open it.
     */
    public void setTouchModeAbove(int touchModeAbove) {
        this.touchModeAbove = touchModeAbove;
    }

    /** Pixels of the content that stay visible while the menu is open. */
    public void setBehindOffset(int behindOffset) {
        this.behindOffset = behindOffset;
    }

    public void setFadeDegree(float fadeDegree) {
        this.fadeDegree = fadeDegree;
    }

    public void setSelectorEnabled(boolean selectorEnabled) {
        this.selectorEnabled = selectorEnabled;
    }

    /**
     * SLIDING_WINDOW moves the decor view's child (action bar and content) into this view and puts
     * this view in its place.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        // slideStyle is ignored and every call acts as SLIDING_WINDOW, while the library also
        // accepts SLIDING_CONTENT and throws on other values.
        ViewGroup parent = (ViewGroup) activity.getWindow().getDecorView();
        content = parent.getChildAt(0);
        parent.removeView(content);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Inflates the menu layout behind the content. */
    public void setMenu(int layoutResId) {
        behind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, behind, true);
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void toggle() {
        toggle(true);
    }

    public void toggle(boolean animate) {
        menuShowing = !menuShowing;
        behind.setVisibility(menuShowing ? View.VISIBLE : View.GONE);
        if (content != null) {
            int width = getWidth() > behindOffset ? getWidth() - behindOffset : 0;
            float x = menuShowing ? (mode == LEFT ? width : -width) : 0;
            if (animate) {
                content.animate().translationX(x).start();
            } else {
                content.setTranslationX(x);
            }
        }
    }
}
