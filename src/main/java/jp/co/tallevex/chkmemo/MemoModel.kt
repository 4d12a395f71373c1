/*
 * Holds the memo logic that sits apart from the data classes: text folding for search and amounts,
 * the starter memo, JSON conversion, row padding, and sending to an endpoint. encode and decode
 * use the same keys, so a memo survives a round trip, except that decode drops a malformed source
 * and fills in missing ids and dates. post only works over HTTPS, matching the URLs endpointUrl
 * accepts.
 */
package jp.co.tallevex.chkmemo

import android.app.Application
import android.content.Context
import android.net.Uri
import android.util.AtomicFile
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.IOException
import java.net.HttpRetryException
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.text.Normalizer
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.util.UUID
import java.util.zip.CRC32
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

const val DEFAULT_ENDPOINT = "https://memo.example/index.cgi"

internal const val MINIMUM_ROWS = 7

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

/**
 * The byte length and the CRC32 of the bytes, in decimal, joined by "-": the form decode accepts.
 */
fun fileRevision(bytes: ByteArray): String =
    "${bytes.size}-${CRC32().apply { update(bytes) }.value}"

/**
 * Fetches history.cgi beside the endpoint with post's timeouts; any status but 200 is thrown as
 * HistoryHttpException.
 */
fun downloadHistory(endpoint: URL, authorization: String): ByteArray {
    val connection = URL(endpoint, "history.cgi").openConnection() as HttpsURLConnection
    try {
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        connection.setRequestProperty("Authorization", authorization)
        val status = connection.responseCode
        if (status != 200) throw HistoryHttpException(status)
        return connection.inputStream.use { it.readBytes() }
    } finally {
        connection.disconnect()
    }
}

/**
 * Reads history.cgi's array of {"name", "revision", "memo"}, where memo is the body exactly as
 * discard posted it; a null title or date, as payload writes blank ones, reads as empty.
 */
@Throws(JSONException::class)
fun parseServerHistory(bytes: ByteArray): List<ArchivedMemo> {
    val array = JSONArray(String(bytes, Charsets.UTF_8))
    return List(array.length()) { index ->
        val entry = array.getJSONObject(index)
        val memo = entry.getJSONObject("memo")
        val items = memo.getJSONArray("items")
        ArchivedMemo(
            id = "server:" + entry.getString("name"),
            sentAt = memo.optString("sentAt"),
            memo = Memo(
                title = if (memo.isNull("title")) "" else memo.getString("title"),
                date = if (memo.isNull("date")) "" else memo.getString("date"),
                rows = List(items.length()) {
                    val item = items.getJSONObject(it)
                    MemoRow(
                        text = item.optString("text"),
                        checked = item.optBoolean("checked"),
                        amount = item.opt("amount")?.toString() ?: "",
                    )
                },
            ),
            revision = entry.getString("revision"),
        )
    }
}

/*
 * Holds the state of a checklist memo being edited, together with a locally kept list of sent
 * memos, and exposes both to Compose as observable properties. Every edit goes through change,
 * which also writes the draft to SharedPreferences, so the memo outlives the process. discard
 * posts the memo as JSON to the configured endpoint, either as a new memo or as an overwrite of
 * the server memo it was reused from. refreshHistory shows the server's memo list from a
 * per-endpoint file cache first and then replaces it with a fresh download. Credentials are stored
 * only in the sealed form returned by ServerCredentials.seal and are opened on the IO dispatcher
 * whenever a request needs them.
 */
class MemoModel(application: Application) : AndroidViewModel(application) {
    private val preferences = application.getSharedPreferences("chkmemo", Context.MODE_PRIVATE)

    var memo by mutableStateOf(loadDraft())
        private set
    var history by mutableStateOf(loadHistory())
        private set
    /**
     * The same default is used when the key is missing and when it is stored as null, so endpoint
     * is never null.
     */
    var endpoint by mutableStateOf(
        preferences.getString("endpoint", "https://memo.example/chkmemo/index.cgi")
            ?: "https://memo.example/chkmemo/index.cgi"
    )
        private set
    var sending by mutableStateOf(false)
        private set
    var message by mutableStateOf("")
        private set
    var discardOpen by mutableStateOf(false)
        private set

    /**
     * This only records that a sealed credential is stored; it is kept in step with preferences
     * after every change to that key.
     */
    var hasServerCredentials by mutableStateOf(preferences.contains("serverCredentials"))
        private set
    var serverHistory by mutableStateOf<List<ArchivedMemo>>(emptyList())
        private set
    var loadingHistory by mutableStateOf(false)
        private set
    var historyMessage by mutableStateOf("")
        private set

    /**
     * Serializes reads and writes of the history cache file, so a read never sees a half-finished
     * write from another refresh.
     */
    private val historyCacheLock = Mutex()
    private var historyJob: Job? = null
    /**
     * Set by prepareExport and taken once by export, so the file holds the memo as it was when the
     * export started.
     */
    private var exportSnapshot: String? = null
    var needsAuthentication by mutableStateOf(false)
        private set
    var overwriting by mutableStateOf(false)
        private set
    var overwriteConflict by mutableStateOf(false)
        private set

    init {
        // On first run the starting memo is written out at once, so a stored draft exists before
        // any edit.
        if (!preferences.contains("draft")) change(memo)
    }

    /**
     * True only for a memo reused from the server list of the endpoint currently set; after the
     * endpoint changes, the memo can no longer overwrite.
     */
    val canOverwrite: Boolean
        get() = memo.source?.endpoint == endpoint

    fun title(value: String) = change(memo.copy(title = value))
    fun date(value: String) = change(memo.copy(date = value))
    /**
     * Every row with a matching id is edited; an unknown id leaves the rows as they are, but the
     * draft is still saved again.
     */
    fun row(id: String, edit: (MemoRow) -> MemoRow) =
        change(memo.copy(rows = memo.rows.map { if (it.id == id) edit(it) else it }))

    fun addRow(): String {
        val row = MemoRow()
        change(memo.copy(rows = memo.rows + row))
        return row.id
    }

    fun removeRow(id: String) {
        // The remaining rows go through padRows, the same step loadDraft applies, so removing a
        // row keeps the draft in the padded shape.
        change(memo.copy(rows = padRows(memo.rows.filterNot { it.id == id })))
    }

    fun setServer(value: String, username: String, password: String): String? {
        if (sending) return "送信が終わってから設定してください。"
        val endpoint = value.trim()
        if (endpointUrl(endpoint) == null) return "HTTPSのURLを入力してください。"
        // ユーザー名もパスワードも空なら認証情報は登録しない。
        val hasCredentials = username.isNotEmpty() || password.isNotEmpty()
        if (hasCredentials && (
                username.isBlank() || username.contains(':') || password.isEmpty()
            )
        ) {
            return "ユーザー名とパスワードを入力してください。ユーザー名にコロンは使えません。"
        }

        // 暗号化を先に行い、失敗時は設定を変えない。
        val encryptedCredential = if (hasCredentials) {
            runCatching {
                ServerCredentials.seal(endpoint, username, password)
            }.getOrElse { return "認証情報を保存できませんでした。" }
        } else {
            null
        }
        // Decides later whether the old credential is dropped and whether the server history list
        // is cleared.
        val endpointChanged = endpoint != this.endpoint

        // The endpoint and the credential change in one edit, so they are stored together.
        preferences.edit().apply {
            putString("endpoint", endpoint)
            if (encryptedCredential != null) {
                putString("serverCredentials", encryptedCredential)
            } else if (endpointChanged) {
                remove("serverCredentials")
            }
        }.apply()
        this.endpoint = endpoint
        hasServerCredentials = preferences.contains("serverCredentials")
        // Saving the same endpoint with blank fields changes nothing visible, so no refresh is
        // started in that case.
        if (hasCredentials || endpointChanged) {
            needsAuthentication = false
            message = ""
            if (endpointChanged) serverHistory = emptyList()
            refreshHistory()
        }
        return null
    }

    fun clearServerCredentials() {
        if (sending) return
        preferences.edit().remove("serverCredentials").apply()
        hasServerCredentials = false
        serverHistory = emptyList()
        refreshHistory()
    }

    fun refreshHistory() {
        // Only one refresh runs at a time; a newer call cancels the older job before starting its
        // own.
        historyJob?.cancel()
        // The endpoint and credential are captured now, so a later setServer call cannot mix a new
        // endpoint with an old credential inside this job.
        val endpoint = endpoint
        val credential = preferences.getString("serverCredentials", null)
        val historyUrl = endpointUrl(endpoint)
        if (credential == null || historyUrl == null) {
            loadingHistory = false
            historyMessage = "サーバの一覧を読むには、「設定」で認証情報を登録してください。"
            return
        }
        loadingHistory = true
        historyMessage = ""
        // Started only once historyJob holds it: on the main dispatcher the body can run to its end
        // inside launch when the I/O finishes at once, and its finally block compares with
        // historyJob.
        historyJob = viewModelScope.launch(start = CoroutineStart.LAZY) {
            try {
                // 端末のキャッシュを先に表示してから、サーバの一覧を取得する。
                val cache = historyCache(endpoint)
                val cached = withContext(Dispatchers.IO) {
                    historyCacheLock.withLock {
                        runCatching {
                            // A cache file over 16_777_216 bytes is not read; a null here, or any
                            // parse error, just skips the cached display.
                            if (cache.baseFile.length() > 16_777_216L) return@runCatching null
                            parseServerHistory(cache.readFully())
                        }.getOrNull()
                    }
                }
                // A missing or unreadable cache leaves the current list on screen until the
                // download finishes.
                cached?.let { serverHistory = it }
                withContext(Dispatchers.IO) {
                    runCatching {
                        val authorization = ServerCredentials.open(endpoint, credential)
                        // The raw downloaded bytes are kept as well as the parsed list, so the
                        // cache stores exactly what the server sent and is parsed the same way
                        // next time.
                        val cacheBytes = downloadHistory(historyUrl, authorization)
                        parseServerHistory(cacheBytes) to cacheBytes
                    }
                }.onSuccess { (loadedHistory, cacheBytes) ->
                    serverHistory = loadedHistory
                    withContext(Dispatchers.IO) {
                        historyCacheLock.withLock {
                            runCatching {
                                // AtomicFile writes to a side file and swaps it in only on
                                // finishWrite; failWrite throws the partial file away, and the
                                // outer runCatching keeps a failed cache write from turning into
                                // an error message.
                                val output = cache.startWrite()
                                try {
                                    output.write(cacheBytes)
                                    cache.finishWrite(output)
                                } catch (error: Exception) {
                                    cache.failWrite(output)
                                    throw error
                                }
                            }
                        }
                    }
                }.onFailure { error ->
                    val status = (error as? HistoryHttpException)?.code
                    historyMessage = when (status) {
                        401, 403 ->
                            "サーバの一覧を読めませんでした。「設定」の認証情報を確認してください。"

                        404, 405 ->
                            "サーバの一覧取得が利用できません。"

                        else -> "サーバの一覧を更新できませんでした。"
                    }
                }
            } finally {
                // A cancelled older job still runs this finally block; checking that it is still
                // the current job stops it from clearing the loading flag of the newer refresh.
                if (historyJob == coroutineContext[Job]) loadingHistory = false
            }
        }
        historyJob?.start()
    }

    private fun historyCache(url: String): AtomicFile {
        // The file name is the 64-character lowercase hex SHA-256 of the endpoint string, so every
        // endpoint gets its own cache file.
        val key = MessageDigest.getInstance("SHA-256")
            .digest(url.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return AtomicFile(File(getApplication<Application>().filesDir, "server-history-$key"))
    }

    fun openOverwrite() {
        if (canOverwrite && !sending) {
            // openDiscard resets overwriting to false, so the flag must be set after it.
            openDiscard()
            overwriting = true
        }
    }

    fun openDiscard() {
        overwriting = false
        overwriteConflict = false
        needsAuthentication = false
        message = ""
        discardOpen = true
    }

    fun closeDiscard() {
        if (!sending) discardOpen = false
    }

    fun prepareExport(): Boolean {
        // Returns false when payload rejects the memo; payload has already set message in that
        // case.
        exportSnapshot = payload(memo)?.toString(2)
        return exportSnapshot != null
    }

    fun export(uri: Uri?) {
        val snapshot = exportSnapshot
        // The snapshot is cleared before the checks, so a cancelled picker (null uri) also drops
        // it and a stale snapshot is never written later.
        exportSnapshot = null
        if (uri == null || snapshot == null) return
        viewModelScope.launch {
            message = withContext(Dispatchers.IO) {
                try {
                    // Mode "wt" truncates an existing file, so a shorter export leaves no old
                    // bytes at the end.
                    getApplication<Application>().contentResolver
                        .openOutputStream(uri, "wt")
                        ?.bufferedWriter()
                        ?.use { writer -> writer.write(snapshot) }
                        ?: error("No output stream")
                    "JSONを保存しました。"
                } catch (e: Exception) {
                    "JSONを保存できませんでした。"
                }
            }
        }
    }

    fun hasDraft(): Boolean {
        return memo.title.isNotBlank() ||
            memo.rows.any { it.hasContent || it.checked } ||
            memo.date != LocalDate.now().toString()
    }

    fun reuse(entry: ArchivedMemo) {
        val name = entry.id.removePrefix("server:")
        // Only entries whose id starts with "server:" get a source, and so can be overwritten; for
        // "server:abc" the name is "abc" and the revision is the entry's own.
        val source = entry.revision.takeIf { entry.id.startsWith("server:") }?.let {
            ServerSource(endpoint, name, it, entry.sentAt)
        }
        change(entry.newMemo().copy(source = source))
        message = ""
    }

    /**
     * メモを送信し、受け付けられたら白紙に戻す。上書き時は元のメモを更新する。
     */
    fun discard() {
        if (sending) return
        val snapshot = memo
        // The memo is copied before anything else, so edits made while the request runs do not
        // change what is sent or archived.
        val payload = payload(snapshot) ?: return
        val currentEndpoint = endpoint
        val submissionEndpoint = endpointUrl(currentEndpoint) ?: run {
            message = "HTTPSの送信先URLを設定してください。"
            return
        }
        val overwriteSource = snapshot.source?.takeIf {
            overwriting && it.endpoint == currentEndpoint
        }
        // An overwrite needs a source from the same endpoint; otherwise nothing is sent.
        if (overwriting && overwriteSource == null) return

        val destination = overwriteSource?.let {
            URL(submissionEndpoint, "history.cgi?overwrite=${it.name}&revision=${it.revision}")
        } ?: submissionEndpoint
        // 上書き送信では元の送信時刻を使う。
        val sentAt = overwriteSource?.sentAt
            ?.takeIf { it.isNotEmpty() }
            ?: sendTimeFormat.format(Instant.now())
        payload.put("sentAt", sentAt)
        val body = payload.toString()

        // Set before the coroutine starts, so a second tap is turned away by the check at the top.
        sending = true
        message = ""
        viewModelScope.launch {
            try {
                // 認証情報の復号はI/O dispatcherで行う。
                val credential = preferences.getString("serverCredentials", null)
                val authorization = withContext(Dispatchers.IO) {
                    credential?.let {
                        runCatching { ServerCredentials.open(currentEndpoint, it) }.getOrNull()
                    }
                }
                // A stored credential that cannot be opened stops the send; with no stored
                // credential the request goes out without authorization.
                if (credential != null && authorization == null) {
                    needsAuthentication = true
                    message = "登録した認証情報を読み出せませんでした。「設定」で登録し直してください。"
                    return@launch
                }
                val status = withContext(Dispatchers.IO) {
                    post(destination, body, authorization)
                }
                when {
                    // Each status counts as success only for its own mode: 204 for an overwrite,
                    // 201 for a new memo. Any other pairing ends in the else branch.
                    status == 204 && overwriteSource != null -> {
                        // The memo stays on screen and its source gets the revision computed from
                        // the body just sent, so a later overwrite refers to the version now on
                        // the server.
                        val revision = fileRevision(
                            body.toByteArray(Charsets.UTF_8)
                        )
                        change(
                            snapshot.copy(
                                source = overwriteSource.copy(
                                    revision = revision,
                                    sentAt = sentAt
                                )
                            )
                        )
                        discardOpen = false
                        message = "元のメモを上書きしました。"
                        refreshHistory()
                    }
                    status == 201 && overwriteSource == null -> {
                        // Only a new memo is archived locally and replaced by a blank one; an
                        // overwrite keeps the current memo.
                        archiveAndReset(snapshot, sentAt)
                        discardOpen = false
                        message = "送信し、白紙に戻しました。"
                    }
                    status == 401 -> {
                        needsAuthentication = true
                        message = if (authorization == null) {
                            "「設定」でサーバの認証情報を登録してください。"
                        } else {
                            "サーバが認証を拒否しました。「設定」で認証情報を確認してください。"
                        }
                    }
                    status == 409 && overwriteSource != null -> {
                        overwriteConflict = true
                        message = "サーバの元のメモが変更されています。検索で更新して内容を確認してください。今のメモは残っています。"
                    }
                    status == 404 && overwriteSource != null -> {
                        overwriteConflict = true
                        message = "上書き先が見つかりません。今のメモは残っています。"
                    }
                    status == 200 && overwriteSource != null -> {
                        overwriteConflict = true
                        message = "サーバの履歴CGIが上書きに対応していません。今のメモは残っています。"
                    }
                    // A null status from post means no HTTP status came back; the memo is kept, as
                    // it is for every branch except the two successes.
                    status == null -> {
                        message = "送信結果を確認できませんでした。メモは残っています。"
                    }
                    else -> {
                        message = "受付を確認できませんでした（HTTP $status）。メモは残っています。"
                    }
                }
            } finally {
                // Runs on every path, including the early return for an unreadable credential, so
                // sending never stays true.
                sending = false
            }
        }
    }

    private fun archiveAndReset(original: Memo, sentAt: String) {
        // Rows without content are dropped from the archived copy, matching what payload sent.
        val archived = original.copy(
            rows = original.rows.filter { it.hasContent }
        )
        val entry = ArchivedMemo(UUID.randomUUID().toString(), sentAt, archived)
        // The newest entry goes first in the list.
        val updated = listOf(entry) + history
        val blank = Memo()
        // History and the blank draft are written in one edit, so they are stored together.
        preferences.edit()
            .putString("history", encodeHistory(updated))
            .putString("draft", encode(blank).toString())
            .apply()
        history = updated
        memo = blank
    }

    fun removeLocalHistory(id: String) {
        val updated = history.filterNot { it.id == id }
        // An id that is not present causes no write and no state change.
        if (updated.size == history.size) return
        preferences.edit().putString("history", encodeHistory(updated)).apply()
        history = updated
    }

    private fun change(value: Memo) {
        memo = value
        // apply writes in the background; the in-memory memo is updated first and is what the UI
        // reads.
        preferences.edit().putString("draft", encode(value).toString()).apply()
    }

    private fun loadDraft(): Memo {
        // With no stored draft, firstMemo supplies the start; a stored draft that fails to parse
        // becomes an empty Memo instead.
        val stored = preferences.getString("draft", null) ?: return firstMemo()
        return runCatching { decode(JSONObject(stored)).let { it.copy(rows = padRows(it.rows)) } }
            .getOrElse { Memo() }
    }

    private fun loadHistory(): List<ArchivedMemo> {
        val stored = preferences.getString("history", null) ?: return emptyList()
        // One malformed entry makes the whole history load as an empty list.
        return runCatching {
            val array = JSONArray(stored)
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                ArchivedMemo(
                    id = item.getString("id"),
                    sentAt = item.getString("sentAt"),
                    memo = decode(item.getJSONObject("memo"))
                )
            }
        }.getOrDefault(emptyList())
    }

    private fun payload(value: Memo): JSONObject? {
        // Only rows with content are sent, so blank rows left by padding never reach the server.
        val rows = value.rows.filter { it.hasContent }
        if (rows.isEmpty()) {
            message = "項目を一つ以上入力してください。"
            return null
        }
        // A blank amount is allowed and omitted; a non-blank one that parseAmount cannot read
        // blocks the send.
        if (rows.any { it.amount.isNotBlank() && parseAmount(it.amount) == null }) {
            message = "金額欄は整数で入力してください。"
            return null
        }
        val rowsJson = JSONArray()
        rows.forEach { row ->
            val item = JSONObject().put("text", row.text).put("checked", row.checked)
            parseAmount(row.amount)?.let { item.put("amount", it) }
            rowsJson.put(item)
        }
        return JSONObject()
            .put("title", value.title.trim().takeIf { it.isNotEmpty() } ?: JSONObject.NULL)
            .put("date", value.date.takeIf { it.isNotEmpty() } ?: JSONObject.NULL)
            .put("items", rowsJson)
    }
}
