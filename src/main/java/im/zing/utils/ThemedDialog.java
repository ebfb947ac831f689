/*
 * Builds a themed dialog from one inflated layout and exposes setters that write into the views it
 * captures. The constructor resolves a theme and inflates the dialog layout under it. It keeps the
 * header title and icon, the scrolling content area with its default message view, an alternative
 * full-content area and the two buttons, then installs the layout as the window content. Later
 * calls only change those views: text, icon visibility, which content area is shown, button
 * listeners, enabled state, layout direction and window size.
 */
package im.zing.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import im.zing.R;
import im.zing.cApplication;

public class ThemedDialog extends Dialog {

	/**
	 * Selectors for setButtonEnabled; click listeners receive DialogInterface.BUTTON_POSITIVE or
	 * BUTTON_NEGATIVE instead of these values.
	 */
	public static final int POSITIVE = 0;
	public static final int NEGATIVE = 1;

	private cApplication app;
	private TextView mTitle;
	private ImageView mIcon;
	private ScrollView slContent;
	private LinearLayout llContent;
	private LinearLayout llFullContent;
	private TextView mMessage;
	private LinearLayout llButtons;
	private Button btnPositive;
	private OnClickListener posClickListener;
	private Button btnNegative;
	private OnClickListener negClickListener;

	public ThemedDialog(cApplication app, Context context) {
		// The theme ID comes from the "theme" preference, falling back to "zing" when unset,
		// combined with "dialog" by Theme.getThemeID.
		this(app, context, Theme.getThemeID(
				app,
				app.preferences.getString("theme", "zing"),
				"dialog"));
	}

	public ThemedDialog(cApplication app, Context context, int theme) {
		super(context, theme);

		this.app = app;

		// Inflating through a ContextThemeWrapper with the same theme given to the superclass
		// makes the layout's theme attributes resolve against that theme rather than the caller's
		// context theme.
		View v = View.inflate(new ContextThemeWrapper(context, theme), R.layout.dialog, null);

		View customTitle = v.findViewById(R.id.header);
		this.mTitle = (TextView) customTitle.findViewById(R.id.dialogHeaderText);
		this.mIcon = (ImageView) customTitle.findViewById(R.id.dialogHeaderImage);

		this.slContent = (ScrollView) v.findViewById(R.id.scrollView);
		this.llContent = (LinearLayout) v.findViewById(R.id.content);
		this.mMessage = (TextView) llContent.findViewById(R.id.text);
		this.llFullContent = (LinearLayout) v.findViewById(R.id.fullcontent);

		this.llButtons = (LinearLayout) v.findViewById(R.id.layoutButtons);
		this.btnPositive = (Button) v.findViewById(R.id.btnPositive);
		this.btnNegative = (Button) v.findViewById(R.id.btnNegative);

		// Calls the superclass directly because setContentView(View) is overridden to fill the
		// content area; going through the override would nest the whole layout inside its own
		// content container.
		super.setContentView(v);
	}

	/**
	 * @param textResId
	 *            the resource identifier of the string resource to be used as the title.
	 * 
	 * @see android.app.AlertDialog.Builder#setTitle(int resId)
	 */
	@Override
	public void setTitle(int textResId) {
		this.mTitle.setText(textResId);
	}

	/**
	 * @see Dialog#setTitle(java.lang.CharSequence text)
	 */
	@Override
	public void setTitle(CharSequence text) {
		this.mTitle.setText(text);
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
	 * Sets the header icon and makes it visible
	 */
	public void setIcon(int drawableResId) {
		this.mIcon.setImageResource(drawableResId);
		this.mIcon.setVisibility(View.VISIBLE);
	}

	/**
	 * Sets the header icon and makes it visible
	 */
	public void setIcon(Drawable icon) {
		this.mIcon.setImageDrawable(icon);
		this.mIcon.setVisibility(View.VISIBLE);
	}

	/**
	 * @see Dialog#setContentView(View)
	 */
	@Override
	public void setContentView(View v) {
		// Replaces rather than appends, so the default message view is removed as well and later
		// setMessage calls change a view that is no longer shown.
		this.llContent.removeAllViews();
		this.llContent.addView(v);
	}

	/**
	 * @see Dialog#setContentView(View)
	 */
	public void setContentView(View v, boolean replaceScroll) {
		if (!replaceScroll) {
			setContentView(v);
		} else {
			// Switches to the non-scrolling area: the scroll view is emptied and hidden, and v is
			// appended to the full-content layout, so repeated calls add further views there
			// instead of replacing them.
			this.slContent.removeAllViews();
			this.slContent.setVisibility(View.GONE);

			this.llFullContent.addView(v);
			this.llFullContent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Set links to use in the dialog's message
	 */
	public void setMessageLinks(int mask) {
		this.mMessage.setAutoLinkMask(mask);
	}

	/**
	 * Shows the positive button with the given text and click listener
	 */
	public void setPositiveButton(CharSequence text, final OnClickListener l) {
		this.btnPositive.setText(text);
		// The listener is kept in a field and read on each click, so calling this again swaps both
		// text and listener; the click itself does not dismiss the dialog.
		this.posClickListener = l;

		btnPositive.setVisibility(View.VISIBLE);

		btnPositive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ThemedDialog.this.posClickListener.onClick(ThemedDialog.this, DialogInterface.BUTTON_POSITIVE);
			}
		});
	}

	/**
	 * Shows the negative button with the given text and click listener
	 */
	public void setNegativeButton(CharSequence text, final OnClickListener l) {
		this.btnNegative.setText(text);
		// As with the positive button, the handler reads this field at click time and passes
		// BUTTON_NEGATIVE.
		this.negClickListener = l;

		this.btnNegative.setVisibility(View.VISIBLE);

		this.btnNegative.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ThemedDialog.this.negClickListener.onClick(ThemedDialog.this, DialogInterface.BUTTON_NEGATIVE);
			}
		});
	}

	/**
	 * Enables or disables the {@link #POSITIVE} button; any other value targets the negative one.
	 */
	public void setButtonEnabled(int which, boolean enable) {
		if (which == ThemedDialog.POSITIVE) {
			this.btnPositive.setEnabled(enable);
		} else {
			this.btnNegative.setEnabled(enable);
		}
	}

	public void setButtonsOrientation(int orientation) {
		// Only the negative button gets spacing: stacked vertically it gets top and left margins
		// of the theme's dialogFooterPadding dimension, while any other orientation resets both
		// margins to zero.
		if (orientation == LinearLayout.VERTICAL) {
			LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) btnNegative.getLayoutParams();
			ll.leftMargin = (int) Theme.getDimenForTheme(app, "dialogFooterPadding");
			ll.topMargin = (int) Theme.getDimenForTheme(app, "dialogFooterPadding");
		} else {
			LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) btnNegative.getLayoutParams();
			ll.leftMargin = 0;
			ll.topMargin = 0;
		}

		llButtons.setOrientation(orientation);
	}

	public void setFullScreen() {
		final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		// Copying the current attributes keeps every other window setting; only width and height
		// are changed to fill the parent.
		lp.copyFrom(getWindow().getAttributes());

		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;

		getWindow().setAttributes(lp);
	}
}
