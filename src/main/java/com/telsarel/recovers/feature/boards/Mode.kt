/*
 * Four modes: viewing, editing, replying and confirming a delete.
 */
package com.telsarel.recovers.feature.boards

internal enum class Mode { View, Edit, Reply, ConfirmDelete }
