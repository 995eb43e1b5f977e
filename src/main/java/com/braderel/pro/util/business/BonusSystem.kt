/*
 * Works out how much of an order a client's bonus balance may pay and what is left to pay. The
 * tariff's payment method and limit type decide the result. getCostWithBonus is the core, and
 * getBonus derives the deducted amount from it. getAvailableBonusCount computes a whole-number
 * allowance by its own rules.
 */
package com.braderel.pro.util.business

import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.tariff.BonusData
import com.braderel.pro.util.RoundUtils
import timber.log.Timber

object BonusSystem {

    /**
     * Truncates via toInt. FULL gives the smaller of balance and cost. PERCENT gives the smaller
     * of that percent of the cost and the balance: cost 500 at 20 gives 100, and a balance of 80
     * gives 80. A null maxPayment counts as 0, and any other method or limit type gives 0.
     */
    fun getAvailableBonusCount(profile: Profile, totalCost: Double, bonusData: BonusData): Int {
        return when (bonusData.paymentMethod) {
            "FULL" -> {
                if (profile.bonusValue.toDouble() > totalCost) {
                    totalCost.toInt()
                } else {
                    profile.bonusValue.toDouble().toInt()
                }
            }
            "PARTIAL" -> {
                when (bonusData.maxPaymentType) {
                    "PERCENT" -> {
                        val percentCost = totalCost / 100 * (bonusData.maxPayment?.toDouble() ?: 0.0)

                        if (percentCost <= profile.bonusValue.toDouble()) {
                            percentCost.toInt()
                        } else {
                            profile.bonusValue.toDouble().toInt()
                        }
                    }
                    "BONUS" -> {
                        val max = bonusData.maxPayment?.toDouble() ?: 0.0

                        // The smallest of the order cost, the client's balance and the tariff limit
                        if (totalCost <= max) {
                            (if ((totalCost > profile.bonusValue.toDouble())) profile.bonusValue.toDouble() else totalCost).toInt()
                        } else {
                            (if ((profile.bonusValue.toDouble() > max) || (totalCost <= profile.bonusValue.toDouble())) max else profile.bonusValue.toDouble()).toInt()
                        }
                    }
                    else -> 0
                }
            }
            else -> {
                0
            }
        }
    }

    /**
     * Formats cost minus what remains: 500 with 420 remaining gives 80.
     */
    fun getBonus(profile: Profile, totalCost: Double, bonusData: BonusData): String {
        return RoundUtils.formatPrice(totalCost.minus(getCostWithBonus(profile, totalCost, bonusData)))
    }

    /**
     * A null maxPayment becomes 0.0 before delegating.
     */
    fun getCostWithBonus(profile: Profile, totalCost: Double, bonusData: BonusData): Double {
        return getCostWithBonus(
            totalCost,
            bonusData.maxPayment?.toDouble() ?: 0.0,
            profile.bonusValue.toDouble(),
            bonusData.maxPaymentType,
            bonusData.paymentMethod
        )
    }

    /**
     * Returns what remains to pay. FULL is all-or-nothing: zero if the balance covers the cost,
     * otherwise the whole cost. Every other paymentMethod applies the maxPaymentType limit.
     */
    fun getCostWithBonus(
        cost: Double,
        maxPayment: Double,
        clientBonusBalance: Double,
        maxPaymentType: String?,
        paymentMethod: String
    ): Double {
        var preCost = cost

        when (paymentMethod) {
            "FULL" -> {
                preCost = if (cost <= clientBonusBalance) {
                    0.0
                } else {
                    cost
                }
            }
            else -> {
                when (maxPaymentType) {
                    "PERCENT" -> {
                        // Cost 500 at 20 gives 100, so a balance of 80 leaves 420 and a balance of
                        // 150 leaves 400.
                        val costWithBonus = cost / 100 * maxPayment

                        preCost = when {
                            costWithBonus > clientBonusBalance -> cost - clientBonusBalance
                            else -> cost - costWithBonus
                        }
                    }
                    "BONUS" -> {
                        // With cost 500 and limit 200, a balance of 100 leaves 400, and a balance
                        // of 300 falls to else and leaves 300.
                        when {
                            cost < maxPayment -> preCost = if (cost < clientBonusBalance)
                            {
                                0.0
                            }
                            else{
                                cost - clientBonusBalance
                            }
                            cost > clientBonusBalance && clientBonusBalance <= maxPayment -> preCost =
                                    cost - clientBonusBalance
                            else -> preCost = cost - maxPayment
                        }
                    }
                    else -> Unit
                }
            }
        }

        Timber.d("updateCost: %s", preCost)
        return preCost
    }

    /**
     * Treats maxPayment as a percent off, so 25 on 200 gives 150.
     */
    fun getPromoCost(cost: Double, maxPayment: Double): Double {
        return if (maxPayment >= 100)
            0.0
        else
            cost - (cost / 100 * maxPayment)
    }
}
