// The start: does the Expo host's part, on Robolectric as the phone: loads the modules that
// expo-module.config.json names and makes the calls given on the command line (see README.md).
package example

import android.content.Context
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    words("voices").forEach(::addVoice)
    val modules = loadModules(RuntimeEnvironment.getApplication())
    for (call in words("calls")) {
      val (module, name, arg) = call.split(".", ":", limit = 3).plus("")
      val result = try {
        call(modules.getValue(module), name, arg)
      } catch (e: CodedException) {
        "${e.code}: ${e.message}"
      }
      println("$call -> $result")
    }
  }

  companion object {
    private fun words(property: String) = System.getProperty(property, "").split(" ").filter { it.isNotEmpty() }

    /** The phone's part: adds a voice "languageTag,name[,notInstalled]" and its language. */
    fun addVoice(spec: String) {
      val words = spec.split(",")
      val locale = Locale.forLanguageTag(words[0])
      ShadowTextToSpeech.addLanguageAvailability(locale)
      ShadowTextToSpeech.addVoice(Voice(words[1], locale, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, words.drop(2).toSet()))
    }

    fun loadModules(context: Context?): Map<String, ModuleDefinitionBuilder> {
      val names = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
      return (0 until names.length()).associate { i ->
        val module = Class.forName(names.getString(i)).getDeclaredConstructor().newInstance() as Module
        module.appContext = AppContext(context)
        module.definition().let { it.name to it }
      }
    }

    /** Reads or calls [name]; a TTS engine that it creates reports [initStatus], or never (null). */
    fun call(module: ModuleDefinitionBuilder, name: String, arg: String = "", initStatus: Int? = TextToSpeech.SUCCESS): Any? {
      module.properties[name]?.let { return it() }
      var result: Any? = null
      var settled = false
      module.functions.getValue(name)(listOf(arg), Promise { result = it; settled = true })
      val looper = shadowOf(Looper.getMainLooper())
      looper.idle()
      val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
      if (!settled && engine != null && initStatus != null) shadowOf(engine).onInitListener.onInit(initStatus)
      looper.idleFor(Duration.ofSeconds(5))
      return result
    }
  }
}
