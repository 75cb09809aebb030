/*
 * Turns touch events on a RecyclerView into drag or swipe of one item at a time. A long press
 * selects an item for drag, and a horizontal move past the slop selects it for swipe. Releasing
 * the item hands it to a RecoverAnimation that settles it back or, past half its width, swipes it
 * out. Movement is kept only as the offsets mDx and mDy from the down point, and onDraw passes
 * them to the callback's onChildDraw each frame. While dragging, each move checks for a drop
 * target and scrolls the list at its edges. attachToRecyclerView must run before any event
 * arrives, since it sets the lateinit fields.
 */
package com.transsion.widgetsrecanimation.animators

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.os.SystemClock
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

import androidx.recyclerview.widget.ItemTouchHelper.ViewDropHandler
import androidx.recyclerview.widget.RecyclerView

import kotlin.math.abs
import kotlin.math.sign

/**
 * Drags items of a RecyclerView after a long press and swipes them away, leaving every decision and every
 * effect to its [Callback]. Unlike androidx's helper, the callback can keep a dragged item inside the
 * list's vertical bounds ([Callback.limitVerticalDragArea]).
 */
class ItemTouchHelper(private val mCallback: Callback) : RecyclerView.ItemDecoration(),
    RecyclerView.OnItemTouchListener, RecyclerView.OnChildAttachStateChangeListener {

    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mGestureDetector: GestureDetector
    /**
     * How far in px the finger must move sideways before a swipe can start.
     */
    private var mSlop = 0

    private var mSelected: RecyclerView.ViewHolder? = null
    /**
     * One of the ACTION_STATE values; it is IDLE whenever mSelected is null.
     */
    private var mActionState = ACTION_STATE_IDLE
    /**
     * The selected item's movement flags, with drag directions in the low byte and swipe
     * directions in the next byte.
     */
    private var mSelectedFlags = 0
    /**
     * The selected view's left and top when it was picked; its drawn position is these plus mDx
     * and mDy.
     */
    private var mSelectedStartX = 0f
    private var mSelectedStartY = 0f
    /**
     * Where the latest ACTION_DOWN landed; the offsets and swipe detection are measured from here.
     */
    private var mInitialTouchX = 0f
    private var mInitialTouchY = 0f
    private var mDx = 0f
    private var mDy = 0f
    /**
     * Uptime when the dragged item first went past an edge, or MIN_VALUE while it is inside; it
     * tells the callback how long edge scrolling has lasted.
     */
    private var mDragScrollStartTime = Long.MIN_VALUE

    /**
     * Released items still animating back or out, drawn by onDraw until each one ends.
     */
    private val mRecoverAnimations = ArrayList<RecoverAnimation>()
    // Swiped out items keep their offset until their view leaves the RecyclerView.
    private val mSwipedOut = HashSet<RecyclerView.ViewHolder>()

    /**
     * Reposts itself for the next frame only while a scroll happened, so the list keeps scrolling
     * when the finger rests at an edge. It also re-checks for a drop target, since content moved
     * under the item. Calling removeCallbacks first keeps a single copy queued.
     */
    private val mScrollRunnable = object : Runnable {
        override fun run() {
            if (scrollIfNecessary()) {
                moveIfNecessary()
                mRecyclerView.removeCallbacks(this)
                mRecyclerView.postOnAnimation(this)
            }
        }
    }

    fun attachToRecyclerView(recyclerView: RecyclerView) {
        mRecyclerView = recyclerView
        mSlop = ViewConfiguration.get(recyclerView.context).scaledTouchSlop
        mGestureDetector = GestureDetector(recyclerView.context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onLongPress(e: MotionEvent) {
                val holder = findViewHolder(e.x, e.y) ?: return
                if (mSelected != null || !mCallback.isLongPressDragEnabled()) return
                val flags = mCallback.getMovementFlags(recyclerView, holder)
                // The low byte holds the drag flags, so an item with none is never lifted; a
                // selection already made, such as a swipe, is kept.
                if (flags and 0xff != 0) select(holder, ACTION_STATE_DRAG, flags)
            }
        })
        recyclerView.addItemDecoration(this)
        recyclerView.addOnItemTouchListener(this)
        recyclerView.addOnChildAttachStateChangeListener(this)
    }

    /**
     * Sees every event, so the down point and the long press are tracked before any item is
     * picked. Returning true once an item is selected takes the rest of the gesture away from
     * RecyclerView's own scrolling.
     */
    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        onTouchEvent(rv, e)
        return mSelected != null
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        // The detector is fed every event, down included, to time a long press.
        mGestureDetector.onTouchEvent(e)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                mInitialTouchX = e.x
                mInitialTouchY = e.y
            }
            MotionEvent.ACTION_MOVE -> {
                // A move with nothing selected may start a swipe. Once an item is selected, each
                // move updates the offsets, checks for a drop target and runs one scroll step at
                // once rather than a frame later.
                if (mSelected == null) selectForSwipe(e)
                if (mSelected != null) {
                    updateDxDy(e)
                    moveIfNecessary()
                    rv.removeCallbacks(mScrollRunnable)
                    mScrollRunnable.run()
                    rv.invalidate()
                }
            }
            // Release or cancel drops the selection, and select queues the animation that settles
            // the item or swipes it out.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> select(null, ACTION_STATE_IDLE)
        }
    }

    /**
     * A child claiming the gesture ends the selection just as a release does.
     */
    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        if (disallowIntercept) select(null, ACTION_STATE_IDLE)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // Recovering items are drawn before the selected one, with isCurrentlyActive false.
        mRecoverAnimations.forEach {
            mCallback.onChildDraw(c, parent, it.holder, it.x, it.y, it.actionState, false)
        }
        mSelected?.let {
            // Offsets are taken from the view's current left and top. After onMove and a layout
            // the view sits in a new slot, while the drawn position stays under the finger.
            mCallback.onChildDraw(c, parent, it, selectedLeft() - it.itemView.left,
                selectedTop() - it.itemView.top, mActionState, true)
        }
    }

    override fun onChildViewAttachedToWindow(view: View) {}

    override fun onChildViewDetachedFromWindow(view: View) {
        val holder = mRecyclerView.getChildViewHolder(view)
        // Only a swiped-out holder gets clearView here, so its offset is cleared once its view is
        // gone rather than when the swipe ends.
        if (mSwipedOut.remove(holder)) mCallback.clearView(mRecyclerView, holder)
    }

    private fun findViewHolder(x: Float, y: Float): RecyclerView.ViewHolder? =
        mRecyclerView.findChildViewUnder(x, y)?.let { mRecyclerView.getChildViewHolder(it) }

    /** Swipe starts with a horizontal move past the touch slop, in a direction the item's swipe flags allow. */
    private fun selectForSwipe(e: MotionEvent) {
        val dx = e.x - mInitialTouchX
        if (!mCallback.isItemViewSwipeEnabled() || abs(dx) <= mSlop || abs(dx) <= abs(e.y - mInitialTouchY)) return
        val holder = findViewHolder(mInitialTouchX, mInitialTouchY) ?: return
        val flags = mCallback.getMovementFlags(mRecyclerView, holder)
        if (horizontalFlag(flags shr 8, dx) != 0) select(holder, ACTION_STATE_SWIPE, flags)
    }

    /** The flag of [flags] that lets an item go the way of [dx], relative (START, END) where given so, or 0. */
    private fun horizontalFlag(flags: Int, dx: Float): Int {
        // Take flags END (32) and dx 5 in a left-to-right list: dx > 0 matches LTR, so END is
        // tested and 32 is returned. In a right-to-left list START is tested, then RIGHT, and 0
        // comes back, so that item cannot go right. LEFT and RIGHT are tried only when no relative
        // flag matches.
        val relative = flags and if ((dx > 0) == (mRecyclerView.layoutDirection == View.LAYOUT_DIRECTION_LTR)) END else START
        return if (relative != 0) relative else flags and if (dx > 0) RIGHT else LEFT
    }

    private fun select(selected: RecyclerView.ViewHolder?, actionState: Int, flags: Int = 0) {
        // Selecting what is already selected, such as an UP after a CANCEL, changes nothing.
        if (selected == mSelected && actionState == mActionState) return
        mSelected?.let { previous ->
            val dX = selectedLeft() - previous.itemView.left
            val dY = selectedTop() - previous.itemView.top
            // A swipe succeeds only past half the item's width and in an allowed direction. With
            // width 360, dX 200 yields its direction, while dX 150 yields 0 and the item goes
            // back.
            val swipeDir = if (mActionState == ACTION_STATE_SWIPE && abs(dX) > previous.itemView.width / 2f) {
                horizontalFlag(mSelectedFlags shr 8, dX)
            } else 0
            val animationType = when {
                mActionState == ACTION_STATE_DRAG -> ANIMATION_TYPE_DRAG
                swipeDir != 0 -> ANIMATION_TYPE_SWIPE_SUCCESS
                else -> ANIMATION_TYPE_SWIPE_CANCEL
            }
            // A successful swipe leaves by the list's full width on the finger's side; every other
            // release returns to x 0.
            val targetX = if (swipeDir != 0) dX.sign * mRecyclerView.width else 0f
            mRecoverAnimations.add(RecoverAnimation(previous, mActionState, dX, dY, targetX, animationType, swipeDir))
        }
        // A pending edge scroll is stopped, and the offsets and the scroll timer restart for the
        // new selection.
        mRecyclerView.removeCallbacks(mScrollRunnable)
        mSelected = selected
        mActionState = actionState
        mSelectedFlags = flags
        mDx = 0f
        mDy = 0f
        mDragScrollStartTime = Long.MIN_VALUE
        if (selected != null) {
            mSelectedStartX = selected.itemView.left.toFloat()
            mSelectedStartY = selected.itemView.top.toFloat()
        }
        mCallback.onSelectedChanged(selected, actionState)
        mRecyclerView.invalidate()
    }

    /** Follows the finger, in the directions that the selected item's drag or swipe flags allow only. */
    private fun updateDxDy(e: MotionEvent) {
        val flags = if (mActionState == ACTION_STATE_DRAG) mSelectedFlags and 0xff else mSelectedFlags shr 8
        var dx = e.x - mInitialTouchX
        var dy = e.y - mInitialTouchY
        // With drag flags UP and DOWN (3) only, no horizontal flag matches either way, so dx is
        // clamped to at least 0 and at most 0. That leaves 0, so a list item does not follow the
        // finger sideways.
        if (horizontalFlag(flags, -1f) == 0) dx = maxOf(0f, dx)
        if (horizontalFlag(flags, 1f) == 0) dx = minOf(0f, dx)
        // The same holds vertically: without UP, the item cannot go above its start.
        if (flags and UP == 0) dy = maxOf(0f, dy)
        if (flags and DOWN == 0) dy = minOf(0f, dy)
        mDx = dx
        mDy = dy
    }

    private fun selectedLeft() = mSelectedStartX + mDx

    /** The dragged item's top, kept inside the list's padding where the callback limits the drag area. */
    private fun selectedTop(): Float {
        val top = mSelectedStartY + mDy
        val selected = mSelected
        if (selected == null || !mCallback.limitVerticalDragArea()) return top
        // With a 500 px list, no padding and a 100 px item, maxTop is 400, and a top of -150 is
        // drawn at 0.
        val maxTop = mRecyclerView.height - mRecyclerView.paddingBottom - selected.itemView.height
        return top.coerceAtMost(maxTop.toFloat()).coerceAtLeast(mRecyclerView.paddingTop.toFloat())
    }

    /** Once the dragged item left its slot by the callback's threshold, asks it to move over the children it covers. */
    private fun moveIfNecessary() {
        val selected = mSelected ?: return
        // Skipped while a layout is pending, so a swap already reported is not reported again
        // before the views reach their new slots.
        if (mActionState != ACTION_STATE_DRAG || mRecyclerView.isLayoutRequested) return
        val view = selected.itemView
        val x = selectedLeft().toInt()
        val y = selectedTop().toInt()
        val threshold = mCallback.getMoveThreshold(selected)
        // Nothing happens until the item has left its current slot by a threshold share of its
        // size on either axis: with threshold 0.5 and height 100, that is 50 px.
        if (abs(y - view.top) < view.height * threshold && abs(x - view.left) < view.width * threshold) return
        // Candidates are the other children whose bounds overlap the dragged item's drawn
        // rectangle; the callback picks one of them or none.
        val targets = (0 until mRecyclerView.childCount).map { mRecyclerView.getChildAt(it) }.filter {
            it !== view && it.left < x + view.width && it.right > x && it.top < y + view.height && it.bottom > y
        }.map { mRecyclerView.getChildViewHolder(it) }
        val target = mCallback.chooseDropTarget(selected, targets, x, y) ?: return
        if (mCallback.onMove(mRecyclerView, selected, target)) {
            // Keeps the dragged item's slot where it is, so that the list does not jump to its old anchor.
            (mRecyclerView.layoutManager as? ViewDropHandler)?.prepareForDrop(view, target.itemView, x, y)
        }
    }

    /** Scrolls the list one step while the finger drags the item past its top or bottom edge. */
    private fun scrollIfNecessary(): Boolean {
        val selected = mSelected
        if (selected == null || mActionState != ACTION_STATE_DRAG) return false
        // Uses the unclamped top, so the list can scroll at an edge even while
        // limitVerticalDragArea holds the drawn item inside it.
        val top = (mSelectedStartY + mDy).toInt()
        val height = selected.itemView.height
        val bottomEdge = mRecyclerView.height - mRecyclerView.paddingBottom
        val outOfBounds = when {
            // Above the top padding, outOfBounds is negative: a top of -20 gives -20. Past the
            // bottom edge it is positive, and it stays 0 when the list cannot scroll that way.
            top < mRecyclerView.paddingTop && mRecyclerView.canScrollVertically(-1) -> top - mRecyclerView.paddingTop
            top + height > bottomEdge && mRecyclerView.canScrollVertically(1) -> top + height - bottomEdge
            else -> 0
        }
        if (outOfBounds == 0) {
            mDragScrollStartTime = Long.MIN_VALUE
            return false
        }
        val now = SystemClock.uptimeMillis()
        if (mDragScrollStartTime == Long.MIN_VALUE) mDragScrollStartTime = now
        val scrollY = mCallback.interpolateOutOfBoundsScroll(
            mRecyclerView, height, outOfBounds, mRecyclerView.height, now - mDragScrollStartTime
        )
        // A step of 0 from the callback stops the runnable from reposting.
        if (scrollY == 0) return false
        mRecyclerView.scrollBy(0, scrollY)
        return true
    }

    /** Takes a released item from its offset back to its slot, or out of the list for a swipe. */
    private inner class RecoverAnimation(
        val holder: RecyclerView.ViewHolder, val actionState: Int, startX: Float, startY: Float,
        targetX: Float, animationType: Int, swipeDir: Int
    ) {
        /**
         * The current offsets from the view's slot, read by onDraw every frame.
         */
        var x = startX
        var y = startY

        init {
            ValueAnimator.ofFloat(0f, 1f).apply {
                duration = mCallback.getAnimationDuration(mRecyclerView, animationType, targetX - startX, -startY)
                addUpdateListener {
                    // x moves linearly from startX to targetX, and y from startY to 0.
                    x = startX + (targetX - startX) * it.animatedFraction
                    y = startY * (1 - it.animatedFraction)
                    mRecyclerView.invalidate()
                }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // The animation is removed first so it is no longer drawn. A swiped-out
                        // holder joins mSwipedOut before onSwiped, so its view keeps the offset
                        // until it detaches.
                        mRecoverAnimations.remove(this@RecoverAnimation)
                        if (swipeDir != 0) {
                            mSwipedOut.add(holder)
                            mCallback.onSwiped(holder, swipeDir)
                        } else {
                            mCallback.clearView(mRecyclerView, holder)
                        }
                    }
                })
            }.start()
        }
    }

    /**
     * Decides what may move and where, and draws each item at its offset, while the helper tracks
     * touches and timing.
     */
    abstract class Callback {

        /**
         * Returns the swipe flags shifted left by 8 and the drag flags in the low byte; swipe END
         * (32) with drag UP and DOWN (3) gives 8195.
         */
        abstract fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int

        /** Packs drag and swipe directions (UP, DOWN, LEFT, RIGHT, START, END) into the flags of getMovementFlags. */
        fun makeMovementFlags(dragFlags: Int, swipeFlags: Int): Int = swipeFlags shl 8 or dragFlags

        abstract fun isLongPressDragEnabled(): Boolean

        abstract fun isItemViewSwipeEnabled(): Boolean

        abstract fun onMove(
            recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder
        ): Boolean

        abstract fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int)

        /**
         * A share of the item's size, compared against the move distance in moveIfNecessary.
         */
        abstract fun getMoveThreshold(viewHolder: RecyclerView.ViewHolder): Float

        abstract fun chooseDropTarget(
            selected: RecyclerView.ViewHolder, dropTargets: List<RecyclerView.ViewHolder>, curX: Int, curY: Int
        ): RecyclerView.ViewHolder?

        abstract fun interpolateOutOfBoundsScroll(
            recyclerView: RecyclerView, viewSize: Int, viewSizeOutOfBounds: Int, totalSize: Int, msSinceStartScroll: Long
        ): Int

        /**
         * Called with null and ACTION_STATE_IDLE on release, before the recover animation runs.
         */
        open fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {}

        /**
         * Called every frame for the selected item and for each recovering one; dX and dY are
         * offsets from the view's current slot.
         */
        abstract fun onChildDraw(
            c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
            dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean
        )

        /**
         * animateDx and animateDy are the distances the recover animation covers.
         */
        abstract fun getAnimationDuration(
            recyclerView: RecyclerView, animationType: Int, animateDx: Float, animateDy: Float
        ): Long

        /**
         * Called when a recovery other than a swipe ends, and for a swiped-out item when its view
         * detaches.
         */
        abstract fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder)

        /**
         * Read on every draw and every move.
         */
        abstract fun limitVerticalDragArea(): Boolean
    }

    companion object {
        /**
         * Direction bits, each within the low byte, so the same values serve as drag flags and,
         * shifted by 8, as swipe flags.
         */
        const val UP = 1
        const val DOWN = 2
        const val LEFT = 4
        const val RIGHT = 8
        const val START = 16
        const val END = 32

        const val ACTION_STATE_IDLE = 0
        private const val ACTION_STATE_SWIPE = 1
        const val ACTION_STATE_DRAG = 2

        /**
         * Passed to getAnimationDuration to say which kind of recovery runs.
         */
        const val ANIMATION_TYPE_DRAG = 2
        const val ANIMATION_TYPE_SWIPE_SUCCESS = 4
        private const val ANIMATION_TYPE_SWIPE_CANCEL = 8
    }
}
