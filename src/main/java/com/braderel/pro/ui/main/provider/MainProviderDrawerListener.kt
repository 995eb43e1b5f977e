/*
 * A drawer listener whose only action is to bring the opened drawer to the front of its siblings,
 * so it draws above them. Its other callbacks do nothing.
 */
package com.braderel.pro.ui.main.provider

import android.view.View
import androidx.drawerlayout.widget.DrawerLayout

class MainProviderDrawerListener(): DrawerLayout.DrawerListener {

    override fun onDrawerOpened(drawerView: View) {
        drawerView.bringToFront()
    }

    override fun onDrawerClosed(drawerView: View) {
    }

    override fun onDrawerStateChanged(newState: Int) {
    }

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {

    }
}
