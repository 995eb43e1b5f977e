/*
 * Presenter for the payment-method screen: it reads the cached profile and payment list from
 * ProfileRepository and pushes them to PaymentView. It also refreshes them from network calls. The
 * balance refresh runs as a coroutine on the IO dispatcher and switches to the UI dispatcher for
 * every view call. Card listing, deletion, binding checks, card creation and tariff reloads go
 * through RequestCallbackListener objects instead. The fields profile and paymentList are shared
 * by all these paths. init must run first because profile is lateinit and most methods read it.
 */
package com.braderel.pro.ui.payment

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.braderel.pro.R
import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.model.PaymentType
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.data.network.RequestCallbackListener
import com.braderel.pro.data.network.RequestResult
import com.braderel.pro.data.network.response.ClientBalancesResponse
import com.braderel.pro.data.network.response.tenant.tariff.TariffResponse
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.data.storage.mappers.tariff.TariffResponseToTariffMapper
import com.braderel.pro.util.ErrorUtils
import com.braderel.pro.util.toInt
import io.reactivex.disposables.Disposable
import java.util.Date
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moxy.InjectViewState
import moxy.MvpPresenter
import moxy.presenterScope

@InjectViewState
class PaymentPresenter(
    val context: Context,
    private val orderRepository: OrderRepository,
    private val tenantRepository: TenantRepository,
    private val preferencesHelper: PreferencesHelper,
    private val profileRepository: ProfileRepository,
    private val tariffResponseToTariffMapper: TariffResponseToTariffMapper,
    private val IO: CoroutineDispatcher = Dispatchers.IO,
    private val UI: CoroutineDispatcher = Dispatchers.Main
) : MvpPresenter<PaymentView>() {
    /**
     * Lateinit. It is set by init, updateProfile, onPaymentSelected and the balance refresh, and
     * reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var profile: Profile
    /**
     * Starts empty and is replaced as a whole after each load or request, never changed in place.
     */
    var paymentList = emptyList<PaymentType>()
    var operationId: String? = null

    /**
     * Reads only repository data, with no network call. It fills the view with the list, the
     * parsed bonus amount and whether a card entry exists.
     */
    fun init() {
        profile = profileRepository.getProfile()
        paymentList = profileRepository.getPaymentList()
        viewState.showPaymentList(paymentList)
        viewState.showBonusData(parseBonusValue(profile.bonusValue))
        // True when the repository holds a payment of type "CARD".
        viewState.isContainCardPayment(profileRepository.getPaymentByType("CARD") != null)
    }

    /**
     * The integer from a successful check goes straight into ScreenState.Success. A failure clears
     * operationId and is also reported as ScreenState.Success(2) rather than as an error state.
     */
    fun checkCardBinding(orderId: String) {
        profileRepository.checkCardBinding(profile, orderId, object : RequestCallbackListener {
            override fun onPreExecute(disposable: Disposable) {
                viewState.showScreenState(ScreenState.Loading)
            }

            override fun onSuccess(data: Int) {
                viewState.showScreenState(ScreenState.Success(data))
            }

            override fun onError(throwable: Throwable) {
                this@PaymentPresenter.operationId = null
                viewState.showScreenState(
                    ScreenState.Success(2)
                )
            }

            override fun onPostExecute() {
            }
        })
    }

    /**
     * An unauthorized profile gets an auth warning and the method returns before showing Loading
     * or sending any request.
     */
    fun requestClientBalance() {
        if (!profile.authorized) {
            viewState.showScreenState(ScreenState.Warning(context.getString(R.string.auth_required)))
            return
        } else {
            viewState.showScreenState(ScreenState.Loading)
        }

        // Launched in presenterScope, so it is cancelled along with the presenter. View calls are
        // wrapped in withContext(UI) because this block runs on IO.
        presenterScope.launch(IO) {
            val balanceDataState = profileRepository.clientBalanceRequest(profile, null)
            // A Warning shows a warning built from its info. An Error shows an error screen and is
            // recorded in Crashlytics. Any other non-success result only returns.
            if (balanceDataState !is RequestResult.Success) {
                if (balanceDataState is RequestResult.Warning) {
                    withContext(UI) {
                        viewState.showScreenState(
                            ScreenState.Warning(
                                context.getString(
                                    ErrorUtils.getErrorDescription(balanceDataState.info)
                                )
                            )
                        )
                    }
                } else if (balanceDataState is RequestResult.Error) {
                    withContext(UI) {
                        viewState.showScreenState(ScreenState.Error(
                            context.getString(
                                ErrorUtils.getErrorDescription(balanceDataState.throwable)
                            )
                        ))
                        FirebaseCrashlytics.getInstance().recordException(balanceDataState.throwable)
                    }
                }
                return@launch
            }

            // The profile is re-read from the repository here, so handleBalanceResult gets the
            // stored copy rather than the one held since init.
            profile = profileRepository.getProfile()
            // The cast throws ClassCastException if a successful result carries any other type.
            val balanceResponse = balanceDataState.data as ClientBalancesResponse

            paymentList = profileRepository.handleBalanceResult(
                profile,
                null,
                balanceResponse
            )

            // The bonus and the list are shown before Success, so the final state appears after
            // the content is in place.
            withContext(UI) {
                viewState.showBonusData(parseBonusValue(profile.bonusValue))
                viewState.showPaymentList(paymentList)
                viewState.showScreenState(ScreenState.Success())
            }
        }
    }

    /**
     * When a temp order exists, its bonus becomes the full bonus string or "0". For example, allow
     * true with bonusValue "150" gives setOrderBonus(id, "150"). The profile is saved whether or
     * not an order exists.
     */
    fun setAllowBonusPayment(allow: Boolean) {
        profile.paymentBonus = allow.toInt()
        val order = orderRepository.getTempOrder()
        if (order != null) {
            val bonusUsingString = if (allow) {
                profile.bonusValue
            } else {
                "0"
            }
            orderRepository.setOrderBonus(order.id, bonusUsingString)
        }
        profileRepository.updateProfile(profile)
    }

    /**
     * Reads the repository each time and leaves the paymentList field untouched. Edit mode shows
     * only "CARD" entries, and otherwise the whole list is shown.
     */
    fun editCardMode(isEditMode: Boolean) {
        val paymentType = if (isEditMode) {
            val result: MutableList<PaymentType> = ArrayList()
            for (element in profileRepository.getPaymentList()) {
                if (element.paymentType == "CARD") {
                    result.add(element)
                }
            }
            result
        } else {
            profileRepository.getPaymentList().toMutableList()
        }
        viewState.showPaymentList(paymentType)
    }

    fun requestCardList() {
        profileRepository.getCardList(profile, object : RequestCallbackListener {

            override fun onPreExecute(disposable: Disposable) {
                viewState.showScreenState(ScreenState.Loading)
            }

            override fun onSuccess(data: List<*>) {
                // The list is used only if every element is a card id
                @Suppress("UNCHECKED_CAST")
                val cards = (if (data.all { it is String }) data as List<String> else null) ?: run {
                    viewState.showScreenState(ScreenState.Success())
                    return
                }
                viewState.enableBindCheckingProcess(false)

                // The stored cards are replaced: old cards are deleted and a CASH entry is added.
                // The profile's own current payment is then saved again, which reloads tariffs if
                // that payment is CORP_BALANCE.
                profileRepository.deletePaymentCardList()
                profileRepository.addPaymentType("CASH", "CASH", null, null, null)
                saveProfilePayment(profile, profile.paymentType, profile.company, profile.pan)
                // This snapshot is taken before the new cards are stored, so they are appended
                // once below through paymentTypeList rather than read twice.
                paymentList = profileRepository.getPaymentList()

                val paymentTypeList = ArrayList<PaymentType>()
                if (cards.isNotEmpty()) {
                    for (i in cards.indices) {
                        val paymentId = cards[i]
                        profileRepository.addPaymentType(paymentId, "CARD", null, null, null)
                        paymentTypeList.add(
                            PaymentType(
                                paymentId,
                                "CARD"
                            )
                        )
                    }

                    // The last card becomes active. With cards ["a", "b"], pan becomes "b" and the
                    // type becomes "CARD".
                    profile.paymentType = "CARD"
                    profile.pan = cards[cards.size - 1]
                }
                paymentList = paymentList + paymentTypeList

                // "INDEFINED" is used only when neither the repository list nor the cards gave any
                // entry.
                if (paymentList.isEmpty()) {
                    profile.paymentType = "INDEFINED"
                }

                updateProfile(profile)
                viewState.showPaymentList(paymentList)
                viewState.showScreenState(ScreenState.Success())
            }

            override fun onError(throwable: Throwable) {
                viewState.showScreenState(
                    ScreenState.Warning(context.getString(ErrorUtils.getErrorDescription(throwable)))
                )
            }

            override fun onPostExecute() {
            }
        })
    }

    fun requestDeleteCard(pan: String) {
        profileRepository.deleteCard(profile, pan, object : RequestCallbackListener {
            override fun onPreExecute(disposable: Disposable) {
                viewState.showScreenState(ScreenState.Loading)
            }

            // A false result means the server did not remove the card. Only a warning is shown and
            // nothing local is changed.
            override fun onSuccess(data: Boolean) {
                if (data) {
                    viewState.showSnackBar(context.getString(R.string.payment_removing_card_success))

                    profileRepository.deletePayment(pan)
                    paymentList = profileRepository.getPaymentList()

                    // The active payment counts as kept if another entry has the same type, and,
                    // for cards, the same pan. For example, with profile CARD and pan "x",
                    // deleting "x" leaves no match, so a replacement is chosen. A CASH profile
                    // with a CASH entry is kept.
                    var isNeedReplaceActive = true
                    for (payment in paymentList) {
                        if (payment.paymentId != pan) {
                            if (profile.paymentType == payment.paymentType &&
                                (profile.paymentType != "CARD" || profile.pan == payment.paymentId)
                            ) {
                                isNeedReplaceActive = false
                            }
                        }
                    }

                    // The first remaining entry becomes active. If the list is empty, the profile
                    // keeps its old values.
                    if (isNeedReplaceActive && paymentList.isNotEmpty()) {
                        val paymentType = paymentList[0]
                        when (paymentType.paymentType) {
                            "CARD" -> {
                                profile.pan = paymentType.paymentId
                                profile.paymentType = "CARD"
                            }

                            "CORP_BALANCE" -> {
                                profile.company = paymentType.paymentId
                                profile.paymentType = "CORP_BALANCE"
                            }

                            else -> {
                                // For types other than card or corporate balance, both identifiers
                                // are cleared so no stale pan or company stays attached.
                                profile.pan = ""
                                profile.company = ""
                                profile.paymentType = paymentType.paymentType
                            }
                        }
                    }

                    updateProfile(profile)
                    viewState.showPaymentList(paymentList)
                    // Re-fetches balances, which shows Loading again and replaces paymentList once
                    // more.
                    requestClientBalance()
                } else {
                    viewState.showScreenState(
                        ScreenState.Warning(context.getString(R.string.payment_removing_card_error))
                    )
                }
            }

            override fun onError(throwable: Throwable) {
                viewState.showScreenState(
                    ScreenState.Warning(context.getString(ErrorUtils.getErrorDescription(throwable)))
                )
            }

            override fun onPostExecute() {
            }
        })
    }

    /**
     * Sets the payment fields and clientType, then saves the profile at once without waiting for
     * the tariff request. Tariffs are reloaded only when the type changes to or from
     * "CORP_BALANCE", including CORP_BALANCE to CORP_BALANCE.
     */
    private fun saveProfilePayment(
        profile: Profile,
        paymentType: String,
        company: String,
        pan: String
    ) {
        profile.pan = pan
        profile.company = company
        val lastPaymentType = profile.paymentType
        profile.paymentType = paymentType

        if (lastPaymentType == "CORP_BALANCE" ||
            paymentType == "CORP_BALANCE"
        ) {
            tenantRepository.getTariffList(profile, object : RequestCallbackListener {
                override fun onPreExecute(disposable: Disposable) {
                }

                override fun onSuccess(data: List<*>) {
                    // Stores the current time in milliseconds under "save_tariff" before the
                    // tariff, option and bonus caches are cleared.
                    preferencesHelper.saveText(
                        "save_tariff",
                        Date().time.toString()
                    )
                    tenantRepository.deleteTariffList()
                    tenantRepository.deleteTariffOptions()
                    tenantRepository.deleteBonusDataList()

                    // If any element is not a TariffResponse, the list becomes empty, so the
                    // caches end up cleared with nothing inserted.
                    @Suppress("UNCHECKED_CAST")
                    val tariffResponseList =
                        (if (data.all { it is TariffResponse }) data as List<TariffResponse> else null)
                            ?: emptyList()

                    tariffResponseToTariffMapper.responseToCachedList(
                        tariffResponseList
                    ).forEach { tariff ->
                        if (tariff.tariffType != Tariff.TARIFF_TYPE_QUANTITATIVE) {
                            // Only non-quantitative tariffs are cached.
                            tenantRepository.insertTariff(tariff)
                        }
                    }
                }

                override fun onPostExecute() {
                }

                override fun onError(throwable: Throwable) {
                    viewState.showScreenState(
                        ScreenState.Warning(context.getString(ErrorUtils.getErrorDescription(throwable)))
                    )
                }
            })
        }

        profile.clientType = if (paymentType == "CORP_BALANCE") {
            "company"
        } else {
            "base"
        }
        updateProfile(profile)
    }

    private fun parseBonusValue(value: String): Double {
        val cleanString = value.replace("[^\\d-.]".toRegex(), "")
        return if (cleanString.isNotEmpty()) {
            cleanString.toDouble()
        } else {
            0.0
        }
    }

    /**
     * Keeps the presenter's field and the stored profile in step, so later calls read the same
     * data.
     */
    fun updateProfile(profile: Profile) {
        this.profile = profile
        profileRepository.updateProfile(profile)
    }

    fun addCard() {
        profileRepository.createCardRequest(profile, object : RequestCallbackListener {
            override fun onPreExecute(disposable: Disposable) {
                viewState.showScreenState(ScreenState.Loading)
            }

            override fun onSuccess(title: String?, content: String?) {
                // Only &lt; and &gt; are unescaped so the content renders as HTML. Other entities
                // stay as they are.
                val htmlData = content
                    ?.replace("&lt;".toRegex(), "<")
                    ?.replace("&gt;".toRegex(), ">")

                // If either the title or the content is null, nothing further is sent to the view
                // after Loading.
                if (title != null && htmlData != null) {
                    viewState.showWebScreen(title, htmlData)
                }
            }

            override fun onError(throwable: Throwable) {
                viewState.showScreenState(
                    ScreenState.Warning(context.getString(ErrorUtils.getErrorDescription(throwable)))
                )
            }

            override fun onPostExecute() {
            }
        })
    }

    /**
     * The repository returns the updated profile, which replaces the field. The list is re-read
     * for the view, but paymentList is not updated.
     */
    fun onPaymentSelected(paymentType: PaymentType) {
        profile = profileRepository.selectProfilePayment(profile, paymentType)
        viewState.showPaymentList(profileRepository.getPaymentList())
    }
}
