/*
 * Wraps a sent memo with its id and send time, for search and reuse.
 */
package jp.co.tallevex.chkmemo

data class ArchivedMemo(
    val id: String,
    val sentAt: String,
    val memo: Memo,
    val revision: String? = null,
) {
    fun matches(query: String): Boolean {
        // A blank query gives an empty needle, which every text contains, so it matches all
        // entries.
        val needle = searchText(query.trim())
        return searchText(memo.title).contains(needle) ||
            memo.rows.any { searchText(it.text).contains(needle) }
    }

    fun newMemo(): Memo =
        padRows(
            memo.rows.filter { it.text.isNotBlank() }
                .map { MemoRow(text = it.text) },
        )
            .let { Memo(title = memo.title, rows = it) }
}
