// Stand-in for the backend's file storage: multipart uploads kept in memory and served back.
package com.telsarel.recovers.stub

import com.telsarel.recovers.core.network.UploadedFile

/** `POST /api/files` (multipart `kind` + `file`) and `GET /api/files/{id}`. */
fun StubServer.fileRoutes() {
    post("/api/files") {
        val owner = requireMember()
        val kind = parts.firstOrNull { it.name == "kind" }?.text?.takeIf { it == "image" || it == "attachment" }
            ?: fail(400, "BAD_REQUEST", "invalid_kind", "kind")
        val file = parts.firstOrNull { it.name == "file" && it.fileName != null }
            ?: fail(400, "BAD_REQUEST", "invalid_file", "file")
        val type = file.contentType?.substringBefore(';')?.trim()?.lowercase().orEmpty()
        when {
            file.bytes.isEmpty() -> fail(400, "BAD_REQUEST", "file_empty", "file")
            file.bytes.size > store.settings.maxUploadBytes -> fail(413, "PAYLOAD_TOO_LARGE", "file_too_large", "file")
            // Images are allowed for both kinds, PDF only as an attachment.
            !(type.startsWith("image/") || (kind == "attachment" && type == "application/pdf")) ->
                fail(415, "UNSUPPORTED_MEDIA_TYPE", "file_type_refused", "file")
        }
        val stored = StoredFile(store.newId("f"), kind, file.fileName.orEmpty(), type, file.bytes, owner.id, store.now())
        store.files[stored.id] = stored
        ok(UploadedFile(stored.id, "/files/${stored.id}", stored.contentType, stored.bytes.size.toLong(), stored.name))
    }

    // Public like the app's HTML images, which load without a bearer.
    get("/api/files/{id}") {
        val file = store.files[path("id")] ?: fail(404, "NOT_FOUND", "not_found")
        bytes(file.bytes, file.contentType)
    }
}
