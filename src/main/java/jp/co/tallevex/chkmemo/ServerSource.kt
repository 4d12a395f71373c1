/*
 * Where a memo reused from the server list came from, so that it can be overwritten there: the
 * endpoint it was listed under, the file's name and revision, and its original send time.
 */
package jp.co.tallevex.chkmemo

data class ServerSource(
    val endpoint: String,
    val name: String,
    val revision: String,
    val sentAt: String,
)
