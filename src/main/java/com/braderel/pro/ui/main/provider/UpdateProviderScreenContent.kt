/*
 * Redraws screen content and flags a union category only when no specialization id is given, so
 * null gives true.
 */
package com.braderel.pro.ui.main.provider

/**
 * Расширение класса MainProviderPresenter, содержащее функцию updateProviderScreenContent.
 */
internal fun MainProviderPresenter.updateProviderScreenContent(specializationId: String?) {
    val isUnionCategoryExist = specializationId == null
    viewState.updateScreenContent(isUnionCategoryExist)
}
