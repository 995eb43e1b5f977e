/*
 * Pairs paging Meta with the nullable list of StoryListItem entries.
 */
package com.braderel.pro.data.network.response.tenant

data class GetStoryListResult(
        val meta: Meta? = null,
        val list: List<StoryListItem>? = null
)
