/*
 * Plays a card-flip transition between two views by loading four animator resources and pairing
 * them into two sets that run together. One set brings the front view in with the left-in animator
 * while the back view leaves to the right. The other brings the back view in from the right while
 * the front view leaves to the left.
 */
package com.lorraren.utils;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.view.View;

import com.lorraren.R;

public class CardFlipAnimator {
    private static String TAG = "g";

    public static void flip(Context context, final View front, final View back, boolean isFront) {
        AnimatorSet cardFlipLeftInAnimation = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.card_flip_left_in);
        AnimatorSet cardFlipRightOutAnimation = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.card_flip_right_out);
        AnimatorSet cardFlipLeftOutAnimation = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.card_flip_left_out);
        AnimatorSet cardFlipRightInAnimation = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.card_flip_right_in);

        AnimatorSet mSetRightOut = new AnimatorSet();
        AnimatorSet mSetLeftIn = new AnimatorSet();

        cardFlipLeftInAnimation.setTarget(front);
        cardFlipRightOutAnimation.setTarget(back);
        mSetRightOut.playTogether(cardFlipLeftInAnimation, cardFlipRightOutAnimation);

        cardFlipLeftOutAnimation.setTarget(front);
        cardFlipRightInAnimation.setTarget(back);
        mSetLeftIn.playTogether(cardFlipRightInAnimation, cardFlipLeftOutAnimation);

        // When isFront is true, the front is animated in and the back out; when false, the reverse
        // happens. Only the chosen set is started, and the other is built and dropped.
        if (isFront) {
            mSetRightOut.start();
        } else {
            mSetLeftIn.start();
        }
    }
}
