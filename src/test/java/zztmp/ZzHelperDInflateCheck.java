package zztmp;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import de.belmevan.pulsschlag.R;

@RunWith(RobolectricTestRunner.class)
public class ZzHelperDInflateCheck {
    @Test
    public void inflateAll() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        LayoutInflater inf = a.getLayoutInflater();
        FrameLayout parent = new FrameLayout(a);
        int[] ls = {R.layout.feed_frame, R.layout.feed_cell, R.layout.feed_ad_cell, R.layout.feed_progress_bar, R.layout.list_empty_view,
            R.layout.login_frame, R.layout.notification_frame, R.layout.notification_cell, R.layout.notification_section,
            R.layout.options_frame, R.layout.options_cell, R.layout.options_toggle_cell, R.layout.select_category_frame,
            R.layout.select_category_cell, R.layout.content_select_position_frame, R.layout.content_select_position_cell,
            R.layout.content_select_tags_frame, R.layout.tag_cell, R.layout.image_gallery_cell, R.layout.fullscreen_frame,
            R.layout.slidingmenu_content_frame, R.layout.slidingmenu_menu_frame, R.layout.slidingmenu_notification_frame};
        for (int l : ls) {
            View v = inf.inflate(l, parent, false);
            System.out.println("OK " + a.getResources().getResourceEntryName(l) + " " + v.getClass().getSimpleName());
        }
        View f = inf.inflate(R.layout.feed_cell, parent, false);
        System.out.println(f.findViewById(R.id.feed_cell_imagegallery).getClass() + " " + f.findViewById(R.id.feed_cell_lottery_button).getClass());
        View t = inf.inflate(R.layout.content_select_tags_frame, parent, false);
        System.out.println(t.findViewById(R.id.input).getClass());
        android.content.res.Resources r = a.getResources();
        System.out.println(String.format(r.getString(R.string.notifications_document_comment), "Anna", "Titel", "Toll"));
        System.out.println(String.format(r.getString(R.string.notifications_new_more), 3));
        System.out.println(String.format(r.getString(R.string.notifications_lottery_tag), "Anna", "Titel"));
        System.out.println(r.getDrawable(R.drawable.teaser_button_like_on) + " " + r.getColor(R.color.flash));
    }
}
