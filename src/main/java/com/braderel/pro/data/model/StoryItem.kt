package com.braderel.pro.data.model

import com.braderel.pro.data.model.base.IHasId

/**
 * A story of the shop home screen: a titled preview that opens a series of images.
 *
 * @property title the story's name
 * @property previewUrl the logo shown in the list
 * @property url the images, one page each
 */
class StoryItem(val id: String, name: String, logo: String, images: List<String>) : IHasId {
    val title: String = name
    val previewUrl: String = logo
    val url: List<String> = images

    override val uniqueId: String
        get() = "StoryItem_$id"

    override fun toString(): String {
        return "StoryItem(id='$id', title='$title', previewUrl='$previewUrl', url=$url)"
    }
}
