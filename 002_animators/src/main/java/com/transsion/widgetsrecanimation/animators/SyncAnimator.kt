package com.transsion.widgetsrecanimation.animators

import androidx.recyclerview.widget.RecyclerView

/**
 * Item animator whose add and remove animations depend on layout: a linear list only fades, a grid
 * fades and scales between 0.8 and 1.
 */
open class SyncAnimator :
    BaseItemAnimator {

    constructor()

    constructor(
        isLinearLayoutManager: Boolean
    ) {
        // Chooses the linear or grid animation branch used by every method below.
        mIsLinearLayoutManager = isLinearLayoutManager
    }

    /**
     * Animates the item out of the list: a linear layout fades it out, a grid also shrinks it.
     *
     * @param holder The ViewHolder being removed.
     */
    override fun animateRemoveImpl(holder: RecyclerView.ViewHolder) {
        holder.itemView.animate()
            .apply {

                if (mIsLinearLayoutManager) {
                    alpha(LINEAR_PRE_ALPHA)

                } else {
                    // Shrinks to 0.8 while fading, so a grid item leaves smaller and transparent.
                    scaleX(GRID_PRE_SCALE)
                    scaleY(GRID_PRE_SCALE)
                    alpha(GRID_PRE_ALPHA)
                }

                duration =
                    if (mIsLinearLayoutManager) removeDurationSync else removeDurationSyncGrid
                interpolator =
                    if (mIsLinearLayoutManager) removeInterpolator else removeInterpolatorGrid
                setListener(DefaultRemoveAnimatorListener(holder))
            }
            .start()
    }

    /**
     * Puts the item into its starting state for the add animation: transparent, and in a grid
     * also scaled down.
     *
     * @param holder The ViewHolder being added.
     */
    override fun preAnimateAddImpl(holder: RecyclerView.ViewHolder) {

        if (mIsLinearLayoutManager)
            holder.itemView.alpha = LINEAR_PRE_ALPHA
        else {
            // These values must match the targets in animateAddImpl, otherwise the item starts in
            // a state the add animation never reaches from.
            holder.itemView.scaleX = GRID_PRE_SCALE
            holder.itemView.scaleY = GRID_PRE_SCALE
            holder.itemView.alpha = GRID_PRE_ALPHA
        }

    }

    /**
     * Runs the add animation, bringing the item from its pre-add state to full opacity and size.
     *
     * @param holder The ViewHolder being animated.
     */
    override fun animateAddImpl(holder: RecyclerView.ViewHolder) {

        holder.itemView.animate().apply {

            if (mIsLinearLayoutManager) {
                alpha(LINEAR_FINAL_ALPHA)
            } else {
                scaleX(GRID_FINAL_SCALE)
                scaleY(GRID_FINAL_SCALE)
                alpha(GRID_FINAL_ALPHA)
            }

            // Linear and grid use separate duration and interpolator settings, so tuning one does
            // not change the other.
            duration = if (mIsLinearLayoutManager) addDurationSync else addDurationSyncGrid
            interpolator =
                if (mIsLinearLayoutManager) addInterpolator else addInterpolatorGrid
            setListener(DefaultAddAnimatorListener(holder))

        }.start()
    }

    companion object {

        const val LINEAR_PRE_ALPHA = 0f
        const val LINEAR_FINAL_ALPHA = 1f

        const val GRID_PRE_ALPHA = 0f
        const val GRID_FINAL_ALPHA = 1f
        const val GRID_PRE_SCALE = 0.8f
        const val GRID_FINAL_SCALE = 1f

    }
}
