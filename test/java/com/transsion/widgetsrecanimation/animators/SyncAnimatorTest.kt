package com.transsion.widgetsrecanimation.animators

import android.view.View

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class SyncAnimatorTest {

    /** Inserts an item at 1 and removes the item after it, then checks both mid-animation and at the end. */
    private fun addAndRemove(host: ListHost, animator: SyncAnimator, midScale: (Float) -> Unit) {
        host.recyclerView.itemAnimator = animator
        val removed = host.view(1)
        ShadowChoreographer.setPaused(true)
        host.items.add(1, 99)
        host.adapter.notifyItemInserted(1)
        host.items.removeAt(2)
        host.adapter.notifyItemRemoved(2)
        repeat(6) { host.idleFor(16) }
        val added = host.view(1)
        // early on, the added item has faded in less than the removed one has faded out
        assertTrue(added.alpha > 0f && added.alpha < removed.alpha && removed.alpha < 1f)
        assertTrue(animator.isRunning)
        midScale(added.scaleX)
        midScale(removed.scaleX)

        host.idleFor(1000)
        assertEquals(1f, added.alpha)
        assertEquals(1f, added.scaleX)
        assertFalse(animator.isRunning)
        assertEquals(null, removed.parent)
        // the removed view goes back to the pool reset, not faded or shrunk
        assertEquals(1f, removed.alpha)
        assertEquals(1f, removed.scaleY)
        assertEquals(listOf(0, 99, 2), host.items.take(3))
    }

    @Test
    fun listItemsFadeInAndOut() {
        addAndRemove(ListHost(4), SyncAnimator()) { assertEquals(1f, it) }
    }

    @Test
    fun gridItemsFadeAndScaleInAndOut() {
        addAndRemove(ListHost(6, columns = 3), SyncAnimator(false)) { assertTrue(it > 0.8f && it < 1f) }
    }

    @Test
    fun endAnimationsEndsQueuedAndRunningOnesAtFullSize() {
        val host = ListHost(6, columns = 3)
        val animator = SyncAnimator(false)
        host.recyclerView.itemAnimator = animator
        ShadowChoreographer.setPaused(true)
        host.items.add(0, 99)
        host.adapter.notifyItemInserted(0)
        repeat(3) { host.idleFor(16) }
        host.items.add(0, 98)
        host.adapter.notifyItemInserted(0)
        // lays the list out now, so that the second add is queued, not started
        host.recyclerView.run {
            measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
            layout(left, top, right, bottom)
        }
        assertEquals(0f, host.view(0).alpha)
        assertTrue(animator.isRunning)

        animator.endAnimations()
        assertFalse(animator.isRunning)
        for (position in 0..1) {
            assertEquals(1f, host.view(position).alpha)
            assertEquals(1f, host.view(position).scaleX)
        }
    }
}
