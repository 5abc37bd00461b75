/*
 * Pairs a camera with its connection state, and prints both as a CONNECTED or DISCONNECTED label.
 */
package io.live4.core

import io.live4.camera.ICamera

class CameraConnected(val isConnected: Boolean, val camera: ICamera) {
  override fun toString(): String {
    return when (isConnected) {
      true -> "CONNECTED $camera"
      false -> "DISCONNECTED $camera"
    }
  }
}
