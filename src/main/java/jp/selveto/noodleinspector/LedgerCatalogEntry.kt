/*
 * Catalog record pairing a code and name with keyword lists and sticker details.
 */
package jp.selveto.noodleinspector

internal data class LedgerCatalogEntry(
    val code: String,
    val name: String,
    val keywords: List<String>,
    val competitorKeywords: List<String>,
    val hasSticker: Boolean,
    val stickerName: String
)
