/*
 * Checks spendable bonus and bonus-reduced cost for fixed balances and prices: FULL payment may
 * spend up to the cost but lowers it only when the balance covers it all, PARTIAL payment caps
 * spending by a percent or a fixed amount, and other methods allow nothing.
 */
package com.braderel.pro.util.business

import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.tariff.BonusData
import org.junit.Assert.assertEquals
import org.junit.Test

/** The bonus rules that the taxi order and the shop checkout rest on. */
class BonusSystemTest {
    /**
     * Only the bonus balance is set, as a string; every other Profile field keeps its default.
     */
    private fun profile(bonus: String) = Profile(bonusValue = bonus)

    @Test
    fun fullPaymentSpendsAllOrNothing() {
        val full = BonusData("1", "FULL", "", "0")
        assertEquals(300, BonusSystem.getAvailableBonusCount(profile("1000"), 300.0, full))
        // The smaller of balance and cost is spendable: 1000 against 300 gives 300, and 120 gives
        // 120.
        assertEquals(120, BonusSystem.getAvailableBonusCount(profile("120"), 300.0, full))
        // Bonuses apply only when the balance covers the whole cost.
        assertEquals(0.0, BonusSystem.getCostWithBonus(profile("1000"), 300.0, full), 0.001)
        // A balance of 120 cannot cover 300, so the cost stays 300 instead of dropping to 180.
        assertEquals(300.0, BonusSystem.getCostWithBonus(profile("120"), 300.0, full), 0.001)
    }

    @Test
    fun partialPaymentIsCappedByPercentOrBonusLimit() {
        val percent = BonusData("1", "PARTIAL", "PERCENT", "20")
        // 20 percent of 500 is 100, so a balance of 150 is capped at 100.
        assertEquals(100, BonusSystem.getAvailableBonusCount(profile("150"), 500.0, percent))
        assertEquals(60, BonusSystem.getAvailableBonusCount(profile("60"), 500.0, percent))
        // 500 minus the spendable 60 gives 440, and 500 minus the capped 100 gives 400.
        assertEquals(440.0, BonusSystem.getCostWithBonus(profile("60"), 500.0, percent), 0.001)
        assertEquals(400.0, BonusSystem.getCostWithBonus(profile("150"), 500.0, percent), 0.001)

        val bonus = BonusData("1", "PARTIAL", "BONUS", "50")
        // The cap is a fixed 50 here, so a balance of 80 gives 50 and a balance of 30 gives 30.
        assertEquals(50, BonusSystem.getAvailableBonusCount(profile("80"), 500.0, bonus))
        assertEquals(30, BonusSystem.getAvailableBonusCount(profile("30"), 500.0, bonus))
        // A payment method other than FULL or PARTIAL allows no bonus.
        assertEquals(0, BonusSystem.getAvailableBonusCount(profile("80"), 500.0, BonusData("1", "OTHER", "", "0")))
    }
}
