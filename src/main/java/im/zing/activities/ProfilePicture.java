/*
 * Lets the user view, replace or clear their own profile picture through a chain of themed
 * dialogs, then reports the outcome to the caller with setResult before finishing. A picked
 * gallery image is read either from a local file path or by a background download, cropped to a
 * centred square and handed to handler as a SELECT_IMAGE message, which asks for confirmation
 * before save uploads it as JPEG. save and clear run through app.process and report back only by
 * posting messages to handler. handler shows toasts or error dialogs, refreshes the main
 * activity's bar and open chat windows, and updates the shared app state (strOwnPicGUID,
 * bSettings, cache). The int constants serve at once as message codes, dialog ids for
 * onCreateDialog and, for SELECT_IMAGE, the picker request code.
 */
package im.zing.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import im.zing.R;
import im.zing.cActivity;
import im.zing.comms.C;
import im.zing.comms.ProcessManager;
import im.zing.utils.BitmapScaler;
import im.zing.utils.Theme;
import im.zing.utils.ThemedDialog;
import im.zing.utils.ThemedProgressDialog;
import im.zing.utils.ThemedToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Inherits the app field from cActivity, which supplies the preferences, cache, settings bundle,
 * process queue and activity manager used below.
 */
public class ProfilePicture extends cActivity {


    /**
     * These codes are matched both by handler's switch on msg.what and by onCreateDialog's switch
     * on id, so each value must stay distinct.
     */
    private final int PROGRESS_DIALOG_SAVE = 0;
    private final int SUCCESS_DIALOG_SAVE = 1;
    private final int ERROR_DIALOG_SAVE = 2;
    private final int SUCCESS_DIALOG_CLEAR = 3;
    private final int IMAGE_ERROR=4;
    private final int OUT_OF_MEMORY=5;
    private final int PROGRESS_DIALOG_CLEAR=6;
    private final int PROGRESS_DIALOG_DOWNLOADING=7;
    /**
     * Used three ways: as the picker request code, as the message carrying a cropped bitmap, and
     * as the confirmation dialog id.
     */
    private final int SELECT_IMAGE=10;

    /**
     * Main picture dialog from populateProfilePicture; cancelling it ends the activity with
     * RESULT_CANCELED.
     */
    private ThemedDialog dialog;




    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The screen the user sees is the dialog built here.
        populateProfilePicture();



    }



    private void populateProfilePicture()
    {
        // Inflated with the dialog style of the theme named by the "theme" preference, with "zing"
        // as the fallback.
        View v = View.inflate(new ContextThemeWrapper(this, Theme.getThemeID(app, app.preferences.getString("theme", "zing"), "dialog")), R.layout.profilepicture, null);


        dialog = new ThemedDialog(app, this);
        dialog.setIcon(R.drawable.dialog_info);
        dialog.setTitle(R.string.preferencesTitleProfilePicture);
        // Only cancelling ends the activity here; the save and clear paths finish it later from
        // handler, and only on success.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                setResult(RESULT_CANCELED);
                finish();

            }

        });
        dialog.setPositiveButton(getString(R.string.btnSelectNew), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The picker searches the internal-storage image collection, and its result comes
                // back to onActivityResult under request code SELECT_IMAGE.
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI), SELECT_IMAGE);

            }
        });
        dialog.setNegativeButton(getString(R.string.btnClear), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // A second confirmation dialog guards the clear, because clear() sends the removal
                // request to the server as soon as it is called.
                ThemedDialog td=new ThemedDialog(app, ProfilePicture.this);
                td.setTitle(R.string.dialogConfirmTitle);
                td.setMessage(R.string.reallyClearProfilePic);
                td.setNegativeButton(getString(R.string.dialogNoButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                    }
                });
                td.setPositiveButton(getString(R.string.dialogYesButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        clear();
                        dialog.dismiss();

                    }
                });

                td.show();

            }
        });


        Matrix matrix=new Matrix();

        Bitmap bm=null;

        // Picture source order: first a bitmap kept in bSettings after a save, then the cache
        // entry for bSettings' picguid, then the cache entry for strOwnPicGUID.
        if (app.bSettings!=null && app.bSettings.containsKey("profileimage")) {

            bm=app.bSettings.getParcelable("profileimage");

        }
        else if (app.bSettings!=null && app.bSettings.containsKey("picguid")) {

            bm=app.cache.getImage("profileStore", app.bSettings.getString("picguid"), "profile_none", false);

        }
        else
        {

            // When strOwnPicGUID is empty, an empty key and true are passed along with the
            // profile_none name; otherwise the GUID is passed with false.
            bm=app.cache.getImage("profileStore", app.strOwnPicGUID.length() > 0 ? app.strOwnPicGUID : "", "profile_none", app.strOwnPicGUID.length() == 0);

            if (app.strOwnPicGUID.length()==0) {

                // With no stored picture, the Clear button is disabled.
                dialog.setButtonEnabled(ThemedDialog.NEGATIVE, false);

            }

        }

        // Each side is scaled to the themed newavatar size: the horizontal factor is that size
        // divided by the width and the vertical factor that size divided by the height, so a
        // non-square picture is stretched into the same square box.
        matrix.postScale(Theme.getDimenForTheme(app, "newavatar") / bm.getWidth(), Theme.getDimenForTheme(app, "newavatar") / bm.getHeight());

        bm=Bitmap.createBitmap(bm, 0,0, bm.getWidth(), bm.getHeight(), matrix, true);

        ImageView img=(ImageView) v.findViewById(R.id.image);

        img.setImageBitmap(bm);

        dialog.setContentView(v);
        dialog.show();

    }




    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        super.onActivityResult(requestCode, resultCode, data);


        // Other request codes, a cancelled picker and a null intent are all ignored.
        if (requestCode==SELECT_IMAGE && resultCode==RESULT_OK && data!=null)
        {

            Bitmap bmp=null;

            Uri selectedImage = data.getData();

            Cursor cursor;

            try {

                // Requests the file path and the stored orientation; if the query throws, cursor
                // is left null, which sends the pick to the URI download branch below.
                cursor = this.getContentResolver().query(selectedImage, new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);

            }
            catch (Exception ex) {

                cursor=null;

            }

            // Rewrite the gallery3d provider authority to the Google one
            if (selectedImage.toString().startsWith("content://com.android.gallery3d.provider")) {

                // This rewrite comes after the query, so the query used the original URI, while
                // the provider check and any download below use the rewritten one.
                selectedImage=Uri.parse(selectedImage.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));

            }

            if (cursor!=null && cursor.moveToFirst())
            {

                // Images from this provider are fetched with BitmapScaler.downloadBitmap on a
                // worker thread rather than read from the DATA path; if the DATA column is
                // missing, nothing further happens for this pick.
                if (selectedImage.toString().startsWith("content://com.google.android.gallery3d")) {

                    int indexlocation=cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);

                    if (indexlocation!=-1) {

                        final Uri uriurl=selectedImage;

                        // onCreateDialog is called directly, so this is a fresh non-cancellable
                        // progress dialog belonging to this one download.
                        final ThemedProgressDialog progress= (ThemedProgressDialog) onCreateDialog(PROGRESS_DIALOG_DOWNLOADING);

                        progress.show();

                        new Thread(new Runnable() {

                            @Override
                            public void run() {

                                // The target file name is built from the current time in
                                // yyyyMMdd_HHmmss form plus a .jpg suffix.
                                Bitmap bmp=BitmapScaler.downloadBitmap(ProfilePicture.this, new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg" , uriurl);

                                if (bmp==null) {

                                    handler.sendEmptyMessage(IMAGE_ERROR);

                                }
                                else {

                                    int width= bmp.getWidth();
                                    int height= bmp.getHeight();

                                    // Centre crop to a square of the shorter side. For example,
                                    // 800x600 gives a side of 600 with x offset |(600-800)/2| =
                                    // 100 and y offset 0, while 600x800 gives x 0 and y 100.
                                    int newWidth = (width>height)?height:width;
                                    int newHeight = (width>height)?height:width;

                                    Bitmap resizedBitmap = Bitmap.createBitmap(
                                            bmp, Math.abs((newWidth - width)/2), Math.abs((newHeight - height)/2), newWidth, newHeight
                                    );

                                    Message msg=new Message();
                                    Bundle b=new Bundle();
                                    b.putParcelable("image", resizedBitmap);
                                    msg.what=SELECT_IMAGE;
                                    msg.setData(b);

                                    // The cropped bitmap travels in the bundle under "image", so
                                    // handler builds the confirmation dialog instead of this
                                    // worker thread.
                                    handler.sendMessage(msg);

                                }


                                // The progress dialog is dismissed after the outcome is posted,
                                // whether the download succeeded or failed.
                                progress.dismiss();

                            }
                        }).start();

                    }

                }
                else {

                    // Local images are decoded straight from the file path, and the stored
                    // orientation is passed on to BitmapScaler.
                    String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                    int iRotation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));


                    // Closing the cursor here is what makes the later cursor.isClosed() check
                    // recognise that this branch produced bmp.
                    cursor.close();

                    try {

                        BitmapScaler scaler = new BitmapScaler(new File(filePath), 100, iRotation);
                        bmp=scaler.getScaled();

                    } catch (Exception e) {

                        // A decode failure reports IMAGE_ERROR and returns before the final check,
                        // so no bitmap is posted.
                        handler.sendEmptyMessage(IMAGE_ERROR);

                        return;
                    }

                }

            }
            else if (selectedImage != null && selectedImage.toString().length() > 0) {

                // With no usable cursor row, any non-empty URI is downloaded on a worker thread,
                // exactly as in the gallery branch above.
                final Uri uriurl=selectedImage;

                final ThemedProgressDialog progress= (ThemedProgressDialog) onCreateDialog(PROGRESS_DIALOG_DOWNLOADING);

                progress.show();

                new Thread(new Runnable() {

                    @Override
                    public void run() {

                        Bitmap bmp=BitmapScaler.downloadBitmap(ProfilePicture.this, new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg" , uriurl);

                        if (bmp==null) {

                            handler.sendEmptyMessage(IMAGE_ERROR);

                        }
                        else {

                            int width= bmp.getWidth();
                            int height= bmp.getHeight();

                            int newWidth = (width>height)?height:width;
                            int newHeight = (width>height)?height:width;

                            Bitmap resizedBitmap = Bitmap.createBitmap(
                                    bmp, Math.abs((newWidth - width)/2), Math.abs((newHeight - height)/2), newWidth, newHeight
                            );

                            Message msg=new Message();
                            Bundle b=new Bundle();
                            b.putParcelable("image", resizedBitmap);
                            msg.what=SELECT_IMAGE;
                            msg.setData(b);

                            handler.sendMessage(msg);

                        }

                        progress.dismiss();

                    }
                }).start();

            }



            // This is true after the local-file branch has closed the cursor, or when the cursor
            // still has a first row. Only the local-file branch sets bmp, so download results are
            // never posted a second time here.
            if (cursor!=null && (cursor.isClosed() || cursor.moveToFirst())) {



                // Same centre-square crop and SELECT_IMAGE message as the download threads use,
                // now for the locally decoded bitmap.
                if (bmp != null) {

                    int width= bmp.getWidth();
                    int height= bmp.getHeight();

                    int newWidth = (width>height)?height:width;
                    int newHeight = (width>height)?height:width;

                    Bitmap resizedBitmap = Bitmap.createBitmap(
                            bmp, Math.abs((newWidth - width)/2), Math.abs((newHeight - height)/2), newWidth, newHeight
                    );

                    Message msg=new Message();
                    Bundle b=new Bundle();
                    b.putParcelable("image", resizedBitmap);
                    msg.what=SELECT_IMAGE;
                    msg.setData(b);

                    handler.sendMessage(msg);

                }

            }
            else if (selectedImage == null || selectedImage.toString().length() == 0) {

                // Reached when the cursor is null or empty and there is no URI to download from;
                // a started background download reports its own result.
                handler.sendEmptyMessage(IMAGE_ERROR);

            }

        }

    }


    /**
     * Created together with the activity, so its messages run on the thread that built the
     * activity; worker threads and process callbacks post here to reach the dialogs, toasts and
     * shared app state.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            Bundle b = msg.getData();


            switch (msg.what)
            {
                case SUCCESS_DIALOG_SAVE:

                    ThemedToast.makeText(ProfilePicture.this, getString(R.string.settingsStrProfilePictureSaveSuccess), ThemedToast.LENGTH_SHORT).show();

                    // Other screens are only touched when the activity manager exists: the main
                    // activity's bar receives the saved bitmap from the bundle, and every open
                    // chat window has strAvatars set to "invalid".
                    if (app.activitymanager!=null)
                    {
                        if (app.activitymanager.mainActivity!=null)
                        {
                            app.activitymanager.mainActivity.updateYouBar((Bitmap) b.getParcelable("image"));
                        }

                        if (app.activitymanager.chatActivities!=null)
                        {
                            for (ChatWindow cw : app.activitymanager.chatActivities)
                            {
                                cw.strAvatars="invalid";
                            }
                        }

                    }

                    setResult(RESULT_OK);
                    finish();

                    break;
                case ERROR_DIALOG_SAVE:

                    // Starts with the generic save-error text, which is replaced by the formatted
                    // message with the exception text when the bundle has one; both save and clear
                    // failures supply it.
                    ThemedDialog dialogError = (ThemedDialog) onCreateDialog(ERROR_DIALOG_SAVE);


                    if (b.containsKey("exception"))
                    {
                        dialogError.setMessage(String.format(getString(R.string.errorWithException), getString(R.string.settingsStrProfilePictureSaveError), b.getString("exception")));
                    }

                    dialogError.show();

                    break;

                case SUCCESS_DIALOG_CLEAR:

                    ThemedToast.makeText(ProfilePicture.this, getString(R.string.settingsStrProfilePictureClearSuccess), ThemedToast.LENGTH_SHORT).show();

                    if (app.activitymanager!=null)
                    {
                        if (app.activitymanager.mainActivity!=null)
                        {
                            // The bar is reset to the cache lookup with an empty GUID and
                            // profile_none, passing false, where populateProfilePicture passes
                            // true for an empty GUID.
                            app.activitymanager.mainActivity.updateYouBar(app.cache.getImage("profileStore", "", "profile_none", false));
                        }

                        if (app.activitymanager.chatActivities!=null)
                        {
                            for (ChatWindow cw : app.activitymanager.chatActivities)
                            {
                                cw.strAvatars="invalid";
                            }
                        }

                    }

                    // Emptying the GUID and dropping the kept picture makes the next visit to
                    // this screen fall back to the placeholder and disable the Clear button.
                    app.strOwnPicGUID ="";
                    if (app.bSettings!=null)
                    {
                        app.bSettings.remove("profileimage");
                        app.bSettings.remove("picguid");
                    }

                    setResult(RESULT_OK);
                    finish();

                    break;

                case IMAGE_ERROR:

                    // A long toast is the only reaction; no dialog is opened and the activity is
                    // not finished.
                    ThemedToast.makeText(ProfilePicture.this, getString(R.string.pictureInvalid), ThemedToast.LENGTH_LONG).show();

                    break;

                case OUT_OF_MEMORY:

                    ThemedToast.makeText(ProfilePicture.this, getString(R.string.settingsStrProfilePictureOutOfMemory), ThemedToast.LENGTH_LONG).show();

                    break;

                case SELECT_IMAGE:

                    // bm is used only for the preview; the Yes button reads the bitmap again from
                    // the same bundle b.
                    final Bitmap bm=b.getParcelable("image");

                    ThemedDialog dialog = (ThemedDialog) onCreateDialog(SELECT_IMAGE);

                    dialog.setPositiveButton(getString(R.string.dialogYesButton), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Bitmap bm=b.getParcelable("image");

                            // save starts the upload from here, and the upload reports back by
                            // posting SUCCESS_DIALOG_SAVE or ERROR_DIALOG_SAVE to this same
                            // handler.
                            save(bm);

                        }
                    });

                    View v = View.inflate(new ContextThemeWrapper(ProfilePicture.this, Theme.getThemeID(app, app.preferences.getString("theme", "zing"), "dialog")), R.layout.dialog_send_image, null);

                    ImageView iv = (ImageView) v.findViewById(R.id.image);
                    TextView tv=(TextView) v.findViewById(R.id.text);
                    tv.setText(R.string.reallySetProfilePic);

                    // The preview is skipped if the layout has no image view, and otherwise uses
                    // the same newavatar scaling as populateProfilePicture.
                    if (iv!=null) {

                        Matrix matrix=new Matrix();
                        matrix.postScale(Theme.getDimenForTheme(app,"newavatar") / bm.getWidth(), Theme.getDimenForTheme(app,"newavatar") / bm.getHeight());

                        Bitmap bmIV=Bitmap.createBitmap(bm, 0,0, bm.getWidth(), bm.getHeight(), matrix, true);

                        iv.setImageBitmap(bmIV);

                    }

                    dialog.setContentView(v);
                    dialog.show();


                    break;

                default:
                    break;


            }

        }
    };



    /**
     * Compresses the bitmap, queues the SaveProfilePicture request with the bytes under "pic", and
     * turns the listener callbacks into handler messages; its progress dialog can only be closed
     * by those callbacks.
     */
    private void save(Bitmap bm)
    {

        final ThemedProgressDialog progress= (ThemedProgressDialog) onCreateDialog(PROGRESS_DIALOG_SAVE);

        progress.show();

        app.addLogItem("Profile Pic upload", "Starting compression...");

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The bitmap is written as JPEG at quality 80 into memory, and the same bytes are both
        // uploaded and later cached.
        bm.compress(Bitmap.CompressFormat.JPEG, 80, os);

        final byte[] jpegBytes = os.toByteArray();

        app.addLogItem("Profile Pic size", String.valueOf(os.size()));



        HashMap<String, Object> args=new HashMap<String, Object>();
        args.put("pic", jpegBytes);
        app.process.AddProcess(C.ProfileService, C.Profile.SaveProfilePicture, args, new ProcessManager.ProcessListener() {
            @Override
            public void OnResponse(ProcessManager.ProcessResponseArgs args) {

                app.addLogItem("Profile Pic upload", "Server process complete");

                progress.dismiss();

                HashMap<String, Object> rtn=args.getArgs();

                // Only a response that carries cacheguid updates the cache and strOwnPicGUID, so
                // the next visit to populateProfilePicture can find the new picture by that GUID.
                if (rtn!=null && rtn.get("cacheguid")!=null && app!=null && app.cache!=null)
                {

                    app.cache.addItem("profileStore", rtn.get("cacheguid").toString(), jpegBytes);
                    app.strOwnPicGUID =rtn.get("cacheguid").toString();

                }


                if (app!=null && app.bSettings!=null)
                {

                    // The bitmap is stored in bSettings before the Error check, so it is kept
                    // whether or not the response reports an error.
                    app.bSettings.putParcelable("profileimage", bm);

                }


                Message msg=new Message();
                Bundle b=new Bundle();

                // An "Error" entry turns the result into ERROR_DIALOG_SAVE, even when a cacheguid
                // was also stored above.
                if (rtn != null && rtn.get("Error") != null) {

                    b.putString("exception", rtn.get("Error").toString());
                    msg.what=ERROR_DIALOG_SAVE;

                }
                else {

                    b.putParcelable("image", bm);
                    msg.what=SUCCESS_DIALOG_SAVE;

                }

                msg.setData(b);

                handler.sendMessage(msg);


            }

            @Override
            public void OnError(ProcessManager.ProcessErrorArgs args) {

                // A failed request is logged and shows the same error dialog as an "Error" entry
                // in the response, with the error message as the exception text.
                app.addLogItem("Profile pic exception", args.getErrorMessage());
                progress.dismiss();

                Message msg=new Message();
                Bundle b=new Bundle();
                b.putString("exception", args.getErrorMessage());
                msg.setData(b);
                msg.what=ERROR_DIALOG_SAVE;
                handler.sendMessage(msg);

            }
        });

    }


    /**
     * Sends ClearProfilePicture with no arguments; on success handler resets the picture state and
     * finishes the activity.
     */
    private void clear()
    {

        final ThemedProgressDialog progress= (ThemedProgressDialog) onCreateDialog(PROGRESS_DIALOG_CLEAR);
        progress.show();

        HashMap<String, Object> args=new HashMap<String, Object>();
        app.process.AddProcess(C.ProfileService, C.Profile.ClearProfilePicture, args, new ProcessManager.ProcessListener() {
            @Override
            public void OnResponse(ProcessManager.ProcessResponseArgs args) {

                progress.dismiss();

                HashMap<String, Object> rtn=args.getArgs();

                // Only a null or empty response counts as success; a non-empty one closes the
                // progress dialog without posting any message.
                if (rtn==null || rtn.isEmpty())
                {

                    handler.sendEmptyMessage(SUCCESS_DIALOG_CLEAR);

                }


            }

            @Override
            public void OnError(ProcessManager.ProcessErrorArgs args) {

                // Clear failures reuse ERROR_DIALOG_SAVE, so the dialog shows the save-error title
                // and text together with the exception message.
                app.addLogItem("Profile pic exception", args.getErrorMessage());
                progress.dismiss();

                Message msg=new Message();
                Bundle b=new Bundle();
                b.putString("exception", args.getErrorMessage());
                msg.setData(b);
                msg.what=ERROR_DIALOG_SAVE;
                handler.sendMessage(msg);

            }
        });

    }


    /**
     * Builds a new dialog for each id on every call, because this class calls it directly rather
     * than through showDialog; callers cast the result to ThemedDialog or ThemedProgressDialog, so
     * each id must map to the matching type.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog result;

        switch (id) {


            case PROGRESS_DIALOG_SAVE:
                ThemedProgressDialog progressDialogSave = new ThemedProgressDialog(app, this);
                progressDialogSave.setMessage(R.string.settingsStrProfilePictureSaveMsg);
                // Made non-cancellable so the user cannot dismiss it while the upload runs; only
                // the process listener closes it.
                progressDialogSave.setCancelable(false);
                result = progressDialogSave;
                break;

            case ERROR_DIALOG_SAVE:

                ThemedDialog errorDialog = new ThemedDialog(app, this);
                errorDialog.setMessage(R.string.settingsStrProfilePictureSaveError);
                errorDialog.setIcon(R.drawable.dialog_error);
                errorDialog.setTitle(R.string.dialogErrorTitle);
                errorDialog.setPositiveButton(getString(R.string.dialogOKButton), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();

                    }
                });
                result = errorDialog;
                break;

            case SELECT_IMAGE:

                // No positive button is set here; the SELECT_IMAGE case in handler adds the Yes
                // button that calls save.
                ThemedDialog imageDialog = new ThemedDialog(app, this);
                imageDialog.setTitle(R.string.dialogConfirmTitle);
                imageDialog.setIcon(R.drawable.dialog_alert);
                imageDialog.setNegativeButton(getString(R.string.dialogNoButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                    }
                });

                result = imageDialog;
                break;

            case PROGRESS_DIALOG_CLEAR:

                ThemedProgressDialog dialog = new ThemedProgressDialog(app, this);
                dialog.setMessage(R.string.settingsStrProfilePictureClearMsg);
                dialog.setCancelable(false);
                result = dialog;
                break;

            case PROGRESS_DIALOG_DOWNLOADING:

                ThemedProgressDialog progressDialogDownloading = new ThemedProgressDialog(app, this);
                progressDialogDownloading.setMessage(R.string.downloadingProfileImage);
                progressDialogDownloading.setCancelable(false);
                result = progressDialogDownloading;

                break;



            default:
                // Any other id is handed to the superclass implementation.
                result = super.onCreateDialog(id);
                break;
        }

        return result;

    }








}
