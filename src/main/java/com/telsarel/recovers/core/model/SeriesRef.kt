package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

/** Reference to a series. */
@Serializable
data class SeriesRef(val id: String, val slug: String, val title: String)
