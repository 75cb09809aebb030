/*
 * Runs real long-press drags through ListHost on a list and on a 3-column grid. It checks the lift
 * effect, which is elevation for a list and a 1.15 scale for a grid, and which neighbours the
 * callback is told to swap. It also checks where the item settles once released, and that a drag
 * past the list's bottom or top edge scrolls 6 px per step in that direction.
 */
package com.transsion.widgetsrecanimation.animators

import android.util.TypedValue
import android.view.MotionEvent

import androidx.recyclerview.widget.RecyclerView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class DragTest {

    @Test
    fun listItemIsLiftedMovedDownOverTwoNeighboursAndSettles() {
        val host = ListHost(5)
        host.attach()
        val dragged = host.view(0)
        // A long press on item 0, then 200 px to the right with the finger still down.
        host.longPressAndDrag(50f, 50f, 250f, 50f)
        val elevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, host.activity.resources.displayMetrics)
        // While lifted, the item is raised by 8 dp.
        assertEquals(elevation, dragged.elevation, 0.01f)
        // sideways, a list item does not follow
        assertEquals(0f, dragged.translationX)
        assertEquals(emptyList<Pair<Int, Int>>(), host.moves)

        host.moveTo(250f, 50f, 250f, 230f)
        // 180 px of finger travel takes item 0 past item 1 and then item 2, so the callback moves
        // 0 to 1 and then 1 to 2. The drawn top is 0 + 180.
        assertEquals(listOf(0 to 1, 1 to 2), host.moves)
        assertEquals(180f, dragged.top + dragged.translationY, 0.5f)

        host.touch(MotionEvent.ACTION_UP, 250f, 230f)
        host.idle()
        host.draw()
        assertEquals(listOf(1, 2, 0, 3, 4), host.items)
        // Released over slot 2, the item animates from 180 to that slot's top of 200 and loses its
        // lift.
        assertEquals(200, dragged.top)
        assertEquals(listOf(0f, 0f, 0f), listOf(dragged.translationX, dragged.translationY, dragged.elevation))
    }

    @Test
    fun gridItemIsScaledMovedRightAndDroppedAtFullSize() {
        val host = ListHost(9, columns = 3)
        host.attach()
        val dragged = host.view(0)
        host.longPressAndDrag(50f, 50f, 170f, 50f)
        assertEquals(1.15f, dragged.scaleX, 0.001f)
        // In a grid, the move sideways into the next column swaps items 0 and 1.
        assertEquals(listOf(0 to 1), host.moves)

        host.touch(MotionEvent.ACTION_UP, 170f, 50f)
        host.idle()
        assertEquals(listOf(1f, 1f, 0f, 0f), listOf(dragged.scaleX, dragged.scaleY, dragged.translationZ, dragged.translationX))
    }

    @Test
    fun dragPastAnEdgeScrollsTheListSixPixelsAFrame() {
        val host = ListHost(30)
        host.attach()
        val scrolls = ArrayList<Int>()
        host.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                scrolls += dy
            }
        })
        val bottom = host.recyclerView.height.toFloat()
        // one frame, one step, and the list does not reach its end
        ShadowChoreographer.setPaused(true)
        host.longPressAndDrag(50f, 250f, 50f, bottom - 10)
        // Each scroll step is 6 px down, and there are more than three of them while the finger
        // stays near the bottom.
        assertTrue(scrolls.size > 3 && scrolls.all { it == 6 })

        scrolls.clear()
        host.moveTo(50f, bottom - 10, 50f, 10f)
        // downward steps go on until the item is back inside the list
        val upward = scrolls.dropWhile { it == 6 }
        assertTrue(upward.size > 3 && upward.all { it == -6 })
    }
}
