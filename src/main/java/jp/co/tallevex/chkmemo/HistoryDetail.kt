/*
 * Private enum of three states, usable only within this file: the steps of the dialog that shows
 * one history entry. VIEW shows it, REPLACE confirms reusing it over a draft, DELETE confirms
 * removing a local entry.
 */
package jp.co.tallevex.chkmemo

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

private enum class HistoryDetail { VIEW, REPLACE, DELETE }

@Composable
internal fun HistoryEntryDialog(model: MemoModel, entry: ArchivedMemo, close: () -> Unit) {
    var step by remember(entry) { mutableStateOf(HistoryDetail.VIEW) }
    val reuse = {
        model.reuse(entry)
        close()
    }
    when (step) {
        HistoryDetail.VIEW -> AlertDialog(
            onDismissRequest = close,
            title = { Text(entry.memo.title) },
            text = {
                Column {
                    Text(entry.memo.date)
                    entry.memo.rows.forEach {
                        Text((if (it.checked) "☑ " else "☐ ") + it.text + " " + it.amount)
                    }
                }
            },
            // A draft is only replaced after a confirm.
            confirmButton = {
                TextButton({ if (model.hasDraft()) step = HistoryDetail.REPLACE else reuse() }) { Text("再利用") }
            },
            dismissButton = {
                Row {
                    // Server entries are the server's to keep.
                    if (!entry.id.startsWith("server:")) {
                        TextButton({ step = HistoryDetail.DELETE }) { Text("履歴から削除") }
                    }
                    TextButton(close) { Text("閉じる") }
                }
            },
        )
        HistoryDetail.REPLACE -> Confirm("今のメモを置き換えますか？", "置き換える", reuse) { step = HistoryDetail.VIEW }
        HistoryDetail.DELETE -> Confirm("この履歴を削除しますか？", "削除する", {
            model.removeLocalHistory(entry.id)
            close()
        }) { step = HistoryDetail.VIEW }
    }
}

@Composable
private fun Confirm(question: String, action: String, confirm: () -> Unit, back: () -> Unit) {
    AlertDialog(
        onDismissRequest = back,
        text = { Text(question) },
        confirmButton = { TextButton(confirm) { Text(action) } },
        dismissButton = { TextButton(back) { Text("戻る") } },
    )
}
