/*
 * A manual launcher rather than an assertion test: it opens the activity named by the screen
 * property (Audio541322 by default) in this package. It waits for the adapter to hold items and
 * lays the decor view out at 480x800. Then it prints the title, the texts in the controls and in
 * each laid-out row, and draws the same view into target/<screen>.png. Native graphics mode makes
 * the drawing produce real pixels.
 */
package com.syvovia.jeonsomi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts one screen the way Android would, with Robolectric as the host (see README):
 * mvn -q test -Dtest=StartScreen -Dscreen=Audio541322
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
	@Test
	public void start() throws Exception {
		String name = System.getProperty("screen", "Audio541322");
		AndroidHost host = new AndroidHost().start();
		Activity activity = host.launch(Class.forName("com.syvovia.jeonsomi." + name).asSubclass(Activity.class));
		RecyclerView list = activity.findViewById(R.id.recycler);
		// The result of the wait is ignored, so an empty list still gets printed and drawn.
		host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		System.out.println("Title: " + activity.getActionBar().getTitle());
		System.out.println("Controls: " + texts(activity.findViewById(R.id.music_controls)));
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("Row " + i + ": " + texts(list.getChildAt(i)));
		}
		// The target directory must exist before the PNG stream opens.
		new java.io.File("target").mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/" + name + ".png");
		host.stop();
	}

	/**
	 * Walks the view tree depth-first: a view that is not VISIBLE gives "" for its whole subtree,
	 * and a TextView gives its text in brackets, e.g. "[0:00] ", without looking inside it.
	 */
	private static String texts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			return "[" + ((TextView) view).getText() + "] ";
		}
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return text.toString();
	}
}
