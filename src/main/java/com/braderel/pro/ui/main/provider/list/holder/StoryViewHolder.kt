/*
 * Binds one story preview in a list: the title and preview image come from the StoryItem. An
 * embedded MelmeTorView is set up with the activity, a result launcher and the full story list
 * supplied by the listener. Tapping the row opens that viewer. Because bind reads the listener at
 * once, bindClickListener must run before bind, or the viewer gets a null launcher and an empty
 * list.
 */
package com.braderel.pro.ui.main.provider.list.holder

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import com.melmetor.mistoryview.MelmeTorView
import com.melmetor.mistoryview.data.entity.MiUserStoryModel
import com.braderel.pro.R
import com.braderel.pro.data.model.StoryItem
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.ui.base.recyclerview.BaseViewHolder
import com.braderel.pro.ui.base.recyclerview.OnItemClickListener
import com.braderel.pro.util.ui.DebouncingClickListener

class StoryViewHolder(itemView: View) : BaseViewHolder<StoryItem>(itemView) {
    private var listener: StoryViewListener? = null

    override fun bind(data: IHasId) = itemView.run {
        // After this cast, data is smart-cast to StoryItem; any other type throws
        // ClassCastException.
        data as StoryItem
        findViewById<TextView>(R.id.tv_title)!!.text = data.title
        bindImage(findViewById<ImageView>(R.id.iv_story)!!, data.previewUrl, null)
        // The view's context is cast to AppCompatActivity, so the row must be inflated with an
        // activity context and not an application or wrapped one.
        findViewById<MelmeTorView>(R.id.msvStory)!!.setActivity(context as AppCompatActivity)
        findViewById<MelmeTorView>(R.id.msvStory)!!.setLauncher(listener?.getLauncher())
        // The holder's bindingAdapterPosition is passed as the start position, so the third row
        // passes 2 and should match the third entry of getStory().
        findViewById<MelmeTorView>(R.id.msvStory)!!.setImageUrls(listener?.getStory() ?: arrayListOf(), position = bindingAdapterPosition)
        setOnClickListener(object : DebouncingClickListener(400) {
            override fun doClick(v: View) {
                findViewById<MelmeTorView>(R.id.msvStory)!!.navigationToStoryDisplay()
            }
        })
    }

    override fun bindClickListener(listener: OnItemClickListener?) {
        // The cast throws if the adapter passes an OnItemClickListener that is not a
        // StoryViewListener; null passes through unchanged.
        this.listener = listener as StoryViewListener?
    }

    /**
     * Provides the shared data the viewer needs beyond a single StoryItem, such as the whole story
     * list and the launcher used to open it.
     */
    interface StoryViewListener : OnItemClickListener {
        fun getStory(): ArrayList<MiUserStoryModel>
        fun getLauncher(): ActivityResultLauncher<Intent>
        fun getActivity(): AppCompatActivity
    }
}
