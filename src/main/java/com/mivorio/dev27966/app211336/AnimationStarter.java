/*
 * Starts a stored animation on a view when run, unless the view has been collected or is GONE.
 */
package com.mivorio.dev27966.app211336;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {

    /**
     * A weak reference, so holding this runnable does not keep the view from being
     * garbage-collected.
     */
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation animation) {
        this.viewRef = new WeakReference<View>(view);
        this.animation = animation;
    }

    @Override
    public void run() {
        // Only try to animate the view if it's still around and not gone.
        final View view = viewRef.get();
        if (view != null && animation != null && view.getVisibility() != View.GONE) {
            view.startAnimation(animation);
        }
    }
}
