package com.braderel.pro.data.network.response.tenant

/**
 * A story of the shop home screen: its cover logo and its pages.
 */
data class StoryListItem(
    val id: String = "",
    val name: String? = null,
    val logo: String? = null,
    val images: List<String>? = null
)
