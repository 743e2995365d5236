package com.quatara.display

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * MediaCache — temporary LRU disk cache for AWS S3 media, served through a
 * local media server.
 *
 * How it works:
 *   1. A URL that is not cached yet resolves to "" so the caller plays it
 *      straight from origin.
 *   2. The first time such a URL is seen, a background download is queued.
 *      While that download is in progress, playback continues direct
 *      from origin.
 *   3. Once a full copy is on local storage, the URL resolves to the local
 *      server's URL for the cached file.
 *   4. The cache never grows past MAX_CACHE_BYTES — oldest entries (by
 *      last-access time) are evicted first whenever a download would exceed
 *      the budget.
 *
 * All network I/O happens on a dedicated background thread.
 */
object MediaCache {

    private const val TAG = "QuataraMediaCache"

    /** Hard cap for the whole temporary cache — evicts oldest on overflow. */
    private const val MAX_CACHE_BYTES: Long = 500L * 1024 * 1024   // 500 MB

    /** Never even attempt to cache anything larger than this. */
    private const val MAX_FILE_BYTES: Long = 150L * 1024 * 1024    // 150 MB per file
    
    /** Matches AWS S3 hosts — other hosts are never cached. */
    private val S3_HOST = Regex(
        "(^|\\.)s3[.-][a-z0-9-]*\\.?amazonaws\\.com$|^s3\\.amazonaws\\.com$",
        RegexOption.IGNORE_CASE
    )
    /**
     * Tested against uri.path only, so a presigned query string never affects the match.
     */
    private val MEDIA_EXT = Regex("\\.(mp4|m4v|webm|mov|mkv|jpg|jpeg|png|gif|webp)$", RegexOption.IGNORE_CASE)

    private lateinit var cacheDir: File
    private var server: LocalMediaServer? = null
    @Volatile private var initialized = false

    private val downloadExecutor: ExecutorService =
        Executors.newSingleThreadExecutor(MediaThreadFactory(2))

    @JvmStatic
    fun newDownloadThread(runnable: Runnable): Thread =
            Thread(runnable, "quatara-media-dl").apply {
                isDaemon = true
                priority = Thread.MIN_PRIORITY
            }

    /**
     * Keys (MD5 of host + path, stable per URL) currently being downloaded,
     * so a single URL is never queued twice.
     */
    private val inflight = ConcurrentHashMap.newKeySet<String>()

    /** Initialize lazily — starts the local HTTP media server. Safe
     *  to call many times. */
    fun init(context: Context) {
        // The volatile flag plus the second check inside the lock start the server only once, and
        // make cacheDir and server visible to threads that see initialized as true.
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            cacheDir = File(context.filesDir, "mediacache").apply { mkdirs() }
            val s = LocalMediaServer(cacheDir)
            s.start()
            server = s
            initialized = true
        }
    }

    fun resolveLocal(urlString: String): String {
        if (!initialized) return ""
        try {
            val s = server ?: return ""    // server not up → never block media from playing
            // A port of 0 is treated as no usable server, so the URL passes through.
            if (s.port == 0) return ""

            val uri = Uri.parse(urlString)
            val host = uri.host ?: return ""
            val path = uri.path ?: return ""
            
            if (!S3_HOST.containsMatchIn(host)) return ""
            if (!MEDIA_EXT.containsMatchIn(path)) return ""

            // Cached file is stored as <key>.bin; the extension is passed to the server separately
            val key = hashKey(host + path)
            // MEDIA_EXT has already matched, so this is always one of its extensions in lower
            // case.
            val ext = path.substringAfterLast('.', "").lowercase()
            val local = File(cacheDir, "$key.bin")

            // A zero-length .bin counts as not cached and triggers another download.
            return if (local.exists() && local.length() > 0) {
                // Touch the file so LRU eviction sees it as recently used
                local.setLastModified(System.currentTimeMillis())
                // The key is built from host and path without the query, so a re-signed URL for
                // the same object reuses the cached copy.
                s.urlFor(key, ext)
            } else {
                scheduleDownload(urlString, key)
                ""  // still downloading → caller plays direct from origin for now
            }
        } catch (e: Exception) {
            Log.w(TAG, "resolveLocal error — passing through", e)
            return ""
        }
    }

    private fun scheduleDownload(url: String, key: String) {
        // Don't retry a recently-failed download within FAIL_RETRY_MS (10 min)
        val lastFail = failedAt[key] ?: 0L
        // With no recorded failure, lastFail is 0 and this always passes. After a failure at time
        // t, the key is rescheduled only from t + 600000 ms.
        if (System.currentTimeMillis() - lastFail < FAIL_RETRY_MS) return
        // add() is false while the key is queued or running. downloadMedia's finally removes it
        // again.
        if (!inflight.add(key)) return  // already being downloaded
        downloadExecutor.execute { downloadMedia(key, url) }
    }

    /** Time of the last failed download per key. After a failure, the same
     *  key won't be retried for FAIL_RETRY_MS. */
    private val failedAt = ConcurrentHashMap<String, Long>()
    private const val FAIL_RETRY_MS = 10 * 60 * 1000L // 10 minutes

    /** Downloads into <key>.tmp and renames it to <key>.bin once complete.
     *  Timeouts keep a hung connection from occupying the single download
     *  thread indefinitely. */
    private fun downloadMedia(key: String, presignedUrl: String) {
        val tmp = File(cacheDir, "$key.tmp")
        val dest = File(cacheDir, "$key.bin")
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(presignedUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 30_000
                instanceFollowRedirects = true
            }

            val code = conn.responseCode
            // Non-2xx responses go to the catch and start the retry backoff.
            if (code !in 200..299) throw Exception("HTTP ${conn.responseCode}")
            // -1 when the server sends no length.
            val expected = conn.contentLengthLong
            
            if (expected > MAX_FILE_BYTES) {
                throw Exception("too large (${expected} B)")
            }
            
            // Unknown length: reserve 50 MB
            evictForSpace(if (expected > 0) expected else 50L * 1024 * 1024)
            // Writes to .tmp, so listFiles() and resolveLocal never see a partial file as a .bin.
            conn.inputStream.use { input ->
                tmp.outputStream().use { out ->
                    input.copyTo(out, 64 * 1024)
                }
            }
            // Checked only when a length was declared. Unknown-length bodies are accepted as they
            // are.
            if (expected > 0 && tmp.length() != expected) {
                throw Exception("truncated (${tmp.length()}/$expected)")
            }
            // The copy appears under the .bin name only once it is complete.
            if (!tmp.renameTo(dest)) {
                throw Exception("rename failed")
            }
            failedAt.remove(key)
        } catch (e: Exception) {
            // Removes any partial .tmp and records the time that starts the 10-minute backoff.
            tmp.delete()
            failedAt[key] = System.currentTimeMillis()
            Log.w(TAG, "download failed for $key: ${e.message} — will keep playing direct")
        } finally {
            conn?.disconnect()
            // Runs on success and failure, so the key can be scheduled again later.
            inflight.remove(key)
        }
    }

    /** Ensure there's room for newBytes under MAX_CACHE_BYTES by deleting
     *  least-recently-accessed cached files first. */
    private fun evictForSpace(newBytes: Long) {
        // Only .bin files count. An unfinished .tmp is not included.
        var used = totalBytes()
        if (used + newBytes <= MAX_CACHE_BYTES) return
        // lastModified works as the access time because resolveLocal touches a file on each hit.
        // Example: with 480 MB used and 50 MB needed, the oldest files go until used is at most
        // 450 MB.
        val lruFirst = listFiles().sortedBy { it.lastModified() }
        for (f in lruFirst) {
            if (used + newBytes <= MAX_CACHE_BYTES) break
            // Subtracted even if delete() fails.
            used -= f.length()
            f.delete()
        }
    }

    private fun hashKey(s: String): String {
        val md = MessageDigest.getInstance("MD5")
        val bytes = s.toByteArray(Charsets.UTF_8)
        val digest = md.digest(bytes)
        // Hex-encoded MD5, always 32 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    @JvmStatic
    fun isCachedFile(pathname: File): Boolean = pathname.isFile && pathname.name.endsWith(".bin")

    @JvmStatic
    fun isPartialFile(pathname: File): Boolean = pathname.name.endsWith(".tmp")

    private fun listFiles(): List<File> = cacheDir.listFiles(MediaFileFilter(0))?.toList() ?: emptyList()
    private fun totalBytes(): Long = listFiles().sumOf { it.length() }

    fun statusLine(): String {
        if (!initialized) return "not initialized"
        val files = listFiles()
        val used = totalBytes()
        val serverStats = server?.statsLine() ?: "srv off"
        // Integer division, so 1.9 MB shows as 1 MB.
        return "${files.size} files, ${used / 1048576} MB / ${MAX_CACHE_BYTES / 1048576} MB — $serverStats"
    }

    fun clear() {
        if (!initialized) return
        listFiles().forEach { it.delete() }
        cacheDir.listFiles(MediaFileFilter(1))?.forEach { it.delete() }
        failedAt.clear()
    }

    /**
     * Also clears the failure record, so the next resolveLocal can schedule a fresh download.
     */
    fun evict(urlString: String) {
        if (!initialized) return
        try {
            val uri = Uri.parse(urlString)
            val host = uri.host ?: return
            val path = uri.path ?: return
            val key = hashKey(host + path)
            File(cacheDir, "$key.bin").delete()
            File(cacheDir, "$key.tmp").delete()
            failedAt.remove(key)
        } catch (e: Exception) { }
    }
}
