package io.live4

// Unpacks a big-endian four-character code; zero gives an empty string
fun Int.toFourcc(): String {
  if (this == 0) return ""
  val byteArray = byteArrayOf(
      this.shr(24).and(0xff).toByte(),
      this.shr(16).and(0xff).toByte(),
      this.shr(8).and(0xff).toByte(),
      this.shr(0).and(0xff).toByte())
  return String(byteArray)
}

// Packs the characters big-endian, first character in the highest byte
fun String.fourccToInt(): Int = this.foldIndexed(0)
{ index, result, char -> result.or(char.toInt().shl((3 - index).shl(3))) }

/**
 * Bytes are masked to 0..255 so negative values do not set high bits; {1,2,3,4} gives 0x01020304.
 */
fun ByteArray.fourccToInt(): Int = this.foldIndexed(0)
{ index, result, byte -> result.or(byte.toInt().and(0xff).shl((3 - index).shl(3))) }
