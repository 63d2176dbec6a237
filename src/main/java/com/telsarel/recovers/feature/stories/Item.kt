package com.telsarel.recovers.feature.stories

/**
 * Data-class equality also compares `open`, a lambda, by identity.
 */
private data class Item(val id: String, val title: String, val open: () -> Unit)
