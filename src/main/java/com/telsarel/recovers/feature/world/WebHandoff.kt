package com.telsarel.recovers.feature.world

import kotlinx.serialization.Serializable

/** Serializable wrapper around a single handoff code. */
@Serializable
internal class WebHandoff(val code: String)
