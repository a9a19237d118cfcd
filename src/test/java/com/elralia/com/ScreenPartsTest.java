/*
 * Checks that ColumnGridLayoutManager's span count follows the RecyclerView's laid-out width, and
 * that CustomCheckboxPreference lets its title wrap when bound. The grid test attaches the view
 * and idles the main looper to run layout, then attaches it again. The preference test inflates
 * its layout and binds it through test view holders.
 */
package com.elralia.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenPartsTest {

    @Test
    public void spanCountFollowsTheLaidOutWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final int referenceWidth = DisplayHelper.getReferenceWidth(activity);
        RecyclerView recyclerView = new RecyclerView(activity);
        // Two is the starting span count from which every later count is worked out.
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);

        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(3 * referenceWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        // Attached but not laid out: the count waits for the layout pass.
        assertEquals(0, recyclerView.getWidth());
        assertEquals(2, layoutManager.getSpanCount());

        // Idling the main looper runs the pending layout pass that gives the view its width.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3 * referenceWidth, recyclerView.getWidth());
        // Three reference widths with a starting count of 2 gives 6, the starting count times the
        // width in reference widths.
        assertEquals(6, layoutManager.getSpanCount());

        // Attached again, as after a rotation: the count is worked out from the starting one again.
        activity.setContentView(new View(activity));
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(3 * referenceWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
        // Still 6 and not 18, because the count is recomputed from the starting 2, not from the
        // current 6.
        assertEquals(6, layoutManager.getSpanCount());
    }

    @Test
    public void checkboxTitleWrapsWhereThereIsOne() {
        Context context = RuntimeEnvironment.getApplication();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to want a second line");
        View view = LayoutInflater.from(context).inflate(preference.getLayoutResource(), null);
        TextView title = view.findViewById(android.R.id.title);
        // The inflated layout starts single-line; only binding turns wrapping on.
        assertTrue(title.isSingleLine());

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertFalse(title.isSingleLine());

        // The bound view has no title view, and the test passes only if binding still completes
        // without throwing.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(new FrameLayout(context)));
    }
}
