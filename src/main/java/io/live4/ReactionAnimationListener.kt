/*
 * Hides a reaction image once its animation finishes. The start and repeat callbacks do nothing.
 */
package io.live4

import android.view.View
import android.view.animation.Animation
import android.widget.ImageView

internal class ReactionAnimationListener(private val view: ImageView) : Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation) {}

    override fun onAnimationEnd(animation: Animation) {
        // GONE also removes the view from layout, so it takes no space.
        view.visibility = View.GONE
    }

    override fun onAnimationRepeat(animation: Animation) {}
}
