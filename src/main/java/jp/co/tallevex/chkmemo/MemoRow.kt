/*
 * One checklist row: a stable id for edits, its text, check and amount as typed.
 */
package jp.co.tallevex.chkmemo

import java.util.UUID

data class MemoRow(
    val id: String = UUID.randomUUID().toString(),
    val text: String = "",
    val checked: Boolean = false,
    val amount: String = "",
) {
    /** A row with only a check and no text or amount is not sent. */
    val hasContent: Boolean
        get() = text.isNotBlank() || amount.isNotBlank()
}
