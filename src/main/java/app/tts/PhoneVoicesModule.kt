/*
 * Exposes an async JavaScript function that creates a TextToSpeech engine on the main thread,
 * waits for its init callback, then reports which Chinese locales the engine supports and which
 * installed voices match. Every outcome goes through resolve: an init failure, a scan error, a
 * constructor exception or the timer. resolve shares one AtomicBoolean, so only the first outcome
 * settles the promise and shuts the engine down. Error results keep the same keys as a success,
 * with false flags, an empty voice list and a message.
 */
package app.tts

import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.util.Log

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Lists installed Chinese text-to-speech voices, leaving out Hong Kong ones.
 */
class PhoneVoicesModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("PhoneVoices")

    // The promise is only ever resolved, never rejected, so callers must check the error field to
    // detect failure.
    AsyncFunction("getChineseVoices") { promise: Promise ->
      val context = appContext.reactContext
      if (context == null) {
        promise.resolve(errorMap(null, "no context"))
        return@AsyncFunction
      }
      val mainHandler = Handler(Looper.getMainLooper())
      val finished = AtomicBoolean(false)
      val engineRef = AtomicReference<TextToSpeech?>()

      mainHandler.post {
        try {
          engineRef.set(TextToSpeech(context) { status ->
            if (status != TextToSpeech.SUCCESS) {
              resolve(finished, engineRef, promise, errorMap(null, "engine init status $status"))
              return@TextToSpeech
            }
            val tts = engineRef.get()
            // The callback reads the engine through engineRef, so this check covers the callback
            // running before the constructor's result has been stored.
            if (tts == null) {
              resolve(finished, engineRef, promise, errorMap(null, "engine missing after init"))
              return@TextToSpeech
            }
            try {
              val payload = scanChineseVoices(tts)
              resolve(finished, engineRef, promise, payload)
            } catch (error: Exception) {
              Log.w(TAG, "Voice scan failed", error)
              // The default engine name is still reported here, because the engine initialized and
              // only the scan failed.
              resolve(finished, engineRef, promise, errorMap(tts.defaultEngine, error.message))
            }
          })
        } catch (error: Exception) {
          Log.w(TAG, "TextToSpeech create failed", error)
          resolve(finished, engineRef, promise, errorMap(null, error.message))
        }
      }

      // Gives up if the engine does not finish initializing in time
      mainHandler.postDelayed({
        // If init completes after this, its resolve call does nothing, because the promise was
        // already settled here.
        resolve(finished, engineRef, promise, errorMap(null, "timeout"))
      }, ENGINE_INIT_TIMEOUT_MS)
    }
  }

  private fun errorMap(engine: String?, error: String?): Map<String, Any?> = mapOf(
    "engine" to engine,
    "zhAvailable" to false,
    "twAvailable" to false,
    "voices" to emptyList<Map<String, Any?>>(),
    "listedVoices" to 0,
    "error" to error,
  )

  private fun scanChineseVoices(tts: TextToSpeech): Map<String, Any?> {
    val zhSupport = tts.isLanguageAvailable(Locale.SIMPLIFIED_CHINESE)
    val twSupport = tts.isLanguageAvailable(Locale.TAIWAN)

    val allVoices = try {
      tts.voices ?: emptySet()
    } catch (error: Exception) {
      Log.w(TAG, "getVoices failed", error)
      emptySet()
    }

    val voices = allVoices
      .filter { voice ->
        val loc = voice.locale
        val lang = loc.language
        (lang == "zh" || lang == "cmn")
          && loc.country != "HK"
          && "notInstalled" !in (voice.features ?: emptySet())
      }
      .map { voice ->
        mapOf(
          "id" to voice.name,
          "locale" to voice.locale.toLanguageTag(),
          "country" to voice.locale.country,
          "network" to voice.isNetworkConnectionRequired,
          "quality" to voice.quality,
        )
      }

    return mapOf(
      "engine" to tts.defaultEngine,
      "zhAvailable" to (zhSupport >= TextToSpeech.LANG_AVAILABLE),
      "twAvailable" to (twSupport >= TextToSpeech.LANG_AVAILABLE),
      "voices" to voices,
      "listedVoices" to allVoices.size,
      "error" to null,
    )
  }

  companion object {
    private const val TAG = "PhoneVoices"
    private const val ENGINE_INIT_TIMEOUT_MS = 4_000L

    // Resolves the promise only once and shuts the engine down
    private fun resolve(
      finished: AtomicBoolean,
      engineRef: AtomicReference<TextToSpeech?>,
      promise: Promise,
      payload: Map<String, Any?>,
    ) {
      // If the timer fires after a success, this returns early and leaves the promise and engine
      // untouched.
      if (!finished.compareAndSet(false, true)) return
      try {
        // This is null when the constructor threw or when the timer fires before the engine was
        // stored.
        engineRef.get()?.shutdown()
      } catch (error: Exception) {
        Log.w(TAG, "TextToSpeech shutdown failed", error)
      }
      promise.resolve(payload)
    }
  }
}
