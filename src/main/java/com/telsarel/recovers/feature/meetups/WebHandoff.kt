package com.telsarel.recovers.feature.meetups

import kotlinx.serialization.Serializable

/** Carries the [code] handed off to the web. */
@Serializable
internal class WebHandoff(val code: String)
