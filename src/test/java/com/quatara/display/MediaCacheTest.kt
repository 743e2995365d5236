/*
 * Exercises MediaCache's background downloads against a local origin server. The first
 * resolveLocal of a media URL on an S3 host returns an empty string and starts a download, and
 * later calls return a local URL once the copy is stored. The origin counts requests and can fail,
 * send a chosen body, or declare a length without sending it. This lets the tests check a single
 * download, back-off until evict, least-recently-used eviction and the size limit. Each test
 * starts from an empty cache.
 */
package com.quatara.display

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger

/**
 * Downloads go through the JVM's HTTP proxy settings to an origin server on 127.0.0.1, so the URLs
 * keep their S3 host names and nothing leaves this machine.
 */
@RunWith(RobolectricTestRunner::class)
class MediaCacheTest {

    private val requests = AtomicInteger()
    /**
     * These are volatile because the origin's handler thread reads them while the test thread
     * changes them between requests.
     */
    @Volatile private var status = 200
    @Volatile private var body = ByteArray(0)
    @Volatile private var declaredLength = -1L
    private val origin = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            requests.incrementAndGet()
            // Each answer is held back 200 ms, so the download is still in progress while the test
            // polls resolveLocal again.
            Thread.sleep(200)
            // A declared length with no body lets a test announce a large file without sending its
            // bytes; otherwise the length is the body size.
            exchange.sendResponseHeaders(status, if (declaredLength >= 0) declaredLength else body.size.toLong())
            exchange.responseBody.use { if (declaredLength < 0) it.write(body) }
        }
    }

    @Before
    fun startOrigin() {
        origin.start()
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", origin.address.port.toString())
        MediaCache.init(app)
        MediaCache.clear()
    }

    @After
    fun stopOrigin() {
        MediaCache.clear()
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        origin.stop(0)
    }

    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to 10 s, then asserts once more so that a timeout fails the
        // test.
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(condition())
    }

    /** Lets a download that has been answered finish and record its outcome. */
    private fun settle() = Thread.sleep(300)

    private fun sparse(name: String, megabytes: Long, modified: Long) = File(mediaCacheDir(), name).apply {
        // setLength gives the file its size without writing any data, so hundreds of megabytes are
        // cheap to set up.
        RandomAccessFile(this, "rw").use { it.setLength(megabytes * 1024 * 1024) }
        setLastModified(modified)
    }

    @Test
    fun downloadsOnceThenServesLocalCopy() {
        body = ByteArray(5000) { it.toByte() }
        val url = "http://signage.s3.us-east-1.amazonaws.com/media/clip.MP4?X-Amz-Signature=a"
        // The first call only schedules the download and returns empty.
        assertEquals("", MediaCache.resolveLocal(url))
        waitUntil { MediaCache.resolveLocal(url).isNotEmpty() }
        assertEquals(1, requests.get())

        val local = MediaCache.resolveLocal(url)
        // The query is not part of the cache key, so a new signature on the same object finds the
        // same copy.
        assertEquals(local, MediaCache.resolveLocal(url.replace("Signature=a", "Signature=b")))
        val conn = URL(local).openConnection() as HttpURLConnection
        assertEquals(200, conn.responseCode)
        assertEquals("video/mp4", conn.contentType)
        assertArrayEquals(body, conn.inputStream.use { it.readBytes() })
        // 5000 bytes shows as 0 MB against the 500 MB budget.
        assertTrue(MediaCache.statusLine(), MediaCache.statusLine().startsWith("1 files, 0 MB / 500 MB — srv :"))
    }

    @Test
    fun otherHostsAndNonMediaPassThrough() {
        assertEquals("", MediaCache.resolveLocal("http://cdn.example.com/media/clip.mp4"))
        assertEquals("", MediaCache.resolveLocal("http://signage.s3.amazonaws.com/media/page.html"))
        // A host that contains s3.amazonaws.com but ends with another domain is not treated as S3.
        assertEquals("", MediaCache.resolveLocal("http://s3.amazonaws.com.example.com/media/clip.mp4"))
        settle()
        assertEquals(0, requests.get())
    }

    @Test
    fun failedDownloadBacksOffUntilEvicted() {
        status = 500
        val url = "http://signage.s3.amazonaws.com/media/broken.webm"
        assertEquals("", MediaCache.resolveLocal(url))
        waitUntil { requests.get() == 1 }
        settle()
        // After the 500 answer, further calls start no new request, as the count of 1 below shows,
        // until evict clears the failure.
        assertEquals("", MediaCache.resolveLocal(url))
        settle()
        assertEquals(1, requests.get())

        MediaCache.evict(url)
        status = 200
        body = ByteArray(10)
        MediaCache.resolveLocal(url)
        waitUntil { MediaCache.resolveLocal(url).isNotEmpty() }
        assertEquals(2, requests.get())
    }

    @Test
    fun evictsLeastRecentlyUsedToStayUnderBudget() {
        // Two 250 MB files fill the 500 MB budget, so storing the small poster must evict one, and
        // the one with the older modified time goes.
        val oldest = sparse("00000000000000000000000000000001.bin", 250, 1_000_000_000_000)
        val newer = sparse("00000000000000000000000000000002.bin", 250, 1_100_000_000_000)
        body = ByteArray(10)
        val url = "http://signage.s3.amazonaws.com/media/poster.png"
        MediaCache.resolveLocal(url)
        waitUntil { MediaCache.resolveLocal(url).isNotEmpty() }
        assertFalse(oldest.exists())
        assertTrue(newer.exists())
    }

    @Test
    fun refusesFilesOver150Megabytes() {
        val cached = sparse("00000000000000000000000000000003.bin", 400, 1_000_000_000_000)
        // One byte over 150 MB is declared, so the download is refused on its length. The cached
        // 400 MB file stays, and no new file is kept.
        declaredLength = 150L * 1024 * 1024 + 1
        val url = "http://signage.s3.amazonaws.com/media/huge.mkv"
        MediaCache.resolveLocal(url)
        waitUntil { requests.get() == 1 }
        settle()
        assertTrue(cached.exists())
        assertEquals(1, mediaCacheDir().listFiles()!!.size)
    }
}
