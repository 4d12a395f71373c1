/*
 * The rules that sending and the stored draft rest on: which amounts are integers, and which
 * server sources a stored memo keeps.
 */
package jp.co.tallevex.chkmemo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MemoRulesTest {
    @Test
    fun amountsAreIntegersWithOptionalThousandsCommasWithinTheSafeRange() {
        assertEquals(-1234L, parseAmount(" －１，２３４ "))
        assertEquals(9_007_199_254_740_991L, parseAmount("9007199254740991"))
        for (refused in listOf("1234,567", "1,23", "1.5", "9007199254740992", "")) {
            assertNull(refused, parseAmount(refused))
        }
    }

    @Test
    fun aStoredSourceIsKeptOnlyWithAValidNameAndRevision() {
        val source = ServerSource("https://memo.example/chkmemo/index.cgi", "memo-1", "12-3", "2026-01-01T00:00:00.000Z")
        val memo = Memo(title = "朝", source = source)
        assertEquals(memo, decode(encode(memo)))
        assertNull(decode(encode(memo.copy(source = source.copy(revision = "12")))).source)
        assertNull(decode(encode(memo.copy(source = source.copy(name = ".hidden")))).source)
    }
}
