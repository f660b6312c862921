package com.qualavia.midoo.keyboard

import android.graphics.Color
import com.qualavia.midoo.core.KeyboardSkin

/**
 * Visual tokens for the keyboard UI. The palette is derived here, in one place, from the
 * user-chosen skin and light/dark mode.
 */
data class KeyboardTheme(
  var background: Int,
  var keyBackground: Int,
  var keyPressed: Int,
  var functionKey: Int,
  var keyText: Int,
  var hintText: Int,
  /** Shadow edge drawn under each key cap. */
  var keyShadow: Int,
  var accent: Int,
  var accentText: Int,
  var candidateText: Int,
  var candidateHighlight: Int,
  var barBackground: Int,
  var separator: Int,
  var panelBackground: Int,
  var isDark: Boolean,
) {
  companion object {
    /** The brand green: the light-mode accent, and the dark-mode accent for skins without their own. */
    val brandGreen = rgb(0.13, 0.72, 0.47)

    /**
     * Build a theme. LIGHT mode is a neutral grey canvas with white keys and dark ink, retinted by the
     * SAKURA, OCEAN and MINT skins. DARK mode, which the INK skin always uses, is built from white-alpha
     * surfaces with a per-skin accent and candidate highlight.
     */
    fun make(skin: KeyboardSkin, dark: Boolean): KeyboardTheme {
      // INK takes this branch even when dark is false, so an INK theme always reports isDark =
      // true.
      return if (dark || skin == KeyboardSkin.INK) {
        val background = white(0.10)
        KeyboardTheme(
          background = background,
          keyBackground = white(0.30),
          keyPressed = white(0.44),
          functionKey = white(0.20),
          keyText = Color.WHITE,
          hintText = white(0.62),
          keyShadow = white(0.0, 0.6),
          accent = when (skin) {
            // Only SAKURA and OCEAN get their own dark accent; MINT, INK and any other skin fall
            // back to brandGreen.
            KeyboardSkin.SAKURA -> rgb(0.93, 0.45, 0.60)
            KeyboardSkin.OCEAN -> rgb(0.28, 0.60, 0.95)
            else -> brandGreen
          },
          accentText = Color.WHITE,
          // Candidates: lighter version of the skin accent.
          candidateText = white(0.92),
          candidateHighlight = when (skin) {
            // Each highlight is a brighter step of the matching accent: for SAKURA, 0.93/0.45/0.60
            // becomes 0.98/0.60/0.72.
            KeyboardSkin.SAKURA -> rgb(0.98, 0.60, 0.72) // lighter sakura
            KeyboardSkin.OCEAN -> rgb(0.45, 0.72, 1.0) // lighter sky
            else -> rgb(0.30, 0.85, 0.58) // lighter mint
          },
          barBackground = background,
          separator = white(1.0, 0.08),
          // Candidate strip + bottom panel ride one step above the canvas so they read as surfaces.
          panelBackground = white(0.14),
          isDark = true
        )
      } else {
        // The canvas: a NEUTRAL GREY (≈ #D1D5DB) shared by the board and the bar.
        val canvas = rgb(0.82, 0.835, 0.86)
        // Letter keys are plain white with dark ink; function keys are a grey step down from white.
        val theme = KeyboardTheme(
          background = canvas,
          keyBackground = Color.WHITE,
          keyPressed = rgb(0.74, 0.76, 0.79),
          functionKey = rgb(0.67, 0.69, 0.73),
          keyText = white(0.08),
          hintText = white(0.45),
          // A darker grey than the canvas, painted under each cap for the raised-key bevel.
          keyShadow = rgb(0.53, 0.54, 0.56),
          // The accent is a SOLID brand green; its text is white.
          accent = brandGreen,
          accentText = Color.WHITE,
          // Candidates: dark ink on the neutral canvas; the highlight a readable dark green.
          candidateText = white(0.10),
          candidateHighlight = rgb(0.07, 0.60, 0.38),
          barBackground = canvas,
          separator = white(0.0, 0.08),
          // The candidate strip + bottom panel ride ONE shade lighter than the canvas.
          panelBackground = rgb(0.86, 0.87, 0.90),
          isDark = false
        )
        // Light skins retint the canvas, panel, function keys and shadow; SAKURA and OCEAN also swap the accents.
        when (skin) {
          // In light mode the SAKURA highlight (0.85 red) sits below its accent (0.91), so
          // candidate text stays dark enough on the pale pink canvas.
          KeyboardSkin.SAKURA -> {
            theme.background = rgb(0.98, 0.88, 0.91)
            // barBackground took the neutral canvas value at construction and does not follow
            // background, so each skin must copy it again.
            theme.barBackground = theme.background
            theme.panelBackground = rgb(0.99, 0.92, 0.94)
            theme.functionKey = rgb(0.93, 0.72, 0.79)
            theme.keyShadow = rgb(0.80, 0.60, 0.66)
            theme.accent = rgb(0.91, 0.36, 0.53)
            theme.candidateHighlight = rgb(0.85, 0.25, 0.45)
          }
          KeyboardSkin.OCEAN -> {
            theme.background = rgb(0.84, 0.90, 0.97)
            theme.barBackground = theme.background
            theme.panelBackground = rgb(0.89, 0.93, 0.98)
            theme.functionKey = rgb(0.67, 0.78, 0.90)
            theme.keyShadow = rgb(0.56, 0.64, 0.75)
            theme.accent = rgb(0.20, 0.50, 0.90)
            theme.candidateHighlight = rgb(0.12, 0.42, 0.85)
          }
          // MINT keeps the light-mode brandGreen accent and green candidate highlight, and retints
          // only the surfaces.
          KeyboardSkin.MINT -> {
            theme.background = rgb(0.84, 0.93, 0.89)
            theme.barBackground = theme.background
            theme.panelBackground = rgb(0.88, 0.95, 0.92)
            theme.functionKey = rgb(0.66, 0.83, 0.76)
            theme.keyShadow = rgb(0.55, 0.70, 0.64)
          }
          else -> {}
        }
        // Each call builds a fresh instance, so the in-place skin edits never reach a theme
        // returned earlier.
        theme
      }
    }
  }
}
