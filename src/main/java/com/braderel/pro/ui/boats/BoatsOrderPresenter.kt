package com.braderel.pro.ui.boats

import android.content.Context
import com.braderel.pro.R
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.boat.Boat
import com.braderel.pro.data.model.boat.TimetableItem
import com.braderel.pro.data.network.RequestCallbackListener
import com.braderel.pro.data.network.response.boats.BoatResult
import com.braderel.pro.data.repository.BoatRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.data.storage.mappers.boat.BoatMapper
import com.braderel.pro.util.ErrorUtils
import io.reactivex.disposables.Disposable
import moxy.MvpPresenter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One boat with its timetable for a chosen day (GET /get_boat).
 */
class BoatsOrderPresenter(
    private val context: Context,
    private val profileRepository: ProfileRepository,
    private val boatRepository: BoatRepository,
    private val mapper: BoatMapper
) : MvpPresenter<BoatsOrderView>() {

    lateinit var profile: Profile
    lateinit var boatId: String
    var boat: Boat? = null
    var date: String = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date())

    fun init(boatId: String) {
        this.boatId = boatId
        profile = profileRepository.getProfile()
        requestBoat()
    }

    fun selectDate(date: String) {
        this.date = date
        requestBoat()
    }

    fun requestBoat() {
        boatRepository.getBoat(boatId, date, profile, object : RequestCallbackListener {
            override fun onPreExecute(disposable: Disposable) = viewState.showScreenState(ScreenState.Loading)

            override fun onError(throwable: Throwable) =
                viewState.showScreenState(ScreenState.Error(context.getString(ErrorUtils.getErrorDescription(throwable))))

            override fun onSuccess(result: Any?) {
                val boatResult = result as? BoatResult
                if (boatResult == null) {
                    viewState.showScreenState(ScreenState.Error(context.getString(R.string.error)))
                    return
                }
                boat = mapper.responseToCached(boatResult).also { viewState.showBoat(it) }
                viewState.showScreenState(ScreenState.Success())
            }
        })
    }

    /**
     * Only one slot of the timetable is selected at a time.
     */
    fun selectTimetableItem(item: TimetableItem) {
        val boat = boat ?: return
        boat.timetableList = boat.timetableList.map { it.copy(isSelected = it == item) }
        viewState.showBoat(boat)
    }
}
