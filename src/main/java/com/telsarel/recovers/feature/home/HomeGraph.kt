/*
 * Nests the home index screen in a graph named home, so navigating to home opens the index
 * destination.
 */
package com.telsarel.recovers.feature.home

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.navigation

fun NavGraphBuilder.homeGraph(nav: NavHostController) {
  navigation(startDestination = HomeRoutes.INDEX, route = "home") {
    composable(HomeRoutes.INDEX) { HomeScreen(nav) }
  }
}
