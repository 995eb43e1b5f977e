/*
 * Names the four states a loaded resource can be in: loading, success, warning, error.
 */
package com.braderel.pro.data.state

enum class ResourceState {
    LOADING,
    SUCCESS,
    WARNING,
    ERROR
}
