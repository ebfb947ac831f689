/*
 * Shakes a view sideways through a chain of short translations, each posted to the view and
 * started when the previous one ends, until bounceLimit steps have run.
 */
package im.zing.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class AnimationUtil {

    private static int bounceLimit = 10; //Must be a even number

    public static void bounceView(View v) {
        bounceView(v, 0);
    }

    private static void bounceView(final View v, final int i) {
        if (i == bounceLimit) return;
        final int direction = i % 2 == 0 ? 1 : -1;

        v.post(new Runnable() {

            @Override
            public void run() {
                // Step 0 moves +20, the last step moves -20 and the steps between alternate -40
                // and +40, so with 10 steps the offsets sum to zero and the view ends where it
                // began; durations grow from 50 to 230 ms.
                v.animate()
                        .translationXBy(direction > 0 && i == 0 || direction < 0 && i == bounceLimit - 1 ? direction * 20 : direction * 40)
                        .setDuration(50 + i * 20)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(
                                    Animator animation) {
                                bounceView(v, i + 1);
                            }
                        });
            }
        });
    }
}
