/*
 * Address model that adds text fields to a point's coordinates; useType decides whether it is
 * fake.
 */
package com.braderel.pro.data.model.base

open class BaseAddress() : Point() {
    var isChecked: Boolean = false

    // Address info
    var label: String = ""

    var city: String = ""

    var street: String = ""

    var house: String = ""

    var housing: String = ""

    var porch: String = ""

    var comment: String = ""

    var useType: String = ""

    /**
     * Only the exact, case-sensitive values FAKE or SELECT_ON_THE_MAP count as fake; the default
     * empty useType does not.
     */
    override fun isFakePoint(): Boolean =
        useType == "FAKE" || useType == "SELECT_ON_THE_MAP"

    override fun toString(): String {
        return "BaseAddress(label='$label', city='$city', street='$street', house='$house', useType='$useType')"
    }
}
