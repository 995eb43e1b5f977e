package com.braderel.pro.di

import org.koin.dsl.module

/**
 * Builds the module by handing it to MainModuleDefinition, which registers every definition.
 */
val mainModule = module(moduleDeclaration = MainModuleDefinition)

val activityModules = listOf(
    mainModule,
)
