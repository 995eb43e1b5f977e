/*
 * Holds one mutable country code, left empty by the no-argument constructor.
 */
package com.braderel.pro.data.event

class ChangeCountyEvent {

    var countryCode: String = ""

    constructor()

    constructor(countryCode: String) {
        this.countryCode = countryCode
    }
}
