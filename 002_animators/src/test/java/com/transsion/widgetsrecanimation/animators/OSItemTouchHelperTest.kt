/*
 * Checks OSItemTouchHelper used as it is built. A drag follows the finger above the list unless
 * mLimitVerticalDragArea is set, and a horizontal swipe neither moves nor deletes an item.
 */
package com.transsion.widgetsrecanimation.animators

import android.view.MotionEvent

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OSItemTouchHelperTest {

    private fun dragAboveTheList(limit: Boolean?): Float {
        val host = ListHost(5)
        val helper = OSItemTouchHelper(host.activity, host.callback)
        // A null argument leaves mLimitVerticalDragArea at its default.
        limit?.let { helper.mLimitVerticalDragArea = it }
        host.attach(helper)
        return host.dragAboveTheList()
    }

    @Test
    fun dragFollowsTheFingerOutUnlessLimited() {
        // Item 1's top of 100 plus the finger's -250 gives -150; when limited, the top stops at 0.
        assertEquals(-150f, dragAboveTheList(null))
        assertEquals(0f, dragAboveTheList(true))
    }

    @Test
    fun swipeDeletesNothing() {
        val host = ListHost(5)
        host.attach()
        host.touch(MotionEvent.ACTION_DOWN, 20f, 150f)
        host.moveTo(20f, 150f, 250f, 150f)
        host.touch(MotionEvent.ACTION_UP, 250f, 150f)
        host.idle()
        assertEquals(0f, host.view(1).translationX)
        assertEquals(emptyList<Int>(), host.deleted)
    }
}
