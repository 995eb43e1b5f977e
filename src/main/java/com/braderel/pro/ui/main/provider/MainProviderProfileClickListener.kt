/*
 * On click, closes the drawer and opens the login screen when the profile is not authorized, or
 * the profile screen otherwise, with a slide-up transition.
 */
package com.braderel.pro.ui.main.provider

import android.content.Intent
import android.view.View
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.braderel.pro.R
import com.braderel.pro.data.model.Profile
import com.braderel.pro.ui.login.LoginActivity
import com.braderel.pro.ui.profile.ProfileActivity
import com.braderel.pro.util.ui.DebouncingClickListener

class MainProviderProfileClickListener(
    private val mills: Long,
    private val activity: MainProviderActivity,
    private val profile: Profile
): DebouncingClickListener(mills) {

    override fun doClick(v: View) {
        // The ?. call skips closing the drawer when the activity has no drawer_layout.
        activity.findViewById<DrawerLayout>(R.id.drawer_layout)?.closeDrawer(GravityCompat.START)

        val openActivity = if (!profile.authorized) {
            Intent(
                activity, LoginActivity::class.java
            )
        } else {
            Intent(
                activity, ProfileActivity::class.java
            )
        }

        // arg_is_back_to_main is true only on the login path, and back is allowed on both paths.
        openActivity.putExtra("arg_is_back_to_main", !profile.authorized)
        openActivity.putExtra("arg_allow_back_action", true)
        activity.startActivity(openActivity)
        // The transition override comes right after startActivity so it applies to this launch.
        activity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
    }
}
