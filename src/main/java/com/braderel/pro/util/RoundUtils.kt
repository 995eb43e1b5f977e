/*
 * Formats numbers as strings with a dot decimal separator and trims prices that have no fractional
 * part.
 */
package com.braderel.pro.util

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.abs

object RoundUtils {
    /**
     * Locale.ENGLISH keeps the dot separator: 3.14159.round() gives "3.14".
     */
    fun Double.round(decimals: Int = 2) = String.format(Locale.ENGLISH, "%.${decimals}f", this)

    fun formatPrice(cost: Double?): String {
        // Always two decimals and no grouping; null becomes 0.0, so both null and 0 print "0.00".
        val mDecimalFormat = DecimalFormat("#0.00")
        val symbols = DecimalFormatSymbols.getInstance()
        symbols.decimalSeparator = '.'
        mDecimalFormat.decimalFormatSymbols = symbols
        return mDecimalFormat.format(cost ?: 0.0)
    }

    fun formatPrice(cost: Double?, allowNull: Boolean = false): String? {
        if (allowNull && cost == null) return null
        // A one-argument call resolves to the overload above, so null only passes through when
        // allowNull is true.
        return formatPrice(cost)
    }

    fun roundPrice(price: Double?): String {
        var roundedPrice = price?.let { formatPrice(it) } ?: "0.00"
        // decimalPart reads the digits after the dot in Double.toString, so 5.0 gives "5" while
        // 5.5 stays "5.50".
        if (price != null && decimalPart(price) <= 0) {
            roundedPrice = roundedPrice.substring(0, roundedPrice.indexOf("."))
        }
        return roundedPrice
    }

    private fun decimalPart(price: Double): Long {
        val integerDecimal = price.toString()
        val decimalPrice = integerDecimal.substring(integerDecimal.indexOf('.') + 1, integerDecimal.length)
        return decimalPrice.toLong()
    }

    fun normalizeCost(input: String): String {
        val value = input.toDouble()
        val longValue = value.toInt()

        // "12.0" becomes "12", "12.5" gains a zero to "12.50", and "12.345" is returned as given.
        return if (abs(value - longValue) <= 1e-9) {
            longValue.toString()
        } else {
            val countOfDecimals = countOfDecimals(input)
            if (countOfDecimals == 1) input + "0" else input
        }
    }

    private fun countOfDecimals(cost: String): Int {
        var i = cost.length - 1
        while (i >= 0) {
            if (cost[i] == '.') {
                return cost.length - i - 1
            }
            i--
        }
        return 0
    }
}
