/*
 * Checks two custom views under Robolectric. The first is ColumnGridLayoutManager's span count,
 * which on a wide screen follows the view's width and is worked out again after each attach. The
 * second is the row that CustomCheckboxPreference binds.
 */
package com.pelveno.nafs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * One plain activity hosts every grid the tests build.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A 2560px wide grid of 4 on a 1280px screen: column width 320px = 1280 / 4 at 8 columns. */
    private RecyclerView grid(boolean laidOut) {
        RecyclerView view = new RecyclerView(activity);
        view.setLayoutManager(new ColumnGridLayoutManager(activity, 4));
        // Laying the view out before it is added gives it its width at once; an unlaid view gets
        // its width only when the main looper runs a layout pass.
        if (laidOut) {
            view.layout(0, 0, 2560, 100);
        }
        activity.addContentView(view, new FrameLayout.LayoutParams(2560, 100));
        return view;
    }

    private static int spans(RecyclerView view) {
        return ((ColumnGridLayoutManager) view.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    public void tabletGridTakesColumnsNearestScreenWidthPerSpan() {
        // At w1280dp the laid-out 2560px grid gets 8 spans at once.
        assertEquals(8, spans(grid(true)));
        RecyclerView unlaid = grid(false);
        // The unlaid grid keeps the requested 4 until the looper idles, and gets 8 after that.
        assertEquals(4, spans(unlaid));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, spans(unlaid));
        for (int i = 0; i < 2; i++) { // each attach starts again from the requested 4
            ((ViewGroup) unlaid.getParent()).removeView(unlaid);
            activity.addContentView(unlaid, unlaid.getLayoutParams());
            assertEquals(8, spans(unlaid));
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void phoneGridKeepsRequestedColumns() {
        // At w360dp the requested 4 columns stay.
        assertEquals(4, spans(grid(true)));
    }

    public static class Prefs extends PreferenceActivity {
    }

    @Test
    public void checkboxPreferenceBindsAndWrapsTitle() {
        PreferenceActivity prefs = Robolectric.buildActivity(Prefs.class).setup().get();
        PreferenceScreen screen = prefs.getPreferenceManager().createPreferenceScreen(prefs);
        CustomCheckboxPreference box = new CustomCheckboxPreference(prefs);
        box.setTitle("A long title");
        box.setSummary("Summary");
        screen.addPreference(box);
        box.setChecked(true);
        prefs.setPreferenceScreen(screen);
        shadowOf(Looper.getMainLooper()).idle();
        View row = prefs.getListView().getChildAt(0);
        TextView title = row.findViewById(android.R.id.title);
        assertEquals("A long title", title.getText().toString());
        // The title is not single line, so a long title wraps; the summary and the checked state
        // are bound too.
        assertFalse(title.isSingleLine());
        assertEquals("Summary", ((TextView) row.findViewById(android.R.id.summary)).getText().toString());
        assertTrue(((CheckBox) row.findViewById(android.R.id.checkbox)).isChecked());
    }
}
