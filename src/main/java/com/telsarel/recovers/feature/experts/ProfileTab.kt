/*
 * Lists four profile tabs; declaration order sets each tab's ordinal.
 */
package com.telsarel.recovers.feature.experts

enum class ProfileTab { Videos, Columns, Questions, About }
