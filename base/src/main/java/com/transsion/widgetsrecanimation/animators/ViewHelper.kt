/*
 * Returns a view to its untransformed state with full opacity, unit scale, no translation or
 * rotation, a centred pivot, and no interpolator or start delay.
 */
package com.transsion.widgetsrecanimation.animators

import android.view.View

object ViewHelper {

    @JvmStatic
    fun clear(v: View) {
        v.apply {

            alpha = 1f
            scaleY = 1f
            scaleX = 1f
            translationY = 0f
            translationX = 0f
            rotation = 0f
            rotationY = 0f
            rotationX = 0f
            // Before the first measure pass the measured size is zero, so the pivot lands at the
            // top-left corner.
            pivotY = measuredHeight / 2f
            pivotX = measuredWidth / 2f
            animate().setInterpolator(null).startDelay = 0
        }
    }

}
