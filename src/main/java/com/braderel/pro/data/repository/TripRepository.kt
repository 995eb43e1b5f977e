/*
 * Bridges trip data between the remote client API and the local trip and point store. Each network
 * method puts the request's parameters into a sorted map and passes it with the profile to
 * headers() to build the request headers. It then runs the API call on a new thread and delivers
 * to the listener on the main thread: onPreExecute at subscribe, the parsed result through
 * handleResponse or onError, then onPostExecute. Every subscription is added to the inherited
 * compositeDisposable. The storage methods call TripDao synchronously on the caller's thread, and
 * upsertTrip picks insert or update by looking the trip up first.
 */
package com.braderel.pro.data.repository

import android.content.Context

import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.trip.Trip
import com.braderel.pro.data.model.trip.TripPoint
import com.braderel.pro.data.network.RequestCallbackListener
import com.braderel.pro.data.network.ResponseError
import com.braderel.pro.data.network.interfaces.ClientApi
import com.braderel.pro.data.network.response.base.BaseResponse
import com.braderel.pro.data.network.response.trip.AddClientToTripResponse
import com.braderel.pro.data.network.response.trip.RejectTripResponse
import com.braderel.pro.data.network.response.trip.TripInfoResponse
import com.braderel.pro.data.network.response.trip.TripOptionsItem
import com.braderel.pro.data.network.response.trip.TripsListResponse
import com.braderel.pro.data.storage.dao.TripDao

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.net.URLEncoder
import java.util.Date
import java.util.TreeMap

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

/**
 * context is only passed on to headers() together with the profile; every network method needs
 * both to build its request headers.
 */
class TripRepository(
    private val context: Context,
    private val clientApi: ClientApi,
    private val tripDao: TripDao,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default
) : BaseRepositoryImpl() {


    /**
     * Sends two JSON strings: a reservation block (seats, tariff, payment, options) and a block
     * with the client's personal data. The raw strings go to the API as they are, while the fields
     * map used for the headers gets URL-encoded copies.
     */
    fun addClientTripRequest(
        tripId: String,
        segmentId: String,
        tariffId: String,
        comment: String,
        seatsCount: String,
        profile: Profile,
        optionList: List<TripOptionsItem>,
        listener: RequestCallbackListener
    ) {
        // Epoch milliseconds as text; the same string goes into both fields and the API call, so
        // the headers are built from exactly the value that is sent.
        val currentTime = Date().time.toString()

        // TreeMap keeps keys in alphabetical order, so headers() always iterates fields in that
        // order no matter how they were inserted.
        val fields = TreeMap<String, String>()
        val clientDataJsonObject = JSONObject()
        clientDataJsonObject.put("client_id", profile.clientId)
        clientDataJsonObject.put("comment", comment)
        clientDataJsonObject.put("count_of_reserved_seats", seatsCount)
        // The card number is added only for CARD payment; for any other payment type the key is
        // absent, not empty.
        if (profile.paymentType == "CARD") {
            clientDataJsonObject.put("pan", profile.pan)
        }
        clientDataJsonObject.put("payment", profile.paymentType)
        // A new reservation is always reported as unpaid.
        clientDataJsonObject.put("payment_status", "NOT_PAID")
        clientDataJsonObject.put("segment_id", segmentId)
        clientDataJsonObject.put("tariff_id", tariffId)
        clientDataJsonObject.put("trip_id", tripId)


        // With an empty option list the options key is left out entirely rather than sent as an
        // empty array.
        if (optionList.isNotEmpty()) {
            val options = JSONArray()
            optionList.forEach {
                val optionObject = JSONObject()
                optionObject.put("id", it.id)
                optionObject.put("cost", it.cost)
                options.put(optionObject)
            }

            clientDataJsonObject.put("options", options)
        }

        val clientData = clientDataJsonObject.toString()

        val taxiClientDataJsonObject = JSONObject()
        taxiClientDataJsonObject.put("city_id", profile.cityId)
        taxiClientDataJsonObject.put("last_name", profile.surname)
        taxiClientDataJsonObject.put("name", profile.name)
        taxiClientDataJsonObject.put("phone", profile.phone)
        // second_name is always sent as an empty string.
        taxiClientDataJsonObject.put("second_name", "")
        taxiClientDataJsonObject.put("tenant_id", profile.tenantId)
        val taxiClientData = taxiClientDataJsonObject.toString()


        // убираем закодированные обратные слэши (%5C)
        fields["client_data"] = URLEncoder.encode(clientData, "UTF-8").replace("%5C", "")
        // Backslashes from JSON escaping become %5C after URL encoding and are stripped here. For
        // example, a comment say "hi" serializes to say \"hi\", encodes with %5C%22, and ends up
        // as %22. The stripped copy therefore differs from the raw clientData passed to the API.
        fields["current_time"] = currentTime
        fields["client_id"] = profile.clientId
        fields["taxi_client_data"] = URLEncoder.encode(taxiClientData, "UTF-8").replace("%5C", "")

        // The named arguments carry the same values as the fields keys, but clientData and
        // taxiClientData are passed unencoded.
        val disposable = clientApi
                .addTripClient(
                    headers(context, profile, fields),
                    clientData = clientData,
                    clientId = profile.clientId,
                    currentTime = currentTime,
                    taxiClientData = taxiClientData
                )
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { listener.onPreExecute(it) }
                .doFinally { listener.onPostExecute() }
                .subscribe(
                    { result -> handleResponse(listener, result) },
                    { listener.onError(it) }
                )
        // Keeping the disposable lets the base repository cancel the request together with every
        // other pending call.
        compositeDisposable.add(disposable)
    }
    /**
     * Loads the client's own trips filtered by type. In fields the filter uses the key
     * filter[type], while the API call receives it as filterType.
     */
    fun ownTripListRequest(
        profile: Profile,
        type: String,
        listener: RequestCallbackListener
    ) {
        val currentTime = Date().time.toString()

        val fields = TreeMap<String, String>()
        fields["client_id"] = profile.clientId
        fields["current_time"] = currentTime
        fields["filter[type]"] = type

        val disposable = clientApi
                .getOwnTripList(
                        headers(context, profile, fields),
                        clientId = profile.clientId,
                        currentTime = currentTime,
                        filterType = type
                )
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { listener.onPreExecute(it) }
                .doFinally { listener.onPostExecute() }
                .subscribe(
                        { result -> handleResponse(listener, result) },
                        { listener.onError(it) }
                )
        compositeDisposable.add(disposable)
    }

    /**
     * Cancels the client's participation in the given trip. Its RejectTripResponse result is
     * forwarded through handleResponse.
     */
    fun rejectTripRequest(
            profile: Profile,
            tripId: String,
            listener: RequestCallbackListener
    ) {
        val currentTime = Date().time.toString()

        val fields = TreeMap<String, String>()
        fields["client_id"] = profile.clientId
        fields["current_time"] = currentTime
        fields["trip_id"] = tripId

        val disposable = clientApi
                .rejectTrip(
                        headers(context, profile, fields),
                        clientId = profile.clientId,
                        currentTime = currentTime,
                        tripId = tripId
                )
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { listener.onPreExecute(it) }
                .doFinally { listener.onPostExecute() }
                .subscribe(
                        { result -> handleResponse(listener, result) },
                        { listener.onError(it) }
                )
        compositeDisposable.add(disposable)
    }

    /**
     * Unlike ownTripListRequest, this list is scoped by tenant_id as well as client_id, and the
     * filter key is plain type.
     */
    fun tripListRequest(
        profile: Profile,
        type: String,
        listener: RequestCallbackListener
    ) {
        val currentTime = Date().time.toString()

        val fields = TreeMap<String, String>()
        fields["client_id"] = profile.clientId
        fields["current_time"] = currentTime
        fields["tenant_id"] = profile.tenantId
        fields["type"] = type

        val disposable = clientApi
                .getTripList(
                        headers(context, profile, fields),
                        clientId = profile.clientId,
                        currentTime = currentTime,
                        tenantId = profile.tenantId,
                        type = type
                )
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { listener.onPreExecute(it) }
                .doFinally { listener.onPostExecute() }
                .subscribe(
                        { result -> handleResponse(listener, result) },
                        { listener.onError(it) }
                )
        compositeDisposable.add(disposable)
    }

    /**
     * Fetches one trip's details. It can be called for a profile that has no client id.
     */
    fun tripInfoRequest(
        tripId: String,
        profile: Profile,
        listener: RequestCallbackListener
    ) {
        val currentTime = Date().time.toString()
        // Both null and empty client ids are turned into null, so an empty string is never sent.
        val clientId = if (!profile.clientId.isNullOrEmpty()) {
            profile.clientId
        } else {
            null
        }
        val fields = TreeMap<String, String>()
        // Without a client id the client_id key is left out of fields, and the API receives null
        // for it, so the headers and the request stay consistent.
        clientId?.let { fields["client_id"] = it }
        fields["current_time"] = currentTime
        fields["tenant_id"] = profile.tenantId
        fields["trip_id"] = tripId

        val disposable = clientApi
            .getTripInfo(
                headers(context, profile, fields),
                clientId = clientId,
                currentTime = currentTime,
                tenantId = profile.tenantId,
                tripId = tripId
            )
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { listener.onPreExecute(it) }
            .doFinally { listener.onPostExecute() }
            .subscribe(
                { result -> handleResponse(listener, result) },
                { listener.onError(it) }
            )
        compositeDisposable.add(disposable)
    }


    /**
     * Вставка или обновление трипа
     */
    fun upsertTrip(trip: Trip) {
        // A null lookup means the trip is new: it is inserted and the method returns early, so
        // updateTrip only runs for a tripId that already exists.
        getTrip(trip.tripId) ?: run {
            insertTrip(trip)
            return
        }
        updateTrip(trip)
    }

    fun insertTrip(trip: Trip) {
        tripDao.insertTrip(trip)
    }

    fun updateTrip(trip: Trip) {
        tripDao.updateTrip(trip)
    }

    /**
     * Поиск трипа по id
     */
    fun getTrip(tripId: String): Trip? {
        return tripDao.getTrip(tripId)
    }

    /**
     * Вставка списка трипов
     */
    fun insertTripList(tripList: List<Trip>) {
        // Trips are inserted one at a time through insertTrip. What happens to a duplicate tripId
        // depends on the DAO's conflict handling.
        tripList.forEach { tripDao.insertTrip(it) }
    }

    /**
     * Получить список всех трипов
     */
    fun getTripList(): List<Trip> {
        return tripDao.getTripList()
    }

    /**
     * Получить список трипов по id
     */
    fun getTripList(tripId: String): List<Trip> {
        return tripDao.getTripList(tripId)
    }

    /**
     * Получить список трипов на заданном интервале
     */
    fun getTripList(start: Long, end: Long): List<Trip> {
        return tripDao.getTripList(start, end)
    }

    /**
     * Удалить всю таблицу списка трипов
     */
    fun deleteTripList() {
        tripDao.deleteTripList()
    }

    /**
     * Поиск точки отправления по id
     */
    fun getPoint(pointId: String): TripPoint? {
        return tripDao.getPoint(pointId)
    }

    /**
     * Поиск точек отправления на интервале
     */
    fun getPointListByInterval(start: Long, end: Long): List<TripPoint> {
        // The DAO may return null; it is mapped to an empty list so callers never receive null.
        return tripDao.getPointListByInterval(start, end) ?: emptyList()
    }

    /**
     * Поиск точек отправления на интервале
     */
    fun getPointListByDeparture(start: Long, end: Long): List<TripPoint> {
        // Same null-to-empty mapping as getPointListByInterval, but querying by the departure
        // range.
        return tripDao.getPointListByDeparture(start, end) ?: emptyList()
    }

    /**
     * Вставка списка точек отправления одного трипа
     */
    fun insertPointList(pointList: List<TripPoint>) {
        // Points are inserted one at a time. This adds to any points already stored for the trip;
        // call deletePointList(tripId) first to replace them.
        pointList.forEach { tripDao.insertPoint(it) }
    }

    /**
     * Получить список точек отправления одного трипа
     */
    fun getPointList(tripId: String): List<TripPoint> {
        return tripDao.getPointList(tripId)
    }

    /**
     * Удалить всю таблицу точек отправления одного трипа
     */
    fun deletePointList(tripId: String) {
        tripDao.deletePointList(tripId)
    }

    /**
     * Удалить всю таблицу точек отправления
     */
    fun deletePointList() {
        tripDao.deletePointList()
    }

    /**
     * Code 0 means success. The response is then matched by safe casts against the four known
     * response types, and only the matching one reaches onSuccess. A code 0 response of any other
     * type produces no callback at all. A non-zero code becomes a ResponseError carrying the
     * server's info and code.
     */
    override fun handleResponse(listener: RequestCallbackListener, response: BaseResponse) {
        Timber.d("handleResponse $response")
        if (response.code == 0) {
            (response as? TripsListResponse)?.let {
                listener.onSuccess(it.result)
            }
            (response as? TripInfoResponse)?.let {
                // With code 0 but a null result, the !! throws a NullPointerException instead of
                // calling onSuccess. The same holds for the reject and add-client branches below.
                listener.onSuccess(it.result!!)
            }
            (response as? RejectTripResponse)?.let {
                listener.onSuccess(it.result!!)
            }
            (response as? AddClientToTripResponse)?.let {
                // Only the nested tripClient is forwarded, not the whole result object.
                listener.onSuccess(it.result?.tripClient!!)
            }
        } else listener.onError(ResponseError(response.info, response.code))
    }
}
