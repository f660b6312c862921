package com.qualavia.midoo.keyboard

/**
 * As a const val this flag cannot change at runtime; switching it needs a rebuild.
 */
private const val DEEP_CORRECTION = false
