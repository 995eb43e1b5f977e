package com.braderel.pro.util

import android.text.Editable
import com.braderel.pro.data.model.Country
import com.braderel.pro.data.repository.profile.ProfileRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * Phone input under a mask such as "+7 (___) ___-__-__": each "_" takes one digit, every other
 * character is fixed. value holds the typed digits, with or without the mask's own leading digits.
 */
class InputMask(private val mask: String, private val value: String) : KoinComponent {

    /**
     * The mask with its slots filled from value; the slots left over keep "_".
     */
    fun getNewText(): String = format(userDigits(value))

    /**
     * Cursor position for text: the first free slot, or the end when every slot is filled.
     */
    fun getSelection(text: String): Int = text.indexOf('_').let { if (it == -1) text.length else it }

    /**
     * Re-applies the mask after an edit that turned before into editable. Removing a fixed
     * character removes no digit, so then the last typed digit goes instead.
     */
    fun afterTextChangedSetText(before: String, editable: Editable): String {
        var digits = userDigits(editable.toString())
        if (editable.length < before.length && digits == userDigits(before)) {
            digits = digits.dropLast(1)
        }
        return format(digits)
    }

    fun afterTextChangedSetSelection(text: String): Int = getSelection(text)

    /**
     * The shortest mask of the country countryCode that fits digits; the current mask when the
     * country has none.
     */
    fun getShortestMask(digits: String, countryCode: String): String =
        getShortestMask(digits, get<ProfileRepository>().getCountryListByCode(countryCode)).ifEmpty { mask }

    /**
     * The typed digits without the mask's leading fixed digits, for example "9001234567" for
     * "79001234567" under "+7 (___) ___-__-__".
     */
    private fun userDigits(text: String): String {
        val digits = text.replace("\\D+".toRegex(), "")
        val prefix = maskPrefix(mask)
        return if (digits.startsWith(prefix)) digits.removePrefix(prefix) else digits
    }

    private fun format(digits: String): String {
        val iterator = digits.iterator()
        return mask.map { if (it == '_' && iterator.hasNext()) iterator.nextChar() else it }.joinToString("")
    }

    companion object {

        /**
         * Of the countries' masks that match the start of phone, the one with the fewest slots
         * still holding all its digits; failing that, the longest matching one. "" when no
         * country has a mask.
         */
        fun getShortestMask(phone: String, countries: List<Country>): String {
            val digits = phone.replace("\\D+".toRegex(), "")
            val masks = countries.mapNotNull { it.mask }.filter { it.isNotEmpty() }
                .sortedBy { digitCount(it) }
            val matching = masks.filter { matches(it, digits) }
            return matching.firstOrNull { digitCount(it) >= digits.length }
                ?: matching.lastOrNull()
                ?: masks.firstOrNull()
                ?: ""
        }

        /**
         * The fixed digits before the first slot, "7" for "+7 (___) ___-__-__".
         */
        private fun maskPrefix(mask: String): String =
            mask.substringBefore('_').replace("\\D+".toRegex(), "")

        /**
         * Fixed digits plus slots.
         */
        private fun digitCount(mask: String): Int = mask.count { it == '_' || it.isDigit() }

        /**
         * True when the fixed digits of mask agree with digits wherever both have one.
         */
        private fun matches(mask: String, digits: String): Boolean {
            val pattern = mask.filter { it == '_' || it.isDigit() }
            return pattern.zip(digits).all { (m, d) -> m == '_' || m == d }
        }
    }
}
