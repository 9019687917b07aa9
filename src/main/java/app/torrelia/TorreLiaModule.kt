/*
 * Exposes an Expo native module that runs on-device OCR on an image file and returns each
 * recognized line's text, score and polygons as plain maps and lists. One OcrEngine is built
 * lazily from bundled asset bytes on the first warmUp or recognize call and kept until release.
 * All three engine-touching functions hold the same lock, so loading, recognition and closing
 * never overlap. Failures reach JavaScript as coded exceptions.
 */
package app.torrelia

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.content.res.AssetManager
import android.net.Uri
import android.util.Log
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * On-device OCR. Models load from the app's `assets/scan-ocr/` directory on first use.
 *
 * Contract of the "TorreLia" module:
 *  - available(): always true
 *  - warmUp(): Bool                        eager load of the models
 *  - recognize(path): {w,h,ms,lines:[{text,score,box:[[x,y]],chars:[[[x,y]]]}]}
 *        box = corner points of the line; chars = a list of polygons.
 *        Throws coded errors (ERR_SCAN_OCR*). ms = time spent since the call started.
 *  - release(): closes the loaded models
 */
class TorreLiaModule : Module() {
    /**
     * Guards ocrEngine; ensureModelsLoaded relies on its callers holding this lock, so two
     * concurrent first calls cannot both build an engine.
     */
    private val lock = Any()
    /**
     * Null before the first load and again after release, and the next warmUp or recognize then
     * rebuilds it.
     */
    private var ocrEngine: OcrEngine? = null

    override fun definition() = ModuleDefinition {
        Name("TorreLia")

        Property("available").get { true }

        AsyncFunction("warmUp") {
            synchronized(lock) {
                ensureModelsLoaded()
                true
            }
        }

        AsyncFunction("recognize") { imagePath: String ->
            synchronized(lock) {
                // The clock starts before loading, so on a first call ms includes model load time.
                val started = System.currentTimeMillis()
                ensureModelsLoaded()

                val options = BitmapFactory.Options().apply {
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                }
                // decodeFile yields null for a missing or undecodable file; this throw sits
                // outside the try, so finally never sees a null bitmap.
                val bitmap = BitmapFactory.decodeFile(resolveImagePath(imagePath), options)
                    ?: throw CodedException("ERR_SCAN_OCR_IMAGE", "Couldn't open the image", null)
                try {
                    // The non-null assertion holds because ensureModelsLoaded either set the
                    // engine or threw, and the lock keeps release from clearing it meanwhile.
                    val lines = ocrEngine!!.recognize(bitmap)
                    val ms = (System.currentTimeMillis() - started).toInt()
                    mapOf<String, Any?>(
                        "w" to bitmap.width,
                        "h" to bitmap.height,
                        "ms" to ms,
                        "lines" to lines.map { line ->
                            mapOf(
                                "text" to line.text,
                                "score" to line.score,
                                "box" to line.box.map { listOf(it[0], it[1]) },
                                "chars" to line.chars.map { poly -> poly.map { listOf(it[0], it[1]) } }
                            )
                        }
                    )
                } catch (e: CodedException) {
                    // Passed through unchanged so an engine's own coded error keeps its code
                    // rather than becoming ERR_SCAN_OCR.
                    throw e
                } catch (e: Exception) {
                    Log.w(TAG, "on-device OCR failed", e)
                    throw CodedException("ERR_SCAN_OCR", "On-device OCR failed: ${e.message}", e)
                } finally {
                    // Runs after width and height were read into the result, on success and
                    // failure alike.
                    bitmap.recycle()
                }
            }
        }

        Function("release") {
            synchronized(lock) {
                ocrEngine?.close()
                ocrEngine = null
            }
        }
    }

    private fun ensureModelsLoaded() {
        // Callers must hold lock.
        if (ocrEngine != null) return
        val assets = appContext.reactContext?.assets
            ?: throw CodedException("ERR_SCAN_OCR_MODELS", "No app context to load the OCR models from", null)
        try {
            // Any failure while building the engine, including a missing asset, becomes
            // ERR_SCAN_OCR_MODELS and leaves ocrEngine null.
            ocrEngine = OcrEngine { name -> readModelAsset(assets, name) }
        } catch (e: Exception) {
            Log.w(TAG, "loading the bundled OCR models failed", e)
            throw CodedException("ERR_SCAN_OCR_MODELS", "OCR models could not be loaded: ${e.message}", e)
        }
    }

    /** Reads the whole `assets/scan-ocr/<name>` entry. */
    private fun readModelAsset(assets: AssetManager, name: String): ByteArray =
        assets.open("scan-ocr/$name").use { it.readBytes() }

    private fun resolveImagePath(uri: String): String {
        if (uri.startsWith("file:")) {
            return Uri.parse(uri).path ?: uri.removePrefix("file://")
        }
        // Any other string is used as a filesystem path as given.
        return uri
    }

    companion object {
        private const val TAG = "TorreLia"
    }
}
