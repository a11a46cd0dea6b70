// Stand-in for ML Kit's recognised text: blocks of lines, each line with its pixel box, its
// confidence from 0 to 1 and its language.
package com.google.mlkit.vision.text

import android.graphics.Rect

class Text(val text: String, val textBlocks: List<TextBlock>) {
  class TextBlock(val text: String, val lines: List<Line>)

  class Line(val text: String, val boundingBox: Rect?, val confidence: Float, val recognizedLanguage: String)
}
