/*
 * Builds itself in the constructor: it sets its id, layout params and background, inflates the bar
 * layout into itself, then looks up its children. The three buttons forward their clicks to one
 * listener that is set later; showMenuButton and showBackButton switch the left slot, and
 * showBadge updates the badge.
 */
package de.belmevan.pulsschlag.gui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Defaults;
import de.belmevan.pulsschlag.util.ViewUtils;

/**
 * Top bar of the main screen: menu or back button on the left (one at a time), the title in the
 * middle and the notification button with its badge on the right. It brings its own
 * RelativeLayout params (full width, Defaults.NAVIGATION_BAR_HEIGHT) and id.
 */
public class NavigationBar extends RelativeLayout {

    private final View menuButton;
    private final View backButton;
    private final TextView titleLabel;
    private final TextView badgeLabel;
    /**
     * May stay null; the click handlers check it, so taps before setNavigationBarListener do
     * nothing.
     */
    private NavigationBarListener listener;

    public NavigationBar(Context context) {
        super(context);
        // A fixed id, so the bar can be found and referred to as R.id.navigation_bar.
        setId(R.id.navigation_bar);
        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                ViewUtils.dpInPx(Defaults.NAVIGATION_BAR_HEIGHT, getResources())));
        setBackgroundColor(getResources().getColor(R.color.flash));
        // Attaches the inflated layout to this view; the findViewById calls below rely on that.
        LayoutInflater.from(context).inflate(R.layout.navigation_bar, this, true);

        menuButton = findViewById(R.id.navigation_menu_button);
        backButton = findViewById(R.id.navigation_back_button);
        titleLabel = (TextView) findViewById(R.id.navigation_title);
        badgeLabel = (TextView) findViewById(R.id.navigation_badge);

        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onMenuButton(NavigationBar.this);
            }
        });
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onBackButton(NavigationBar.this);
            }
        });
        findViewById(R.id.navigation_notification_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onNotificationButton(NavigationBar.this);
            }
        });
    }

    public void setNavigationBarListener(NavigationBarListener listener) {
        this.listener = listener;
    }

    /**
     * The left slot shows exactly one of menu and back, and this pair of methods is the only place
     * in the class that switches it.
     */
    public void showMenuButton() {
        menuButton.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.GONE);
    }

    public void showBackButton() {
        backButton.setVisibility(View.VISIBLE);
        menuButton.setVisibility(View.GONE);
    }

    public void setBarTitle(int resId) {
        titleLabel.setText(resId);
    }

    public void setFormattedBarTitle(String title) {
        titleLabel.setText(title);
    }

    /**
     * A count of 0 (or less) hides the badge.
     */
    public void showBadge(int count) {
        // The text is set even when the badge is hidden, e.g. 3 shows "3", while 0 or -1 hide the
        // badge.
        badgeLabel.setText(String.valueOf(count));
        badgeLabel.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Each method receives the bar that was tapped.
     */
    public interface NavigationBarListener {
        void onMenuButton(NavigationBar navigationBar);

        void onBackButton(NavigationBar navigationBar);

        void onNotificationButton(NavigationBar navigationBar);
    }
}
