package com.braderel.pro.di

import org.koin.dsl.module

/**
 * Builds the module by handing it to ActivityModulesMainModule, which registers every screen's
 * definition (MainModuleDefinition holds a subset of them).
 */
val mainModule = module(moduleDeclaration = ActivityModulesMainModule)

val activityModules = listOf(
    mainModule,
)
