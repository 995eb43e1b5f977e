package com.braderel.pro.data.network;

import com.braderel.pro.data.network.response.CostingOrderResult;
import com.braderel.pro.data.network.response.base.BaseMeta;
import com.braderel.pro.data.network.response.order.CostResult;
import com.braderel.pro.data.network.response.order.CreateOrderResult;
import com.braderel.pro.data.network.response.order.OrderInfo;
import com.braderel.pro.data.network.response.tenant.Meta;
import com.braderel.pro.data.network.response.trip.RejectTripResult;
import com.braderel.pro.data.network.response.trip.TripInfoResult;

import io.reactivex.disposables.Disposable;

import java.util.List;

/**
 * Callback of the Rx repository calls: onPreExecute when the call is subscribed, one onSuccess
 * (chosen by the type of the unwrapped result) or onError, then onPostExecute. Every method has an
 * empty default, so a listener overrides only the callbacks it needs.
 *
 * It is a Java interface on purpose: its List&lt;Object&gt; parameters are seen from Kotlin as
 * platform types, so listeners may override them with List&lt;Any&gt; as well as List&lt;*&gt;.
 */
public interface RequestCallbackListener {

    default void onPreExecute(Disposable disposable) {}

    default void onPostExecute() {}

    default void onError(Throwable throwable) {}

    default void onSuccess(int result) {}

    default void onSuccess(boolean data) {}

    default void onSuccess(String result) {}

    default void onSuccess(String first, String second) {}

    default void onSuccess(List<Object> list) {}

    default void onSuccess(List<Object> list, BaseMeta meta) {}

    default void onSuccess(List<Object> list, Meta meta) {}

    default void onSuccess(List<Object> sections, List<Object> sectionProperties) {}

    default void onSuccess(OrderInfo result) {}

    default void onSuccess(CostResult result) {}

    default void onSuccess(CostingOrderResult result) {}

    default void onSuccess(CreateOrderResult result) {}

    default void onSuccess(RejectTripResult result) {}

    default void onSuccess(TripInfoResult result) {}

    default void onSuccess(Object result) {}
}
