/*
 * Measures views from the aspect_ratio_sample layout under Robolectric and checks that the free
 * side follows the drawable's proportions, once for an exact width and once for an exact height.
 * The second test puts the layout in an activity window, so the view has ancestors above it to
 * search.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void sizesOneSideFromTheOtherByTheDrawablesRatio() {
        Application app = RuntimeEnvironment.getApplication();
        View root = LayoutInflater.from(app).inflate(R.layout.aspect_ratio_sample, null);

        // The drawable is 200x100: a width of 300 gives a height of 150.
        View heightFromWidth = root.findViewById(R.id.aspect_height_from_width);
        heightFromWidth.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        // An exact width is kept as given; the AT_MOST 1000 height only caps the derived 150.
        assertEquals(300, heightFromWidth.getMeasuredWidth());
        assertEquals(150, heightFromWidth.getMeasuredHeight());

        // A height of 50 gives a width of 100.
        View widthFromHeight = root.findViewById(R.id.aspect_width_from_height);
        // Here the width is the free side, and the derived 100 stays under its 1000 cap.
        widthFromHeight.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));
        assertEquals(100, widthFromHeight.getMeasuredWidth());
        assertEquals(50, widthFromHeight.getMeasuredHeight());
    }

    @Test
    public void anAncestorIdThatMatchesNoneLeavesTheLimitsAlone() {
        // setupActivity runs the activity through create, start and resume, which gives the view a
        // window above it.
        Activity activity = Robolectric.setupActivity(Activity.class);
        activity.setContentView(R.layout.aspect_ratio_sample);

        // The walk goes up past the window's root without finding the id.
        View capped = activity.findViewById(R.id.aspect_capped_by_no_ancestor);
        capped.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(300, capped.getMeasuredWidth());
        // With no ancestor cap, the result is the plain ratio, the same 150 as in the first test.
        assertEquals(150, capped.getMeasuredHeight());
    }
}
