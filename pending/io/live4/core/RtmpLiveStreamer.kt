package io.live4.core

/**
 * File-private, so only code in this file can read it.
 */
private const val CONVERT_60_TO_30_FPS = true
