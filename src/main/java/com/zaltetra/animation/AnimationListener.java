package com.zaltetra.animation;

/**
 * Listener for animation start end event
 * <p>
 * Simplified methods
 *
 */
public interface AnimationListener {

    /**
     * Only these two events are delivered: the start and the end.
     */
    public void onAnimationStart();

    public void onAnimationEnd();
}
