package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the obfuscated MenuItemCompat of the original build (not served here): expands and
 * collapses a menu item's action view through the framework.
 */
public final class g {
	private g() {
	}

	public static boolean b(MenuItem item) {
		return item.expandActionView();
	}

	public static boolean a(MenuItem item) {
		return item.collapseActionView();
	}
}
