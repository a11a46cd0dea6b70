/*
 * Checks the TextReader module's read function against pictures drawn with Java 2D and saved to a
 * temporary folder. Each test saves a picture, calls read by name through the host with an
 * optional crop given as fractions x, y, w and h, and inspects the returned map. That map holds
 * the upright width and height and the recognised lines, each with its text and a box whose edges
 * are fractions of the image or crop.
 */
package expo.modules.textreader

import androidx.exifinterface.media.ExifInterface
import expo.modules.kotlin.exception.CodedException
import expo.modules.robolectric.AndroidHost
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

// Native graphics: legacy Robolectric leaves a matrix-rotated Bitmap blank.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class TextReaderModuleTest {
  @get:Rule val tmp = TemporaryFolder()
  private val host = AndroidHost.launch().second

  /** 800 × 400, black on white: one line centred in each half. */
  private fun picture() = BufferedImage(W, H, BufferedImage.TYPE_INT_RGB).also {
    val g = it.createGraphics()
    g.color = Color.WHITE
    g.fillRect(0, 0, W, H)
    g.color = Color.BLACK
    g.font = Font(Font.SANS_SERIF, Font.BOLD, 72)
    // Baselines put the capitals' middles at y = 100 and y = 300.
    g.drawString(TOP, 60, 126)
    g.drawString(BOTTOM, 60, 326)
    g.dispose()
  }

  /** The picture turned a quarter turn anticlockwise, so it shows upright turned 90° clockwise. */
  private fun turned(src: BufferedImage) = BufferedImage(H, W, BufferedImage.TYPE_INT_RGB).also {
    // Source pixel (x, y) goes to (y, W − 1 − x) in the 400 × 800 result: the top-left corner (0,
    // 0) lands at (0, 799), the bottom-left, and the top-right (799, 0) lands at (0, 0).
    for (x in 0 until W) for (y in 0 until H) it.setRGB(y, W - 1 - x, src.getRGB(x, y))
  }

  private fun save(img: BufferedImage, name: String) =
    tmp.newFile(name).also { ImageIO.write(img, it.extension, it) }.path

  @Suppress("UNCHECKED_CAST")
  private fun read(path: String, crop: Map<String, Double>? = null) =
    host.call("TextReader", "read", path, crop) as Map<String, Any?>

  @Suppress("UNCHECKED_CAST")
  private fun lines(result: Map<String, Any?>) = result["lines"] as List<Map<String, Any?>>

  @Suppress("UNCHECKED_CAST")
  private fun box(line: Map<String, Any?>) = line["box"] as Map<String, Double>

  /**
   * Gives the middle of a box as a fraction of the height: the top line's capitals, centred at y =
   * 100 of 400, give 0.25, and the bottom line's, at 300, give 0.75.
   */
  private fun midY(line: Map<String, Any?>) = box(line).let { (it["y0"]!! + it["y1"]!!) / 2 }

  @Test
  fun readsBothLinesTopFirstWithFractionalBoxes() {
    val lines = lines(read(save(picture(), "two.png")))
    assertEquals(listOf(TOP, BOTTOM), lines.map { it["text"] })
    for (line in lines) box(line).let {
      assertTrue("$it", 0.0 <= it["x0"]!! && it["x0"]!! < it["x1"]!! && it["x1"]!! <= 1.0)
      assertTrue("$it", 0.0 <= it["y0"]!! && it["y0"]!! < it["y1"]!! && it["y1"]!! <= 1.0)
    }
    // A tolerance of 0.05 allows 20 px of the 400 px height.
    assertEquals(0.25, midY(lines[0]), 0.05)
    assertEquals(0.75, midY(lines[1]), 0.05)
  }

  @Test
  fun readsARotatedJpegUprightByItsExifOrientation() {
    val path = save(turned(picture()), "turned.jpg")
    ExifInterface(path).apply {
      // ROTATE_90 tells a viewer to turn the stored 400 × 800 image a quarter turn clockwise, so
      // read must report the upright 800 × 400 size and the lines in upright reading order.
      setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
      saveAttributes()
    }
    val result = read(path)
    assertEquals(W.toDouble(), result["width"])
    assertEquals(H.toDouble(), result["height"])
    assertEquals(listOf(TOP, BOTTOM), lines(result).map { it["text"] })
  }

  @Test
  fun readsOnlyTheCroppedTopHalfWithBoxesAsFractionsOfTheCrop() {
    val crop = mapOf("x" to 0.0, "y" to 0.0, "w" to 1.0, "h" to 0.5)
    val result = read(save(picture(), "crop.png"), crop)
    // A half-height crop of the 400 px picture reports a height of 200.
    assertEquals(H / 2.0, result["height"])
    val lines = lines(result)
    assertEquals(listOf(TOP), lines.map { it["text"] })
    // The top line sits in the middle of the top half: 0.5 of the crop, not 0.25 of the photo.
    assertEquals(0.5, midY(lines[0]), 0.1)
  }

  @Test
  fun rejectsAMissingFileWithErrImage() {
    val missing = File(tmp.root, "missing.png").path
    // host.call throws a rejection as the module's CodedException, so its code can be compared.
    assertEquals("ERR_IMAGE", assertThrows(CodedException::class.java) { read(missing) }.code)
  }

  private companion object {
    const val W = 800
    const val H = 400
    const val TOP = "INVOICE 2041"
    const val BOTTOM = "TOTAL 88"
  }
}
