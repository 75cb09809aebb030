/*
 * Drives drag-to-reorder for RecyclerView items as an ItemTouchHelper.Callback: long-press drag is
 * on and swipe is off, and each move is passed to an ItemTouchHelperCallback as adapter positions.
 * getMovementFlags stores the layout manager, and the other hooks branch on it. Grid and
 * staggered-grid lists can be dragged in all four directions and get a scale-up; other lists move
 * only vertically, and linear ones get a rising elevation. Both drag effects share one
 * ValueAnimator. onChildDraw moves the view by the drag offset, and clearView puts scale,
 * translationZ, elevation and translation back to rest.
 */
package com.transsion.widgetsrecanimation.animators

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.animation.PathInterpolator

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import kotlin.math.sign

class OSItemTouchHelper(context: Context, private val helperCallback: ItemTouchHelperCallback) : ItemTouchHelper.Callback() {

    /**
     * Set to SELECTION_LOST on idle and SELECTION_GAINED when a drag starts; onChildDraw puts it
     * back to SELECTION_UNCHANGED on its next frame.
     */
    private var mSelectionStatus = SELECTION_UNCHANGED
    /**
     * 8dp in pixels. It is the target elevation for linear lists and the translationZ given to
     * grid items when their drag starts.
     */
    private val mDragElevation = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        8.0f,
        context.resources.displayMetrics
    )
    /**
     * Shared by the shadow and scale animations. Starting either one cancels a run that is still
     * going, so only one animator writes drag effects at a time.
     */
    private var mValueAnimator: ValueAnimator? = null
    private var mShadowInterpolatorStart =
        PathInterpolator(0.33f, 0.0f, 0.66f, 1.0f)
    protected var mShadowInterpolatorEnd =
        PathInterpolator(0.33f, 0.0f, 0.66f, 1.0f)

    private var mScaleInterpolatorStart =
        PathInterpolator(0.25f, 0.0f, 0.0f, 1.0f)

    /**
     * Null until getMovementFlags runs. Until then the layout-specific branches in
     * onSelectedChanged, onChildDraw and clearView do nothing.
     */
    private var mLayoutManager: RecyclerView.LayoutManager? = null
    /**
     * Public switch returned as-is by limitVerticalDragArea.
     */
    var mLimitVerticalDragArea = false

    override fun getMovementFlags(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder
    ): Int {
        // Stored here because the later hooks get no layout manager of their own to test.
        mLayoutManager = recyclerView.layoutManager
        var dragFlag =
            ItemTouchHelper.UP or ItemTouchHelper.DOWN

        if (mLayoutManager is GridLayoutManager || mLayoutManager is StaggeredGridLayoutManager) {
            dragFlag = dragFlag or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        }
        // END is reported as the swipe direction, although isItemViewSwipeEnabled returns false.
        val swipeFlag = ItemTouchHelper.END
        return makeMovementFlags(dragFlag, swipeFlag)
    }

    override fun isLongPressDragEnabled(): Boolean {
        return true
    }

    override fun isItemViewSwipeEnabled(): Boolean {
        return false
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        // Returning true reports the move as done, so the caller goes on with the new order.
        helperCallback.onMove(viewHolder.adapterPosition, target.adapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // adapterPosition can be RecyclerView.NO_POSITION, and it is passed to onItemDelete
        // unchanged.
        helperCallback.onItemDelete(viewHolder.adapterPosition)
    }

    override fun getMoveThreshold(viewHolder: RecyclerView.ViewHolder): Float {
        return 0.5f
    }

    // Picks the target that the dragged item overlaps most in the direction of movement;
    // vertical moves only need to reach half of the target's height.
    override fun chooseDropTarget(
        selected: RecyclerView.ViewHolder,
        dropTargets: List<RecyclerView.ViewHolder>,
        curX: Int,
        curY: Int
    ): RecyclerView.ViewHolder? {
        // Current right and bottom edges of the dragged view at its drawn position.
        val right = curX + selected.itemView.width
        val bottom = curY + selected.itemView.height
        // Every scoring test needs a difference of at least 1, so any target that passes beats the
        // start value of -1. If none passes, null is returned.
        var winner: RecyclerView.ViewHolder? = null
        var winnerScore = -1
        // dx and dy give the drag direction, measured from the view's laid-out position to where
        // it is drawn now.
        val dx = curX - selected.itemView.left
        val dy = curY - selected.itemView.top
        var score: Int
        // All four direction tests run for each target, so a diagonal drag can score twice. A
        // later, higher score replaces the current winner; ties keep the earlier one.
        dropTargets.forEach { target ->
            var diff: Int
            if (dx > 0) {
                // The dragged right edge must have passed the target's right edge. The score is
                // that overshoot, e.g. target right 300 and dragged right 340 give 40.
                diff = target.itemView.right - right
                score = 0
                if (diff < 0 && target.itemView.right > selected.itemView.right) {
                    score = Math.abs(diff)
                    if (score > winnerScore) {
                        winnerScore = score
                        winner = target
                    }
                }
            }
            if (dx < 0) {
                // Mirror of the right case: the dragged left edge has passed the target's left
                // edge, and the target sits left of the selected item.
                diff = target.itemView.left - curX
                score = 0
                if (diff > 0 && target.itemView.left < selected.itemView.left) {
                    score = Math.abs(diff)
                    if (score > winnerScore) {
                        winnerScore = score
                        winner = target
                    }
                }
            }

            if (dy < 0) {
                // Scores how close the dragged top is to the target's top, within half the
                // target's height. Example: height 100, top 200, curY 230 gives diff 30-50 = -20
                // and score 20; curY 210 gives score 40.
                diff = Math.abs(target.itemView.top - curY) - target.itemView.height / 2
                score = 0
                if (diff < 0 && target.itemView.top - target.itemView.height / 2 < selected.itemView.top) {
                    score = Math.abs(diff)
                    if (score > winnerScore) {
                        winnerScore = score
                        winner = target
                    }
                }
            }
            if (dy > 0) {
                // Same as the upward case, using bottom edges. Closer bottoms give higher scores.
                diff = Math.abs(target.itemView.bottom - bottom) - target.itemView.height / 2
                score = 0
                if (diff < 0 && target.itemView.bottom + target.itemView.height / 2 > selected.itemView.bottom) {
                    score = Math.abs(diff)
                    if (score > winnerScore) {
                        winnerScore = score
                        winner = target
                    }
                }
            }
        }
        return winner
    }

    // Scrolls by a fixed step in the direction the item leaves the list.
    override fun interpolateOutOfBoundsScroll(
        recyclerView: RecyclerView,
        viewSize: Int,
        viewSizeOutOfBounds: Int,
        totalSize: Int,
        msSinceStartScroll: Long
    ): Int {
        // Scrolls 6 px per call in the overflow's direction, whatever the elapsed time. An
        // overflow of -40 gives -6, and 0 gives 0, so no scroll.
        return viewSizeOutOfBounds.toFloat().sign.toInt() * 6
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        when (actionState) {
            ItemTouchHelper.ACTION_STATE_IDLE -> mSelectionStatus = SELECTION_LOST
            ItemTouchHelper.ACTION_STATE_DRAG -> {
                mSelectionStatus = SELECTION_GAINED
                mLayoutManager?.also {
                    // Grid is checked first because GridLayoutManager is a subclass of
                    // LinearLayoutManager. Reversing the order would give grids the shadow effect.
                    if (mLayoutManager is GridLayoutManager || mLayoutManager is StaggeredGridLayoutManager) {
                        executeScaleAnimation(viewHolder, false)
                    } else if (mLayoutManager is LinearLayoutManager) {
                        executeShowShadowAnimation(viewHolder, false)
                    }
                }
            }
        }
    }

    /**
     * Animates elevation from 0 to the drag elevation over 350 ms, only on API levels above
     * LOLLIPOP. With isReverse it plays backward and sets elevation to 0 when it ends or is
     * cancelled.
     */
    private fun executeShowShadowAnimation(
        viewHolder: RecyclerView.ViewHolder?,
        isReverse: Boolean
    ) {
        viewHolder?.run {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                val view = itemView
                mValueAnimator?.run {
                    if (isRunning) {
                        cancel()
                    }
                }
                // A new animator is built each time, so listeners added on earlier runs are not
                // carried over.
                mValueAnimator = ValueAnimator.ofFloat(0f, mDragElevation)
                mValueAnimator!!.also {
                    it.interpolator = mShadowInterpolatorStart
                    it.duration = START_DRAG_ANIMATION_DURATION.toLong()
                    it.addUpdateListener {
                        val newElevation = it.animatedValue as Float
                        view.elevation = newElevation
                    }
                    it.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {

                        }

                        override fun onAnimationEnd(animation: Animator) {
                            // isReverse is captured by the listener, so the reset applies only to
                            // reverse runs.
                            if (isReverse) {
                                view.elevation = 0f
                            }
                        }

                        override fun onAnimationCancel(animation: Animator) {
                            if (isReverse) {
                                view.elevation = 0f
                            }
                        }

                        override fun onAnimationRepeat(animation: Animator) {

                        }
                    })
                    if (isReverse) {
                        it.reverse()
                    } else {
                        it.start()
                    }
                }
            }
        }
    }

    /**
     * Lifts the view to the drag elevation at once, then scales it from 1.0 to 1.15 around its
     * centre over 350 ms. A reverse run sets translationZ back to 0 when it ends or is cancelled.
     */
    private fun executeScaleAnimation(viewHolder: RecyclerView.ViewHolder?, isReverse: Boolean) {
        viewHolder?.run {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                val view = itemView
                view.translationZ = mDragElevation
                mValueAnimator?.run {
                    if (isRunning) {
                        cancel()
                    }
                }
                mValueAnimator = ValueAnimator.ofFloat(1.0f, 1.15f)
                mValueAnimator!!.also {
                    it.interpolator = mScaleInterpolatorStart
                    it.duration = START_DRAG_SCALE_ANIMATION_DURATION.toLong()
                    it.addUpdateListener {
                        val newScale = it.animatedValue as Float
                        // The pivot is set again on every frame from the view's current size, so
                        // scaling stays centred.
                        view.pivotX = (view.width / 2).toFloat()
                        view.pivotY = (view.height / 2).toFloat()
                        view.scaleX = newScale
                        view.scaleY = newScale
                    }
                    it.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {

                        }

                        override fun onAnimationEnd(animation: Animator) {
                            if (isReverse) {
                                view.translationZ = 0f
                            }
                        }

                        override fun onAnimationCancel(animation: Animator) {
                            if (isReverse) {
                                view.translationZ = 0f
                            }
                        }

                        override fun onAnimationRepeat(animation: Animator) {

                        }
                    })
                    if (isReverse) {
                        it.reverse()
                    } else {
                        it.start()
                    }
                }
            }
        }
    }

    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        val view = viewHolder.itemView
        // During an active grid drag, each frame sets translationZ to 2f, which replaces the value
        // set by executeScaleAnimation.
        if (isCurrentlyActive) {
            mLayoutManager?.also {
                if (mLayoutManager is GridLayoutManager || mLayoutManager is StaggeredGridLayoutManager) {
                    view.translationZ = 2f
                } else if (mLayoutManager is LinearLayoutManager) {

                }
            }

        }
        // dX and dY are offsets from the laid-out position and are applied directly; super is not
        // called.
        view.translationX = dX
        view.translationY = dY

        if (mSelectionStatus != SELECTION_UNCHANGED) {
            mSelectionStatus = SELECTION_UNCHANGED
        }
    }

    override fun getAnimationDuration(
        recyclerView: RecyclerView,
        animationType: Int,
        animateDx: Float,
        animateDy: Float
    ): Long {
        // All three duration constants are 350, so both branches give 350 ms.
        return when (animationType) {
            ItemTouchHelper.ANIMATION_TYPE_SWIPE_SUCCESS -> START_DRAG_ANIMATION_DURATION.toLong()
            else -> END_DRAG_ANIMATION_DURATION.toLong()
        }
    }

    /**
     * Resets what the drag effects changed: scale and translationZ for grids, elevation for linear
     * lists. If mLayoutManager is null, only translation is reset.
     */
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        val view = viewHolder.itemView
        mLayoutManager?.also {
            if (mLayoutManager is GridLayoutManager || mLayoutManager is StaggeredGridLayoutManager) {
                if (view.translationZ != 0f) {
                    view.translationZ = 0f
                }
                view.scaleX = 1f
                view.scaleY = 1f
            } else if (mLayoutManager is LinearLayoutManager) {
                view.elevation = 0f
            }
        }
        view.translationX = 0f
        view.translationY = 0f
    }

    override fun limitVerticalDragArea(): Boolean {
        return mLimitVerticalDragArea
    }


    /**
     * Implemented by the list owner. Both methods receive adapter positions taken when the event
     * happens.
     */
    interface ItemTouchHelperCallback {
        fun onItemDelete(positon: Int)
        fun onMove(fromPosition: Int, toPosition: Int)
    }


    /**
     * The SELECTION_ codes are the values of mSelectionStatus, and the durations are in
     * milliseconds.
     */
    companion object {
        private const val TAG = "OSRecycleItemTouch"
        private const val SELECTION_UNCHANGED = -1
        private const val SELECTION_LOST = 0
        private const val SELECTION_GAINED = 1
        const val START_DRAG_ANIMATION_DURATION = 350
        const val START_DRAG_SCALE_ANIMATION_DURATION = 350
        const val END_DRAG_ANIMATION_DURATION = 350
    }

}
