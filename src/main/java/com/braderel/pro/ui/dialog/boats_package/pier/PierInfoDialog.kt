/*
 * Builds the sheet with an empty boat list, then fills in the pier's name, working time and boats
 * once the dock request succeeds. Tapping a boat closes the sheet and opens BoatsOrderActivity
 * with the boat id as a string extra.
 */
package com.braderel.pro.ui.dialog.boats_package.pier

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.braderel.pro.R
import com.braderel.pro.data.model.boat.Boat
import com.braderel.pro.data.network.RequestResult
import com.braderel.pro.data.repository.BoatRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.storage.mappers.boat.DockMapper
import com.braderel.pro.ui.base.BottomSheetStyledDialog
import com.braderel.pro.ui.boats.BoatsOrderActivity
import com.braderel.pro.ui.dialog.boats_package.pier.list.BoatNameAdapter
import kotlinx.coroutines.launch
import org.koin.android.ext.android.get

/**
 * A pier (argument pier_id, GET /get_dock): its name, working time and boats; a boat opens its
 * order screen.
 */
class PierInfoDialog : BottomSheetStyledDialog() {

    override fun setupDialog(dialog: Dialog, style: Int) {
        val root = View.inflate(context, R.layout.dialog_pier_info, null)
        dialog.setContentView(root)
        val adapter = BoatNameAdapter(emptyList(), object : BoatNameAdapter.DockBoatsListener {
            override fun onBoatClicked(boat: Boat) {
                dismiss()
                startActivity(Intent(requireActivity(), BoatsOrderActivity::class.java).putExtra("boat_id", boat.id.toString()))
            }
        })
        root.findViewById<RecyclerView>(R.id.rv_boats)!!.adapter = adapter
        // Without pier_id the sheet stays as inflated: no request is made and the list remains
        // empty.
        val pierId = arguments?.getString("pier_id") ?: return
        val boatRepository = get<BoatRepository>()
        val profile = get<ProfileRepository>().getProfile()
        // lifecycleScope is cancelled when the dialog is destroyed, so a late response is not
        // applied to a closed sheet.
        lifecycleScope.launch {
            val result = boatRepository.getDock(pierId, profile)
            // Any result other than Success, or a success with no data or result, ends the
            // coroutine and leaves the views unchanged.
            val dockInfo = (result as? RequestResult.Success)?.data?.result ?: return@launch
            val dock = get<DockMapper>().responseToCached(dockInfo)
            root.findViewById<TextView>(R.id.tv_pier_name)!!.text = dock.name
            root.findViewById<TextView>(R.id.tv_working_time)!!.text = dock.workingTime.orEmpty()
            adapter.setItems(dock.boats)
        }
    }
}
