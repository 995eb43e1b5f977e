/*
 * Activity that hosts ProfileFillingFragment in its container, under a toolbar titled with the
 * profile string.
 */
package com.braderel.pro.ui.other.filling_profile

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.braderel.pro.R
import com.braderel.pro.ui.base.MvpLocalizedCompatActivity
import com.braderel.pro.ui.other.filling_profile.fragment.ProfileFillingFragment

/**
 * Hosts ProfileFillingFragment when filling is required outside the login flow (splash, login code).
 */
class ProfileFillingActivity : MvpLocalizedCompatActivity(R.layout.activity_profile_filling) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        setTitle(R.string.profile)
        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores the existing fragment, and replacing it would drop that fragment along with the
        // text already entered.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, ProfileFillingFragment())
                .commit()
        }
    }
}
