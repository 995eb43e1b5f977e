// A small stand-in for com.melmetor:mistoryview, which isn't served from Maven Central here.
// MelmeTorView holds the stories of a list row; navigationToStoryDisplay() opens StoryDisplayActivity
// (through the app's launcher when it has one) at this row's story.
package com.melmetor.mistoryview

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import com.melmetor.mistoryview.data.entity.MiUserStoryModel

class MelmeTorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    private var activity: AppCompatActivity? = null
    private var launcher: ActivityResultLauncher<Intent>? = null
    private var stories = ArrayList<MiUserStoryModel>()
    private var position = 0

    fun setActivity(activity: AppCompatActivity) { this.activity = activity }

    fun setLauncher(launcher: ActivityResultLauncher<Intent>?) { this.launcher = launcher }

    fun setImageUrls(stories: ArrayList<MiUserStoryModel>, position: Int = 0) {
        this.stories = stories
        this.position = position
    }

    fun navigationToStoryDisplay() {
        if (stories.none { it.stories.isNotEmpty() }) return
        val host = activity ?: context
        val intent = Intent(host, StoryDisplayActivity::class.java)
            .putExtra(StoryDisplayActivity.EXTRA_STORIES, ArrayList(stories))
            .putExtra(StoryDisplayActivity.EXTRA_POSITION, position.coerceIn(0, stories.size - 1))
        launcher?.launch(intent) ?: host.startActivity(if (host is android.app.Activity) intent else intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
