// Stand-in for ML Kit's TextRecognition (its recognizer runs native Android code that can't load on
// the JVM). The recognizer hands the bitmap's pixels to Debian's tesseract (tesseract-ocr with
// tesseract-ocr-eng) and builds the Text from the words, boxes and confidences of its tsv output.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

object TextRecognition {
  private val executor = Executors.newSingleThreadExecutor { Thread(it, "text-recognition").apply { isDaemon = true } }

  @JvmStatic
  fun getClient(@Suppress("UNUSED_PARAMETER") options: TextRecognizerOptions): TextRecognizer =
    object : TextRecognizer {
      override fun process(image: InputImage): Task<Text> = Tasks.call(executor) { recognize(image.bitmap) }
    }

  private fun recognize(bitmap: Bitmap): Text {
    val png = File.createTempFile("text-recognition-", ".png")
    try {
      png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
      val process = ProcessBuilder("tesseract", png.path, "-", "-l", "eng", "tsv")
        .redirectError(ProcessBuilder.Redirect.DISCARD).start()
      val tsv = process.inputStream.bufferedReader().readText()
      if (process.waitFor() != 0) throw IOException("tesseract exited with status ${process.exitValue()}")
      return parse(tsv)
    } finally {
      png.delete()
    }
  }

  /** Words (level 5) grouped into lines by block, paragraph and line number, in reading order. */
  private fun parse(tsv: String): Text {
    class Word(val text: String, val box: Rect, val confidence: Float)
    val blocks = LinkedHashMap<String, LinkedHashMap<String, MutableList<Word>>>()
    for (row in tsv.lines().drop(1)) {
      val c = row.split('\t')
      if (c.size < 12 || c[0] != "5" || c[11].isBlank()) continue
      val (left, top, width, height) = c.subList(6, 10).map { it.toInt() }
      val word = Word(c[11], Rect(left, top, left + width, top + height), c[10].toFloat() / 100f)
      blocks.getOrPut(c[2]) { LinkedHashMap() }.getOrPut("${c[3]}.${c[4]}") { mutableListOf() } += word
    }
    val textBlocks = blocks.values.map { lines ->
      val textLines = lines.values.map { words ->
        val box = Rect(words[0].box).apply { words.forEach { union(it.box) } }
        Text.Line(words.joinToString(" ") { it.text }, box,
          words.map { it.confidence }.average().toFloat().coerceIn(0f, 1f), "en")
      }
      Text.TextBlock(textLines.joinToString("\n") { it.text }, textLines)
    }
    return Text(textBlocks.joinToString("\n\n") { it.text }, textBlocks)
  }
}
