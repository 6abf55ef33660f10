package com.altatix.navigation.structure.terraform

import app.navigation.SymbolLookup

/**
 * A located symbol, and whether it is standing on its own declaration rather than on a
 * reference to it.
 */
internal data class TfLocated(val symbol: SymbolLookup, val declaration: Boolean = false)
