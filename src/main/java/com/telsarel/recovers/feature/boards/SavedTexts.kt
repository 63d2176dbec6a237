/*
 * Bundles three strings: one for a pending column, one for creation, one for update.
 */
package com.telsarel.recovers.feature.boards

internal data class SavedTexts(val columnPending: String, val created: String, val updated: String)
