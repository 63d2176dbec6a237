package com.telsarel.recovers.feature.shared

/**
 * A file the user chose, held in memory with its name and MIME type.
 */
class PickedFile(
    val name: String,
    val mimeType: String,
    val bytes: ByteArray,
)
