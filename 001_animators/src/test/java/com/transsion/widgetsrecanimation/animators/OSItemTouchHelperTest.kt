/*
 * Checks through ListHost that the default OSItemTouchHelper keeps a dragged item from leaving the
 * top of the list. It also checks that a subclass which turns swipe on deletes an item only when
 * it is released past half its width, in the one allowed direction.
 */
package com.transsion.widgetsrecanimation.animators

import android.view.MotionEvent

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OSItemTouchHelperTest {

    @Test
    fun dragAlwaysStaysInsideTheList() {
        val host = ListHost(5)
        host.attach()
        // Item 1 starts at top 100, and the finger goes 250 px up, yet the item is drawn at 0, the
        // list's top.
        assertEquals(0f, host.dragAboveTheList())
    }

    @Test
    fun swipeEnabledBySubclassDeletesPastHalfTheWidthOnly() {
        val host = ListHost(5)
        host.attach(object : OSItemTouchHelper(host.activity, host.callback) {
            override fun isItemViewSwipeEnabled() = true
        })
        val swiped = host.view(1)
        host.touch(MotionEvent.ACTION_DOWN, 20f, 150f)
        host.moveTo(20f, 150f, 120f, 150f)
        // The swiped item follows the finger's 100 px to the right one to one.
        assertEquals(100f, swiped.translationX)
        host.touch(MotionEvent.ACTION_UP, 120f, 150f)
        host.idle()
        // Released under half the item's width, the swipe is cancelled, nothing is deleted and the
        // item animates back to 0.
        assertEquals(emptyList<Int>(), host.deleted)
        assertEquals(0f, swiped.translationX)

        // a leftward swipe is not allowed (swipe flag END only)
        host.touch(MotionEvent.ACTION_DOWN, 300f, 150f)
        host.moveTo(300f, 150f, 100f, 150f)
        host.touch(MotionEvent.ACTION_UP, 100f, 150f)
        host.idle()
        assertEquals(emptyList<Int>(), host.deleted)

        host.touch(MotionEvent.ACTION_DOWN, 20f, 150f)
        host.moveTo(20f, 150f, 200f, 150f)
        host.touch(MotionEvent.ACTION_UP, 200f, 150f)
        host.idle()
        // 180 px to the right is past half the width, so item 1 is deleted and the adapter's items
        // close the gap.
        assertEquals(listOf(1), host.deleted)
        assertEquals(listOf(0, 2, 3, 4), host.items)
    }
}
