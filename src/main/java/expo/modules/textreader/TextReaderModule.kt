/*
 * Exposes an async "read" function that opens a photo from a URI or path, decodes it downsampled,
 * turns it upright from its EXIF orientation, optionally crops it, and runs ML Kit Latin text
 * recognition on the result. Each recognized line is returned with its text, pixel height, 0..100
 * confidence, language and a box given as fractions of the bitmap that was actually recognized.
 * The source is opened three separate times: once for bounds, once to decode and once for EXIF.
 * Errors while opening or decoding reject with ERR_IMAGE, and recognition failures reject with
 * ERR_READ.
 */
package expo.modules.textreader

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri

import androidx.exifinterface.media.ExifInterface

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

import kotlin.math.max

class TextReaderModule : Module() {

  /**
   * Created on first use and then shared by every read call on this module instance.
   */
  private val recognizer: TextRecognizer by lazy {
    TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
  }

  override fun definition() = ModuleDefinition {
    Name("TextReader")

    AsyncFunction("read") { uri: String, crop: Crop?, promise: Promise ->
      val bitmap = try {
        // Rotation happens before cropping, so the crop fractions refer to the upright image and
        // not to the stored pixel layout.
        cropped(upright(uri), crop)
      } catch (e: Exception) {
        promise.reject(CodedException("ERR_IMAGE", "Could not open the photo: ${e.message}", e))
        return@AsyncFunction
      }

      val w = bitmap.width.toDouble()
      val h = bitmap.height.toDouble()
      // The rotation is 0 because upright() has already turned the pixels.
      recognizer.process(InputImage.fromBitmap(bitmap, 0))
        .addOnSuccessListener { text ->
          val lines = ArrayList<Map<String, Any?>>()
          for (block in text.textBlocks) {
            for (line in block.lines) {
              // Pixel box → 0..1 fractions of the recognized bitmap.
              val b = line.boundingBox ?: continue
              lines.add(mapOf(
                "text" to line.text,
                "height" to b.height().toDouble(),  // px
                // ML Kit reports 0..1; scaled to 0..100 and clamped.
                "confidence" to (line.confidence * 100.0).coerceIn(0.0, 100.0),
                "language" to line.recognizedLanguage,
                "box" to mapOf(
                  "x0" to b.left / w, "y0" to b.top / h,
                  "x1" to b.right / w, "y1" to b.bottom / h,
                ),
              ))
            }
          }
          // width/height = the coordinate space the boxes are fractions of.
          promise.resolve(mapOf("width" to w, "height" to h, "lines" to lines))
        }
        .addOnFailureListener { e ->
          promise.reject(CodedException("ERR_READ", e.message ?: "Text recognition failed", e))
        }
    }
  }

  /** Open a photo's bytes from a content URI, a file:// URI or a bare path. */
  private fun open(uri: String): InputStream {
    val context = appContext.reactContext ?: throw IllegalStateException("No context")
    val parsed = Uri.parse(uri)
    if (parsed.scheme == null || parsed.scheme == "file") {
      return FileInputStream(File(parsed.path ?: uri))
    }
    return context.contentResolver.openInputStream(parsed)
      ?: throw IllegalStateException("Cannot open $uri")
  }

  /**
   * Decode downsampled, then rotate per EXIF so the pixels are upright.
   */
  private fun upright(uri: String): Bitmap {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    open(uri).use { BitmapFactory.decodeStream(it, null, bounds) }

    var sample = 1
    // The sample size doubles while the longest edge would still be at least MAX_EDGE after one
    // more halving. For a 4032 px edge: 4032/2 = 2016 ≥ 2000 gives sample 2, then 4032/4 = 1008
    // stops the loop, so the bitmap decodes at about 2016 px.
    while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_EDGE) sample *= 2

    val decoded = open(uri).use {
      BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    } ?: throw IllegalStateException("Not an image")

    val orientation = open(uri).use { ExifInterface(it) }
      .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    // Only the three pure rotations are handled. Every other orientation value leaves the pixels
    // as decoded.
    val degrees = when (orientation) {
      ExifInterface.ORIENTATION_ROTATE_90 -> 90f
      ExifInterface.ORIENTATION_ROTATE_180 -> 180f
      ExifInterface.ORIENTATION_ROTATE_270 -> 270f
      else -> 0f
    }
    if (degrees == 0f) return decoded

    // Passing true applies bilinear filtering while rotating.
    val rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height,
      Matrix().apply { postRotate(degrees) }, true)
    if (rotated != decoded) decoded.recycle() // createBitmap may return the source itself
    return rotated
  }

  /** Crop to a fractional region of the upright image. */
  private fun cropped(b: Bitmap, crop: Crop?): Bitmap {
    if (crop == null) return b
    val x = (crop.x.coerceIn(0.0, 1.0) * b.width).toInt()
    val y = (crop.y.coerceIn(0.0, 1.0) * b.height).toInt()
    // The width is capped to what remains right of x. For example, with a width of 1000, x = 0.9
    // and w = 0.5, x becomes 900 and w is clamped from 500 to 100.
    val w = (crop.w.coerceIn(0.0, 1.0) * b.width).toInt().coerceIn(1, b.width - x)
    val h = (crop.h.coerceIn(0.0, 1.0) * b.height).toInt().coerceIn(1, b.height - y)
    // A full-frame crop is a no-op; skip the extra bitmap.
    if (x == 0 && y == 0 && w == b.width && h == b.height) return b
    return Bitmap.createBitmap(b, x, y, w, h)
  }

  companion object { private const val MAX_EDGE = 2000 }
}
