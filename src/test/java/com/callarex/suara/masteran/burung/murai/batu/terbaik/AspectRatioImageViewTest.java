/*
 * Robolectric tests that build an AspectRatioImageView from attribute strings and give it a
 * 200x100 drawable. Each test measures the view with exact specs and compares the measured size,
 * written as "WxH", with numbers traced from the drawable's 2:1 ratio, the padding and the
 * referenced ancestor's size.
 */
package com.callarex.suara.masteran.burung.murai.batu.terbaik;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * AspectRatioImageView sizes itself to its drawable's aspect ratio along the flagged axes, capped
 * by a fraction of the referenced ancestor; the cases are the examples of its comments.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Application app = RuntimeEnvironment.getApplication();

    // A view with the given attributes, showing a 200x100 drawable
    private AspectRatioImageView view(String adjust, String reference, String widthRatio) {
        // The values are the strings a layout file would hold, so the adjust flags, the reference
        // id and the ratio are parsed as they would be from a layout.
        AspectRatioImageView view = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
            .addAttribute(R.attr.adjust, adjust)
            .addAttribute(R.attr.referenceView, reference)
            .addAttribute(R.attr.widthRatio, widthRatio)
            .build());
        // A 200x100 drawable makes every expected size follow a width-to-height ratio of 2:1.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * Both specs are EXACTLY, so any size other than the one offered comes from the view's own
     * measuring.
     */
    private static String measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void followsTheDrawableAlongTheFlaggedAxes() {
        // With 300 offered in both directions, a 300 width gives a 150 height at 2:1.
        assertEquals("300x150", measure(view("width|height", "@id/recycler", "1.0"), 300, 300));

        AspectRatioImageView width = view("width", "@id/recycler", "1.0");
        // Vertical padding is added to the scaled image: 300 wide gives 150 for the image plus 10
        // + 10, which is 170.
        width.setPadding(0, 10, 0, 10);
        assertEquals("300x170", measure(width, 300, 500));

        // Height only: a 150 height gives a 300 width even though 500 is offered.
        assertEquals("300x150", measure(view("height", "@id/recycler", "1.0"), 500, 150));
    }

    @Test
    public void isCappedByAFractionOfTheReferencedAncestor() {
        // The ancestor carries the id the view references, sized 400x400, and becomes the cap's
        // base.
        FrameLayout ancestor = new FrameLayout(app);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView view = view("width|height", "@id/recycler", "0.5");
        view.setPadding(10, 0, 10, 0);
        ancestor.addView(view);
        // Half of the ancestor's 400 caps the width at 200; 20 of horizontal padding leaves 180
        // for the image, so the height is 90.
        assertEquals("200x90", measure(view, 400, 400));
    }
}
