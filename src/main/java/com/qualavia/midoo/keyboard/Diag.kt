package com.qualavia.midoo.keyboard

/// Log tag shared by diagnostics.
const val DIAG_TAG = "MidooDiag"
