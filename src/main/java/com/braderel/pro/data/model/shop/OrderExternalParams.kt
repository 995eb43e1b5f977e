/*
 * Data class with an optional table number, built directly or through Builder, whose tableNumber
 * can be set only by its chaining call.
 */
package com.braderel.pro.data.model.shop

data class OrderExternalParams(var tableNumber: String? = null) {

    private constructor(builder: Builder) : this(builder.tableNumber)

    override fun toString(): String {
        return "OrderExternalParams(tableNumber=$tableNumber)"
    }

    class Builder {

        var tableNumber: String? = null
            private set

        /**
         * Returns the same Builder, so calls chain before build().
         */
        fun tableNumber(tableNumber: String) = apply { this.tableNumber = tableNumber }

        fun build() = OrderExternalParams(this)
    }
}
