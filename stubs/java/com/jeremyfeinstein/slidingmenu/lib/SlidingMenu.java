// Stand-in for the SlidingMenu library's SlidingMenu (an Android library not served here): a
// small replacement without swipe gestures or animation. A FrameLayout holding the content view
// and above it the left menu and the right (secondary) menu, both GONE until shown. A shown menu
// covers the content except for the behind offset; a tap on that uncovered strip shows the content
// again. Showing a menu calls its open listener, hiding it the close listener.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int LEFT_RIGHT = 2;

    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_NONE = 2;

    private View content;
    private View menu;
    private View secondaryMenu;
    private View shownMenu;
    private int mode = LEFT;
    private int behindOffset;

    private OnOpenListener openListener;
    private OnOpenListener secondaryOpenListener;
    private OnCloseListener closeListener;

    public SlidingMenu(Context context) {
        super(context);
    }

    public void setContent(View view) {
        if (content != null) {
            removeView(content);
        }
        content = view;
        addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        if (menu != null) {
            removeView(menu);
        }
        menu = addMenuView(layoutResId, Gravity.LEFT);
    }

    public void setSecondaryMenu(int layoutResId) {
        if (secondaryMenu != null) {
            removeView(secondaryMenu);
        }
        secondaryMenu = addMenuView(layoutResId, Gravity.RIGHT);
    }

    private View addMenuView(int layoutResId, int gravity) {
        View view = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
        view.setVisibility(View.GONE);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, gravity));
        applyBehindOffset(view);
        return view;
    }

    /** LEFT, RIGHT or LEFT_RIGHT: which of the menus can be shown. */
    public void setMode(int mode) {
        // Any value is taken; the library throws IllegalStateException for one other than LEFT,
        // RIGHT or LEFT_RIGHT.
        this.mode = mode;
    }

    /** The width of content a shown menu leaves uncovered, in pixels. */
    public void setBehindOffset(int offset) {
        behindOffset = offset;
        applyBehindOffset(menu);
        applyBehindOffset(secondaryMenu);
    }

    private void applyBehindOffset(View view) {
        if (view != null) {
            LayoutParams lp = (LayoutParams) view.getLayoutParams();
            lp.rightMargin = view == menu ? behindOffset : 0;
            lp.leftMargin = view == secondaryMenu ? behindOffset : 0;
            view.setLayoutParams(lp);
        }
    }

    /** No fading: menus show and hide without animation. */
    public void setFadeEnabled(boolean enabled) {
    }

    /** No swipe gestures here; a tap beside a shown menu always shows the content. */
    public void setTouchModeAbove(int touchMode) {
    }

    /** No swipe gestures here; a tap beside a shown menu always shows the content. */
    public void setTouchModeBehind(int touchMode) {
    }

    public void setOnOpenListener(OnOpenListener listener) {
        openListener = listener;
    }

    public void setSecondaryOnOpenListner(OnOpenListener listener) {
        secondaryOpenListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        closeListener = listener;
    }

    public void showMenu() {
        if (mode != RIGHT) {
            show(menu, openListener);
        }
    }

    public void showSecondaryMenu() {
        if (mode != LEFT) {
            show(secondaryMenu, secondaryOpenListener);
        }
    }

    private void show(View view, OnOpenListener listener) {
        if (view == null || shownMenu == view) {
            return;
        }
        showContent();
        view.setVisibility(View.VISIBLE);
        shownMenu = view;
        if (listener != null) {
            listener.onOpen();
        }
    }

    public void showContent() {
        if (shownMenu != null) {
            shownMenu.setVisibility(View.GONE);
            shownMenu = null;
            if (closeListener != null) {
                closeListener.onClose();
            }
        }
    }

    /** There is no animation, so both ways show the content at once. */
    public void showContent(boolean animate) {
        showContent();
    }

    public boolean isMenuShowing() {
        // True only for the left menu here; the library's isMenuShowing also answers true while
        // the secondary menu is shown.
        return menu != null && shownMenu == menu;
    }

    public boolean isSecondaryMenuShowing() {
        return secondaryMenu != null && shownMenu == secondaryMenu;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (shownMenu != null && event.getActionMasked() == MotionEvent.ACTION_DOWN
                && (event.getX() < shownMenu.getLeft() || event.getX() >= shownMenu.getRight())) {
            showContent();
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnCloseListener {
        void onClose();
    }
}
