// A small stand-in for the story models of com.melmetor:mistoryview, which isn't served from Maven Central here.
package com.melmetor.mistoryview.data.entity

import java.io.Serializable

/** One page of a story: an image url, with an optional title and date text. */
data class MelmeTorModel(val imageUrl: String, val title: String?, val date: String?) : Serializable

/** One user's story: its pages in order. */
data class MiUserStoryModel(val id: String, val name: String?, val stories: ArrayList<MelmeTorModel>) : Serializable
