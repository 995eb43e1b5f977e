/*
 * Turns failures into user-facing string resource ids and reports errors to Crashlytics and
 * Timber. getErrorDescription takes either a Throwable or a server error code; a ResponseError
 * resolves through its info text, while network exceptions and unknown codes get fixed fallbacks.
 * reportException works on its own and takes either argument or both.
 */
package com.braderel.pro.util

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.braderel.pro.R
import com.braderel.pro.data.network.ResponseError
import java.net.SocketException
import java.net.UnknownHostException
import timber.log.Timber

object ErrorUtils {

    // ошибка неверного промокода или реферального кода
    const val REFERRAL_CODE_ERROR = 18

    // требуется обновление версии приложения
    const val NEED_UPDATE_APP_VERSION = 105

    // Версия приложения более не поддерживается
    const val UNSUPPORTED_VERSION_CLIENT = 104

    // Отсутсвуют настройки системы
    const val SETTINGS_IS_EMPTY = 106

    /**
     * Записать информацию об ошибке. Если передан Throwable, то будет залогировано исключение,
     * иначе попробуем залогировать переданное сообщение.
     */
    fun reportException(throwable: Throwable? = null, message: String? = null) {
        // The Crashlytics instance is fetched on every call, even when both arguments are null and
        // nothing is recorded.
        val firebase = FirebaseCrashlytics.getInstance()

        if (message != null) {
            Timber.e(message)

            // The message enters the Crashlytics log only when it is the sole report, so it comes
            // before the exception built from it below; when a throwable is also given, the
            // message reaches Timber only.
            if (throwable == null) {
                firebase.log(message)
            }
        }

        // логирование исключения
        when {
            throwable != null -> {
                firebase.recordException(throwable)
            }
            // Without a throwable, the message is wrapped in an IllegalArgumentException so it is
            // still recorded as a non-fatal event; if both are null, nothing is recorded.
            message != null -> firebase.recordException(IllegalArgumentException(message))
            else -> return
        }
    }

    /**
     * Получение описания ошибки по Throwable
     */
    fun getErrorDescription(throwable: Throwable): Int {
        // Checks run in this order: a ResponseError by its info code, then connection failures,
        // then the generic fallback.
        return if (throwable is ResponseError) {
            getErrorDescription(throwable.info)
        } else if (throwable is UnknownHostException || throwable is SocketException) {
            // Subclasses of SocketException, such as ConnectException, also map to the
            // bad-connection message.
            R.string.error_bad_connection
        } else {
            // The empty code matches no branch in the string overload, so this yields
            // R.string.error_unknown.
            getErrorDescription("")
        }
    }

    /**
     * Получение описания ошибки по коду ошибки
     * @param info - текст, содержащий информацию о коде ошибки
     */
    fun getErrorDescription(info: String): Int {
        // Codes must match exactly, including case. Several codes share a resource: INVALID_PAN
        // and BAD_PAY_TYPE both give payment_type_select, and any unlisted code gives
        // error_unknown.
        return when (info) {
            "EXCEEDED_SMS_LIMIT" -> R.string.error_exceeded_sms_limit
            "YOU_CAN_NOT_SEND_SMS_YET" -> R.string.error_try_after_few_minutes
            "SMS_LIFE_TIME_EXPIRED" -> R.string.error_sms_life_time_expired
            "INVALID_PAN" -> R.string.payment_type_select
            "CARD_IS_NOT_BIND" -> R.string.error_card_is_not_bind
            "PAYMENT_GATE_ERROR" -> R.string.error_payment_gate
            "NO_MONEY" -> R.string.error_no_money
            "TRIP_IS_STAFFED" -> R.string.error_trip_is_staffed
            "SMS_CODE_INVALID" -> R.string.error_wrong_sms_password
            "TOO_OFTEN" -> R.string.error_too_often
            "BAD_PAY_TYPE" -> R.string.payment_type_select
            "CLIENT_HAS_NO_ATTACHED_CARDS" -> R.string.error_tip_sending_no_attached_card
            "ORDER_PAYMENT_TYPE_NOT_CARD" -> R.string.error_tip_sending_not_card
            "ORDER_ALREADY_HAS_CLIENT_REVIEW" -> R.string.error_order_already_has_review
            "REMOVE_TRIP_CLIENT_ERROR" -> R.string.error_rejecting_trip
            "ADD_TRIP_CLIENT_ERROR" -> R.string.error_adding_client_trip
            "BAD_MIN_PRE_ORDER_TIME_TARIFF" -> R.string.error_bad_min_time_tariff
            "CONTACT_IMPOSSIBLE" -> R.string.error_contact_impossible
            "CLIENT_OWN_ADDRESS_ERROR" -> R.string.error_client_own_address
            "INTERNAL_ERROR" -> R.string.error_internal
            "NOT_SEND" -> R.string.error
            "ORDER_LIMIT_EXCEEDED" -> R.string.error_limit_exceeded
            "LIMIT_FINES_EXCEEDED" -> R.string.error_exceeded_fines_limit
            "NEED_UPDATE_APP_VERSION" -> R.string.error_update_app_version
            "INVALID_PROMO_CODE" -> R.string.error_invalid_promo_code
            "CODE_NOT_FOUND" -> R.string.error_invalid_promo_code
            "NEED_REAUTH" -> R.string.error_need_reauthorization
            "REFERRAL_CODE_ERROR" -> R.string.error_referral_system
            "BLACK_LIST" -> R.string.error_black_list
            else -> R.string.error_unknown
        }
    }
}
