/*
 * Measures AspectRatioImageView under Robolectric with a 200x100 drawable, so each expected size
 * follows from its 2:1 ratio. The first test covers matchWidth, matchHeight and both together. The
 * second checks that a referenceView ancestor with a widthRatio caps the space, and that an id
 * matching no ancestor leaves the measure spec in charge.
 */
package com.Tortera.rinto;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    /** A view holding a 200x100 drawable, with the given attributes. */
    private AspectRatioImageView view(String mode, String referenceView, String widthRatio) {
        // referenceView and widthRatio are set together; without them, the view has only the
        // measure specs to go by.
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, mode);
        if (referenceView != null) {
            attrs.addAttribute(R.attr.referenceView, referenceView).addAttribute(R.attr.widthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(View view, int width, int height) {
        // AT_MOST specs give the view room up to each size, so the measured size shows what the
        // view chose within that room.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void sizesFromTheDrawablesAspectRatio() {
        AspectRatioImageView byWidth = view("matchWidth", null, null);
        measure(byWidth, 300, 1000);
        // matchWidth at width 300 gives a height of 300 * 100 / 200 = 150.
        assertEquals(150, byWidth.getMeasuredHeight());

        AspectRatioImageView byHeight = view("matchHeight", null, null);
        measure(byHeight, 1000, 50);
        // matchHeight at height 50 gives a width of 50 * 200 / 100 = 100.
        assertEquals(100, byHeight.getMeasuredWidth());

        AspectRatioImageView both = view("matchWidth|matchHeight", null, null);
        measure(both, 300, 300);
        // Both modes in a 300x300 space: the full width of 300 needs a height of 150, which fits.
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void referenceAncestorCapsTheSpace() {
        FrameLayout reference = new FrameLayout(activity);
        reference.setId(android.R.id.content);
        reference.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = view("matchWidth|matchHeight", "@android:id/content", "0.5");
        reference.addView(view);
        measure(view, 1000, 1000);
        // Half of the 400-wide ancestor caps the width at 200, so the height is 100, although the
        // spec allows 1000.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // No ancestor has the id @android:id/empty, so no cap applies and 300x300 again gives
        // 300x150.
        AspectRatioImageView unmatched = view("matchWidth|matchHeight", "@android:id/empty", "0.5");
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(unmatched);
        measure(unmatched, 300, 300);
        assertEquals(300, unmatched.getMeasuredWidth());
        assertEquals(150, unmatched.getMeasuredHeight());
    }
}
