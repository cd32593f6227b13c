/*
 * Measures an AspectRatioImageView that holds a 200 x 100 drawable inside a 400 x 400 FrameLayout
 * with the id recycler. Three attribute sets are tried in turn: a height taken from an exact width
 * through the drawable's 2:1 ratio, a box scaled from the named ancestor, and a name that matches
 * no ancestor, which falls back to the first case's size.
 */
package com.dalrinor.topnokiaringtone;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a fresh parent and view for each case. The FrameLayout is never measured, so the
     * expected 200 x 100 is 0.5 and 0.25 of its 400 x 400 layout params.
     */
    private AspectRatioImageView measure(AttributeSet attrs, int width, int height) {
        FrameLayout box = new FrameLayout(context);
        box.setId(R.id.recycler);
        box.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        box.addView(view);
        // Measured directly, with no layout pass, so the two specs given here are the only
        // constraint from above.
        view.measure(width, height);
        return view;
    }

    @Test
    public void sizesItselfFromItsDrawableAndAttributes() {
        AttributeSet heightFromWidth = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioMode, "heightFromWidth").build();
        AspectRatioImageView view = measure(heightFromWidth,
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        // Width 300 times the drawable's 100 / 200 gives 150.
        assertEquals(150, view.getMeasuredHeight());

        // Fit inside the ancestor's box scaled to 200 x 100.
        AttributeSet fitInBox = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioMode, "heightFromWidth|widthFromHeight")
                .addAttribute(R.attr.relativeToView, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.25").build();
        int atMost = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
        // AT_MOST 1000 leaves room on both axes, so the box's 200 x 100 decides the size. With
        // both modes set, the drawable's 2:1 ratio still holds.
        view = measure(fitInBox, atMost, atMost);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // An id that no ancestor has, here a sibling's, leaves the size to the drawable alone, also
        // when the walk reaches the window.
        AttributeSet sibling = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioMode, "heightFromWidth")
                .addAttribute(R.attr.relativeToView, "@id/play")
                .addAttribute(R.attr.widthRatio, "0.5").build();
        int exactly = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        view = measure(sibling, exactly, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Setting the box as an activity's content gives the view ancestors above the FrameLayout,
        // and the view is then measured again with the same specs.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView((View) view.getParent());
        view.measure(exactly, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The same 300 x 150 as the first case: the widthRatio of 0.5 has no effect when play is
        // not found.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
