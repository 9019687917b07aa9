package app.torrelia

import example.Example
import expo.modules.kotlin.exception.CodedException
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TorreLiaModuleTest {
  private val ocr = Example.loadModules(RuntimeEnvironment.getApplication()).getValue("TorreLia")
  private val image = "src/test/resources/two lines.png"

  private fun lines(path: String) = (Example.call(ocr, "recognize", path) as Map<*, *>)["lines"] as List<Map<*, *>>

  @Test
  fun readsAFileUriInReadingOrderWithBoxesAndCharacters() {
    val result = Example.call(ocr, "recognize", "file://" + File(image).absolutePath.replace(" ", "%20")) as Map<*, *>
    assertEquals(listOf(320, 110), listOf(result["w"], result["h"]))
    val lines = result["lines"] as List<Map<*, *>>
    assertEquals(listOf("今天天气很好", "Hello World 2026"), lines.map { it["text"] })
    for (line in lines) {
      for ((x, y) in line["box"] as List<List<Float>>) assertTrue(x in 0f..320f && y in 0f..110f)
      assertEquals((line["text"] as String).length, (line["chars"] as List<*>).size)
    }
  }

  @Test
  fun modelsLoadAgainAfterRelease() {
    assertEquals(true, Example.call(ocr, "warmUp"))
    Example.call(ocr, "release")
    assertEquals(2, lines(image).size)
  }

  @Test
  fun errorsCarryTheirCodes() {
    val notAnImage = File.createTempFile("scan", ".png").apply { writeText("text") }
    assertEquals("ERR_SCAN_OCR_IMAGE", assertThrows(CodedException::class.java) { lines(notAnImage.path) }.code)
    val noContext = Example.loadModules(null).getValue("TorreLia")
    assertEquals("ERR_SCAN_OCR_MODELS", assertThrows(CodedException::class.java) { Example.call(noContext, "warmUp") }.code)
  }
}
