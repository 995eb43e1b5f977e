/*
 * Relays each CatalogView call from a presenter to the attached views through Moxy's command
 * queue. Every method wraps its arguments in an inner command, hands it to viewCommands before
 * applying, calls the same method on each attached view, then reports it as applied. Under the
 * one-execution strategy a command stays queued while no view is attached and is replayed once by
 * its apply when a view attaches, then dropped.
 */
package com.braderel.pro.ui.shop.catalog

import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.Product
import com.braderel.pro.data.model.shop.Section
import com.braderel.pro.data.state.ScreenState
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

/**
 * Implements CatalogView itself, so a presenter calls it like a view and it fans the call out to
 * every view in views.
 */
class `CatalogView$$State`: MvpViewState<CatalogView>(), CatalogView {

	override fun showSectionList(sectionList: List<Section>, products: List<IHasId>) {
		val command = ShowSectionListCommand(sectionList, products)
		// Queues the command first; if no view is attached, the early return below leaves it in
		// the queue for the next attached view.
		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach {
			it.showSectionList(sectionList, products)
		}

		// Removes the command from the queue once every attached view has received it, so it is
		// not replayed on reattachment.
		viewCommands.afterApply(command)
	}

	override fun showFilterButton(filterExist: Boolean) {
		val command = ShowFilterButtonCommand(filterExist)
		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach {
			it.showFilterButton(filterExist)
		}

		viewCommands.afterApply(command)
	}

	override fun setToolbarText(text: String) {
		val command = SetToolbarTextCommand(text)
		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach {
			it.setToolbarText(text)
		}

		viewCommands.afterApply(command)
	}

	override fun showProviderId(providerId: String) {
		val command = ShowProviderIdCommand(providerId)
		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach {
			it.showProviderId(providerId)
		}

		viewCommands.afterApply(command)
	}

	override fun showUpdatedProduct(product: Product) {
		val command = ShowUpdatedProductCommand(product)
		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach {
			it.showUpdatedProduct(product)
		}

		viewCommands.afterApply(command)
	}

	override fun showScreenState(screenState: ScreenState) {
		val command = ShowScreenStateCommand(screenState)
		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach {
			it.showScreenState(screenState)
		}

		viewCommands.afterApply(command)
	}

	override fun pushFirebaseEvent(itemId: String, argument: Map<String, String>) {
		val command = PushFirebaseEventCommand(itemId, argument)
		viewCommands.beforeApply(command)

		if (hasNotView()) return

		views.forEach {
			it.pushFirebaseEvent(itemId, argument)
		}

		viewCommands.afterApply(command)
	}

	/**
	 * Holds the arguments of one showSectionList call; the string is the command's tag and the
	 * strategy class decides how the queue keeps it.
	 */
	inner class ShowSectionListCommand(
		val sectionList: List<Section>,
		val products: List<IHasId>
	): ViewCommand<CatalogView>(
		"showSectionList",
		OneExecutionStateStrategy::class.java // Стратегия одноразового показа
	) {

		/**
		 * Called when a queued command is replayed to a view that attached after the original
		 * call.
		 */
		override fun apply(mvpView: CatalogView) {
			mvpView.showSectionList(sectionList, products)
		}
	}

	inner class ShowFilterButtonCommand(
		val filterExist: Boolean
	): ViewCommand<CatalogView>(
		"showFilterButton",
		OneExecutionStateStrategy::class.java // Стратегия одноразового показа
	) {

		override fun apply(mvpView: CatalogView) {
			mvpView.showFilterButton(filterExist)
		}
	}

	inner class SetToolbarTextCommand(
		val text: String
	): ViewCommand<CatalogView>(
		"setToolbarText",
		OneExecutionStateStrategy::class.java
	) {
		override fun apply(mvpView: CatalogView) {
			mvpView.setToolbarText(text)
		}
	}

	inner class ShowProviderIdCommand(
		val providerId: String
	): ViewCommand<CatalogView>(
		"showProviderId",
		OneExecutionStateStrategy::class.java // Стратегия одноразового показа
	) {

		override fun apply(mvpView: CatalogView) {
			mvpView.showProviderId(providerId)
		}
	}

	inner class ShowUpdatedProductCommand(
		val product: Product
	): ViewCommand<CatalogView>(
		"showUpdatedProduct",
		OneExecutionStateStrategy::class.java // Стратегия одноразового показа
	) {

		override fun apply(mvpView: CatalogView) {
			mvpView.showUpdatedProduct(product)
		}
	}

	inner class ShowScreenStateCommand(
		val screenState: ScreenState
	): ViewCommand<CatalogView>(
		"showScreenState",
		OneExecutionStateStrategy::class.java // Стратегия одноразового показа
	) {

		override fun apply(mvpView: CatalogView) {
			mvpView.showScreenState(screenState)
		}
	}

	/**
	 * Keeps the map it was given rather than a copy, so a replay passes that same map instance to
	 * the view.
	 */
	inner class PushFirebaseEventCommand(
		val itemId: String,
		val argument: Map<String, String>
	): ViewCommand<CatalogView>(
		"pushFirebaseEvent",
		OneExecutionStateStrategy::class.java // Стратегия одноразового показа
	) {

		override fun apply(mvpView: CatalogView) {
			mvpView.pushFirebaseEvent(itemId, argument)
		}
	}
}
