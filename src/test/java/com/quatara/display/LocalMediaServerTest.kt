/*
 * Talks to LocalMediaServer over raw loopback sockets, as a media player would, to pin down its
 * HTTP handling. It checks which paths are served from the cache folder, the Content-Type taken
 * from the URL's extension, byte ranges and their edge cases, and the status codes for bad
 * methods, paths and requests. It needs no Android host, so it runs as a plain JUnit test.
 */
package com.quatara.display

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.net.InetAddress
import java.net.Socket

class LocalMediaServerTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val name = "0123456789abcdef0123456789abcdef"
    private val content = ByteArray(1000) { (it % 251).toByte() }
    private val server by lazy {
        folder.newFile("$name.bin").writeBytes(content)
        LocalMediaServer(folder.root).apply { start() }
    }

    @After
    fun stop() = server.stop()

    private class Response(val status: Int, val headers: Map<String, String>, val body: ByteArray)

    /** Sends one raw request on loopback and reads the whole reply. */
    private fun send(requestLine: String, range: String? = null): Response {
        // readBytes reads until the server closes its side, so each reply must end its connection
        // before use closes the socket.
        val raw = Socket(InetAddress.getLoopbackAddress(), server.port).use { socket ->
            val head = requestLine + "\r\nHost: 127.0.0.1\r\n" + (range?.let { "Range: $it\r\n" } ?: "") + "\r\n"
            socket.getOutputStream().write(head.toByteArray())
            socket.getInputStream().readBytes()
        }
        // ISO-8859-1 maps each byte to one char, so the header end found in the text is at the
        // same offset in the raw bytes the body is cut from.
        val text = String(raw, Charsets.ISO_8859_1)
        val split = text.indexOf("\r\n\r\n")
        val lines = text.substring(0, split).split("\r\n")
        val headers = lines.drop(1).associate { it.substringBefore(':') to it.substringAfter(':').trim() }
        // The status is the second word of the status line, e.g. 206 from "HTTP/1.1 206 Partial
        // Content".
        return Response(lines[0].split(' ')[1].toInt(), headers, raw.copyOfRange(split + 4, raw.size))
    }

    @Test
    fun servesCachedFileByGetAndHeadWithTypeAndStats() {
        // urlFor builds a /m/ path from the cache name and the given extension, while the file on
        // disk keeps .bin.
        val path = server.urlFor(name, "webm").substringAfter(":${server.port}")
        assertEquals("/m/$name.webm", path)
        val get = send("GET $path HTTP/1.1")
        assertEquals(200, get.status)
        assertEquals("video/webm", get.headers["Content-Type"])
        assertArrayEquals(content, get.body)

        // The query string is ignored, and .bin falls back to application/octet-stream; HEAD sends
        // the length but no body.
        val head = send("HEAD /m/$name.bin?token=1 HTTP/1.1")
        assertEquals(200, head.status)
        assertEquals("application/octet-stream", head.headers["Content-Type"])
        assertEquals("1000", head.headers["Content-Length"])
        assertEquals(0, head.body.size)
        // Both requests are counted, and the 1000 bytes sent round down to 0 MB.
        assertEquals("srv :${server.port}, 2 req, 0 MB out", server.statsLine())
    }

    @Test
    fun servesByteRanges() {
        fun range(header: String, from: Int, to: Int) {
            val response = send("GET /m/$name.mp4 HTTP/1.1", header)
            assertEquals(206, response.status)
            assertEquals("bytes $from-$to/1000", response.headers["Content-Range"])
            assertArrayEquals(content.copyOfRange(from, to + 1), response.body)
        }
        // Traced on 1000 bytes: an open end runs to byte 999, an end past the file is cut to 999,
        // a suffix of 100 gives bytes 900-999, and a suffix longer than the file gives all of it.
        range("bytes=10-19", 10, 19)
        range("bytes=990-", 990, 999)
        range("bytes=900-5000", 900, 999)
        range("bytes=-100", 900, 999)
        range("bytes=-5000", 0, 999)

        // A start at the length and a start after the end both give 416, and the Content-Range
        // then names only the total.
        val past = send("GET /m/$name.mp4 HTTP/1.1", "bytes=1000-")
        assertEquals(416, past.status)
        assertEquals("bytes */1000", past.headers["Content-Range"])
        assertEquals(416, send("GET /m/$name.mp4 HTTP/1.1", "bytes=20-10").status)
    }

    @Test
    fun refusesOtherMethodsPathsAndRequests() {
        assertEquals(405, send("POST /m/$name.mp4 HTTP/1.1").status)
        assertEquals(404, send("GET /other/$name.mp4 HTTP/1.1").status)
        // Only a bare cache name with one extension is served; a doubled extension, a
        // parent-directory step or a name with no file all give 404.
        assertEquals(404, send("GET /m/$name.bin.mp4 HTTP/1.1").status)
        assertEquals(404, send("GET /m/../$name.mp4 HTTP/1.1").status)
        assertEquals(404, send("GET /m/fedcba9876543210fedcba9876543210.mp4 HTTP/1.1").status)
        // A request line without a path and version gives 400, and the reply still has a header
        // block that send can parse.
        assertEquals(400, send("GARBAGE").status)
    }
}
