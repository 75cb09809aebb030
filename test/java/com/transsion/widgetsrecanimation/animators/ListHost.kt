package com.transsion.widgetsrecanimation.animators

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

import java.time.Duration

/**
 * A RecyclerView of [count] items, 100 px tall, in a Robolectric Activity, as an app shows it: a list, or
 * a grid of [columns] columns. [callback] moves and deletes items in its adapter as an app's would.
 */
class ListHost(count: Int, columns: Int = 1) {
    val items = MutableList(count) { it }
    val moves = ArrayList<Pair<Int, Int>>()
    val deleted = ArrayList<Int>()
    /**
     * setup() takes the Activity through resume, so views can be laid out and drawn.
     */
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val recyclerView = RecyclerView(activity)

    val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            View(parent.context).apply { layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100) }
        ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
    }

    /**
     * Records each call, then updates items and notifies the adapter in the same order an app
     * must.
     */
    val callback = object : OSItemTouchHelper.ItemTouchHelperCallback {
        override fun onMove(fromPosition: Int, toPosition: Int) {
            moves += fromPosition to toPosition
            items.add(toPosition, items.removeAt(fromPosition))
            adapter.notifyItemMoved(fromPosition, toPosition)
        }

        override fun onItemDelete(positon: Int) {
            deleted += positon
            items.removeAt(positon)
            adapter.notifyItemRemoved(positon)
        }
    }

    /**
     * Shared by every event of one gesture, so they all carry the DOWN's time.
     */
    private var downTime = 0L

    init {
        recyclerView.layoutManager = if (columns == 1) LinearLayoutManager(activity) else GridLayoutManager(activity, columns)
        recyclerView.adapter = adapter
        activity.setContentView(recyclerView)
        // Runs the first layout, so items have positions before any test touches them.
        idle()
    }

    /** Lets [helper] drag (and swipe) this list's items, wired as an app wires it. */
    fun attach(helper: OSItemTouchHelper = OSItemTouchHelper(activity, callback)) =
        ItemTouchHelper(helper).attachToRecyclerView(recyclerView)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun view(position: Int): View = recyclerView.findViewHolderForAdapterPosition(position)!!.itemView

    fun touch(action: Int, x: Float, y: Float) {
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis()
        val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0)
        recyclerView.dispatchTouchEvent(event)
        event.recycle()
    }

    /** Moves the finger to (x, y) in steps of 10 px or less, drawing and laying out the list after each. */
    fun moveTo(fromX: Float, fromY: Float, x: Float, y: Float) {
        // Example: 180 px gives 18 steps of 10 px. The minimum of 1 still sends one MOVE when the
        // finger does not move.
        val steps = maxOf(1, (maxOf(Math.abs(x - fromX), Math.abs(y - fromY)) / 10).toInt())
        for (i in 1..steps) {
            touch(MotionEvent.ACTION_MOVE, fromX + (x - fromX) * i / steps, fromY + (y - fromY) * i / steps)
            // Drawing applies the helper's offsets to the views. The 16 ms idle then runs one
            // frame.
            draw()
            idleFor(16)
        }
    }

    /** A long press at (x, y) and a drag to (toX, toY), the finger still down. */
    fun longPressAndDrag(x: Float, y: Float, toX: Float, toY: Float) {
        touch(MotionEvent.ACTION_DOWN, x, y)
        // Longer than the long-press timeout, so the press selects the item for drag.
        idleFor(600)
        moveTo(x, y, toX, toY)
    }

    /** Drags item 1 to 100 px above the list and returns its top as drawn. */
    fun dragAboveTheList(): Float {
        val dragged = view(1)
        // The finger goes 250 px up from item 1's top of 100, so an unlimited drag ends at -150.
        longPressAndDrag(50f, 150f, 50f, -100f)
        return dragged.top + dragged.translationY
    }

    /**
     * A bitmap the size of the list, so everything is drawn through the item decorations.
     */
    fun draw() = recyclerView.draw(Canvas(Bitmap.createBitmap(recyclerView.width, recyclerView.height, Bitmap.Config.ARGB_8888)))
}
