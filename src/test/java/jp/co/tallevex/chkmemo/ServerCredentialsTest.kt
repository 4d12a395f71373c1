/*
 * The sealed credential opens to the Basic header only for the endpoint it was sealed for.
 */
package jp.co.tallevex.chkmemo

import androidx.test.ext.junit.runners.AndroidJUnit4
import jp.co.tallevex.chkmemo.stubs.AndroidKeyStoreStub
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ServerCredentialsTest {
    @Test
    fun opensOnlyForTheEndpointItWasSealedFor() {
        AndroidKeyStoreStub.install()
        val sealed = ServerCredentials.seal("https://a.example/index.cgi", "user", "pass")
        assertEquals(
            "Basic " + Base64.getEncoder().encodeToString("user:pass".toByteArray()),
            ServerCredentials.open("https://a.example/index.cgi", sealed),
        )
        assertThrows(Exception::class.java) { ServerCredentials.open("https://b.example/index.cgi", sealed) }
    }
}
