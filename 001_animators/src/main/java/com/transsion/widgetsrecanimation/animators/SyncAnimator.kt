/*
 * Animates item removal and insertion in a RecyclerView by fading them, or by fading and scaling
 * them in grids. The path is chosen by mIsLinearLayoutManager, which the Boolean constructor sets.
 * Removal animates toward the PRE values, so the PRE constants double as the removed end state.
 * Insertion is two steps: preAnimateAddImpl sets the PRE values and animateAddImpl animates to the
 * FINAL values. Durations, interpolators and end listeners come from BaseItemAnimator.
 */
package com.transsion.widgetsrecanimation.animators

import androidx.recyclerview.widget.RecyclerView

open class SyncAnimator() : BaseItemAnimator() {

    companion object {
        const val LINEAR_PRE_ALPHA: Float = 0.0f
        const val LINEAR_FINAL_ALPHA: Float = 1.0f
        const val GRID_PRE_ALPHA: Float = 0.0f
        const val GRID_FINAL_ALPHA: Float = 1.0f
        const val GRID_PRE_SCALE: Float = 0.8f
        const val GRID_FINAL_SCALE: Float = 1.0f
    }

    /**
     * true selects alpha-only animations, and false selects the grid scale plus alpha path.
     */
    constructor(isLinearLayoutManager: Boolean) : this() {
        mIsLinearLayoutManager = isLinearLayoutManager
    }


    /**
     * 执行移除的动画绘制
     * @param holder
     */
    override fun animateRemoveImpl(holder: RecyclerView.ViewHolder) {
        // The grid path shrinks to 0.8 while it fades to 0; the linear path only fades.
        val animator = holder.itemView.animate()
        if (mIsLinearLayoutManager) {
            animator.alpha(LINEAR_PRE_ALPHA)
        } else {
            animator.scaleX(GRID_PRE_SCALE)
            animator.scaleY(GRID_PRE_SCALE)
            animator.alpha(GRID_PRE_ALPHA)
        }
        animator.duration =
            if (mIsLinearLayoutManager) removeDurationSync else removeDurationSyncGrid
        animator.interpolator = if (mIsLinearLayoutManager) removeInterpolator else removeInterpolatorGrid
        animator.setListener(DefaultRemoveAnimatorListener(holder))
        animator.start()
    }

    /**
     * 执行添加的动画的预备动画
     * @param holder
     */
    override fun preAnimateAddImpl(holder: RecyclerView.ViewHolder) {
        // Must run before animateAddImpl, or the view starts at the FINAL values and nothing
        // visibly changes.
        if (mIsLinearLayoutManager) {
            holder.itemView.alpha = LINEAR_PRE_ALPHA
        } else {
            holder.itemView.scaleX = GRID_PRE_SCALE
            holder.itemView.scaleY = GRID_PRE_SCALE
            holder.itemView.alpha = GRID_PRE_ALPHA
        }
    }

    /**
     * 执行添加的动画绘制
     * @param holder
     */
    override fun animateAddImpl(holder: RecyclerView.ViewHolder) {
        // Brings the item from the state set in preAnimateAddImpl back to full alpha, and for
        // grids to scale 1.0.
        val animator = holder.itemView.animate()
        if (mIsLinearLayoutManager) {
            animator.alpha(LINEAR_FINAL_ALPHA)
        } else {
            animator.scaleX(GRID_FINAL_SCALE)
            animator.scaleY(GRID_FINAL_SCALE)
            animator.alpha(GRID_FINAL_ALPHA)
        }
        animator.duration =
            if (mIsLinearLayoutManager) addDurationSync else addDurationSyncGrid
        animator.interpolator = if (mIsLinearLayoutManager) addInterpolator else addInterpolatorGrid
        animator.setListener(DefaultAddAnimatorListener(holder))
        animator.start()
    }
}
