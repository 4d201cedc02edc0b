/*
 * Measures an AspectRatioImageView built from an attribute set, as a layout would inflate it,
 * while it shows a 200x100 drawable. The tests check that it keeps the drawable's 2:1 shape both
 * when it is free in both directions and when its width is a ratio of a target ancestor's width.
 */
package net.mivorio.dev540217.app699010;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	/**
	 * A bare activity supplies the context; no view is ever attached to its window.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** The view as a layout inflates it, showing a 200x100 drawable. */
	private AspectRatioImageView inflate(final String mode, final String widthRatio) {
		final AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectMode, mode)
				.addAttribute(R.attr.ratioTarget, "@android:id/widget_frame")
				.addAttribute(R.attr.widthRatio, widthRatio)
				.build());
		final GradientDrawable image = new GradientDrawable();
		image.setSize(200, 100);
		view.setImageDrawable(image);
		return view;
	}

	@Test
	public void fitsItsDrawableInBothDirections() {
		final AspectRatioImageView view = inflate("width|height", "1");
		// With both directions at most 300, the width fills 300 and the height follows at 300 / 2
		// = 150.
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void widthBasedHeightFollowsTheAncestorCappedWidth() {
		// widthRatio 0.5 applies to the width of the ancestor whose id ratioTarget names, which is
		// the 400-wide frame below.
		final AspectRatioImageView view = inflate("width", "0.5");
		final FrameLayout target = new FrameLayout(activity);
		target.setId(android.R.id.widget_frame);
		target.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		target.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		target.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
		// Half the target's 400 leaves 200 across, so a 2:1 drawable is 100 high.
		assertEquals(100, view.getMeasuredHeight());
	}
}
