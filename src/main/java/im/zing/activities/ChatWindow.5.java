package im.zing.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.zing.R;
import im.zing.cActivity;
import im.zing.data.Contact;
import im.zing.data.HistoryMessage;
import im.zing.data.cCache;
import im.zing.utils.BitmapScaler;
import im.zing.utils.Handset;
import im.zing.utils.Theme;
import im.zing.utils.ThemedToast;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ChatWindow extends cActivity {
	private LinearLayout body;
	private LinearLayout bodyBackground;
	public Contact contact;
	public ImageView historyButton;
	public String strAvatars;

	public void populateHistoricMessages() {
		runOnUiThread(new Runnable() {
			public void run() {
				historyButton.setVisibility(View.VISIBLE);
				historyButton.setImageResource(R.drawable.spinner_black_20);
				historyButton.startAnimation(AnimationUtils.loadAnimation(
						ChatWindow.this, R.anim.rotate_indefinitely));
			}
		});
		ArrayList<HistoryMessage> al = app.cache.getMessageHistory(
				contact.contactID, contact.type);
		// Null and empty history are handled alike: no views are staged and the spinner is only
		// hidden.
		if (al != null && al.size() != 0) {
			// Rows are staged in this off-screen layout, then moved into body on the UI thread in
			// one pass; it is also the object a waiting thread is woken on when the move finishes.
			bodyBackground = new LinearLayout(this);
			for (HistoryMessage hm : al) {
				// Entries with a zero send time are skipped and never shown.
				if (hm.timesent != 0) {
					if (hm.bSent) {
						handlerHistoricSent(hm.message, hm.timesent,
								hm.timeread, hm.msgID, hm.msgType, false);
					} else {
						Contact c;
						// A non-null channel name means the message came from a channel member, so
						// a throwaway Contact carries that member's name and icon instead of the
						// chat's contact.
						if (hm.chanName != null) {
							c = new Contact();
							c.chanName = hm.chanName;
							c.contactName = hm.chanContact;
							c.contactIconGUID = hm.chanContactGUID;
						} else
							c = contact;
						handlerHistoricReceived(c, hm.message, hm.timesent,
								hm.msgID, hm.msgType);

						// Only unread received messages with a positive ID are queued here; sent
						// messages and rows without a server ID are never queued.
						if (hm.timeread == 0 && hm.msgID > 0L)
							clqReadMessages.add(hm.msgID);
					}
				}
			}
			runOnUiThread(new Runnable() {
				public void run() {
					resetHistoryIndex();
					// Always take child 0 and remove it before adding it to body, because a view
					// cannot have two parents; this keeps the staged order.
					while (bodyBackground.getChildCount() > 0) {
						View v = bodyBackground.getChildAt(0);
						bodyBackground.removeView(v);
						body.addView(v, getHistoricIndex());
					}
					historyButton.setVisibility(View.GONE);
					historyButton.setAnimation(null);
					resetScrollPosition(50);
					// The lock is taken only to call notify, which throws unless the caller holds
					// the monitor of bodyBackground.
					synchronized (bodyBackground) {
						bodyBackground.notify();
					}
				}
			});
		} else
			runOnUiThread(new Runnable() {
				public void run() {
					historyButton.setAnimation(null);
					historyButton.setVisibility(View.GONE);
				}
			});
	}

	/**
	 * Fed while history is loaded, from a background thread, hence a concurrent queue.
	 */
	private ConcurrentLinkedQueue<Long> clqReadMessages;
	private View.OnTouchListener touchListener;

	/**
	 * Generate the typing line for a client.
	 */
	private View generateTypingLine(Contact c) {
		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View v = vi.inflate(R.layout.chatline_received, null);
		final android.widget.TextView viewLineItem = (android.widget.TextView) v
				.findViewById(R.id.text);

		RelativeLayout.LayoutParams styleLineItem = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		styleLineItem.setMargins((int) getResources().getDimension(
				R.dimen.chat_paddingleft), 0, 0, 0);
		viewLineItem.setLayoutParams(styleLineItem);

		// Display name wins, then contact name, then channel name; all three may be null, and then
		// the tag is null.
		v.setTag(R.id.notification, c.displayName != null ? c.displayName
				: c.contactName != null ? c.contactName : c.chanName);
		v.setOnTouchListener(touchListener);
		viewLineItem.setOnTouchListener(touchListener);
		// Handle displaying the avatar
		if (!strAvatars.equals("none")) {
			final ImageView iv = (ImageView) v.findViewById(R.id.avatar);
			// The listener callbacks may run off the UI thread, so each one posts its ImageView
			// update through runOnUiThread.
			app.cache.getImage("profileStore", c.contactIconGUID,
					c.deviceID, "profile_none",
					new cCache.CacheImageListener() {
						public void returnPlaceHolder(final cCache.CacheImage args) {
							runOnUiThread(new Runnable() {
								public void run() {
									Bitmap bm = ((BitmapDrawable) Theme
											.getDrawableForTheme(app,
													"profile_none"))
											.getBitmap();

									Matrix matrix = new Matrix();
									// Each axis is scaled apart, so the avatar is stretched to the
									// themed size and the aspect ratio is not kept; for example a
									// 96x64 bitmap with a 48 target gets factors 0.5 and 0.75.
									matrix.postScale(
											Theme.getDimenForTheme(app,
													"chatavatar")
													/ bm.getWidth(),
											Theme.getDimenForTheme(app,
													"chatavatar")
													/ bm.getHeight());
									final Bitmap bmf = BitmapScaler
											.scaleCircle(Bitmap
													.createBitmap(bm, 0, 0, bm
															.getWidth(), bm
															.getHeight(),
															matrix, true));
									// This is already on the UI thread, so the inner post only
									// defers the update to a later pass of the loop.
									runOnUiThread(new Runnable() {
										public void run() {
											iv.setImageBitmap(bmf);
										}

									});
								}
							});
						}

						@Override
						public void onSuccess(final cCache.CacheImage args,
								String imageGUID, String deviceID) {
							// Assumes the cached drawable is a BitmapDrawable; any other type
							// throws ClassCastException.
							Bitmap bm = ((BitmapDrawable) args.d).getBitmap();

							Matrix matrix = new Matrix();
							matrix.postScale(
									Theme.getDimenForTheme(app, "chatavatar")
											/ bm.getWidth(),
									Theme.getDimenForTheme(app, "chatavatar")
											/ bm.getHeight());
							final Bitmap bmf = BitmapScaler.scaleCircle(Bitmap
									.createBitmap(bm, 0, 0, bm.getWidth(), bm
											.getHeight(), matrix, true));
							runOnUiThread(new Runnable() {
								public void run() {
									iv.setImageBitmap(bmf);
								}

							});
						}

						@Override
						public void onError(final cCache.CacheImage args) {
							Bitmap bm = ((BitmapDrawable) Theme
									.getDrawableForTheme(app, "profile_none"))
									.getBitmap();

							Matrix matrix = new Matrix();
							matrix.postScale(
									Theme.getDimenForTheme(app, "chatavatar")
											/ bm.getWidth(),
									Theme.getDimenForTheme(app, "chatavatar")
											/ bm.getHeight());
							final Bitmap bmf = BitmapScaler.scaleCircle(Bitmap
									.createBitmap(bm, 0, 0, bm.getWidth(), bm
											.getHeight(), matrix, true));
							runOnUiThread(new Runnable() {
								public void run() {
									iv.setImageBitmap(bmf);
								}

							});
						}

					}, 10,
					7);
			iv.setVisibility(View.VISIBLE);
		} else
			((ImageView) v.findViewById(R.id.avatar))
					.setVisibility(View.GONE);
		return v;
	}

	private void generateContextMenuListener(final View v, final Contact c,
			final String message, final int msgType, final boolean bSent) {
		v.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, final View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				if (msgType != 4) {
					menu.setHeaderTitle(getString(R.string.actions));
					if (v.getTag() != null) {
						// Resend is only offered on rows not tagged RECEIVED whose status icon is
						// tagged 3.
						if (!String.valueOf(v.getTag()).equals("RECEIVED")) {
							ImageView img = (ImageView) v
									.findViewById(R.id.notification);
							if (img != null) {
								if (img.getTag() != null) {
									// Status 3 marks a message that failed to send
									if (Integer.parseInt(img.getTag()
											.toString()) == 3) {
										MenuItem m = menu
												.add(0, 2, 0,
														getString(R.string.Resend));
										m.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
											public boolean onMenuItemClick(
													MenuItem item) {
												// The timestamp tag ties the row to its history
												// entry and blob; a missing or non-numeric tag
												// leaves ts at 0 and shows the retry-later toast.
												long ts = 0;
												try {
													ts = Long
															.parseLong(v
																	.getTag(
																			R.string.datetimeformat)
																	.toString());
												} catch (NumberFormatException ne) {
												}
												if (ts > 0) {
													HistoryMessage hm = app.cache
															.getMessageHistory(
																	c.contactID,
																	c.type, ts);
													if (hm != null) {
														// If history has the entry, the stored payload is
														// resent; otherwise the payload is rebuilt from the
														// row's own views and tags.
														switch (msgType) {
														case 0:
															sendMessage(
																	hm.message,
																	0, ts);
															break;
														case 1:
															byte[] image = (byte[]) app.cache
																	.getItem(
																			"blobs",
																			String.valueOf(ts));
															if (image != null)
																sendImage(
																		image,
																		ts);
															break;
														case 2:
															// Location payloads hold longitude, then latitude,
															// split by the unit separator; the length check does
															// not cover a payload with only one field.
															String[] items = hm.message
																	.split(String
																			.valueOf('\u001F'));
															if (items.length > 0) {
																Location loc = new Location(
																		"gps");
																loc.setLongitude(Float
																		.parseFloat(items[0]));
																loc.setLatitude(Float
																		.parseFloat(items[1]));
																sendLocation(
																		loc,
																		0, ts);
															}
															break;
														}
													} else
														switch (msgType) {
														case 0:
															sendMessage(
																	((TextView) v
																			.findViewById(R.id.text))
																			.getText()
																			.toString(),
																	ts);
															break;
														case 1:
															// Without a history entry the image blob is looked
															// up by the message ID stored for this timestamp,
															// not by the timestamp itself.
															long msgID = app.cache
																	.getBlobMsgIDforTimestamp(ts);
															if (msgID > 0) {
																byte[] image = (byte[]) app.cache
																		.getItem(
																				"blobs",
																				String.valueOf(msgID));
																if (image != null)
																	sendImage(
																			image,
																			ts);
															}
															break;
														case 2:
															Location loc = new Location(
																	"gps");
															String[] items = v
																	.getTag(R.id.mapview)
																	.toString()
																	.split(String
																			.valueOf('\u001F'));
															loc.setLongitude(Float
																	.parseFloat(items[0]));
															loc.setLatitude(Float
																	.parseFloat(items[1]));
															sendLocation(loc,
																	ts);
															break;
														}
													// Status resets to 0 once a resend has been handed
													// off, even when the payload could not be rebuilt.
													updateNotification(v, ts,
															0);
												} else
													ThemedToast
															.makeText(
																	ChatWindow.this,
																	R.string.errorTryAgainLater,
																	ThemedToast.LENGTH_LONG)
															.show();
												return false;
											}
										});
									}
								}
							}
						}
					}

					// Images have no text form, so Copy and Send to are left out for them.
					if (msgType != 1) {
						MenuItem m = menu.add(0, 0, 1,
								getString(R.string.Copy));
						m.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

							public boolean onMenuItemClick(MenuItem item) {
								// Copy the text to the clipboard.
								ClipboardManager clipBoard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
								if (clipBoard != null)
									switch (msgType) {
									case 0:
										clipBoard
												.setText(((TextView) v
														.findViewById(R.id.text))
														.getText());
										break;
									case 2:
										clipBoard
												.setText(v
														.getTag(R.id.mapview)
														.toString()
														.replace('\u001F', '\n'));
										break;
									case 3:
										clipBoard
												.setText(v
														.getTag(
																R.string.updateURL)
														.toString());
										break;
									// Unknown types fall back to the text view, like plain text.
									default:
										clipBoard
												.setText(((TextView) v
														.findViewById(R.id.text))
														.getText());
										break;
									}
								return false;
							}
						});
					}

					if (msgType != 1) {
						MenuItem m = menu.add(0, 1, 2,
								getString(R.string.SendTo));
						m.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								Intent sendIntent = new Intent(
										Intent.ACTION_SEND);
								sendIntent
										.putExtra(
												Intent.EXTRA_SUBJECT,
												String.format(
														getString(R.string.sendTo),
														contact.displayName != null ? contact.displayName
																: contact.contactName,
														Handset.getTime()));
								// Types other than 0, 2 and 3 send an intent without body text.
								switch (msgType) {
								case 0:
									sendIntent.putExtra(Intent.EXTRA_TEXT, ((TextView) v
											.findViewById(R.id.text))
											.getText().toString()
											+ "\n");
									break;
								case 2:
									sendIntent.putExtra(Intent.EXTRA_TEXT, v
											.getTag(R.id.mapview).toString()
											.replace('\u001F', '\n') + "\n");
									break;
								case 3:
									sendIntent.putExtra(Intent.EXTRA_TEXT, v
											.getTag(R.string.updateURL).toString()
											+ "\n");
									break;
								}
								sendIntent.setType("text/plain");
								startActivity(Intent.createChooser(sendIntent,
										"Send conversation"));
								return false;
							}
						});
					}
					// Sharing is only offered for rows holding a message tag; the ID sent is the
					// contact type followed by that tag, for example type 'C' with tag 42 gives
					// "C42".
					if (v.getTag(R.id.message) != null) {
						SubMenu sm = menu.addSubMenu(
								getString(R.string.shareWith));

						MenuItem m = sm.add(0, 6, 0,
								getString(R.string.shareWithGroup));
						m.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								startActivity(
										new Intent(ChatWindow.this, ShareWith.class)
												.putExtra("msgID", String.format("%s%s",
														contact.type, v.getTag(R.id.message).toString()))
												.putExtra("type", "group"));
								return false;
							}

						});
						m = sm.add(0, 7, 1,
								getString(R.string.shareWithBroadcast));
						m.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								startActivity(
										new Intent(ChatWindow.this, ShareWith.class)
												.putExtra("msgID", String.format("%s%s",
														contact.type, v.getTag(R.id.message).toString()))
												.putExtra("type", "broadcast"));
								return false;
							}

						});
					}
					// Contacts of type 'Z' get no Remove item.
					if (contact.type != 'Z') {
						MenuItem m = menu.add(0, 3, 4,
								getString(R.string.Remove));
						m.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								// The timestamp tag must be numeric here; unlike the resend path,
								// a bad tag throws NumberFormatException.
								app.cache
										.deleteMessage(
												contact.contactID,
												contact.type,
												new HistoryMessage(
														bSent,
														Long.parseLong(v
																.getTag(
																		R.string.datetimeformat)
																.toString()),
														message, msgType));
								// The row leaves the screen right after the delete request,
								// whatever that call does.
								body.removeView(v);
								return false;
							}
						});
					}
				}
			}
		});
	}

}
