/*
 * Handles the tariff-list response by replacing the stored tariffs, tariff options and bonus data
 * with the received entries. It resumes the caller with the tariff whose id equals tariffId.
 * Warnings and failures resume with null and leave storage untouched.
 */
package com.braderel.pro.data.repository.tenant

import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.data.network.ResponseError
import com.braderel.pro.data.network.ResultWrapper
import com.braderel.pro.data.network.response.tenant.tariff.TariffListResponse
import com.braderel.pro.data.network.response.tenant.tariff.TariffResponse
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import retrofit2.Response

class TariffListResponseWrapper(
    private val repository: TenantRepositoryImpl,
    private val continuation: Continuation<Tariff?>,
    private val tariffId: String?,
) : ResultWrapper.ResponseWrapper<TariffListResponse> {

    override suspend fun onSuccess(response: Response<TariffListResponse>) {

        // These deletions run before the body is checked, so an empty or unusable body leaves all
        // three stores empty.
        repository.deleteTariffList()
        repository.deleteTariffOptions()
        repository.deleteBonusDataList()

        // This flag records whether a match already resumed the continuation, so the null fallback
        // at the end is skipped.
        var result = false

        // The list is used only if every element is a TariffResponse; otherwise nothing is
        // inserted.
        val items = (response.body() as? TariffListResponse)?.result?.takeIf {
            it.all { item -> item is TariffResponse }
        } ?: listOf()

        items.forEach { cardListItem ->

            // Entries with quantitative info are not stored as tariffs
            if (cardListItem.quantitativeInfo == null) {

                val tariff =
                    repository.tariffResponseToTariffMapper.responseToCached(cardListItem)

                repository.insertTariff(tariff)

                // After a match the loop keeps inserting the remaining entries. For example, with
                // ids A, B, C and tariffId B, all three are stored and the caller receives B. A
                // null tariffId never matches.
                if (tariffId != null && (tariff.tariffId == tariffId)) {
                    result = true
                    continuation.resume(tariff)
                }

            }
        }

        // No matching tariff was found, including when tariffId is null, so the caller receives
        // null.
        if (!result) {
            continuation.resume(null)
        }
    }

    override suspend fun onWarning(warning: ResponseError) {

        // The warning info is printed to standard output before the caller resumes with null.
        System.out.print(warning.info)

        continuation.resume(null)

    }

    override suspend fun onFailure(code: ResultWrapper.ErrorCode) {
        continuation.resume(null)
    }

}
