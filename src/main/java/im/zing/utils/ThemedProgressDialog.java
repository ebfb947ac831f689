/*
 * Shows a themed dialog with a message and a spinning progress bar. The constructor resolves the
 * theme ID from the "theme" preference (default "zing") twice, once for the window and once to
 * inflate the progress layout. It then captures the message view and the progress bar and attaches
 * a rotate animation to the bar. The setters only change that text and the indeterminate drawable.
 */
package im.zing.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import im.zing.R;
import im.zing.cApplication;

public class ThemedProgressDialog extends Dialog {

	private TextView mMessage;
	private ProgressBar mProgress;

	public ThemedProgressDialog(cApplication app, Context context) {
		super(context, Theme.getThemeID(
				app,
				app.preferences.getString("theme", "zing"),
				"dialog")
		);

		View v = View.inflate(new ContextThemeWrapper(
				context,
				Theme.getThemeID(
						app,
						app.preferences.getString("theme", "zing"),
						"dialog")), R.layout.dialog_progress, null);

		this.mMessage = (TextView) v.findViewById(R.id.message);
		// The progress bar is looked up by the platform ID android.R.id.progress, not an app ID,
		// so the layout must declare it under that ID.
		this.mProgress = (ProgressBar) v.findViewById(android.R.id.progress);

		this.mProgress.setAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate_indefinitely));

		super.setContentView(v);
	}

	/**
	 * Sets the text of the default message view
	 */
	public void setMessage(int textResId) {
		this.mMessage.setText(textResId);
	}

	/**
	 * Sets the text of the default message view
	 */
	public void setMessage(CharSequence text) {
		this.mMessage.setText(text);
	}

	/**
	 * Sets the progress bar's indeterminate drawable
	 */
	public void setIndeterminateDrawable(Drawable d) {
		this.mProgress.setIndeterminateDrawable(d);
	}
}
