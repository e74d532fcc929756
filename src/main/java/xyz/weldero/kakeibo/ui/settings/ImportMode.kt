/*
 * Two ways to apply imported data: MERGE or REPLACE.
 */
package xyz.weldero.kakeibo.ui.settings

enum class ImportMode {
    MERGE,
    REPLACE,
}
