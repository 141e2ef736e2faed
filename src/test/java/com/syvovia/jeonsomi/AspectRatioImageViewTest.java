/*
 * Checks AspectRatioImageView's measured size by building it from attribute sets and measuring it
 * inside a fixed 400x300 LinearLayout. Each case traces the drawable's 62:28 ratio against the
 * frame's sides, a ratio cap and padding.
 */
package com.syvovia.jeonsomi;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

/** AspectRatioImageView sizes itself from its drawable's ratio (ic_play, 62x28) and an ancestor's size. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
	static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

	/** Lays out a view with these attributes in a 400x300 pixel LinearLayout that has the id recycler. */
	static AspectRatioImageView layOut(int width, int height, AttributeSetBuilder attributes) {
		// Every view shows ic_play, so each expected size derives from 62x28.
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
				attributes.addAttribute(android.R.attr.src, "@drawable/ic_play").build());
		LinearLayout frame = new LinearLayout(RuntimeEnvironment.getApplication());
		frame.setId(R.id.recycler);
		frame.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
		frame.addView(view, new LinearLayout.LayoutParams(width, height));
		// Exact specs give the frame 400x300 whatever the child asks for.
		frame.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		frame.layout(0, 0, 400, 300);
		return view;
	}

	static AttributeSetBuilder match(String match) {
		return Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioMatch, match);
	}

	static void assertSize(int width, int height, View view) {
		// Comparing "WxH" strings shows both sides at once on failure.
		assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
	}

	@Test
	public void readmeExampleShowsTheImageAtHalfTheFrameWidth() {
		AspectRatioImageView view = layOut(MATCH, WRAP, match("width")
				.addAttribute(R.attr.aspectRatioReference, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5"));
		// The view keeps its given width; its height is that of the image at 200 pixels wide.
		assertSize(400, 90, view);
		RectF image = new RectF(view.getDrawable().getBounds());
		view.getImageMatrix().mapRect(image);
		assertEquals(200, image.width(), 1);
	}

	@Test
	public void sizesFollowTheMatchedSideTheCapAndThePadding() {
		// Height matched, capped at half the frame's 300 pixels: the width follows at the image's ratio.
		assertSize(332, 300, layOut(WRAP, MATCH, match("height")
				.addAttribute(R.attr.aspectRatioReference, "@id/recycler").addAttribute(R.attr.heightRatio, "0.5")));
		// Both matched: the image fits inside 400x300 less the padding, which is added back.
		AttributeSetBuilder both = match("width|height").addAttribute(android.R.attr.padding, "10px");
		// Inside 380x280 the width binds: 380 * 28 / 62 = 171.6, so 172 plus 20 of padding gives
		// 192.
		assertSize(400, 192, layOut(MATCH, MATCH, both));
		// A reference that is no ancestor, or a ratio of 1, sets no cap.
		assertSize(400, 181, layOut(MATCH, WRAP, match("width")
				.addAttribute(R.attr.aspectRatioReference, "@id/music_controls").addAttribute(R.attr.widthRatio, "0.5")));
		// This case leaves widthRatio out and still gives the uncapped 181.
		assertSize(400, 181, layOut(MATCH, WRAP, match("width").addAttribute(R.attr.aspectRatioReference, "@id/recycler")));
		// Nor does one that no ancestor up to a window's root carries.
		AspectRatioImageView shown = layOut(MATCH, WRAP, match("width")
				.addAttribute(R.attr.aspectRatioReference, "@id/music_controls").addAttribute(R.attr.widthRatio, "0.5"));
		// The activity's content view extends the ancestor chain up to the window's root before
		// measuring again.
		Robolectric.setupActivity(Activity.class).setContentView((View) shown.getParent());
		// An unspecified height leaves only the ratio to set it.
		shown.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		assertSize(400, 181, shown);
		// No match flag: the plain image view's size.
		assertSize(62, 28, layOut(WRAP, WRAP, Robolectric.buildAttributeSet()));
	}
}
