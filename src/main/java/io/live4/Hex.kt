/*
 * Converts between byte arrays and lowercase hex text, and also builds a spaced, line-wrapped dump
 * for logs.
 */
package io.live4

/**
 * Table of lowercase two-digit strings indexed by unsigned byte value.
 */
private val hexChars = Array(256) { "%02x".format(it) }

fun ByteArray.toHexDump(): String {
  return StringBuilder().apply {
    for ((i, b) in this@toHexDump.withIndex()) {
      // Starts a new line every 24 bytes and adds a space before each group of 4, so bytes 0..3
      // give " 00 01 02 03 ".
      if (i != 0 && i % 24 == 0) append("\n")
      if (i % 4 == 0) append(" ")
      // The mask maps negative bytes into 0..255; -1 becomes 255 and prints "ff".
      append(hexChars[b.toInt() and 0xff])
      append(" ")
    }
  }.toString()
}

fun ByteArray.toHexString(): String {
  return StringBuilder().apply {
    for (b in this@toHexString) {
      append(hexChars[b.toInt() and 0xff])
    }
  }.toString()
}

private fun decodeHexDigit(c: Char) = when (c) {
  in '0'..'9' -> c - '0'
  in 'a'..'f' -> c - 'a' + 10
  in 'A'..'F' -> c - 'A' + 10
  else -> throw IllegalArgumentException("Unexpected hex digit: $c")
}

fun String.parseHex(): ByteArray {
  // Each pair of characters becomes one byte, high nibble first, so "0aFf" gives 0x0a, 0xff. A
  // non-hex character throws IllegalArgumentException.
  if (length % 2 != 0) throw IllegalArgumentException("Unexpected hex string: $this")
  return ByteArray(length / 2) {
    ((decodeHexDigit(this[it * 2]) shl 4) + decodeHexDigit(this[it * 2 + 1])).toByte()
  }
}
