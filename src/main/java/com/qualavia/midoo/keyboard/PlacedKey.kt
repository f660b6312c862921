package com.qualavia.midoo.keyboard

/** A laid-out key. */
data class PlacedKey(var def: KeyDef, var x: Float, var y: Float, var w: Float, var h: Float)
