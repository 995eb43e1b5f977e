package com.braderel.pro.data.model.tenant

import com.braderel.pro.data.model.tenant.config.ScreenBlock
import com.braderel.pro.data.model.tenant.config.ScreenCity
import com.braderel.pro.data.model.tenant.config.ScreenConfig

/**
 * Filled after construction. The lists start empty rather than null, and config stays null until
 * it is set.
 */
class AppConfig {
    var config: ScreenConfig? = null
    var blockList: List<ScreenBlock> = emptyList()
    var cityList: List<ScreenCity> = emptyList()

    override fun toString(): String {
        return "AppConfig(config=$config, blockList=$blockList, cityList=$cityList)"
    }
}
