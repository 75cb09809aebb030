/*
 * Robolectric test that sets ten transform properties on a view, runs ViewHelper.clear, and checks
 * each value afterwards.
 */
package com.transsion.widgetsrecanimation.animators

import android.view.View

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ViewHelperTest {

    @Test
    fun clearResetsEveryTransform() {
        val view = View(RuntimeEnvironment.getApplication())
        // The exact 100 by 40 measure is what the expected pivots come from: 100 / 2 = 50 and 40 /
        // 2 = 20.
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY))
        view.apply {
            alpha = 0f; scaleX = 0.8f; scaleY = 0.8f; translationX = 5f; translationY = 6f
            rotation = 7f; rotationX = 8f; rotationY = 9f; pivotX = 1f; pivotY = 2f
        }
        ViewHelper.clear(view)
        // Expected values follow the lambda's order: alpha and scales 1, translations and
        // rotations 0, then the pivots.
        assertEquals(listOf(1f, 1f, 1f, 0f, 0f, 0f, 0f, 0f, 50f, 20f), view.run {
            listOf(alpha, scaleX, scaleY, translationX, translationY, rotation, rotationX, rotationY, pivotX, pivotY)
        })
    }
}
