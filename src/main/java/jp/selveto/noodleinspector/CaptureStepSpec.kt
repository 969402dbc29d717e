package jp.selveto.noodleinspector

/** 撮影シーケンスの 1 ステップの仕様。 */
data class CaptureStepSpec(
        val slotIndex: Int,
        val role: String,
        val title: String,
        val shortLabel: String,
        val stickerIndex: Int
)
