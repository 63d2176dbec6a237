/*
 * Holds the index route, which the home graph uses as its start destination.
 */
package com.telsarel.recovers.feature.home

object HomeRoutes {
  const val INDEX = "home/index"
}
