/*
 * Holds one theme's color palette together with a flag for whether that theme is dark.
 */
package co.zalvotra.bible

import androidx.compose.ui.graphics.Color

data class BibleColors(
    val dark: Boolean,
    val bg: Color,
    val panel: Color,
    val lifted: Color,
    val border: Color,
    val ink: Color,
    val muted: Color,
    val faint: Color,
    val accent: Color,
    val onAccent: Color,
)
