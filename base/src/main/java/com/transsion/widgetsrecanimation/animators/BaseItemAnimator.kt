/*
 * Animates item adds and removes in batches: they are queued as RecyclerView reports them and
 * started together once per layout pass, while DefaultItemAnimator keeps handling moves and
 * changes. The subclass supplies the visual start state and the animations, and attaches the
 * listeners below so that each finished holder is reported and the end of all animations is
 * dispatched only once every list is empty.
 */
package com.transsion.widgetsrecanimation.animators

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.TimeInterpolator
import android.view.animation.PathInterpolator

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

/**
 * Item animator that keeps DefaultItemAnimator's moves and changes, and leaves adds and removes to the
 * subclass: all that are queued in one layout pass start together in runPendingAnimations.
 */
abstract class BaseItemAnimator : DefaultItemAnimator() {

    protected var mIsLinearLayoutManager = true

    protected var addDurationSync = 350L
    protected var addDurationSyncGrid = 350L
    protected var removeDurationSync = 350L
    protected var removeDurationSyncGrid = 350L

    protected var addInterpolator: TimeInterpolator? = PathInterpolator(0.33f, 0f, 0.66f, 1f)
    protected var addInterpolatorGrid: TimeInterpolator? = PathInterpolator(0.25f, 0f, 0f, 1f)
    protected var removeInterpolator: TimeInterpolator? = PathInterpolator(0.33f, 0f, 0.66f, 1f)
    protected var removeInterpolatorGrid: TimeInterpolator? = PathInterpolator(0.25f, 0f, 0f, 1f)

    /**
     * The pending lists hold holders queued since the last runPendingAnimations; the other two
     * hold those started but not yet ended. isRunning reads all four.
     */
    private val mPendingRemovals = ArrayList<RecyclerView.ViewHolder>()
    private val mPendingAdditions = ArrayList<RecyclerView.ViewHolder>()
    private val mRemoveAnimations = ArrayList<RecyclerView.ViewHolder>()
    private val mAddAnimations = ArrayList<RecyclerView.ViewHolder>()

    protected abstract fun animateRemoveImpl(holder: RecyclerView.ViewHolder)

    protected abstract fun preAnimateAddImpl(holder: RecyclerView.ViewHolder)

    protected abstract fun animateAddImpl(holder: RecyclerView.ViewHolder)

    /**
     * Any animation already on the holder is ended first, so a holder is never queued twice.
     * Returning true makes RecyclerView call runPendingAnimations.
     */
    override fun animateRemove(holder: RecyclerView.ViewHolder): Boolean {
        endAnimation(holder)
        mPendingRemovals.add(holder)
        return true
    }

    /**
     * The view is put in its start state as soon as it is queued, so it shows that state until its
     * animation starts; the tests see alpha 0.
     */
    override fun animateAdd(holder: RecyclerView.ViewHolder): Boolean {
        endAnimation(holder)
        preAnimateAddImpl(holder)
        mPendingAdditions.add(holder)
        return true
    }

    /**
     * The loops run over copies, and the queues are cleared first, so a call that changes a queue
     * during the loop neither breaks the iteration nor starts a holder twice. Holders join the
     * running lists before their animation starts, so isRunning stays true and the end listener
     * has an entry to remove.
     */
    override fun runPendingAnimations() {
        super.runPendingAnimations()
        val removals = ArrayList(mPendingRemovals)
        val additions = ArrayList(mPendingAdditions)
        mPendingRemovals.clear()
        mPendingAdditions.clear()
        mRemoveAnimations.addAll(removals)
        mAddAnimations.addAll(additions)
        removals.forEach { animateRemoveImpl(it) }
        additions.forEach { animateAddImpl(it) }
    }

    /**
     * A queued holder never started, so it is reset and reported finished here.
     */
    override fun endAnimation(item: RecyclerView.ViewHolder) {
        if (mPendingRemovals.remove(item)) endPending(item, true)
        if (mPendingAdditions.remove(item)) endPending(item, false)
        // Cancels the view's animator, whose listener ends a running add or remove.
        super.endAnimation(item)
    }

    /**
     * Queued holders are reset and reported finished directly. Cancelling the running views'
     * animators makes their listeners report them finished and empty the running lists; the +
     * builds a new list, so those removals do not disturb the loop.
     */
    override fun endAnimations() {
        mPendingRemovals.forEach { endPending(it, true) }
        mPendingAdditions.forEach { endPending(it, false) }
        mPendingRemovals.clear()
        mPendingAdditions.clear()
        (mRemoveAnimations + mAddAnimations).forEach { it.itemView.animate().cancel() }
        super.endAnimations()
    }

    override fun isRunning(): Boolean =
        super.isRunning() || mPendingRemovals.isNotEmpty() || mPendingAdditions.isNotEmpty() ||
            mRemoveAnimations.isNotEmpty() || mAddAnimations.isNotEmpty()

    private fun endPending(holder: RecyclerView.ViewHolder, isRemoval: Boolean) {
        ViewHelper.clear(holder.itemView)
        if (isRemoval) dispatchRemoveFinished(holder) else dispatchAddFinished(holder)
    }

    /**
     * Dispatches the end of all animations only after the last one of any kind has finished.
     */
    private fun dispatchFinishedWhenDone() {
        if (!isRunning) dispatchAnimationsFinished()
    }

    protected inner class DefaultAddAnimatorListener(private val holder: RecyclerView.ViewHolder) :
        AnimatorListenerAdapter() {

        override fun onAnimationStart(animation: Animator) = dispatchAddStarting(holder)

        // A cancelled add would leave the item half faded in.
        override fun onAnimationCancel(animation: Animator) = ViewHelper.clear(holder.itemView)

        override fun onAnimationEnd(animation: Animator) {
            // Drops the listener from the view's animator, so later animations on that view do not
            // call this one again.
            holder.itemView.animate().setListener(null)
            mAddAnimations.remove(holder)
            dispatchAddFinished(holder)
            dispatchFinishedWhenDone()
        }
    }

    protected inner class DefaultRemoveAnimatorListener(private val holder: RecyclerView.ViewHolder) :
        AnimatorListenerAdapter() {

        override fun onAnimationStart(animation: Animator) = dispatchRemoveStarting(holder)

        override fun onAnimationEnd(animation: Animator) {
            holder.itemView.animate().setListener(null)
            // The view goes back to the RecyclerView's pool and must not come back faded or shrunk.
            ViewHelper.clear(holder.itemView)
            mRemoveAnimations.remove(holder)
            dispatchRemoveFinished(holder)
            dispatchFinishedWhenDone()
        }
    }
}
