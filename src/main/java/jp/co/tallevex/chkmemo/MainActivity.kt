/*
 * The app's one screen: the memo being edited, from MemoModel.
 */
package jp.co.tallevex.chkmemo

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text

class MainActivity : ComponentActivity() {
    private val model: MemoModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Column {
                    Text(model.memo.title)
                    model.memo.rows.forEach { Text(it.text) }
                }
            }
        }
    }
}
