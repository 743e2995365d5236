/*
 * Serves cached media files to local clients over plain HTTP on the loopback interface. start
 * binds a socket and runs an accept loop on its own thread, and that loop hands each connection to
 * a worker pool. The worker parses the request line and the Range header, maps the path to a
 * cached blob and answers with headers plus a whole or partial body. Only start and stop take the
 * lock. port is volatile so that urlFor and statsLine can read it from other threads.
 */
package com.quatara.display

import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * Tiny loopback-only HTTP/1.1 file server for the media cache, backed by
 * hand-rolled sockets.
 *
 * Properties:
 *  - Binds the loopback address only, so it is not reachable from another device.
 *  - `Accept-Ranges: bytes` + `Content-Range` on partial responses. Single-range
 *    `bytes=start-end` and suffix `bytes=-N` requests are supported.
 *  - 64KB-buffer streamed body.
 *  - Only `/m/<32-hex>.<ext>` paths are served. Anything else gets a 404.
 *  - Atomic request and byte counters, reported by [statsLine].
 */
class LocalMediaServer(private val cacheDir: File) {

    companion object {
        private const val TAG = "QuataraMediaServer"
        /**
         * Group 1 is the 32-character lowercase hex cache key and group 2 is a 1 to 5 character
         * lowercase extension. The anchors reject any extra characters, so an uppercase extension
         * fails the match.
         */
        private val NAME_RE = Regex("^([a-f0-9]{32})\\.([a-z0-9]{1,5})$")
        // Map file extension → Content-Type. Blobs are stored as <name>.bin,
        // so the type is taken from the extension in the requested URL;
        // unknown extensions are served as application/octet-stream.
        private val MIME_BY_EXT = mapOf(
            "mp4" to "video/mp4",
            "m4v" to "video/mp4",
            "webm" to "video/webm",
            "mov" to "video/quicktime",
            "mkv" to "video/x-matroska",
            "jpg" to "image/jpeg",
            "jpeg" to "image/jpeg",
            "png" to "image/png",
            "gif" to "image/gif",
            "webp" to "image/webp",
        )

        /**
         * Daemon threads do not keep the process alive once other non-daemon threads finish.
         */
        @JvmStatic
        fun newAcceptThread(r: Runnable): Thread = Thread(r, "quatara-media-accept").apply { isDaemon = true }

        @JvmStatic
        fun newClientThread(r: Runnable): Thread = Thread(r, "quatara-media-client").apply { isDaemon = true }
    }

    // Daemon executors: a single-thread accept loop plus a small fixed pool
    // for client sockets.
    private val acceptExecutor = Executors.newSingleThreadExecutor(MediaThreadFactory(0))
    /**
     * With eight workers, at most eight connections are served at once. Further accepted sockets
     * wait in the pool's queue, and the 15 s read timeout applies only once a worker picks them
     * up.
     */
    private val clientExecutor = Executors.newFixedThreadPool(8, MediaThreadFactory(1))

    @Volatile var port: Int = 0
        private set

    private var serverSocket: ServerSocket? = null

    private val requests = AtomicLong(0)
    private val bytesOut = AtomicLong(0)

    @Synchronized
    fun start() {
        // Makes a second start a no-op while a socket is open.
        if (serverSocket != null) return
        try {
            // Port 0 lets the OS pick a free ephemeral port, which is then published through port.
            // The backlog is 8 pending connections.
            val ss = ServerSocket(0, 8, InetAddress.getLoopbackAddress())
            serverSocket = ss
            port = ss.localPort
            acceptExecutor.execute { acceptLoop(ss) }
        } catch (e: Exception) {
            Log.e(TAG, "failed to start", e)
            // Resets state so that statsLine reports "srv off" and a later start can retry.
            serverSocket = null
            port = 0
        }
    }

    @Synchronized
    fun stop() {
        // Closing the socket makes the blocked accept() throw. The accept loop then sees isClosed
        // and exits without logging.
        try { serverSocket?.close() } catch (_: Exception) {}
        serverSocket = null
        port = 0
    }

    fun urlFor(fileName: String, ext: String): String {
        val id = fileName.trim()
        // An empty extension becomes "bin", which is absent from MIME_BY_EXT, so it is served as
        // application/octet-stream. The id is not checked here, and handle returns 404 unless it
        // is 32 lowercase hex characters.
        val e = ext.ifEmpty { "bin" }
        return "http://127.0.0.1:$port/m/$id.$e"
    }

    /**
     * Uses integer division, so 3,500,000 bytes shows as "3 MB out".
     */
    fun statsLine(): String =
        if (port == 0) "srv off"
        else "srv :$port, ${requests.get()} req, ${bytesOut.get() / 1_048_576} MB out"

    private fun acceptLoop(ss: ServerSocket) {
        while (!ss.isClosed) {
            try {
                val client = ss.accept()
                clientExecutor.execute { handle(client) }
            } catch (e: Exception) {
                if (!ss.isClosed) Log.w(TAG, "accept error", e)
            }
        }
    }

    private fun handle(client: Socket) {
        try {
            // A client that sends nothing for 15 s gets a SocketTimeoutException. The catch below
            // swallows it and the socket is closed.
            client.soTimeout = 15_000
            client.tcpNoDelay = true
            val reader = BufferedReader(
                InputStreamReader(client.getInputStream(), Charsets.ISO_8859_1)
            )
            val out = client.getOutputStream()

            // A connection that closes before sending a line gets no response and is not counted.
            val req = reader.readLine() ?: return
            val parts = req.split(" ")
            if (parts.size < 2) {
                writeStatus(out, 400, "Bad Request"); return
            }
            val method = parts[0]
            val rawPath = parts[1]

            // Read headers (we only care about Range).
            var rangeHeader: String? = null
            while (true) {
                val line = reader.readLine()
                // Header reading stops at the blank line that ends the headers, or at EOF. If
                // Range repeats, the last one wins.
                if (line.isNullOrEmpty()) break
                val idx = line.indexOf(':')
                if (idx > 0 && line.substring(0, idx).equals("Range", ignoreCase = true)) {
                    rangeHeader = line.substring(idx + 1).trim()
                }
            }

            // Counted only after a full header block, so 405 and 404 replies are included but 400
            // replies are not.
            requests.incrementAndGet()

            if (method != "GET" && method != "HEAD") {
                writeStatus(out, 405, "Method Not Allowed"); return
            }
            if (!rawPath.startsWith("/m/")) {
                writeStatus(out, 404, "Not Found"); return
            }
            val q = rawPath.indexOf('?')
            // Skips the "/m/" prefix and drops any query string before matching the name.
            val nameAndExt = if (q >= 0) rawPath.substring(3, q) else rawPath.substring(3)
            val m = NAME_RE.find(nameAndExt)
            if (m == null) {
                writeStatus(out, 404, "Not Found"); return
            }
            val key = m.groupValues[1]
            val ext = m.groupValues[2]
            // The blob is always looked up as <key>.bin. The URL extension only chooses the
            // Content-Type.
            val cached = File(cacheDir, "$key.bin")
            // A zero-length file is treated as missing, which also keeps total - 1 from going
            // negative below.
            if (!cached.exists() || cached.length() == 0L) {
                writeStatus(out, 404, "Not Found"); return
            }

            // Touch mtime to mark the file as recently used.
            cached.setLastModified(System.currentTimeMillis())

            val mime = MIME_BY_EXT[ext.lowercase()] ?: "application/octet-stream"
            val total = cached.length()

            // Parse Range. Two forms only:
            //   bytes=START-END   (inclusive; END may be blank)
            //   bytes=-N          (last N bytes)
            // Anything the patterns don't match is ignored and the full file
            // is served with 200.
            var rangeStart = 0L
            var rangeEnd = total - 1L
            var status = 200
            var statusText = "OK"
            val rangeMatch = rangeHeader?.let { Regex("bytes=(\\d+)-(\\d*)").find(it) }
            val suffixMatch = rangeHeader?.let { Regex("bytes=-(\\d+)").find(it) }
            // Suffix form, with total = 1000. "bytes=-200" serves bytes 800 to 999, and
            // "bytes=-5000" is clamped to the whole file, 0 to 999.
            if (suffixMatch != null) {
                val n = suffixMatch.groupValues[1].toLong().coerceAtMost(total)
                rangeStart = total - n
                rangeEnd = total - 1
                status = 206; statusText = "Partial Content"
            } else if (rangeMatch != null) {
                rangeStart = rangeMatch.groupValues[1].toLong()
                val endStr = rangeMatch.groupValues[2]
                // With total = 1000, "bytes=100-" gives end 999 and "bytes=900-5000" clamps the
                // end to 999.
                rangeEnd = endStr.toLongOrNull()?.coerceAtMost(total - 1) ?: (total - 1)
                // With total = 1000, "bytes=1000-" or "bytes=500-400" gets a 416 that reports the
                // full size.
                if (rangeStart >= total || rangeStart > rangeEnd) {
                    val headers = "HTTP/1.1 416 Range Not Satisfiable\r\n" +
                        "Content-Range: bytes */$total\r\n" +
                        "Content-Length: 0\r\n" +
                        "Connection: close\r\n\r\n"
                    out.write(headers.toByteArray(Charsets.UTF_8))
                    out.flush()
                    return
                }
                status = 206; statusText = "Partial Content"
            }
            // Inclusive bounds, so bytes 100 to 999 give a body of 900.
            val bodyLen = rangeEnd - rangeStart + 1

            writeHeaders(out, status, statusText, mime, bodyLen,
                contentRange = if (status == 206) "bytes $rangeStart-$rangeEnd/$total" else null,
                total = total)

            // HEAD gets the same headers, including Content-Length, but no body.
            if (method == "GET") {
                streamFile(out, cached, rangeStart, bodyLen)
            }
            out.flush()
        } catch (e: Exception) {
            // Most common path: socket gets closed by the browser mid-stream
            // when the user scrubs. Don't log — it's not actionable.
        } finally {
            try { client.close() } catch (_: Exception) {}
        }
    }

    private fun streamFile(out: OutputStream, file: File, offset: Long, length: Long) {
        FileInputStream(file).use { fis ->
            var skipped = 0L
            // skip may move fewer bytes than asked, so it repeats until the offset is reached or
            // no progress is made.
            while (skipped < offset) {
                val s = fis.skip(offset - skipped)
                if (s <= 0) break
                skipped += s
            }
            val buf = ByteArray(64 * 1024)
            var remaining = length
            // Reads at most 64 KB per pass and never past the requested length. It stops early at
            // EOF, for example if the file shrank after its length was read.
            while (remaining > 0) {
                val want = minOf(buf.size.toLong(), remaining).toInt()
                val n = fis.read(buf, 0, want)
                if (n <= 0) break
                out.write(buf, 0, n)
                // Counts only bytes actually written to the socket, so an aborted stream adds just
                // its partial output.
                bytesOut.addAndGet(n.toLong())
                remaining -= n
            }
        }
    }

    private fun writeHeaders(
        out: OutputStream,
        status: Int,
        statusText: String,
        mime: String,
        contentLength: Long,
        contentRange: String?,
        total: Long,
    ) {
        val sb = StringBuilder()
        sb.append("HTTP/1.1 ").append(status).append(' ').append(statusText).append("\r\n")
        sb.append("Content-Type: ").append(mime).append("\r\n")
        sb.append("Content-Length: ").append(contentLength).append("\r\n")
        sb.append("Accept-Ranges: bytes\r\n")
        if (contentRange != null) sb.append("Content-Range: ").append(contentRange).append("\r\n")
        sb.append("Cache-Control: no-store\r\n")
        // Every response closes the connection, so each socket carries exactly one request.
        sb.append("Connection: close\r\n\r\n")
        out.write(sb.toString().toByteArray(Charsets.UTF_8))
    }

    private fun writeStatus(out: OutputStream, status: Int, text: String) {
        // Write failures are ignored because the caller returns right away and the finally block
        // closes the socket.
        try {
            val msg = "HTTP/1.1 $status $text\r\n" +
                "Content-Length: 0\r\n" +
                "Connection: close\r\n\r\n"
            out.write(msg.toByteArray(Charsets.UTF_8))
            out.flush()
        } catch (_: Exception) {}
    }
}
