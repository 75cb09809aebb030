package com.transsion.widgetsrecanimation.animators

import android.view.MotionEvent

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OSItemTouchHelperTest {

    /** Drags item 1 to 100 px above the list and returns its top as drawn. */
    private fun dragAboveTheList(limit: Boolean?): Float {
        val host = ListHost(5)
        val helper = OSItemTouchHelper(host.activity, host.callback)
        limit?.let { helper.mLimitVerticalDragArea = it }
        ItemTouchHelper(helper).attachToRecyclerView(host.recyclerView)
        val dragged = host.view(1)
        host.longPressAndDrag(50f, 150f, 50f, -100f)
        return dragged.top + dragged.translationY
    }

    @Test
    fun dragFollowsTheFingerOutUnlessLimited() {
        assertEquals(-150f, dragAboveTheList(null))
        assertEquals(0f, dragAboveTheList(true))
    }

    @Test
    fun swipeDeletesNothing() {
        val host = ListHost(5)
        ItemTouchHelper(OSItemTouchHelper(host.activity, host.callback)).attachToRecyclerView(host.recyclerView)
        host.touch(MotionEvent.ACTION_DOWN, 20f, 150f)
        host.moveTo(20f, 150f, 250f, 150f)
        host.touch(MotionEvent.ACTION_UP, 250f, 150f)
        host.idle()
        assertEquals(0f, host.view(1).translationX)
        assertEquals(emptyList<Int>(), host.deleted)
    }
}
