/*
 * Adapter item whose uniqueId is a constant, so all instances share one id.
 */
package com.braderel.pro.ui.main.taxi.list

import com.braderel.pro.data.model.base.IHasId

class ChooseDestinationButton : IHasId {
    override val uniqueId: String
        get() = "ChooseDestinationButton"


}
