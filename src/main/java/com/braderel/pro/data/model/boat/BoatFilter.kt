/*
 * Filter model; every instance reports the same fixed uniqueId.
 */
package com.braderel.pro.data.model.boat

import com.braderel.pro.data.model.base.IHasId

class BoatFilter() : IHasId {

    override val uniqueId: String
        get() = "unique"
}
