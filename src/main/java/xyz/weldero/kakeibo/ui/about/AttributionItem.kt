/*
 * Holds one credit entry: a work's title, its creator and a URL string.
 */
package xyz.weldero.kakeibo.ui.about

data class AttributionItem(
    val title: String,
    val creator: String,
    val url: String
)
