/*
 * Computes GHASH over data fed in pieces of any length, holding an incomplete 16-byte block in a
 * buffer until more bytes complete it or digest pads it with zeroes. Each full block is XORed into
 * the running state and then multiplied by the hash subkey. digest absorbs a length block and
 * returns a copy of the state, but it does not reset anything.
 */
package expo.modules.fitbookcrypto

import java.util.Arrays

import org.bouncycastle.crypto.modes.gcm.Tables8kGCMMultiplier

/**
 * Incremental GHASH (NIST SP 800-38D), driven one 16-byte block at a time so a large ciphertext
 * can be absorbed while the AES keystream for the same bytes is computed. Uses the BouncyCastle
 * table-driven multiplier.
 */
internal class GHash(hashSubkey: ByteArray) {
  private val multiplier = Tables8kGCMMultiplier().apply { init(hashSubkey) }
  private val state = ByteArray(16)
  private val partial = ByteArray(16)
  private var partialLength = 0
  private var totalLength = 0L

  fun update(data: ByteArray, length: Int) {
    var offset = 0
    var remaining = length
    // First top up the leftover bytes so blocks stay aligned across calls: 10 buffered bytes plus
    // 20 new ones uses 6 to complete a block and buffers the other 14.
    if (partialLength > 0) {
      val copy = minOf(16 - partialLength, remaining)
      System.arraycopy(data, offset, partial, partialLength, copy)
      partialLength += copy
      offset += copy
      remaining -= copy
      if (partialLength == 16) {
        absorb(partial, 0)
        partialLength = 0
      }
    }
    while (remaining >= 16) {
      absorb(data, offset)
      offset += 16
      remaining -= 16
    }
    if (remaining > 0) {
      System.arraycopy(data, offset, partial, 0, remaining)
      partialLength = remaining
    }
    totalLength += length
  }

  fun digest(): ByteArray {
    if (partialLength > 0) {
      Arrays.fill(partial, partialLength, 16, 0)
      absorb(partial, 0)
      partialLength = 0
    }
    val lengthBlock = ByteArray(16)
    // Converts bytes to bits and writes the count big-endian into bytes 8 to 15, leaving bytes 0
    // to 7 as a zero associated-data length. For example, 16 bytes gives 0x80 in byte 15.
    var bits = totalLength.shl(3)
    for (byte in 15 downTo 8) {
      lengthBlock[byte] = (bits and 0xFF).toByte()
      bits = bits ushr 8
    }
    absorb(lengthBlock, 0)
    return state.copyOf()
  }

  private fun absorb(block: ByteArray, offset: Int) {
    for (i in 0 until 16) {
      state[i] = (state[i].toInt() xor block[offset + i].toInt()).toByte()
    }
    multiplier.multiplyH(state)
  }
}
