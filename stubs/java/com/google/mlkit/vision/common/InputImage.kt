// Stand-in for ML Kit's InputImage (ML Kit recognises in native Android code that can't load on the
// JVM): an upright bitmap handed to the recognizer.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap, val rotationDegrees: Int) {
  companion object {
    @JvmStatic
    fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap, rotationDegrees)
  }
}
