/*
 * Checks form input against simple rules for email, digit strings and birthdays.
 */
package com.braderel.pro.util

import android.text.TextUtils

fun isEmailValid(target: CharSequence, required: Boolean): Boolean {
    return if (required) !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches()
    else (TextUtils.isEmpty(target) || android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches())
}

fun isStringContainOnlyDigits(text: String): Boolean {
    // The + needs at least one digit, so an empty string fails.
    return text.matches("[0-9]+".toRegex())
}

fun isBirthdayValid(birthdayField: CharSequence, required: Boolean): Boolean {
    // A required birthday never passes; an optional one passes only when empty.
    return if (required) false
    else (TextUtils.isEmpty(birthdayField))
}
