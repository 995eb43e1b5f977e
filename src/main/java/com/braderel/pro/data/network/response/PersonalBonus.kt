/*
 * Holds one bonus value as text; reading it before it is assigned throws.
 */
package com.braderel.pro.data.network.response

class PersonalBonus {
    lateinit var value: String
}
