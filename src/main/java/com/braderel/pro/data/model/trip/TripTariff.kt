/*
 * Plain model of one tariff option for a trip. Cost is held as text and defaults to "0" when the
 * no-argument constructor is used.
 */
package com.braderel.pro.data.model.trip

/**
 * Trip tariff DTO.
 */
class TripTariff {
    var tariffId: String = ""
    var cost: String = "0"
    var name: String = ""
    var description: String = ""

    constructor()
    constructor(tariffId: String, cost: String, name: String, description: String) {
        this.tariffId = tariffId
        this.cost = cost
        this.name = name
        this.description = description
    }

    override fun toString(): String {
        return "TripTariff(tariffId='$tariffId', cost='$cost', name='$name', description='$description')"
    }


}
