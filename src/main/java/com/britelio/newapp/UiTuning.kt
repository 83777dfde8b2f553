package com.britelio.newapp

import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator

/**
 * Centraliza la “firma” de animaciones TV para que sea trivial afinar
 * tiempos/fórmulas sin reescribir el resto del código.
 *
 * Convenciones:
 * - duraciones en ms
 * - escalas/alpha en rangos 0f..1f o múltiplos
 */
object UiTuning {
    // Fluidez TV
    val ease: Interpolator = DecelerateInterpolator(1.6f)

    // Escala de foco / press
    const val SCALE_FOCUS = 1.06f
    const val SCALE_CARD_FOCUS = 1.08f
    const val SCALE_BANNER_FOCUS = 1.035f

    // Hero morph
    const val HERO_FADE_OUT_MS = 220L
    const val HERO_FADE_IN_MS = 260L

    // Ken Burns / parallax hero
    const val HERO_PARALLAX_SCALE_MIN = 1.06f
    const val HERO_PARALLAX_SCALE_MAX = 1.10f
    const val HERO_PARALLAX_X_MIN = -12f
    const val HERO_PARALLAX_X_MAX = 12f
    const val HERO_PARALLAX_Y_MIN = 9f
    const val HERO_PARALLAX_Y_MAX = -9f
    const val HERO_PARALLAX_MS = 9500L

    // Menu scrim + rail
    const val MENU_SCRIM_MS = 220L
    const val RAIL_SLIDE_MS = 220L

    // Press pop
    const val PRESS_MS = 110L

    // Focus transitions
    const val FOCUS_MS = 170L
}
