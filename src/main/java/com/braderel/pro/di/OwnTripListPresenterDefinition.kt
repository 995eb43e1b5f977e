/*
 * Builds an OwnTripListPresenter for Koin from the trip item mapper and the trip and profile
 * repositories.
 */
package com.braderel.pro.di

import com.braderel.pro.data.repository.TripRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.storage.mappers.trip.TripItemToTripMapper
import com.braderel.pro.ui.trips.own_trips.OwnTripListPresenter

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object OwnTripListPresenterDefinition : Function2<Scope, DefinitionParameters, OwnTripListPresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): OwnTripListPresenter {
        // The mapper comes first here, unlike most sibling definitions, because the arguments must
        // follow this presenter's constructor order. The parameters argument is unused.
        return OwnTripListPresenter(scope.get<TripItemToTripMapper>(), scope.get<TripRepository>(), scope.get<ProfileRepository>())
    }
}
