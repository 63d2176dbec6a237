/*
 * Adds the expert directory and expert profile destinations to the caller's navigation graph.
 */
package com.telsarel.recovers.feature.experts

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.telsarel.recovers.feature.boards.requiredArg

fun NavGraphBuilder.expertsRoutes(nav: NavHostController) {
  composable("experts/index") { ExpertDirectoryScreen(nav) }
  // The {id} path segment is read by name and handed to the profile screen.
  composable("experts/profile/{id}") { e -> ExpertProfileScreen(nav, e.requiredArg("id")) }
}
