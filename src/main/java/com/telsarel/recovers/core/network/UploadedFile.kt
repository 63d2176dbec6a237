/*
 * Holds an uploaded file's id, URL, content type, byte size and original name, serializable with
 * kotlinx.serialization.
 */
package com.telsarel.recovers.core.network

import kotlinx.serialization.Serializable

@Serializable
data class UploadedFile(
    val id: String,
    val url: String,
    val contentType: String,
    val sizeBytes: Long,
    val originalName: String,
)
