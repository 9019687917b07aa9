package app.tts

import android.content.Context
import android.speech.tts.TextToSpeech
import example.Example
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PhoneVoicesModuleTest {
  private fun voices(initStatus: Int?, context: Context? = RuntimeEnvironment.getApplication()) =
    Example.call(Example.loadModules(context).getValue("PhoneVoices"), "getChineseVoices", initStatus = initStatus) as Map<*, *>

  @Test
  fun listsInstalledChineseVoicesButHongKong() {
    listOf("zh-CN,a", "cmn-TW,b", "zh-HK,c", "zh-TW,d,notInstalled", "en-US,e").forEach(Example::addVoice)
    val result = voices(TextToSpeech.SUCCESS)
    assertEquals(setOf("a", "b"), (result["voices"] as List<Map<*, *>>).map { it["id"] }.toSet())
    assertEquals(listOf(5, true, true, null), listOf("listedVoices", "zhAvailable", "twAvailable", "error").map(result::get))
  }

  @Test
  fun failuresResolveTheSameKeysWithAnError() {
    val failed = voices(TextToSpeech.ERROR)
    assertEquals(listOf(false, emptyList<Any>(), 0, "engine init status -1"), listOf("zhAvailable", "voices", "listedVoices", "error").map(failed::get))
    assertEquals("timeout", voices(null)["error"])
    assertEquals("no context", voices(null, null)["error"])
  }
}
