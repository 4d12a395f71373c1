/*
 * The local jobs on the screen, as a person does them: editing and deleting rows, the refusal of
 * an empty memo, searching the local history and reusing or deleting an entry, and the export.
 */
package jp.co.tallevex.chkmemo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import jp.co.tallevex.chkmemo.stubs.MemoServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Tall enough that the whole screen shows without scrolling.
@Config(qualifiers = "w400dp-h2000dp")
@RunWith(AndroidJUnit4::class)
class MemoScreenTest {
    init {
        freshStart()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val server = MemoServer()
    private val model get() = ViewModelProvider(rule.activity)[MemoModel::class.java]

    @After
    fun stop() = server.stop()

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /** Sends the current memo under the title given, so that the local history holds it. */
    private fun sendAs(title: String) {
        model.setServer(server.endpoint, "", "")
        rule.onNodeWithText("朝").performTextReplacement(title)
        click("送信")
        click("送信する")
        rule.waitUntil(5_000) { model.history.isNotEmpty() }
    }

    @Test
    fun rowsAreEditedAndDeletedAndKeptAsTheDraft() {
        rule.onNodeWithText("定期券").performTextReplacement("回数券")
        rule.onAllNodesWithText("削除")[1].performClick()
        rule.waitForIdle()
        val draft = MemoModel(rule.activity.application).memo.rows.map { it.text }
        assertEquals(listOf("回数券", "財布", "ハンカチ", "鍵", "社員証", "", ""), draft)
    }

    @Test
    fun anEmptyMemoIsRefusedInTheDialog() {
        repeat(6) { rule.onAllNodesWithText("削除")[0].performClick() }
        click("送信")
        click("送信する")
        rule.onNodeWithText("項目を一つ以上入力してください。").assertExists()
    }

    @Test
    fun aLocalEntryFoundByAFullWidthSearchIsReusedAfterTheConfirm() {
        sendAs("Coffee豆")
        rule.onNodeWithText("タイトル").performTextReplacement("下書き")
        rule.onNodeWithText("検索").performTextReplacement("ｃｏｆｆｅｅ")
        click("Coffee豆")
        click("再利用")
        click("置き換える")
        rule.waitForIdle()
        assertEquals("Coffee豆", model.memo.title)
        assertEquals(listOf("定期券", "スマホ", "財布", "ハンカチ", "鍵", "社員証"), model.memo.rows.map { it.text }.filter { it.isNotEmpty() })
    }

    @Test
    fun aLocalEntryIsDeletedAfterTheConfirm() {
        sendAs("Coffee豆")
        click("Coffee豆")
        click("履歴から削除")
        click("削除する")
        rule.waitForIdle()
        assertTrue(model.history.isEmpty())
        rule.onNodeWithText("Coffee豆").assertDoesNotExist()
    }

    @Test
    fun exportWritesThePayloadToThePickedFile() {
        val file = File(rule.activity.filesDir, "export.json")
        click("書き出し")
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.waitUntil(5_000) { model.message == "JSONを保存しました。" }
        val exported = file.readText()
        assertTrue(exported.startsWith("{\n  \"title\": \"朝\""))
        assertEquals(6, JSONObject(exported).getJSONArray("items").length())
    }
}
