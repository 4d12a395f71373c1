/*
 * Memo value: title, ISO date defaulting to today, seven blank rows, optional source.
 */
package jp.co.tallevex.chkmemo

import java.time.LocalDate

data class Memo(
    val title: String = "",
    val date: String = LocalDate.now().toString(),
    val rows: List<MemoRow> = List(MINIMUM_ROWS) { MemoRow() },
    val source: ServerSource? = null,
)
