package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the obfuscated AlertDialog of the original build (not served here): its builder
 * {@link a} hands every call on to the framework's AlertDialog.Builder.
 */
public class c {
	public static class a {
		private final AlertDialog.Builder builder;

		public a(Context context) {
			builder = new AlertDialog.Builder(context);
		}

		/** A builder call of the original whose effect the stand-in does not need. */
		public a a() {
			return this;
		}

		/** Content view. */
		public a a(View view) {
			builder.setView(view);
			return this;
		}

		/** Message. */
		public a b(CharSequence message) {
			builder.setMessage(message);
			return this;
		}

		/** OK button. */
		public a a(DialogInterface.OnClickListener listener) {
			builder.setPositiveButton(android.R.string.ok, listener);
			return this;
		}

		/** Cancel button. */
		public a b(DialogInterface.OnClickListener listener) {
			builder.setNegativeButton(android.R.string.cancel, listener);
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener) {
			builder.setOnCancelListener(listener);
			return this;
		}

		/** Creates the dialog. */
		public AlertDialog b() {
			return builder.create();
		}
	}
}
