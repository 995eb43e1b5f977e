/*
 * Models what a screen shows: each subtype fixes its ResourceState and fills in the message,
 * drawable resource or action it carries, and toString prints all but the resource.
 */
package com.braderel.pro.data.state

sealed class ScreenState(
    private var resourceState: ResourceState,
    var action: Int? = null,
    val errorMessage: String = "",
    val resource: Int? = null
) {
    object Loading : ScreenState(ResourceState.LOADING)
    data class Warning(val info: String = "") : ScreenState(ResourceState.WARNING, errorMessage = info)
    data class Error(private val message: String = "", private val errorDrawable: Int? = null) :
        ScreenState(ResourceState.ERROR, errorMessage = message, resource = errorDrawable)

    class Success() : ScreenState(ResourceState.SUCCESS) {
        /**
         * Lets a success carry an action; action is a var in the base class, so it is set after
         * the primary constructor has run.
         */
        public constructor(act: Int?) : this() {
            action = act
        }
    }


    override fun toString(): String {
        return "ScreenState(resourceState=$resourceState, action=$action, errorMessage=$errorMessage)"
    }


}
