package com.braderel.pro.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.braderel.pro.data.const_.BusinessConstants
import com.braderel.pro.data.model.base.IHasId

/**
 * One way to pay: cash, the personal account, a company balance, a bound card, a card terminal.
 *
 * @property paymentId the card pan, the company id or the client's phone; for types without an
 * id of their own (CASH, CARD_TERMINAL, the TEMP_ markers) it repeats the type
 * @property paymentType CASH, PERSONAL_ACCOUNT, CORP_BALANCE, CARD, CARD_TERMINAL, ...
 * @property balance balance of an account type
 * @property description company name of a CORP_BALANCE
 */
@Entity(tableName = "payment")
data class PaymentType(
    @PrimaryKey
    @ColumnInfo(name = "uId")
    var paymentId: String = "",
    @ColumnInfo(collate = ColumnInfo.NOCASE)
    var paymentType: String = paymentId,
    var balance: String = "",
    var description: String = ""
) : IHasId {

    /**
     * Place in payment lists, by type: cash first, then card, personal account, company balance,
     * card terminal, and any other type last. The first payment is the default choice.
     */
    val sort: Int
        get() = when (paymentType) {
            BusinessConstants.PAYMENT_CASH -> 0
            BusinessConstants.PAYMENT_CARD -> 1
            BusinessConstants.PAYMENT_PERSONAL -> 2
            BusinessConstants.PAYMENT_CORPORATION -> 3
            BusinessConstants.PAYMENT_CARD_TERMINAL -> 4
            else -> 5
        }

    override val uniqueId: String
        get() = "PaymentType_${paymentType}_$paymentId"
}
