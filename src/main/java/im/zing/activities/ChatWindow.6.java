package im.zing.activities;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.zing.R;
import im.zing.cActivity;
import im.zing.data.Contact;
import im.zing.data.cCache;
import im.zing.utils.BitmapScaler;
import im.zing.utils.Emoticons;
import im.zing.utils.Theme;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public class ChatWindow extends cActivity {

	private volatile int iLastMessageType;

	public Contact contact; // Contact for this chat window
	public String strAvatars;
	private View.OnTouchListener touchListener;

	private View generateChatLine(Contact c, final String message, final int msgType, final boolean bSent) {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row;
		if (msgType == 4 || msgType == 3) {
			row = inflater.inflate(R.layout.chatline_received, null);
		} else if (bSent) {
			row = inflater.inflate(R.layout.chatline_sent, null);
		} else {
			row = inflater.inflate(R.layout.chatline_received, null);
		}
		
		// Find the textview in the layout
		final TextView viewLineItem = (TextView)row.findViewById(R.id.text);
		final TextView txtContact = (TextView)row.findViewById(msgType == 1 ? R.id.TextView02 : R.id.TextView01);
		
		final String[] items = message.split(String.valueOf('\u001f'));
	    
		generateContextMenuListener(row, c, message, msgType, bSent);
		row.setOnTouchListener(touchListener);
		viewLineItem.setOnTouchListener(touchListener);
		
		// Find the image views of the line
		ImageView statusView = (ImageView)row.findViewById(R.id.status);
		final ImageView avatarView = (ImageView)row.findViewById(R.id.avatar);
		final ImageView mapView = (ImageView)row.findViewById(R.id.map);
		
		// Check which GUID to use for the avatar
		String guid = "";
		if (bSent) {
			guid = app.strOwnPicGUID;
		} else {
			if (contact.type == 'Z') {
				if (c.contactIconGUID.length() > 0) {
					guid = c.contactIconGUID;
				} else {
					guid = contact.contactIconGUID;
				}
			} else {
				guid = c.contactIconGUID;
			}
		}
		
		// Load the avatar
		avatarView.setTag(R.id.avatar, guid);
		if (msgType == 0 && !strAvatars.equals("none")) {
			if ((strAvatars.equals("all")) || (iLastMessageType != 1 && bSent) || (iLastMessageType != 2 && !bSent)) {
				final ImageView avatarImage = (ImageView)row.findViewById(R.id.avatar);
				final Contact cachedContact = app.getContact(contact.type == 'C' ? c.chanContactID : c.contactID, 'U');
				app.cache.getImage("profileStore", guid, cachedContact != null ? cachedContact.deviceID : c.deviceID, "profile_none", new cCache.CacheImageListener() {
					@Override
					public void returnPlaceHolder(cCache.CacheImage args) {
						runOnUiThread(new Runnable() {
							public void run() {
								Bitmap picture = ((BitmapDrawable)Theme.getDrawableForTheme(app, "profile_none")).getBitmap();
								Matrix matrix = new Matrix();
								matrix.postScale(Theme.getDimenForTheme(app, "chatavatar") / picture.getWidth(), Theme.getDimenForTheme(app, "chatavatar") / picture.getHeight());   
								final Bitmap scaledPicture = BitmapScaler.scaleCircle(Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true));
								runOnUiThread(new Runnable() {
									public void run() {
										avatarImage.setImageBitmap(scaledPicture);
									}
								});
							}
						});
					}
					@Override
					public void onSuccess(cCache.CacheImage args, String guid, String deviceID) {
						final Bitmap picture = ((BitmapDrawable)args.d).getBitmap();
						Matrix matrix = new Matrix();
						matrix.postScale(Theme.getDimenForTheme(app, "chatavatar") / picture.getWidth(), Theme.getDimenForTheme(app, "chatavatar") / picture.getHeight());   
						final Bitmap scaledPicture = BitmapScaler.scaleCircle(Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true));
						runOnUiThread(new Runnable() {
							public void run() {
								avatarImage.setImageBitmap(scaledPicture);
							}
						});
					}
					@Override
					public void onError(cCache.CacheImage args) {
						Bitmap picture = ((BitmapDrawable)Theme.getDrawableForTheme(app, "profile_none")).getBitmap();
						Matrix matrix = new Matrix();
						matrix.postScale(Theme.getDimenForTheme(app, "chatavatar") / picture.getWidth(), Theme.getDimenForTheme(app, "chatavatar") / picture.getHeight());   
						final Bitmap scaledPicture = BitmapScaler.scaleCircle(Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true));
						runOnUiThread(new Runnable() {
							public void run() {
								avatarImage.setImageBitmap(scaledPicture);
							}
						});						
					}
				}, 10, 7);
				avatarImage.setVisibility(View.VISIBLE);
			} else {
				avatarView.setVisibility(View.INVISIBLE);
			}
		} else {
			avatarView.setVisibility(View.GONE);
		}
	
		// Image message
		if (msgType == 1) {
		    if (!bSent) {
		    	final ImageView imageView = (ImageView)row.findViewById(R.id.image);		    	
		    	final String strGUID = itemAt(items, 0) + "-T";
		    	final String strBottom = formatImageSize(items);
		    	
		    	// Get thumbnail and view
				app.cache.getImage("blobs", strGUID, null, "thumbnail", new cCache.CacheImageListener() {
					@Override
					public void returnPlaceHolder(cCache.CacheImage args) {
						runOnUiThread(new Runnable() {
							public void run() {						
								imageView.setImageDrawable(Theme.getDrawableForTheme(app, "progress_spinner"));
								imageView.setBackgroundDrawable(null);
						    	imageView.startAnimation(AnimationUtils.loadAnimation(ChatWindow.this, R.anim.rotate_indefinitely));
							}
						});
					}
					@Override
					public void onSuccess(final cCache.CacheImage args, String guid, String deviceID) {
						runOnUiThread(new Runnable() {
							public void run() {
						    	imageView.setAnimation(null);
								imageView.setImageDrawable(args.d);
								imageView.setBackgroundDrawable(Theme.getDrawableForTheme(app, "chatimage"));
								String strTop;
								if (app.cache.isCached("blobs", strGUID.replace("-T", "")))
									strTop = getString(R.string.viewImage);
								else
									strTop = getString(R.string.downloadImage);
								Spannable spText = Spannable.Factory.getInstance().newSpannable(String.format("%s\n%s", strTop, strBottom));
							    spText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, strTop.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				    			spText.setSpan(new RelativeSizeSpan(1.2f), 0, strTop.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				    			resetScrollPosition(0);
							}
						});
					}
					@Override
					public void onError(final cCache.CacheImage args) {
						runOnUiThread(new Runnable() {
							public void run() {
						    	imageView.setAnimation(null);
								imageView.setImageDrawable(args.d);
								resetScrollPosition(0);
							}
						});
					}
				}, 10, 7);
				row.setTag(R.id.image, String.format("GUID,%s", strGUID.replace("-T", "")));
				imageView.setVisibility(View.VISIBLE);
		    } else {
				final ImageView imageView = (ImageView)row.findViewById(R.id.image);
		    	
		    	// If the GUID is specified, check for a stored thumbnail of this image
		    	if (items.length == 4) {
			    	final String strGUID = items[0] + "-T";
			    	final String strBottom = String.format(Locale.ENGLISH, "%sx%s, %dkB", items[1], items[2], Integer.parseInt(items[3])/1024);
			    	
			    	// Get thumbnail and view
					app.cache.getImage("blobs", strGUID, null, "thumbnail", new cCache.CacheImageListener() {
						@Override
						public void returnPlaceHolder(cCache.CacheImage args) {
							runOnUiThread(new Runnable() {
								public void run() {						
									imageView.setImageDrawable(Theme.getDrawableForTheme(app, "progress_spinner"));
									imageView.setBackgroundDrawable(null);
		    						imageView.setAnimation(AnimationUtils.loadAnimation(ChatWindow.this, R.anim.rotate_indefinitely));
								}
							});
						}
						@Override
						public void onSuccess(final cCache.CacheImage args, String guid, String deviceID) {
							runOnUiThread(new Runnable() {
								public void run() {
							    	imageView.setAnimation(null);
									imageView.setImageDrawable(args.d);
									imageView.setBackgroundDrawable(Theme.getDrawableForTheme(app, "chatimage"));
									String strTop;
									if (app.cache.isCached("blobs", strGUID.replace("-T", "")))
										strTop = getString(R.string.viewImage);
									else
										strTop = getString(R.string.downloadImage);
									Spannable spText = Spannable.Factory.getInstance().newSpannable(String.format("%s\n%s", strTop, strBottom));
								    spText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, strTop.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					    			spText.setSpan(new RelativeSizeSpan(1.2f), 0, strTop.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								}
							});
						}
						@Override
						public void onError(final cCache.CacheImage args) {
							runOnUiThread(new Runnable() {
								public void run() {
							    	imageView.setAnimation(null);
									imageView.setImageDrawable(args.d);
								}
							});
						}
					}, 10, 7);
					row.setTag(R.id.image, String.format("GUID,%s", strGUID.replace("-T", "")));
		    	} else {
			    	Bitmap picture = generateThumbnail(items[0], Integer.parseInt(items[1]), 4);
			    	
			    	row.setTag(R.id.image, String.format("FILE,%s", message));
					Spannable spText = Spannable.Factory.getInstance().newSpannable(getString(R.string.viewImage));
				    spText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, getString(R.string.viewImage).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    			spText.setSpan(new RelativeSizeSpan(1.2f), 0, getString(R.string.viewImage).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			    	
			    	if (picture != null)
			    		imageView.setImageBitmap(picture);
			    	else {
			    		imageView.setImageDrawable(Theme.getDrawableForTheme(app, "thumbnail"));
			    		row.setTag(R.id.image, null);
			    	}
		    	}
				imageView.setVisibility(View.VISIBLE);
		    }
		   
			viewLineItem.setVisibility(View.GONE);
		}
		
		if (msgType == 2) {
			row.setTag(R.id.mapview, items.length > 1 ? (String.format("%s%c%s", items[0], '\u001f', items[1])) : null);
			
			if (bSent) {
				LinearLayout.LayoutParams styleLineItem = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				styleLineItem.setMargins(0, (int)(10 * getResources().getDisplayMetrics().density), (int)getResources().getDimension(R.dimen.chat_paddingright), 0);
			} else {
				LinearLayout.LayoutParams styleLineItem = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				styleLineItem.setMargins((int)getResources().getDimension(R.dimen.chat_paddingleft), (int)(10 * getResources().getDisplayMetrics().density), 0, 0);
				styleLineItem.gravity = Gravity.TOP;
			}
			
			if (items.length == 2) {
				if (bSent) {
					viewLineItem.setText(items[1].replaceAll(",(\\ )?", "\n"));
					viewLineItem.setBackgroundColor(getResources().getColor(R.color.zing_chatlinesentbackground));
					viewLineItem.setTextColor(Theme.getColorForTheme(app, "locationText"));
				} else {
					try {
						viewLineItem.setText(String.format(getString(R.string.locationNoStreet), Float.valueOf(items[1]), Float.valueOf(items[0])));
					} catch (NumberFormatException e) {
						viewLineItem.setVisibility(View.GONE);
					}
					viewLineItem.setBackgroundColor(getResources().getColor(R.color.zing_chatlinesentbackground));
					viewLineItem.setTextColor(Theme.getColorForTheme(app, "locationText"));
				}
			} else if (items.length == 3) {					
				viewLineItem.setText(items[2].replaceAll(",(\\ )?", "\n"));
				viewLineItem.setBackgroundColor(getResources().getColor(R.color.zing_chatlinesentbackground));
				viewLineItem.setTextColor(Theme.getColorForTheme(app, "locationText"));
			    
				Spannable spText = Spannable.Factory.getInstance().newSpannable(getString(R.string.viewMap));
			    spText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, getString(R.string.viewMap).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    	spText.setSpan(new RelativeSizeSpan(1.2f), 0, getString(R.string.viewMap).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    	
		    	if (!bSent) {
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
				    float width = 0, measured=0;
				    String[] lines = items[2].replaceAll(",(\\ )?", "\n").split("\n");
				    for (String line : lines) {
				    	if ((measured = viewLineItem.getPaint().measureText(line)) > width)
				    		width = measured;
				    }

				    LinearLayout.LayoutParams styleLineItem;
				    if (dm.widthPixels - width < 100) {
						styleLineItem = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
						styleLineItem.setMargins((int)getResources().getDimension(R.dimen.chat_paddingleft), (int)(10 * getResources().getDisplayMetrics().density), 0, 0);
						styleLineItem.gravity = Gravity.TOP;
						styleLineItem.weight = (float) 0.2;
						
				    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				    	lp.weight = (float) 0.8;
				    	RelativeLayout rl = (RelativeLayout)row.findViewById(R.id.rlText);
					    rl.setLayoutParams(lp);
				    }
		    	}

		    	final TextView tV = viewLineItem;
		    	ViewTreeObserver vto = row.getViewTreeObserver(); 
		    	vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {  
		    	    @Override  
		    	    public void onGlobalLayout() {
		    	    	final int width = tV.getHeight(); 
				    	
		    	    	ViewTreeObserver obs = mapView.getViewTreeObserver(); 
						
		    	    	// Handler for this run
						final Handler mapHandler = new Handler() {
							@Override
							public void handleMessage(final Message msg) {
								if (msg.obj != null) {
									mapView.post(new Runnable() {
										public void run() {
											mapView.setImageBitmap((Bitmap)msg.obj);
											mapView.setScaleType(ImageView.ScaleType.CENTER);
											mapView.setVisibility(View.VISIBLE);
										}
									});
								}
							}
						};
						
						// Load the map
						new Thread() {
							public void run() {
								String url = "http://maps.google.com/maps/api/staticmap?center=" + items[1] + "," + items[0] + "&zoom=15&size=" + width + "x" + width + "&sensor=false&key=YOUR_API_KEY";
								Bitmap bm;				
								try {
									URL aURL = new URL(url);
									URLConnection conn = aURL.openConnection();
									bm = BitmapFactory.decodeStream(conn.getInputStream());
									
									// Handle result
									Message msg = new Message();
									msg.obj = bm;
									mapHandler.dispatchMessage(msg);
								} catch (IOException e) {
									mapHandler.sendEmptyMessage(1);
									e.printStackTrace();
								}
							}
						}.start();
						
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
							obs.removeOnGlobalLayoutListener(this);
						else
							obs.removeGlobalOnLayoutListener(this);
		    	    }
		    	});	
				
				
			} else
				viewLineItem.setVisibility(View.GONE);
		}
				
		if (msgType == 3) {
			row.setTag(R.string.updateURL, itemAt(items, 1));
			viewLineItem.setText(itemAt(items, 0));
			viewLineItem.setGravity(Gravity.CENTER_VERTICAL);
			viewLineItem.setBackgroundDrawable(Theme.getDrawableForTheme(app, "link_background"));
			viewLineItem.setCompoundDrawablesWithIntrinsicBounds(null, null, Theme.getDrawableForTheme(app, "arrow_right"), null);
			viewLineItem.setTextColor(Theme.getColorForTheme(app,"adText"));
		}
		
		if (msgType == 4) {
			row.setTag(R.id.webView, itemAt(items, 1));
	        Button btn = (Button)row.findViewById(R.id.btnDownload);
			btn.setOnTouchListener(touchListener);
	        viewLineItem.setVisibility(View.GONE);
		    btn.setText(itemAt(items, 0));
		    btn.setVisibility(View.VISIBLE);
		}
		
		// Text message: smileys and URL
		if (msgType == 0) {
			// Load smileys for this message
		    if (app.preferences.getBoolean("emoticons", true)) {
		    	Spannable smiledText = Emoticons.getSmiledText(this, message);
		    	
		    	// Fall back to the plain message if no smiley text was produced
		    	if (smiledText.length() == 0)
		    		viewLineItem.setText(message);
		    	else
		    		viewLineItem.setText(smiledText);
		    } else
		    	viewLineItem.setText(message);
		    
			
        	Spannable spannable = new SpannableString(message);
	        if (Linkify.addLinks(spannable, Linkify.WEB_URLS)) {
	        	URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
	        	if (spans.length > 0) {
		        	row.setTag(R.string.updateURL, spans[0].getURL()); // Set the clickable URL
		        	SpannableStringBuilder builder = new SpannableStringBuilder(viewLineItem.getText());
		        	builder.setSpan(
		        			new UnderlineSpan(),
		        			spannable.getSpanStart(spans[0]),
		        			spannable.getSpanEnd(spans[0]),
		        			Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
		        	);
		        	if (builder.length() != 0)
		        		viewLineItem.setText(builder);
	        	}
	        }
		}

		// Show the sender name or adjust the layout without it
		if (!bSent && c != null && msgType != 4 && msgType != 3 && txtContact != null && (contact.type == 'C' || (contact.type == 'Z' && c.contactName.length() > 0))) {
			txtContact.setText(c.displayName == null ? c.contactName : c.displayName);
			txtContact.setVisibility(View.VISIBLE);
		} else if (txtContact != null) {
			txtContact.setVisibility(msgType == 1 ? View.INVISIBLE : View.GONE);
			RelativeLayout.LayoutParams styleLineItem = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			styleLineItem.setMargins(0, 0, 0, 0);
			
			switch (msgType) {
				case 0:
					styleLineItem.setMargins((int)getResources().getDimension(R.dimen.chat_paddingleft), 0, 0, 0);			
					viewLineItem.setLayoutParams(styleLineItem);
					break;
				case 1:
					avatarView.setLayoutParams(styleLineItem);
					
					LinearLayout.LayoutParams styleLineItem2 = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
					styleLineItem2.setMargins((int)getResources().getDimension(R.dimen.chat_paddingleft), (int)getResources().getDimension(R.dimen.chat_paddingleft), 0, 0);
					styleLineItem2.gravity = Gravity.TOP;					
					break;
				case 2:
					viewLineItem.setLayoutParams(styleLineItem);
					break;
				case 3:
					styleLineItem = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
					styleLineItem.setMargins(0, 0, 0, 0);
					viewLineItem.setLayoutParams(styleLineItem);
					break;
				case 4:
					LinearLayout.LayoutParams styleLineItem4 = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
					styleLineItem4.setMargins(0, 0, 0, 0);
					break;					
			}
		}
		
		iLastMessageType = msgType == 0 ? (bSent ? 1:2) : 0;
		
		return row;
	}

	private static String itemAt(String[] items, int index) {
		return index < items.length ? items[index] : "";
	}

	private static String formatImageSize(String[] items) {
		if (items.length < 4)
			return "";
		try {
			return String.format(Locale.ENGLISH, "%sx%s, %dkB", items[1], items[2], Integer.parseInt(items[3])/1024);
		} catch (NumberFormatException e) {
			return "";
		}
	}
}
