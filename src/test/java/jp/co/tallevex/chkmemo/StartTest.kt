/*
 * Job 1, and the README's start command: MainActivity on a first run shows the starter memo, prints
 * what the screen shows, and has stored it as the draft at once.
 */
package jp.co.tallevex.chkmemo

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    init {
        freshStart()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstRunShowsTheStarterMemoAndKeepsItAsTheDraft() {
        println(rule.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE))
        for (text in listOf("朝", "定期券", "スマホ", "財布", "ハンカチ", "鍵", "社員証")) {
            rule.onNodeWithText(text).assertExists()
        }
        val shown = ViewModelProvider(rule.activity)[MemoModel::class.java].memo
        assertEquals(shown, MemoModel(rule.activity.application).memo)
    }
}
