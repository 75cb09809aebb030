/*
 * Turns a RecyclerView into a long-press drag-to-reorder list, with a raised look while an item is
 * held. getMovementFlags caches the layout manager in mLayoutManager. onSelectedChanged,
 * onChildDraw and clearView then use that cached value to pick the effect: scale plus translationZ
 * for grids, animated elevation for lists. So getMovementFlags must run before the other three for
 * any effect to show. Reorders go to ItemTouchHelperCallback.onMove as adapter positions, and the
 * callback always reports the move as accepted. One ValueAnimator is shared by both drag effects,
 * so a new drag cancels a running one.
 */
package com.transsion.widgetsrecanimation.animators

import android.content.Context
import android.graphics.Canvas
import android.os.Build
import android.util.Log
import android.util.TypedValue
import android.view.animation.PathInterpolator
import android.animation.Animator
import android.animation.ValueAnimator

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

open class OSItemTouchHelper (context: Context, private val helperCallback: ItemTouchHelperCallback) :
    ItemTouchHelper.Callback() {
    companion object {
        private const val TAG = "OSRecycleItemTouch"

        //Selection State
        private const val SELECTION_GAINED: Int = 1
        private const val SELECTION_LOST: Int = 0
        private const val SELECTION_UNCHANGED: Int = -1

        const val START_DRAG_ANIMATION_DURATION = 350

        const val START_DRAG_SCALE_ANIMATION_DURATION = 350

        const val END_DRAG_ANIMATION_DURATION = 350
    }

    //state
    private var mSelectionStatus = SELECTION_UNCHANGED

    //datas
    private val mDragElevation = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        8.0F, context.resources.displayMetrics
    )

    /**
     * Holds the last drag animator so the next drag can cancel it first; it stays uninitialized
     * until the first drag, hence the isInitialized checks.
     */
    private lateinit var mValueAnimator: ValueAnimator

    //interpolators
    protected var mShadowInterpolatorEnd: PathInterpolator = PathInterpolator(0.33f, 0.0f, 0.66f, 1.0f)

    private var mShadowInterpolatorStart: PathInterpolator = PathInterpolator(0.33f, 0.0f, 0.66f, 1.0f)

    private var mScaleInterpolatorStart: PathInterpolator = PathInterpolator(0.25f, 0.0f, 0.0f, 1.0f)

    //layoutManager
    private var mLayoutManager: RecyclerView.LayoutManager? = null

    override fun getMovementFlags(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder
    ): Int {
        val layoutManager = recyclerView.layoutManager
        mLayoutManager = layoutManager
        // Lists drag up and down; grids also left and right. The END swipe flag is returned but
        // swiping is disabled below.
        var dragFlags:Int = ItemTouchHelper.UP or ItemTouchHelper.DOWN
        // GridLayoutManager extends LinearLayoutManager, so grids are tested first, or they would
        // be treated as lists.
        if (layoutManager is GridLayoutManager || layoutManager is StaggeredGridLayoutManager) {
            dragFlags = dragFlags or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        }

        return makeMovementFlags(dragFlags, ItemTouchHelper.END)
    }

    override fun isLongPressDragEnabled(): Boolean = true

    override fun isItemViewSwipeEnabled(): Boolean = false

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        // Positions are passed unchecked and may be RecyclerView.NO_POSITION (-1) while the
        // holder's update is pending; the callback must move the data itself.
        helperCallback.onMove(viewHolder.adapterPosition, target.adapterPosition)

        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        helperCallback.onItemDelete(viewHolder.adapterPosition)
    }

    override fun getMoveThreshold(viewHolder: RecyclerView.ViewHolder): Float {
        return 0.5f
    }

    override fun limitVerticalDragArea(): Boolean {
        return true
    }

    /**
     * Picks the target the dragged item has moved furthest across, in the direction it moved from
     * its laid-out position. Scores from all four directions share one winnerScore, so a diagonal
     * drag compares them together. If no target qualifies, it returns null.
     */
    override fun chooseDropTarget(
        selected: RecyclerView.ViewHolder,
        dropTargets: List<RecyclerView.ViewHolder>,
        curX: Int,
        curY: Int
    ): RecyclerView.ViewHolder? {
        // The dragged item's current right and bottom edges at its drag position.
        var right = curX + selected.itemView.width
        var bottom= curY + selected.itemView.height
        var winner: RecyclerView.ViewHolder? = null
        var winnerScore = -1

        var dx  = curX - selected.itemView.left
        var dy = curY - selected.itemView.top
        for ( i in dropTargets) {
            // Dragged right: this case needs the target's right edge to lie left of the dragged
            // right edge but right of the item's laid-out right edge. Example: the item sits at
            // left 0, width 100; curX 150 gives right 250. A target with right edge 200 has diff
            // -50, which gives score 50. A target with right edge 300 does not qualify.
            if (dx > 0) {
                var diff =  i.itemView.right - right
                if (diff < 0 && i.itemView.right > selected.itemView.right ) {
                    var score = Math.abs(diff)
                    if (score > winnerScore) {
                        winnerScore = score
                        winner = i
                    }
                }
            }
            // Dragged left: this case needs the target's left edge to lie right of curX and left
            // of the item's laid-out left edge; the score is that gap.
            if (dx < 0 ) {
                var diff = i.itemView.left - curX
                if (diff > 0 && i.itemView.left < selected.itemView.left) {
                    var score = Math.abs(diff)
                    if (score > winnerScore) {
                        winnerScore = score
                        winner = i
                    }
                }
            }

            // Dragged up: the dragged top must come within half a target height of the target's
            // top. Example: target top 100, height 80, curY 120 gives |20| - 40 = -20, so score
            // 20. At curY 100 the score is 40, so the closer match wins.
            if (dy < 0) {
                var diff = Math.abs(i.itemView.top - curY) - i.itemView.height / 2
                if (diff < 0 && (i.itemView.top - i.itemView.height / 2) < selected.itemView.top) {
                    var score = Math.abs(diff)
                    if (score > winnerScore) {
                        winnerScore = score
                        winner = i
                    }
                }
            }
            // Dragged down: the same half-height test as the upward case, applied to bottom edges.
            if (dy > 0) {
                var diff = Math.abs(i.itemView.bottom - bottom) - i.itemView.height / 2
                if (diff < 0 && (i.itemView.bottom + i.itemView.height / 2) > selected.itemView.bottom) {
                    var score = Math.abs(diff)
                    if (score > winnerScore) {
                        winnerScore = score
                        winner = i
                    }
                }
            }
        }
        return winner
    }

    /**
     * Auto-scrolls a fixed 6 px per call toward the overflowing side, or 0 when nothing overflows
     * (signum of 0). It ignores the sizes and elapsed time.
     */
    override fun interpolateOutOfBoundsScroll(
        recyclerView: RecyclerView,
        viewSize: Int,
        viewSizeOutOfBounds: Int,
        totalSize: Int,
        msSinceStartScroll: Long
    ): Int {
        val direction  = Math.signum(viewSizeOutOfBounds.toFloat())
        return (6 * direction).toInt()
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        Log.d(TAG, "onSelectedChanged: ")
        // GAINED or LOST lasts only until the next onChildDraw, which resets it to UNCHANGED.
        when(actionState) {
            // The effect is chosen from the layout manager cached by getMovementFlags, so nothing
            // runs if that was never called.
            ItemTouchHelper.ACTION_STATE_DRAG ->{
                mSelectionStatus = SELECTION_GAINED
                if (mLayoutManager != null) {
                    if (mLayoutManager is GridLayoutManager || mLayoutManager is StaggeredGridLayoutManager) {
                        executeScaleAnimation(viewHolder, false)
                    } else if (mLayoutManager is LinearLayoutManager) {
                        executeShowShadowAnimation(viewHolder, false)
                    }
                }
            }
            ItemTouchHelper.ACTION_STATE_IDLE -> {
                mSelectionStatus = SELECTION_LOST
            }
        }
    }

    private fun executeShowShadowAnimation(viewHolder:RecyclerView.ViewHolder? , isReverse:Boolean) {
        // The effect runs only when the API level is above LOLLIPOP and a holder is present;
        // otherwise nothing changes.
        if (viewHolder != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            val view = viewHolder.itemView
            // Cancels the previous drag's animator so two animators never write to views at once.
            if (::mValueAnimator.isInitialized && mValueAnimator.isRunning) {
                mValueAnimator.cancel()
            }
            // Raises elevation from 0 to mDragElevation over 350 ms, writing each frame to the
            // held view.
            val valueAnimator = ValueAnimator.ofFloat(0.0f, mDragElevation)
            mValueAnimator = valueAnimator
            valueAnimator.interpolator = mShadowInterpolatorStart
            valueAnimator.duration = START_DRAG_ANIMATION_DURATION.toLong()
            valueAnimator.addUpdateListener { animation ->
                val value = animation.animatedValue as Float
                view.elevation = value
            }
            valueAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    if (isReverse) {
                        view.elevation = 0.0f
                    }
                }

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}
            })
            if (isReverse) {
                valueAnimator.reverse()
            } else {
                valueAnimator.start()
            }
        }
    }

    /**
     * Android 5.0 以上使用 z轴的距离实现阴影
     *
     * @param viewHolder 当前的ViewHolder
     * @param isReverse  反向动画缩小
     */
    private fun executeScaleAnimation(viewHolder: RecyclerView.ViewHolder?, isReverse: Boolean) {
        // Sets translationZ at once, then scales the item from 1.0 to 1.15 over 350 ms. It runs
        // under the same API and null conditions as the shadow animation.
        if (viewHolder != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            val view = viewHolder.itemView
            view.translationZ = mDragElevation
            if (::mValueAnimator.isInitialized && mValueAnimator.isRunning) {
                mValueAnimator.cancel()
            }
            val valueAnimator = ValueAnimator.ofFloat(1.0f, 1.15f)
            mValueAnimator = valueAnimator

            valueAnimator.interpolator = mScaleInterpolatorStart
            valueAnimator.duration = START_DRAG_SCALE_ANIMATION_DURATION.toLong()
            valueAnimator.addUpdateListener { animation ->
                val value = animation.animatedValue as Float
                // The pivot is set to the centre on every frame, so the item grows evenly from its
                // middle. A 200x100 view gets pivot (100, 50) and looks 230x115 at full scale.
                view.pivotX = (view.width / 2).toFloat()
                view.pivotY = (view.height / 2).toFloat()
                view.scaleX = value
                view.scaleY = value
            }
            valueAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    if (isReverse) {
                        view.translationZ = 0.0f
                    }
                }

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}
            })
            if (isReverse) {
                valueAnimator.reverse()
            } else {
                valueAnimator.start()
            }
        }
    }

    /**
     * Moves the item by setting translation to dX and dY directly. While the item is held, grid
     * items get translationZ 2 px on every frame, replacing the mDragElevation value set at drag
     * start. Any pending GAINED or LOST status is cleared here.
     */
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
        if (isCurrentlyActive) {
            if (mLayoutManager != null) {
                if (mLayoutManager is GridLayoutManager || mLayoutManager is StaggeredGridLayoutManager) {
                    view.translationZ = 2F
                } else if (mLayoutManager is LinearLayoutManager) {
                }
            }
        }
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
        // The drag-release animation and the others both take 350 ms at present.
        return if (animationType == ItemTouchHelper.ANIMATION_TYPE_DRAG) END_DRAG_ANIMATION_DURATION.toLong() else START_DRAG_ANIMATION_DURATION.toLong()
    }

    /**
     * Puts the item back at rest after a drop. The branches match the effects onSelectedChanged
     * applied for the same cached layout manager.
     */
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        val view = viewHolder.itemView
        if (mLayoutManager != null) {
            // Resets what the drag effect raised: translationZ and scale for grids, elevation for
            // lists; translation is cleared for all.
            if (mLayoutManager is GridLayoutManager || mLayoutManager is StaggeredGridLayoutManager) {
                if (view.translationZ != 0.0f) {
                    view.translationZ = 0.0f
                }
                view.scaleX = 1.0f
                view.scaleY = 1.0f
            } else  if (mLayoutManager is LinearLayoutManager) {
                view.elevation = 0.0f
            }
        }
        view.translationX = 0.0f
        view.translationY = 0.0f
    }

    /**
     * Implemented by the owner of the adapter data, which must apply each reorder itself.
     */
    interface ItemTouchHelperCallback {
        fun onMove(fromPosition: Int, toPosition: Int)
        fun onItemDelete(positon: Int)
    }
}
