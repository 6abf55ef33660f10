package com.altatix.navigation.structure.helm

import app.navigation.HelmSymbol

/**
 * The chart symbol at a position. [declaration] tells whether the
 * position is the symbol's own declaration.
 */
data class HelmLocated(
    val symbol: HelmSymbol,
    val declaration: Boolean = false,
)
