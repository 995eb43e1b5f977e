/*
 * Feeds a list of DrawerMenuItem into item_navigation rows, each with a title and an optional
 * subtitle. Clicks on a row go to the NavigationMenuListener given to the constructor.
 * setNavItemsData swaps the whole list and redraws every row.
 */
package com.braderel.pro.ui.main.taxi.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.braderel.pro.R
import com.braderel.pro.ui.view.DrawerMenuItem
import com.braderel.pro.util.ui.DebouncingClickListener

class NavigationAdapter(private val listener: NavigationMenuListener) :
    RecyclerView.Adapter<NavigationAdapter.NavigationViewHolder>() {

    private var menuItemsList: List<DrawerMenuItem> = emptyList()

    interface NavigationMenuListener {
        fun onMenuItemClicked(item: DrawerMenuItem)
    }


    /**
     * The given list is kept by reference, not copied. notifyDataSetChanged rebinds every row
     * rather than only the rows that changed.
     */
    fun setNavItemsData(list: List<DrawerMenuItem>) {
        menuItemsList = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return menuItemsList.size
    }

    override fun onBindViewHolder(holder: NavigationViewHolder, position: Int) {
        holder.bind(menuItemsList[position])
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): NavigationViewHolder {
        val itemView = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.item_navigation, viewGroup, false)
        return NavigationViewHolder(itemView)
    }

    /**
     * Declared inner so that bind can reach the adapter's listener.
     */
    inner class NavigationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(menuItem: DrawerMenuItem) {
            itemView.apply {
                val tvTitle = findViewById<AppCompatTextView>(R.id.tv_title)
                val tvSubtitle = findViewById<AppCompatTextView>(R.id.tv_subtitle)
                // An item with id 9 gets a hard-coded literal as its title instead of its title
                // string resource.
                tvTitle.text = if (menuItem.id == 9) "Отсутствует" else context.getString(menuItem.title)
                tvSubtitle.text = menuItem.subTitle
                // An empty subtitle hides the view entirely, so it takes up no space in the row.
                tvSubtitle.visibility = if(menuItem.subTitle.isNotEmpty())  View.VISIBLE else View.GONE

                setOnClickListener(object : DebouncingClickListener(400L) {
                    override fun doClick(v: View) {
                        listener.onMenuItemClicked(menuItem)
                    }
                })
            }
        }
    }
}
