/*
 * Replaces text shortcuts such as ":-)" with inline emoticon images in a Spannable. A static block
 * fills a map from each accepted shortcut, spelling variants included, to a drawable, and also two
 * parallel arrays giving one main shortcut and its drawable for each emoticon. getSmiledText scans
 * the text from left to right, and for each match it decodes the drawable, scales it by the
 * theme's emoticon dimension and attaches it as an ImageSpan over the matched characters.
 */
package im.zing.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import im.zing.R;
import im.zing.cApplication;

import java.util.HashMap;
import java.util.Map;

public class Emoticons {
	public static String _strShortcuts [];
	public static int _intSmileyEmoticons[];
    /**
     * Several keys can share a drawable; ":)", ":-)" and "=)" all map to the happy icon.
     */
    private final static HashMap<String, Integer> shortcutIcons = new HashMap<String, Integer>();
    static
    {
        shortcutIcons.put(":-)", R.drawable.emo_im_happy);
        shortcutIcons.put(":)", R.drawable.emo_im_happy);
        shortcutIcons.put("=)", R.drawable.emo_im_happy);
        shortcutIcons.put(":-(", R.drawable.emo_im_sad);
        shortcutIcons.put(":(", R.drawable.emo_im_sad);
        shortcutIcons.put("=(", R.drawable.emo_im_sad);
        shortcutIcons.put(";-)", R.drawable.emo_im_winking);
        shortcutIcons.put(";)", R.drawable.emo_im_winking);
        shortcutIcons.put(":-P", R.drawable.emo_im_tongue_sticking_out);
        shortcutIcons.put(":-p", R.drawable.emo_im_tongue_sticking_out);
        shortcutIcons.put(":P", R.drawable.emo_im_tongue_sticking_out);
        shortcutIcons.put(":p", R.drawable.emo_im_tongue_sticking_out);
        shortcutIcons.put("=-O", R.drawable.emo_im_surprised);
        shortcutIcons.put(":-*", R.drawable.emo_im_kissing);
        shortcutIcons.put(":O", R.drawable.emo_im_yelling);
        shortcutIcons.put(":-O", R.drawable.emo_im_yelling);
        shortcutIcons.put("B-)", R.drawable.emo_im_cool);
        shortcutIcons.put(":-$", R.drawable.emo_im_money_mouth);
        shortcutIcons.put(":-[", R.drawable.emo_im_embarrassed);
        shortcutIcons.put("O:-)", R.drawable.emo_im_angel);
        shortcutIcons.put(":-\\", R.drawable.emo_im_undecided);
        shortcutIcons.put(":'(", R.drawable.emo_im_crying);
        shortcutIcons.put(":-X", R.drawable.emo_im_lips_are_sealed);
        shortcutIcons.put(":-D", R.drawable.emo_im_laughing);
        shortcutIcons.put("o_O", R.drawable.emo_im_wtf);
    	// Kept in the same order as _strShortcuts, 16 entries each, so index 10 pairs "O:-)" with
    	// the angel drawable.
    	_intSmileyEmoticons = new int[] {R.drawable.emo_im_happy, R.drawable.emo_im_sad, R.drawable.emo_im_winking, R.drawable.emo_im_tongue_sticking_out, R.drawable.emo_im_surprised,
										 R.drawable.emo_im_kissing, R.drawable.emo_im_yelling, R.drawable.emo_im_cool, R.drawable.emo_im_money_mouth, R.drawable.emo_im_embarrassed,
										 R.drawable.emo_im_angel, R.drawable.emo_im_undecided, R.drawable.emo_im_crying, R.drawable.emo_im_lips_are_sealed, R.drawable.emo_im_laughing,
										 R.drawable.emo_im_wtf};
        _strShortcuts = new String[] {":-)", ":-(", ";-)", ":-P", "=-O", ":-*", ":O", "B-)", ":-$", ":-[", "O:-)", ":-\\", ":'(", ":-X", ":-D", "o_O"};
    }

    public static Spannable getSmiledText(Context context, String text) {

        SpannableStringBuilder builder = new SpannableStringBuilder(text);

        for (int index = 0; index < builder.length(); index++) {
            for (Map.Entry<String, Integer> entry : shortcutIcons.entrySet()) {
                int length = entry.getKey().length();
                if (index + length > builder.length())
                    continue;
                if (builder.subSequence(index, index + length).toString().equals(entry.getKey())) {
            		// The bitmap is decoded and scaled again for every match; the matrix scale is
            		// the themed "emoticon" dimension divided by the source width and by the
            		// source height.
            		Bitmap bm = BitmapFactory.decodeResource(context.getResources(), entry.getValue());
            		Matrix matrix = new Matrix();
            		matrix.postScale(Theme.getDimenForTheme((cApplication) context.getApplicationContext(), "emoticon") / bm.getWidth(), Theme.getDimenForTheme((cApplication) context.getApplicationContext(), "emoticon") / bm.getHeight());
            		bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                    // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the span out
                    // of the image span.
                    builder.setSpan(new ImageSpan(context, bm), index, index + length,
                    		Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Moving index to the last matched character lets the loop's increment resume
                    // just after the match, so those characters are not scanned again; ":-)" found
                    // at 4 resumes at 7.
                    index += length - 1;
                    // Once one key matches, no other keys are tried at this position.
                    break;
                }
            }
        }
        return builder;
    }
}
