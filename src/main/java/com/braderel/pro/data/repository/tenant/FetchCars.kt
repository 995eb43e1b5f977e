/*
 * Sends a car search request through the client API and returns the parsed response directly. The
 * request is built from the profile, the caller's values and the tariff.
 */
package com.braderel.pro.data.repository.tenant

import com.google.android.gms.maps.model.LatLng
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.data.network.response.GetCarsResponse
import java.util.TreeMap
import kotlin.jvm.internal.Ref

suspend fun TenantRepositoryImpl.fetchCars(
    profile: Profile,
    requestParams: TreeMap<String, String>,
    additionalOptions: Ref.ObjectRef<String>,
    carClassId: String,
    time: String,
    exceptCarModelsStr: Ref.ObjectRef<String>,
    latLng: LatLng,
    payment: Ref.ObjectRef<String>,
    tariff: Tariff,
): GetCarsResponse {
    // Each Ref.ObjectRef is read through its element at call time, so the caller's current values
    // are sent. Coordinates go as decimal strings, and the city comes from the profile.
    return clientApi.carsRequest(
        headers(context, profile, requestParams),
        additionalOptions.element,
        carClassId,
        profile.cityId,
        time,
        exceptCarModelsStr.element,
        latLng.latitude.toString(),
        latLng.longitude.toString(),
        payment.element,
        "3000",
        tariff.positionId
    )
}
