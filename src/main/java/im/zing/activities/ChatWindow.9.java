package im.zing.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import im.zing.R;
import im.zing.cActivity;
import im.zing.data.Contact;
import im.zing.data.cCache;
import im.zing.utils.BitmapScaler;
import im.zing.utils.Theme;
import im.zing.utils.ThemedDialog;
import im.zing.utils.ThemedProgressDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ChatWindow extends cActivity
{
  private ImageView btnSendLocation;
  private EditText textEdit;
  private ScrollView layoutScrollZone;
  private LinearLayout body;
  private Timer typingTimer;
  private View vClickedAd;
  private volatile int typingCounter;
  private Thread threadReceipts;
  private ConcurrentLinkedQueue<Long> clqReadMessages;
  private Object lockReceipts;
  public Contact contact;
  /**
   * Shared full height that MyScaler expands or collapses between; it must be set before a
   * MyScaler is built, because the value is read in the constructor.
   */
  private int iExtrasHeight; // Total height used by MyScaler animations
  final Handler handler;

  public void resetScrollPosition(int iDelay)
  {
    if (layoutScrollZone != null)
      layoutScrollZone.postDelayed(new Runnable()
      {
        public void run()
        {
          // Smooth scrolling is turned off only for this jump, so the view lands at the bottom at
          // once.
          layoutScrollZone.setSmoothScrollingEnabled(false);
          layoutScrollZone.fullScroll(ScrollView.FOCUS_DOWN);
          layoutScrollZone.setSmoothScrollingEnabled(true);
          if (app != null && app.activitymanager != null && app.activitymanager.homeActivity != null && app.activitymanager.homeActivity.isTabActive(String.format("tab_%c%d", contact.type,
              contact.contactID)))
            textEdit.requestFocus();
          // Once the content is taller than the viewport, the touch listener is removed so the
          // user can scroll.
          if (layoutScrollZone.getChildAt(0).getHeight() > layoutScrollZone.getHeight())
            layoutScrollZone.setOnTouchListener(null);
        }
      }, iDelay);
  }

  private void commandAdvertImpression(String AdvertID)
  {
    HashMap<String, Object> args = new HashMap<String, Object>();
    args.put("aid", AdvertID);
    this.app.process.AddProcess(4, 4, args);
  }

  public class MyScaler extends TranslateAnimation
  {
    private View mView;
    private LinearLayout.LayoutParams mLayoutParams;
    private int totalHeight, startHeight, endHeight;
    private float direction;

    public MyScaler(float fromYDelta, float toYDelta, int duration, View view)
    {
      // The translation itself is zero; the animation only drives the layout height in
      // applyTransformation.
      super(0.0f, 0.0f, 0.0f, 0.0f);
      setDuration(duration);
      mView = view;
      mLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
      totalHeight = iExtrasHeight;
      // Heights are fractions of the total. For example, with a total of 300 and a change from 0.0
      // to 1.0, the start height is 0, the end height is 300 and direction is -1, so the height
      // grows to 300.
      startHeight = (int) (totalHeight * fromYDelta);
      endHeight = (int) (totalHeight * toYDelta);
      direction = fromYDelta - toYDelta;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
      super.applyTransformation(interpolatedTime, t);
      // The height changes linearly with interpolated time; requestLayout on the parent makes the
      // new height take effect in each frame.
      mLayoutParams.height = startHeight - (int) (direction * interpolatedTime * totalHeight);
      mView.getParent().requestLayout();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    
    switch (requestCode)
    {
      case 3:
        switch (resultCode)
        {
          // Result code 4 from request 3 marks the clicked advert's tag bundle as viewed; every
          // result clears the remembered view.
          case (4):
            if (vClickedAd != null)
            {
              Bundle b = (Bundle)vClickedAd.getTag();
              b.putBoolean("isViewed", true);
              vClickedAd.setTag(b);
            }
            break;
        }
        vClickedAd = null;
        break;
      case (13):
        switch (resultCode)
        {
          case (Activity.RESULT_OK):
            // The second check repeats the switch case; data can still be null, and that is tested
            // here.
            if (resultCode == Activity.RESULT_OK && data != null)
            {
              Uri selectedImage = data.getData();
              Cursor cursor = null;
              try
              {
                cursor = getContentResolver().query(selectedImage, new String[]
                { android.provider.MediaStore.Images.ImageColumns.DATA, android.provider.MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
              }
              catch (Exception e)
              {
              }
              
              // Standardize URI
              if (selectedImage.toString().startsWith("content://com.android.gallery3d.provider"))
                selectedImage = Uri.parse(selectedImage.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
              
              // When the media query returned no row, the branch below treats the URI as a remote
              // image and downloads it.
              if (cursor != null && cursor.moveToFirst())
              {
                if (selectedImage.toString().startsWith("content://com.google.android.gallery3d"))
                {
                  // Download cloud based photo
                  final Uri uriurl;
                  // Cloud photos are only downloaded when the DATA column exists; otherwise
                  // nothing happens.
                  if (cursor.getColumnIndex(android.provider.MediaStore.Images.ImageColumns.DATA) != -1)
                  {
                    uriurl = selectedImage;
                    final ThemedProgressDialog progress = (ThemedProgressDialog) onCreateDialog(17);
                    progress.show();
                    new Thread(new Runnable()
                    {
                      public void run()
                      {
                        // The timestamp name has second resolution, so two picks within the same
                        // second map to the same file.
                        String filename = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
                        File file = new File(new File(Environment.getExternalStorageDirectory(), "Pictures"), filename);
                        
                        Bitmap bmp = BitmapScaler.downloadBitmap(ChatWindow.this, filename, uriurl);
                        if (bmp == null)
                          handler.sendEmptyMessage(15);
                        else
                        {
                          Bitmap resizedBitmap = null;
                          ByteArrayOutputStream stream = new ByteArrayOutputStream();
                          try
                          {
                            // The scaler reads the file that downloadBitmap wrote under this name
                            // in Pictures, so the two names must match. The rotation is 0 because
                            // no orientation column is read for downloads.
                            resizedBitmap = new BitmapScaler(file, 640, 0).getScaled();
                            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                          }
                          catch (IOException e)
                          {
                            handler.sendEmptyMessage(15);
                          }
                          finally
                          {
                            if (resizedBitmap != null)
                              resizedBitmap.recycle();
                          }
                          // Message 13 is still sent after a scaling failure, with the empty
                          // stream, right after message 15.
                          Message msg = new Message();
                          Bundle b = new Bundle();
                          b.putByteArray("image", stream.toByteArray());
                          b.putString("file", file.getAbsolutePath());
                          b.putInt("rotation", 0);
                          msg.what = 13;
                          msg.setData(b);
                          handler.sendMessage(msg);
                          try
                          {
                            stream.close();
                          }
                          catch (IOException e)
                          {
                            e.printStackTrace();
                          }
                        }
                        // The dialog is dismissed from the worker thread in both the success and
                        // the failure path.
                        progress.dismiss();
                      }
                    }).start();
                  }
                }
                else
                {
                  String filePath = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Images.ImageColumns.DATA));
                  int iRotation = cursor.getInt(cursor.getColumnIndex(android.provider.MediaStore.Images.ImageColumns.ORIENTATION));
                  // The cursor is closed only on this local-file path; the download paths leave it
                  // open.
                  cursor.close();
                  Bitmap resizedBitmap = null;
                  ByteArrayOutputStream stream = new ByteArrayOutputStream();
                  try
                  {
                    // Scales the image to width 640 while applying the gallery orientation, then
                    // encodes it as JPEG at quality 80.
                    resizedBitmap = new BitmapScaler(new File(filePath), 640, iRotation).getScaled();
                    resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                  }
                  catch (IOException e)
                  {
                    handler.sendEmptyMessage(15);
                  }
                  finally
                  {
                    if (resizedBitmap != null)
                      resizedBitmap.recycle();
                  }
                  Message msg = new Message();
                  Bundle b = new Bundle();
                  b.putByteArray("image", stream.toByteArray());
                  b.putString("file", filePath);
                  b.putInt("rotation", iRotation);
                  msg.what = 13;
                  msg.setData(b);
                  handler.sendMessage(msg);
                  try
                  {
                    stream.close();
                  }
                  catch (IOException e)
                  {
                    e.printStackTrace();
                  }
                }
              }
              else if (selectedImage != null && selectedImage.toString().length() > 0)
              {
                final Uri uriurl;
                uriurl = selectedImage;
                final ThemedProgressDialog progress = (ThemedProgressDialog) onCreateDialog(17);
                progress.show();
                new Thread(new Runnable()
                {
                  public void run()
                  {
                    String filename = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
                    File file = new File(new File(Environment.getExternalStorageDirectory(), "Pictures"), filename);
                    Bitmap bmp = BitmapScaler.downloadBitmap(ChatWindow.this, filename, uriurl);
                    if (bmp == null)
                      handler.sendEmptyMessage(15);
                    else
                    {
                      Bitmap resizedBitmap = null;
                      ByteArrayOutputStream stream = new ByteArrayOutputStream();
                      try
                      {
                        resizedBitmap = new BitmapScaler(file, 640, 0).getScaled();
                        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                      }
                      catch (IOException e)
                      {
                        handler.sendEmptyMessage(15);
                      }
                      finally
                      {
                        if (resizedBitmap != null)
                          resizedBitmap.recycle();
                      }
                      Message msg = new Message();
                      Bundle b = new Bundle();
                      b.putByteArray("image", stream.toByteArray());
                      b.putString("file", file.getAbsolutePath());
                      b.putInt("rotation", 0);
                      msg.what = 13;
                      msg.setData(b);
                      handler.sendMessage(msg);
                      try
                      {
                        stream.close();
                      }
                      catch (IOException e)
                      {
                        e.printStackTrace();
                      }
                    }
                    progress.dismiss();
                  }
                }).start();
              }
            }
        }
        break;
      case 40:
        sendLocation();
        break;
    }
  }
  
  /** Uses the supplied image file to generate a thumbnail for quick view */
  private Bitmap generateThumbnail(String file, int iRotation, int screenScale)
  {
    Bitmap resizedBitmap = null;
    // A cached profileStore icon is used when one exists; otherwise the file is scaled to the
    // screen width divided by screenScale. For example, a width of 1080 and a scale of 3 give 360.
    // The result is null if scaling fails.
    if (app.cache.isCached("profileStore", file))
      resizedBitmap = app.cache.getImage("profileStore", file, "icon",
          false);
    else
    {
      DisplayMetrics dm = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(dm);
      try
      {
        resizedBitmap = new BitmapScaler(new File(file),
            (int) ((float) dm.widthPixels / screenScale), iRotation)
            .getScaled();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    return resizedBitmap;
  }
  
  private void downloadImage(final String guid, final View v)
  {
    // Seek out image guid in local cache
    app.cache.getImage("blobs", guid, null, null, new cCache.CacheImageListener()
    {
      public void returnPlaceHolder(cCache.CacheImage args)
      {
        return;
      }

      public void onSuccess(cCache.CacheImage args, String guid, String deviceID)
      {
        runOnUiThread(new Runnable()
        {
          public void run()
          {
          }
        });
      }
      
      public void onError(cCache.CacheImage args)
      {
        runOnUiThread(new Runnable()
        {
          public void run()
          {
          }
        });
      }
    }, 10, 10);
  }
  
  public void notifyTyping()
  {
    // Cancels any earlier timer so only one ticker updates the indicator at a time.
    if (typingTimer != null)
    {
      typingTimer.cancel();
      typingTimer.purge();
    }
    
    typingTimer = new Timer(true);
    typingTimer.schedule(new TimerTask()
    {
      public void run()
      {
        runOnUiThread(new Runnable()
        {
          public void run()
          {
            updateTypingNotification();
          }
        });
      }
    }, 200, 200);
    // Resetting the counter after scheduling restarts the 25-tick window on every keystroke
    // notification.
    typingCounter = 0;
  }
  
  private void updateTypingNotification()
  {
    // Runs every 200 ms from the timer, so the indicator stays for at most 25 ticks, about 5
    // seconds, after the last notifyTyping call, then removes itself.
    if (typingCounter++ < 25)
    {
      int i = body.getChildCount();
      View v = null;
      // Searches from the last child backwards for the line tagged as a notification, so the
      // newest typing line is found first.
      while (i-- > 0)
      {
        if (body.getChildAt(i).getTag(R.id.notification) != null)
        {
          v = body.getChildAt(i);
          break;
        }
      }
      
      if (v == null)
      {
        v = generateTypingLine(contact);
        // The post-increment above has already raised the counter, so on the 25th tick a new line
        // is built but not attached.
        if (typingCounter < 25)
        {
          try
          {
            body.addView(v);
          }
          catch (IllegalStateException e)
          {
          }
          
          resetScrollPosition(0);
        }
      }
      // Cycles through four text frames, one per 200 ms tick, so each frame shows once every 800
      // ms.
      switch (typingCounter % 4)
      {
        case 0:
          ((TextView) v.findViewById(R.id.text)).setText(getString(R.string.typing0));
          break;
        case 1:
          ((TextView) v.findViewById(R.id.text)).setText(getString(R.string.typing1));
          break;
        case 2:
          ((TextView) v.findViewById(R.id.text)).setText(getString(R.string.typing2));
          break;
        case 3:
          ((TextView) v.findViewById(R.id.text)).setText(getString(R.string.typing3));
          break;
      }
    }
    else
      stopTypingNotification();
  }
  
  private void stopTypingNotification()
  {
    // Setting the counter to the limit makes any tick still pending take the stop branch instead
    // of redrawing.
    typingCounter = 25;
    if (typingTimer != null)
    {
      typingTimer.cancel();
      typingTimer.purge();
    }
    
    // View removal must happen on the UI thread; this method can be reached from timer callbacks.
    runOnUiThread(new Runnable()
    {
      public void run()
      {
        if (body == null)
          return;
        int i = body.getChildCount();
        View v = null;
        while (i-- > 0)
        {
          if (body.getChildAt(i).getTag(R.id.notification) != null)
          {
            v = body.getChildAt(i);
            break;
          }
        }
        if (v != null)
          body.removeView(v);
      }
    });
  }
  
  public void setMessageRead(long messageID)
  {
    // Only positive ids are marked; status 2 shows the read icon.
    if (messageID > 0)
      updateNotification(null, messageID, 2);
  }
  
  private void updateNotification(View v, long ts, final int status)
  {
    // Message lines are found through their tag, which holds the message timestamp or id as a
    // long.
    if (v == null)
      v = body.findViewWithTag(ts);
    if (v != null)
    {
      final View line = v;
      final ImageView img = (ImageView) line.findViewById(R.id.notification);
      if (img == null)
        return;
      
      img.post(new Runnable()
      {
        public void run()
        {
          // Clears any running animation before the icon for the new status is set; the status is
          // kept in the image tag.
          img.setAnimation(null);
          img.setTag(status);
          switch (status)
          {
            case (0): // Sending
              img.setImageDrawable(Theme.getDrawableForTheme(app, "msg_sending"));
              // This cast relies on the themed "msg_sending" drawable being an AnimationDrawable.
              AnimationDrawable frameAnimation = (AnimationDrawable) img.getDrawable();
              frameAnimation.start();
              break;
            case (1): // Sent
              img.setImageResource(R.drawable.msg_sent);
              break;
            case (2): // Read
              img.setImageResource(R.drawable.msg_read);
              break;
            case (3): // Error
              img.setImageResource(R.drawable.msg_error);
              break;
            case (4): // Hide
              img.setVisibility(View.GONE);
              break;
          }
        }
      });
    }
  }
  
  /**
   * Starts the single receipt worker on first call, then wakes it; the method is synchronized so
   * two callers cannot both see a null thread and start two workers. The worker loops forever and
   * is never stopped here.
   */
  private synchronized void flushReadReceipts()
  {
    if (threadReceipts == null)
    {
      threadReceipts = new Thread(new Runnable()
      {
        public void run()
        {
          while (true)
          {
            // When the queue is empty the worker blocks on lockReceipts until flushReadReceipts
            // notifies; a notify sent while the worker is draining is lost, but the worker
            // rechecks the queue before waiting again.
            if (clqReadMessages.isEmpty())
              synchronized (lockReceipts)
              {
                try
                {
                  lockReceipts.wait(); // Sleep until the notification is okay to start
                }
                catch (Exception e)
                {
                  // Do nothing
                }
                // The queue is only created here, after the first wake-up; before that, isEmpty
                // above is called on the field as it stands.
                if (clqReadMessages == null)
                  clqReadMessages = new ConcurrentLinkedQueue<Long>();
              }
            else
            {
              while (!clqReadMessages.isEmpty())
              {
                long msgID = clqReadMessages.poll();
                // Contacts of type 'U' are also marked read in the local cache, and the
                // notification carries the bare message id; other types send the type character
                // followed by the id, e.g. type 'C' and id 42 give "C42".
                if (contact.type == 'U')
                {
                  app.cache.markMessageRead(contact.contactID, contact.type, msgID,
                      false);
                  app.process.AddNotification(100,
                      String.valueOf(msgID));
                }
                else
                  app.process.AddNotification(100,
                      String.format(
                          "%c%d",
                          contact.type, msgID));
              }
            }
          }
        }
      });
      threadReceipts.start();
      
    }
    
    try
    {
      synchronized (lockReceipts)
      {
        // notify must run while holding the monitor of lockReceipts, or Java throws
        // IllegalMonitorStateException; that exception is caught and ignored.
        lockReceipts.notify();
      }
    }
    catch (IllegalMonitorStateException e)
    {
      // Do nothing
    }
  }
  
  private void updateMessage(View v, long ts, final String message)
  {
    if (v == null)
      v = body.findViewWithTag(ts);
    if (v != null)
    {
      // A null message removes the line instead of updating its text.
      if (message == null)
        body.removeView(v);
      else
      {
        final TextView txt = (TextView) v.findViewById(R.id.text);
        if (txt != null)
          txt.post(new Runnable()
          {
            public void run()
            {
              txt.setText(message);
            }
          });
      }
    }
  }
  
  public void inviteContacts()
  {
    // Group contacts ('C') are passed under the "group" key, and all others under "contact"; both
    // use request 16.
    if (contact.type == 'C')
      startActivityForResult(new Intent(this, GroupInvite.class).putExtra("group", contact), 16);
    else
      startActivityForResult(new Intent(this, GroupInvite.class).putExtra(
          "contact", contact), 16);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
      case 13:
        dialog = new ThemedDialog(app, this);
        ((ThemedDialog) dialog).setTitle(R.string.dialogConfirmTitle);
        ((ThemedDialog) dialog).setIcon(R.drawable.dialog_alert);
        ((ThemedDialog) dialog).setNegativeButton(getString(R.string.dialogNoButton), new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
          }
        });
        break;
      case 17:
        ThemedProgressDialog progressDialogDownloading = new ThemedProgressDialog(app, this);
        progressDialogDownloading.setMessage(R.string.downloadingProfileImage);
        // Not cancelable, so it stays up until the worker dismisses it.
        progressDialogDownloading.setCancelable(false);
        dialog = progressDialogDownloading;
        break;
      case 40:
        dialog = new ThemedDialog(app, this);
        ((ThemedDialog) dialog).setTitle(R.string.sendLocation);
        ((ThemedDialog) dialog).setMessage(R.string.locationDisabled);
        ((ThemedDialog) dialog).setIcon(R.drawable.dialog_alert);
        ((ThemedDialog) dialog).setNegativeButton(getString(R.string.dialogNoButton), new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            btnSendLocation.setEnabled(true);
            dialog.dismiss();
          }
        });
        ((ThemedDialog) dialog).setPositiveButton(getString(R.string.dialogYesButton), new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            // Returning from settings triggers request 40, which calls sendLocation again.
            startActivityForResult(new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS), 40);
            dialog.dismiss();
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  public boolean onContextItemSelected(MenuItem item)
  {
    boolean success;
    switch (item.getItemId())
    {
      case 4:
        // Both the gallery and the camera report to request 13, so they share the same result
        // handling.
        startActivityForResult(new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI), 13);
        success = true;
        break;
      case 5:
        startActivityForResult(new Intent(this, CameraCapture.class), 13);
        success = true;
        break;
      default:
        success = super.onContextItemSelected(item);
        break;
    }
    return success;
  }

  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, v, menuInfo);
    menu.setHeaderTitle(R.string.sendImage);
    menu.add(0, 4, 0, R.string.gallery).setIcon(
        android.R.drawable.ic_menu_gallery);
    
    // Add camera menu if available
    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
    {
      // The camera item is offered only when the device has a camera and external storage is
      // mounted.
      if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        menu.add(0, 5, 0, R.string.camera).setIcon(android.R.drawable.ic_menu_camera);
    }
  }
}
