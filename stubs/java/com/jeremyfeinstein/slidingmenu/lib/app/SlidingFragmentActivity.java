// Stand-in for the SlidingMenu library's SlidingFragmentActivity (an Android library not served
// here): a support-v4 FragmentActivity whose window holds a SlidingMenu; setContentView puts the
// view into it as content, setBehindContentView gives the left menu. Back shows the content
// while a menu is shown.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {
    private SlidingMenu slidingMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        slidingMenu = new SlidingMenu(this);
        super.setContentView(slidingMenu);
    }

    @Override
    public void setContentView(View view) {
        // No check that a behind view was set; the library's activity throws in onPostCreate when
        // setBehindContentView was not called.
        slidingMenu.setContent(view);
    }

    public void setBehindContentView(int layoutResId) {
        slidingMenu.setMenu(layoutResId);
    }

    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    @Override
    public void onBackPressed() {
        if (slidingMenu.isMenuShowing() || slidingMenu.isSecondaryMenuShowing()) {
            slidingMenu.showContent();
        } else {
            super.onBackPressed();
        }
    }
}
