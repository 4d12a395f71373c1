/*
 * Jobs 3, 4, 5 and 8 through the MemoModel that MainActivity creates, against the memo server
 * stand-in: settings, sending, the server history and overwriting, with the answers they rest on.
 */
package jp.co.tallevex.chkmemo

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import jp.co.tallevex.chkmemo.stubs.MemoServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AndroidJUnit4::class)
class ServerJobsTest {
    private val server = MemoServer("user", "pass")
    private lateinit var model: MemoModel

    @Before
    fun start() {
        freshStart()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        model = ViewModelProvider(activity)[MemoModel::class.java]
    }

    @After
    fun stop() = server.stop()

    /** Clears the starter memo and fills the first rows with the given text and amount. */
    private fun write(vararg rows: Pair<String, String>) {
        model.memo.rows.forEach { model.removeRow(it.id) }
        model.title("買い物")
        rows.forEachIndexed { index, (text, amount) ->
            model.row(model.memo.rows[index].id) { it.copy(text = text, amount = amount, checked = index == 0) }
        }
    }

    private fun send() {
        model.openDiscard()
        model.discard()
        await(model)
    }

    @Test
    fun settingsKeepOnlyTheSealedCredentials() {
        val refusal = "ユーザー名とパスワードを入力してください。ユーザー名にコロンは使えません。"
        assertEquals("HTTPSのURLを入力してください。", model.setServer("http://localhost/index.cgi", "user", "pass"))
        assertEquals(refusal, model.setServer(server.endpoint, "us:er", "pass"))
        assertEquals(refusal, model.setServer(server.endpoint, "user", ""))
        assertNull(model.setServer(server.endpoint, "user", "secret-pass"))
        assertTrue(model.hasServerCredentials)
        val preferences = model.getApplication<android.app.Application>()
            .getSharedPreferences("chkmemo", Context.MODE_PRIVATE)
        assertFalse(preferences.all.values.joinToString().contains("secret-pass"))
        model.clearServerCredentials()
        assertFalse(model.hasServerCredentials)
        assertFalse(preferences.contains("serverCredentials"))
    }

    @Test
    fun sendPostsTheRowsWithContentAndStartsABlankMemo() {
        model.setServer(server.endpoint, "user", "pass")
        write("牛乳" to "１,２３４", "パン" to "")
        send()
        val sent = JSONObject(String(server.files.values.single()))
        assertEquals(listOf("date", "items", "sentAt", "title"), sent.keys().asSequence().sorted().toList())
        assertEquals("買い物", sent.getString("title"))
        assertEquals(
            """[{"text":"牛乳","checked":true,"amount":1234},{"text":"パン","checked":false}]""",
            sent.getJSONArray("items").toString(),
        )
        assertEquals(sent.getString("sentAt"), model.history.single().sentAt)
        assertFalse(model.hasDraft())
    }

    @Test
    fun sendRefusesEmptyMemosBadAmountsAndAsksForCredentials() {
        model.setServer(server.endpoint, "", "")
        write()
        send()
        assertEquals("項目を一つ以上入力してください。", model.message)
        write("牛乳" to "12,34")
        send()
        assertEquals("金額欄は整数で入力してください。", model.message)
        write("牛乳" to "")
        send()
        assertTrue(model.needsAuthentication)
        assertTrue(server.files.isEmpty())
        assertEquals("買い物", model.memo.title)
    }

    @Test
    fun serverHistoryListsTheServerAndFallsBackToTheCache() {
        model.setServer(server.endpoint, "user", "pass")
        await(model)
        write("牛乳" to "")
        send()
        model.refreshHistory()
        await(model)
        assertEquals(listOf("買い物"), model.serverHistory.map { it.memo.title })
        server.stop()
        val later = MemoModel(model.getApplication())
        later.refreshHistory()
        await(later)
        assertEquals(model.serverHistory.map { it.id to it.revision }, later.serverHistory.map { it.id to it.revision })
        assertEquals("サーバの一覧を更新できませんでした。", later.historyMessage)
    }

    @Test
    fun serverHistoryAsksToCheckWrongCredentials() {
        model.setServer(server.endpoint, "user", "wrong")
        await(model)
        assertEquals("サーバの一覧を読めませんでした。「設定」の認証情報を確認してください。", model.historyMessage)
    }

    @Test
    fun overwriteTakesTheNewRevisionAndStopsOnAConflict() {
        model.setServer(server.endpoint, "user", "pass")
        write("牛乳" to "")
        send()
        model.refreshHistory()
        await(model)
        model.reuse(model.serverHistory.single())
        model.title("買い物・改")
        assertTrue(model.canOverwrite)
        model.openOverwrite()
        model.discard()
        await(model)
        assertEquals("元のメモを上書きしました。", model.message)
        assertEquals(listOf("買い物・改"), model.serverHistory.map { it.memo.title })
        assertEquals(model.serverHistory.single().revision, model.memo.source?.revision)

        server.files["memo-0001"] = """{"title":"他","date":"","items":[],"sentAt":""}""".toByteArray()
        model.openOverwrite()
        model.discard()
        await(model)
        assertTrue(model.overwriteConflict)
        assertEquals("買い物・改", model.memo.title)
    }
}
