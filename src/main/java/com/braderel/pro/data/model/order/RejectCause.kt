package com.braderel.pro.data.model.order

/**
 * A reason the client gives for cancelling an order.
 *
 * @property code the server's cause code; "51" is the client's own comment
 * @property text the cause's label, or the comment typed for "51"
 */
class RejectCause(val code: String, name: String) {
    val text: String = name

    override fun toString(): String {
        return "RejectCause(code='$code', text='$text')"
    }
}
