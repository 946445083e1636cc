// Stand-in for the Android support library's v7 AlertDialog: its Builder wraps the framework's
// android.app.AlertDialog.Builder. The code calls the builder both by the real names and by the
// obfuscated ones, so both sets are here:
//   a(int) = setTitle, a(View) = setView, a(int, OnClickListener) = setPositiveButton,
//   b(int, OnClickListener) = setNegativeButton, b(CharSequence) = setMessage,
//   a(OnCancelListener) = setOnCancelListener, c() = create.
// The obfuscated class name of the same builder is android.support.v7.app.c.a.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {
	private AlertDialog() {
	}

	public static class Builder {
		private final android.app.AlertDialog.Builder builder;

		public Builder(Context context) {
			builder = new android.app.AlertDialog.Builder(context);
		}

		public Builder setTitle(int titleId) {
			builder.setTitle(titleId);
			return this;
		}

		public Builder setMessage(CharSequence message) {
			builder.setMessage(message);
			return this;
		}

		public Builder setView(View view) {
			builder.setView(view);
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			builder.setPositiveButton(textId, listener);
			return this;
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			builder.setNegativeButton(textId, listener);
			return this;
		}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
			builder.setOnCancelListener(onCancelListener);
			return this;
		}

		public android.app.AlertDialog create() {
			return builder.create();
		}

		public Builder a(int titleId) {
			return setTitle(titleId);
		}

		public Builder a(View view) {
			return setView(view);
		}

		public Builder a(int textId, DialogInterface.OnClickListener listener) {
			return setPositiveButton(textId, listener);
		}

		public Builder b(int textId, DialogInterface.OnClickListener listener) {
			return setNegativeButton(textId, listener);
		}

		public Builder b(CharSequence message) {
			return setMessage(message);
		}

		public Builder a(DialogInterface.OnCancelListener onCancelListener) {
			return setOnCancelListener(onCancelListener);
		}

		public android.app.AlertDialog c() {
			return create();
		}
	}
}
