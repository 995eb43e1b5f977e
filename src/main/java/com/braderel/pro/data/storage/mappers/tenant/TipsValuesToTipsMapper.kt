/*
 * Parses the tenant's tips text into a list of tip options, each pairing a type with an amount,
 * keeping the entries in their original order.
 */
package com.braderel.pro.data.storage.mappers.tenant

import androidx.core.util.Pair
import com.braderel.pro.data.model.order.WorkerTipsType
import com.braderel.pro.data.storage.EntityMapper
import java.util.Locale

class TipsValuesToTipsMapper: EntityMapper<String, ArrayList<Pair<WorkerTipsType, Float>>> {
    // Entries are separated by ';', each an amount followed by "money" or "percent"
    override fun responseToCached(item: String): ArrayList<androidx.core.util.Pair<WorkerTipsType, Float>> {
        // Empty input returns an empty list. For example, "10money;5percent;0money" gives [(MONEY,
        // 10), (PERCENT, 5)], because zero amounts are dropped and entries with neither suffix are
        // skipped.
        var list = arrayListOf<androidx.core.util.Pair<WorkerTipsType, Float>>()
        if (item.isNotEmpty()) {
            item.split(";").forEach {
                if (it.contains(WorkerTipsType.MONEY.name.lowercase(Locale.getDefault()))) {
                    // The text before the suffix must be a number, or toFloat throws
                    // NumberFormatException.
                    val n = it.substring(0, it.indexOf(WorkerTipsType.MONEY.name.lowercase(Locale.getDefault()))).toFloat()
                    if (n != 0f) list.add(androidx.core.util.Pair(WorkerTipsType.MONEY, n))
                } else if (it.contains(WorkerTipsType.PERCENT.name.lowercase(Locale.getDefault()))) {
                    val n = it.substring(0, it.indexOf(WorkerTipsType.PERCENT.name.lowercase(Locale.getDefault()))).toFloat()
                    if (n != 0f) list.add(androidx.core.util.Pair(WorkerTipsType.PERCENT, n))
                }
            }
        }

        return list
    }
}
