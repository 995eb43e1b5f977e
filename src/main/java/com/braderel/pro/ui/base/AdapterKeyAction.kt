/*
 * Enumerates four adapter key actions: minus, plus, add and delete.
 */
package com.braderel.pro.ui.base

enum class AdapterKeyAction {
    KEY_MINUS,
    KEY_PLUS,
    KEY_ADD,
    KEY_DELETE
}
