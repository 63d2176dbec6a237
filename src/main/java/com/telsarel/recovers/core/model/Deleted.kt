/*
 * Serializable wrapper holding one boolean flag named deleted.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Deleted(val deleted: Boolean)
