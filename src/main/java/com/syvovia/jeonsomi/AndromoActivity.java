/*
 * Gives the app's screens a shared lifecycle: onCreate calls the subclass's setContentView() hook
 * and then sets up the framework action bar, and onPostCreate reads the toolbar theme and passes
 * its colours back to the subclass. Subclasses supply the layout, whether a parent is reachable
 * and whether the toolbar shows, all through abstract hooks. ParentChecker is a helper a subclass
 * can use to answer isParentReachable by loading its parent class names. The order matters: the
 * content is set before the action bar is fetched, and the colour callback comes only after the
 * whole onCreate chain has run.
 */
package com.syvovia.jeonsomi;

import android.app.ActionBar;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content through the setContentView() hook, shows the title
 * in the framework action bar with Up only when a parent activity is reachable, and hands the
 * toolbar theme's colours to onToolbarSwatchReady. The analytics hooks only name the screen (there
 * is no analytics service).
 */
public abstract class AndromoActivity extends FragmentActivity {
	/**
	 * Tells whether any of an activity's parent activities (getParentClassNamesArray) exists.
	 */
	public static class ParentChecker {
		/**
		 * The navigation style is the same for every parent here, so style is not consulted.
		 */
		public boolean isReachable(AndromoActivity activity, String style) {
			// Class.forName loads each name in turn, and the first one that loads makes the parent
			// reachable, so the array's order only changes how many lookups run.
			for (String className : activity.getParentClassNamesArray()) {
				try {
					Class.forName(className);
					return true;
				}
				catch (ClassNotFoundException e) {
					// Not in this app: try the next one
				}
			}

			// An empty array, or one whose names all fail to load, gives false, and the Up button
			// stays off.
			return false;
		}
	}

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	protected abstract boolean isParentReachable();

	/** Class names of the parent activities. */
	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Gets the toolbar theme's primary colour and its text colour, drawn on it (-1 when unset).
	 */
	protected abstract void onToolbarSwatchReady(int toolbarSwatch, int popupSwatch);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set first, so the action bar is looked up once the window has its content.
		setContentView();
		ActionBar actionBar = getActionBar();

		// A theme without an action bar makes getActionBar() return null, and then neither the Up
		// button nor hiding applies.
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
			else {
				actionBar.hide();
			}
		}
	}

	/**
	 * Runs after the subclass's onCreate, so its views exist. Nothing is called without a toolbar
	 * theme.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		int themeRes = ThemeUtils.getToolbarThemeRes(this, R.attr.toolbar_theme);

		if (themeRes != 0) {
			Resources.Theme swatch = ThemeUtils.getToolbarSwatch(this, themeRes);
			// textColorPrimary is read from the swatch theme, not the activity's own theme, and
			// getColor(0, -1) yields -1 when that theme leaves it unset; recycle() follows once
			// the value is read.
			TypedArray text = swatch.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
			onToolbarSwatchReady(ThemeUtils.getPrimaryColor(swatch), text.getColor(0, -1));
			text.recycle();
		}
	}

	/** Shows the title in the action bar. */
	protected void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
	}

	/**
	 * The screens inflate their own menu first; the base adds nothing, whatever addDefaultItems says.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
		// Returns the framework's result, so the menu shows exactly what the subclass inflated
		// before calling this.
		return super.onCreateOptionsMenu(menu);
	}

	/** A later chance to load ads; the screens load theirs here. */
	public void onDelayedAdLoad() {
	}
}
