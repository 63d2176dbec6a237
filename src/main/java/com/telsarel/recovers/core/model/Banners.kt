/*
 * Serializable holder for three banner lists, keyed top, bottom and side.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Banners(
    val top: List<Banner>,
    val bottom: List<Banner>,
    val side: List<Banner>,
)
