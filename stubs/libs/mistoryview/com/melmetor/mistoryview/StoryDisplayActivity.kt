// A small stand-in for the story screen of com.melmetor:mistoryview, which isn't served from Maven Central here.
// A full-screen ViewPager2 with one page per user story, turned with the library's GootaxPageTransformer.
// A page shows its story's images one at a time (Glide): a tap on the right two thirds or 5 seconds go
// forward, a tap on the left third goes back; past the last image the next story opens, and after the
// last story the screen closes (RESULT_OK).
package com.melmetor.mistoryview

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.melmetor.mistoryview.data.entity.MiUserStoryModel
import com.melmetor.mistoryview.util.transformers.GootaxPageTransformer

class StoryDisplayActivity : Activity() {
    private lateinit var pager: ViewPager2
    private var stories: List<MiUserStoryModel> = emptyList()
    private lateinit var pageIndex: IntArray
    private val handler = Handler(Looper.getMainLooper())
    private val autoNext = Runnable { step(+1) }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        stories = (intent.getSerializableExtra(EXTRA_STORIES) as? ArrayList<MiUserStoryModel>).orEmpty()
        pageIndex = savedInstanceState?.getIntArray("pages") ?: IntArray(stories.size)
        if (stories.isEmpty()) return finish()
        pager = ViewPager2(this).apply {
            setBackgroundColor(Color.BLACK)
            adapter = Adapter()
            setPageTransformer(GootaxPageTransformer())
            setCurrentItem(intent.getIntExtra(EXTRA_POSITION, 0).coerceIn(0, stories.size - 1), false)
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) = restartTimer()
            })
        }
        setContentView(pager)
    }

    override fun onResume() { super.onResume(); restartTimer() }
    override fun onPause() { super.onPause(); handler.removeCallbacks(autoNext) }
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); outState.putIntArray("pages", pageIndex) }

    private fun restartTimer() { handler.removeCallbacks(autoNext); handler.postDelayed(autoNext, 5000) }

    /** Moves the current story by one image, or to the neighbouring story at either end. */
    private fun step(delta: Int) {
        val user = pager.currentItem
        val next = pageIndex[user] + delta
        when {
            next in stories[user].stories.indices -> { pageIndex[user] = next; pager.adapter?.notifyItemChanged(user); restartTimer() }
            next < 0 -> if (user > 0) pager.currentItem = user - 1 else restartTimer()
            user + 1 < stories.size -> pager.currentItem = user + 1
            else -> { setResult(RESULT_OK); finish() }
        }
    }

    private class Holder(val root: FrameLayout, val image: ImageView, val bars: LinearLayout, val title: TextView) : RecyclerView.ViewHolder(root)

    private inner class Adapter : RecyclerView.Adapter<Holder>() {
        override fun getItemCount() = stories.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val dp = resources.displayMetrics.density
            val match = ViewGroup.LayoutParams.MATCH_PARENT
            val root = FrameLayout(this@StoryDisplayActivity).apply { layoutParams = ViewGroup.LayoutParams(match, match); setBackgroundColor(Color.BLACK) }
            val image = ImageView(root.context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
            val bars = LinearLayout(root.context).apply { setPadding((8 * dp).toInt(), (12 * dp).toInt(), (8 * dp).toInt(), 0) }
            val title = TextView(root.context).apply { setTextColor(Color.WHITE); textSize = 16f; setPadding((16 * dp).toInt(), (24 * dp).toInt(), (16 * dp).toInt(), 0) }
            root.addView(image, FrameLayout.LayoutParams(match, match))
            root.addView(bars, FrameLayout.LayoutParams(match, (15 * dp).toInt(), Gravity.TOP))
            root.addView(title, FrameLayout.LayoutParams(match, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))
            root.setOnTouchListener { v, e ->
                if (e.action == MotionEvent.ACTION_UP) step(if (e.x < v.width / 3f) -1 else +1)
                true
            }
            return Holder(root, image, bars, title)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val pages = stories[position].stories
            val index = pageIndex[position].coerceIn(0, maxOf(pages.size - 1, 0))
            val page = pages.getOrNull(index)
            Glide.with(holder.image).load(page?.imageUrl).into(holder.image)
            holder.title.text = listOfNotNull(page?.title ?: stories[position].name, page?.date).joinToString("  ")
            holder.bars.removeAllViews()
            val dp = resources.displayMetrics.density
            pages.indices.forEach { i ->
                holder.bars.addView(View(holder.root.context).apply {
                    setBackgroundColor(if (i <= index) Color.WHITE else Color.argb(90, 255, 255, 255))
                }, LinearLayout.LayoutParams(0, (3 * dp).toInt(), 1f).apply { setMargins((2 * dp).toInt(), 0, (2 * dp).toInt(), 0) })
            }
        }
    }

    companion object {
        const val EXTRA_STORIES = "com.melmetor.mistoryview.STORIES"
        const val EXTRA_POSITION = "com.melmetor.mistoryview.POSITION"
    }
}
