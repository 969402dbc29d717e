/*
 * Holds one shot's capture and reading result and turns it into a JSON object through toJson. Each
 * field maps to a JSON key of the same name, barcodes become a JSON array, and a fixed engine tag
 * is added. The live-pass fields default to empty or false, so callers without a live pass can
 * leave them out.
 */
package jp.selveto.noodleinspector

import org.json.JSONArray
import org.json.JSONObject

/**
 * 1 ショット分の撮影・読み取り結果。toJson() で JSON に変換する。
 */
data class AiShotResult(
        val slotIndex: Int,
        val role: String,
        val stickerIndex: Int,
        val dataUrl: String,
        val width: Int,
        val height: Int,
        val barcodes: List<String>,
        val primaryBarcode: String,
        val ocrText: String,
        val allOrientationText: String,
        val bestRotation: Int,
        val elapsedMs: Long,
        val liveOcrText: String = "",
        val liveFusionUsed: Boolean = false,
        val secondPassUsed: Boolean = false,
        val liveNgDetected: Boolean = false,
        val liveNgReason: String = "",
        val liveAutoSource: String = ""
) {
    fun toJson(): JSONObject {
        // Barcodes are copied into a new JSONArray in list order, so an empty list gives an empty
        // array rather than a missing key.
        val ba = JSONArray()
        barcodes.forEach { ba.put(it) }
        return JSONObject().apply {
            put("slotIndex", slotIndex)
            put("role", role)
            put("stickerIndex", stickerIndex)
            put("dataUrl", dataUrl)
            put("width", width)
            put("height", height)
            put("barcodes", ba)
            put("primaryBarcode", primaryBarcode)
            put("ocrText", ocrText)
            put("allOrientationText", allOrientationText)
            put("bestRotation", bestRotation)
            put("elapsedMs", elapsedMs)
            put("liveOcrText", liveOcrText)
            put("liveFusionUsed", liveFusionUsed)
            put("secondPassUsed", secondPassUsed)
            put("liveNgDetected", liveNgDetected)
            put("liveNgReason", liveNgReason)
            put("liveAutoSource", liveAutoSource)
            // The engine value is a constant that is not stored in the data class, so every
            // serialized shot carries it whatever the input.
            put("engine", "mlkit-ondevice-jp-v2")
        }
    }
}
