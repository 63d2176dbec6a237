package com.telsarel.recovers.feature.shared

/** Default content type: no content type for any item. */
val FileViewerNoContentType: (Any?) -> Nothing? = { null }
