/*
 * Holds the memo logic that sits apart from the data classes: text folding for search and amounts,
 * the starter memo, JSON conversion, row padding, and sending to an endpoint. encode and decode
 * use the same keys, so a memo survives a round trip, except that decode drops a malformed source
 * and fills in missing ids and dates. post only works over HTTPS, matching the URLs endpointUrl
 * accepts.
 */
package jp.co.tallevex.chkmemo

import java.io.IOException
import java.net.HttpRetryException
import java.net.URI
import java.net.URL
import java.text.Normalizer
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

const val DEFAULT_ENDPOINT = "https://memo.example/index.cgi"

private const val MINIMUM_ROWS = 7

private const val MAX_AMOUNT = 9_007_199_254_740_991L

/**
 * Optional sign, then plain digits or commas every three digits: "1,234" passes, "12,34" and
 * "1234,567" fail.
 */
private val amountPattern = Regex("[+-]?(?:[0-9]+|[0-9]{1,3}(?:,[0-9]{3})+)")

/**
 * Formats an Instant as UTC ISO-8601 with exactly three fractional digits.
 */
internal val sendTimeFormat: DateTimeFormatter =
    DateTimeFormatterBuilder().appendInstant(3).toFormatter()

/**
 * NFKC folds full-width and compatibility forms before lowercasing, so "ＡＢ" and "ab" compare
 * equal.
 */
internal fun searchText(value: String): String =
    Normalizer.normalize(value, Normalizer.Form.NFKC).lowercase()

fun parseAmount(raw: String): Long? {
    // Normalizing first lets full-width digits and commas pass the ASCII pattern: "１,２３４" becomes
    // "1,234", then 1234.
    val text = Normalizer.normalize(raw, Normalizer.Form.NFKC).trim()
    if (!amountPattern.matches(text)) return null
    // Too many digits makes toLongOrNull return null, and values beyond ±MAX_AMOUNT are also null.
    return text.replace(",", "").toLongOrNull()
        ?.takeIf { it in -MAX_AMOUNT..MAX_AMOUNT }
}

/**
 * Six preset items, all checked, padded with one blank row to seven.
 */
internal fun firstMemo(): Memo =
    Memo(
        title = "朝",
        rows = padRows(
            listOf("定期券", "スマホ", "財布", "ハンカチ", "鍵", "社員証").map { MemoRow(text = it, checked = true) },
        ),
    )

internal fun encodeHistory(entries: List<ArchivedMemo>): String =
    JSONArray().also { array ->
        entries.forEach {
            array.put(
                JSONObject()
                    .put("id", it.id)
                    .put("sentAt", it.sentAt)
                    .put("memo", encode(it.memo)),
            )
        }
    }.toString()

/**
 * The source object is written only when set.
 */
internal fun encode(value: Memo): JSONObject =
    JSONObject()
        .put("title", value.title)
        .put("date", value.date)
        .put("rows", JSONArray().also { array ->
            value.rows.forEach {
                array.put(
                    JSONObject()
                        .put("id", it.id)
                        .put("text", it.text)
                        .put("checked", it.checked)
                        .put("amount", it.amount),
                )
            }
        })
        .also { memo ->
            value.source?.let {
                memo.put(
                    "source",
                    JSONObject()
                        .put("endpoint", it.endpoint)
                        .put("name", it.name)
                        .put("revision", it.revision)
                        .put("sentAt", it.sentAt),
                )
            }
        }

@Throws(JSONException::class)
internal fun decode(data: JSONObject): Memo {
    // A missing rows array gives an empty list, which is not padded here.
    val array = data.optJSONArray("rows") ?: JSONArray()
    // The source is kept only when its name and revision have the expected form
    val source = data.optJSONObject("source")?.let {
        val name = it.optString("name")
        val revision = it.optString("revision")
        // Name is 1 to 250 letters, digits, dots, underscores or hyphens and may not start with a
        // dot. Revision is digits, a hyphen, then digits: "12-3" passes, "12" fails.
        if (Regex("[A-Za-z0-9_-][A-Za-z0-9._-]{0,249}").matches(name) &&
            Regex("[0-9]+-[0-9]+").matches(revision)
        ) {
            ServerSource(
                endpoint = it.optString("endpoint"),
                name = name,
                revision = revision,
                sentAt = it.optString("sentAt"),
            )
        } else {
            null
        }
    }
    return Memo(
        title = data.optString("title"),
        date = data.optString("date", LocalDate.now().toString()),
        rows = List(array.length()) { index ->
            val row = array.getJSONObject(index)
            MemoRow(
                id = row.optString("id", UUID.randomUUID().toString()),
                text = row.optString("text"),
                checked = row.optBoolean("checked"),
                amount = row.optString("amount"),
            )
        },
        source = source,
    )
}

internal fun padRows(rows: List<MemoRow>): List<MemoRow> =
    rows + List((MINIMUM_ROWS - rows.size).coerceAtLeast(0)) { MemoRow() }

internal fun endpointUrl(value: String): URL? =
    runCatching {
        val endpoint = URI(value.trim())
        require(endpoint.scheme.equals("https", ignoreCase = true) && endpoint.host != null)
        require(endpoint.userInfo == null && endpoint.fragment == null)
        endpoint.toURL()
    }.getOrNull()

fun post(destination: URL, payload: String, authorization: String?): Int? {
    // A non-HTTPS URL fails the cast and, like any open failure, returns null.
    val connection = try { destination.openConnection() as HttpsURLConnection } catch (_: Exception) { return null }
    return try {
        val bytes = payload.toByteArray(Charsets.UTF_8)
        // Redirects are not followed, so a 3xx status reaches the caller as is.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        authorization?.let { connection.setRequestProperty("Authorization", it) }
        // A fixed-length body cannot be resent, so a response that needs a retry comes back as
        // HttpRetryException.
        connection.setFixedLengthStreamingMode(bytes.size)
        connection.outputStream.use { it.write(bytes) }
        connection.responseCode
    } catch (error: HttpRetryException) {
        error.responseCode()
    } catch (_: IOException) {
        // Timeouts and other I/O failures yield null rather than a status.
        null
    } finally {
        connection.disconnect()
    }
}
