package im.zing.utils;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import im.zing.R;
import im.zing.cApplication;

public class ThemedToast extends Toast {

	/**
	 * @see Toast#LENGTH_LONG
	 */
	public static int LENGTH_LONG = Toast.LENGTH_LONG;

	/**
	 * @see Toast#LENGTH_SHORT
	 */
	public static int LENGTH_SHORT = Toast.LENGTH_SHORT;

	private TextView mMessage;

	/**
	 * Plain toast with no custom view. mMessage stays null, so the overridden setText calls throw
	 * on this instance.
	 */
	public ThemedToast(Context context) {
		super(context);
	}

	public ThemedToast(cApplication app, Context context) {
		super(context);

		// Unlike the dialogs, the theme is looked up without the "dialog" variant.
		View v = View.inflate(new ContextThemeWrapper(
				context,
				Theme.getThemeID(
						app,
						app.preferences.getString("theme", "zing"))), R.layout.toast, null);

		this.mMessage = (TextView) v.findViewById(R.id.text);

		// The custom view replaces the platform layout. setText is overridden because the base
		// version needs the platform's own message view.
		super.setView(v);
	}

	/**
	 * @see Toast#setText(int resId)
	 */
	@Override
	public void setText(int textResId) {
		this.mMessage.setText(textResId);
	}

	/**
	 * @see Toast#setText(java.lang.CharSequence s)
	 */
	@Override
	public void setText(CharSequence text) {
		this.mMessage.setText(text);
	}

	/**
	 * Make a standard toast that just contains a text view.
	 * 
	 * @param context
	 *            The context to use; its application context must be the
	 *            cApplication.
	 * @param message
	 *            The Message of them toast
	 * @param duration
	 *            How long to display the message. Either {@link #LENGTH_SHORT}
	 *            or {@link #LENGTH_LONG}
	 * @return the instance
	 */
	public static ThemedToast makeText(Context context, String message,
			int duration) {
		// Throws ClassCastException when the application context is not a cApplication.
		ThemedToast t = new ThemedToast((cApplication) context.getApplicationContext(), context);
		t.setText(message);
		t.setDuration(duration);

		return t;
	}
}
