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

    /** Removes the item at 1 and inserts one at 3, so that the two items between them move up a slot. */
    private fun addAndRemove(host: ListHost, animator: SyncAnimator, midScale: (Float) -> Unit) {
        host.recyclerView.itemAnimator = animator
        val removed = host.view(1)
        val moved = host.view(2)
        // Paused, animations advance only when the test idles the looper.
        ShadowChoreographer.setPaused(true)
        host.items.removeAt(1)
        host.adapter.notifyItemRemoved(1)
        host.items.add(3, 99)
        host.adapter.notifyItemInserted(3)
        // Six frames of 16 ms: far enough to be under way, well before the 350 ms durations end.
        repeat(6) { host.idleFor(16) }
        val added = host.view(3)
        // early on, the added item has faded in less than the removed one has faded out
        assertTrue(added.alpha > 0f && added.alpha < removed.alpha && removed.alpha < 1f)
        // The moved item slides up from its old slot, so its translation is still positive.
        assertTrue(moved.translationX + moved.translationY > 0f)
        midScale(added.scaleX)
        midScale(removed.scaleX)

        // Well past every add, remove and move duration.
        host.idleFor(1000)
        assertFalse(animator.isRunning)
        assertEquals(listOf(1f, 1f), listOf(added.alpha, added.scaleX))
        assertEquals(listOf(moved, 0f, 0f), listOf(host.view(1), moved.translationX, moved.translationY))
        assertEquals(null, removed.parent)
        // the removed view goes back to the pool reset, not faded or shrunk
        assertEquals(listOf(1f, 1f), listOf(removed.alpha, removed.scaleY))
    }

    @Test
    fun listItemsFadeInAndOut() {
        // A list animator fades only, so scale stays at 1.
        addAndRemove(ListHost(4), SyncAnimator()) { assertEquals(1f, it) }
    }

    @Test
    fun gridItemsFadeAndScaleInAndOut() {
        // A grid animator also scales, so midway the scale is between 0.8 and 1.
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
        // Three frames, so the first add is running when the second one is queued.
        repeat(3) { host.idleFor(16) }
        host.items.add(0, 98)
        host.adapter.notifyItemInserted(0)
        // lays the list out now, so that the second add is queued, not started
        host.recyclerView.run {
            measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
            layout(left, top, right, bottom)
        }
        // The queued add already holds its start state, with alpha 0.
        assertEquals(0f, host.view(0).alpha)
        assertTrue(animator.isRunning)

        // Must finish the queued add and cancel the running one, both at full size.
        animator.endAnimations()
        assertFalse(animator.isRunning)
        for (position in 0..1) {
            assertEquals(1f, host.view(position).alpha)
            assertEquals(1f, host.view(position).scaleX)
        }
    }
}
