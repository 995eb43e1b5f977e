/*
 * Lists the two tip kinds, MONEY and PERCENT.
 */
package com.braderel.pro.data.model.order

enum class WorkerTipsType { MONEY, PERCENT }
