package com.braderel.pro.ui.dialog

/**
 * Common type of the listeners a BaseDialog reports to; each dialog declares its own callbacks on
 * an interface extending this one.
 */
interface BaseDialogListener
