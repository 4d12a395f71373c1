/*
 * The app's one screen, bound to MemoModel: the memo editor, sending and overwriting through a
 * confirm dialog, the server settings, the local and server history with its search, and the
 * export through the system's document picker. All state lives in the model; the screen keeps
 * only which dialog is open and the search text.
 */
package jp.co.tallevex.chkmemo

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

class MainActivity : ComponentActivity() {
    private val model: MemoModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before the activity starts, as the result API requires; a cancelled picker
        // hands export a null Uri, which drops the snapshot.
        val picker = registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) {
            model.export(it)
        }
        setContent {
            MaterialTheme {
                Surface {
                    MemoScreen(model) { picker.launch("chkmemo-${model.memo.date}.json") }
                }
            }
        }
    }
}

// FlowRow wraps the buttons on a narrow screen.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MemoScreen(model: MemoModel, pickExportFile: () -> Unit) {
    var settingsOpen by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var entry by remember { mutableStateOf<ArchivedMemo?>(null) }
    val memo = model.memo
    Column(Modifier.verticalScroll(rememberScrollState()).padding(8.dp)) {
        OutlinedTextField(memo.title, model::title, Modifier.fillMaxWidth(), label = { Text("タイトル") })
        OutlinedTextField(memo.date, model::date, Modifier.fillMaxWidth(), label = { Text("日付") })
        memo.rows.forEach { row ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(row.checked, { checked -> model.row(row.id) { it.copy(checked = checked) } })
                OutlinedTextField(
                    row.text,
                    { text -> model.row(row.id) { it.copy(text = text) } },
                    Modifier.weight(2f),
                    label = { Text("項目") },
                )
                OutlinedTextField(
                    row.amount,
                    { amount -> model.row(row.id) { it.copy(amount = amount) } },
                    Modifier.weight(1f),
                    label = { Text("金額") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                TextButton({ model.removeRow(row.id) }) {
                    Image(painterResource(R.drawable.ic_delete), null)
                    Text("削除")
                }
            }
        }
        FlowRow {
            TextButton({ model.addRow() }) { Text("行を追加") }
            Button(model::openDiscard) { Text("送信") }
            if (model.canOverwrite) Button(model::openOverwrite) { Text("上書き") }
            TextButton({ if (model.prepareExport()) pickExportFile() }) { Text("書き出し") }
            TextButton({ settingsOpen = true }) { Text("設定") }
        }
        if (!model.discardOpen) Text(model.message)

        OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = { Text("検索") })
        TextButton(model::refreshHistory, enabled = !model.loadingHistory) {
            Text(if (model.loadingHistory) "サーバの一覧を読み込み中…" else "サーバの一覧を更新")
        }
        Text(model.historyMessage)
        (model.history + model.serverHistory).filter { it.matches(query) }.forEach {
            ListItem(
                headlineContent = { Text(it.memo.title) },
                supportingContent = { Text((if (it.id.startsWith("server:")) "サーバ " else "送信済み ") + it.sentAt) },
                modifier = Modifier.clickable { entry = it },
            )
        }
    }

    if (model.discardOpen) {
        AlertDialog(
            onDismissRequest = model::closeDiscard,
            title = { Text(if (model.overwriting) "元のメモを上書きしますか？" else "メモを送信しますか？") },
            text = { Text(if (model.sending) "送信中…" else model.message) },
            confirmButton = {
                TextButton(model::discard, enabled = !model.sending) {
                    Text(if (model.overwriting) "上書きする" else "送信する")
                }
            },
            dismissButton = {
                Row {
                    if (model.needsAuthentication) TextButton({ settingsOpen = true }) { Text("設定") }
                    TextButton(model::closeDiscard) { Text("閉じる") }
                }
            },
        )
    }
    if (settingsOpen) SettingsDialog(model) { settingsOpen = false }
    entry?.let { HistoryEntryDialog(model, it) { entry = null } }
}

@Composable
private fun SettingsDialog(model: MemoModel, close: () -> Unit) {
    var endpoint by remember { mutableStateOf(model.endpoint) }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var refusal by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = close,
        title = { Text("設定") },
        text = {
            Column {
                OutlinedTextField(
                    endpoint,
                    { endpoint = it },
                    label = { Text("送信先URL") },
                    placeholder = { Text(DEFAULT_ENDPOINT) },
                )
                OutlinedTextField(username, { username = it }, label = { Text("ユーザー名") })
                OutlinedTextField(
                    password,
                    { password = it },
                    label = { Text("パスワード") },
                    visualTransformation = PasswordVisualTransformation(),
                )
                if (model.hasServerCredentials) {
                    TextButton(model::clearServerCredentials) { Text("認証情報を削除") }
                }
                Text(refusal)
            }
        },
        confirmButton = {
            TextButton({ model.setServer(endpoint, username, password)?.let { refusal = it } ?: close() }) {
                Text("保存")
            }
        },
        dismissButton = { TextButton(close) { Text("キャンセル") } },
    )
}
