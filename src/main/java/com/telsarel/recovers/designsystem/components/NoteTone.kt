/*
 * Three tones, named for brand, muted and error styling.
 */
package com.telsarel.recovers.designsystem.components

enum class NoteTone { Brand, Muted, Error }
