/*
 * Runs PlatformUtils web requests and downloads against a JDK HttpServer on a free port of
 * 127.0.0.1. The routes map gives each path a canned status, body and headers, and seen records
 * the headers and body of each request. Async calls return Futures: finish waits for one, then
 * processAsyncResults hands the queued callbacks to the engine, and callbacks() reads them back by
 * request type. The "/slow" route blocks on a latch, which lets a test hold a request in flight
 * while another completes or is cancelled. setUp points the crash-report DSN at the same server
 * before the game starts.
 */
package com.quaratra.griffin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.quaratra.futurama.GameStart;
import com.quaratra.futurama.StartTest;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The engine's web requests and downloads, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class WebRequestTest {
    private HttpServer server;
    private String base;
    /** path -> {status, body, header name, header value, ...}; "/slow" waits for release. */
    private final Map<String, Object[]> routes = new ConcurrentHashMap<String, Object[]>();
    /** path -> {request headers, request body} */
    private final Map<String, Object[]> seen = new ConcurrentHashMap<String, Object[]>();
    /**
     * Counted down by a test or by tearDown; until then each /slow handler waits, at most ten
     * seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Two counts, because the cancel test sends two requests to /slow and waits until both have
     * arrived.
     */
    private final CountDownLatch slowArrived = new CountDownLatch(2);
    private final CountDownLatch slowAnswered = new CountDownLatch(2);
    private File dir;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        // A cached pool keeps a blocked /slow handler from delaying other routes.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Errors (failed requests, billing at start) are reported to the crash server: keep them here too.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("sentryDSN", base.replace("//", "//k:s@") + "/1").commit();
        GameStart.startGame();
        dir = RuntimeEnvironment.getApplication().getCacheDir();
    }

    @After
    public void tearDown() {
        // Frees any /slow handler still waiting before the server is stopped.
        release.countDown();
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Reads the whole request body before answering; a later request to the same path replaces
        // the earlier record.
        seen.put(path, new Object[] {exchange.getRequestHeaders(), new String(exchange.getRequestBody().readAllBytes(), "UTF-8")});
        if (path.equals("/slow")) {
            slowArrived.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        // Unknown paths get a 404 with an empty body.
        Object[] route = routes.getOrDefault(path, new Object[] {404, new byte[0]});
        // Entries from index 2 on are header name and value pairs.
        for (int i = 2; i < route.length; i += 2) {
            exchange.getResponseHeaders().add((String) route[i], (String) route[i + 1]);
        }
        byte[] body = (byte[]) route[1];
        // HttpServer treats length -1 as no body and 0 as chunked, so an empty body must be sent
        // as -1.
        exchange.sendResponseHeaders((Integer) route[0], body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
        // Counted only after close, so awaiting this latch means the response has been fully sent.
        if (path.equals("/slow")) {
            slowAnswered.countDown();
        }
    }

    /** The engine's doCallback lines of a request type, without "Type.doCallback(callback=". */
    private static List<String> callbacks(String type) {
        // Keeps only this type's callback lines and strips the prefix, leaving the callback id and
        // result fields.
        String prefix = type + ".doCallback(callback=";
        return StartTest.engineLines().stream().filter(line -> line.startsWith(prefix))
                .map(line -> line.substring(prefix.length())).collect(Collectors.toList());
    }

    private static void finish(Future<?> future) throws Exception {
        // Bounds the wait at 20 seconds, then delivers whatever results the finished task queued
        // to the engine on this thread.
        future.get(20, TimeUnit.SECONDS);
        PlatformUtils.processAsyncResults();
    }

    /** Downloads the route name into a file of that name in dir. */
    private void download(String name, long callback) throws Exception {
        finish(PlatformUtils.downloadUrlAsync(base + "/" + name, new File(dir, name).getPath(), callback));
    }

    /** A port on 127.0.0.1 where nothing listens. */
    static int closedPort() throws IOException {
        // Binds a free port and closes it at once, leaving a port where nothing listens.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        socket.close();
        return socket.getLocalPort();
    }

    private static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the gzip trailer; without it the bytes would be incomplete.
        GZIPOutputStream out = new GZIPOutputStream(bytes);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return bytes.toByteArray();
    }

    private static String md5(byte[] data) throws Exception {
        // Signum 1 keeps the digest positive, and %032x pads with leading zeros to the full 32 hex
        // digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    @Test
    public void asyncRequestPostsAndCallsBackOnceAfterItEnds() throws Exception {
        routes.put("/rpc", new Object[] {200, gzip("hello engine"), "Content-Encoding", "gzip", "x-tc-digest", "d1g3st"});
        routes.put("/slow", new Object[] {200, "late".getBytes("UTF-8")});

        // The slow request is started first and held at the server while the second completes.
        Future<?> slow = PlatformUtils.webRequestAsync(base + "/slow", "a=1", "rpcB", 8, 4);
        finish(PlatformUtils.webRequestAsync(base + "/rpc", "a=1&b=2", "rpcA", 7, 3));

        Headers headers = (Headers) seen.get("/rpc")[0];
        assertEquals("a=1&b=2", seen.get("/rpc")[1]);
        assertEquals("application/x-www-form-urlencoded", headers.getFirst("Content-Type"));
        assertEquals("gzip", headers.getFirst("Accept-Encoding"));
        assertEquals(PlatformUtils.getUserAgent(), headers.getFirst("User-Agent"));
        assertEquals("rpcA", headers.getFirst("RPC"));
        // the running request waits for a later pass
        String first = "7, requestId=3, success=true, statusCode=200, body=hello engine, checksum=d1g3st)";
        // Only the finished request has called back; the held one adds nothing yet.
        assertEquals(Arrays.asList(first), callbacks("WebRequest"));

        release.countDown();
        finish(slow);
        PlatformUtils.processAsyncResults();
        // The held request calls back after release, with an empty checksum because its route
        // sends no digest header.
        assertEquals(Arrays.asList(first, "8, requestId=4, success=true, statusCode=200, body=late, checksum=)"), callbacks("WebRequest"));
    }

    @Test
    public void failedRequestsCallBackUnsuccessful() throws Exception {
        routes.put("/busy", new Object[] {503, "try later".getBytes("UTF-8")});

        finish(PlatformUtils.webRequestAsync(base + "/busy", "", "rpc", 1, 1));
        finish(PlatformUtils.webRequestAsync("http://127.0.0.1:" + closedPort() + "/x", "", "rpc", 2, 2));

        // A 503 is unsuccessful but keeps its status and body; a refused connection reports status
        // 0 and a null body.
        assertEquals(Arrays.asList("1, requestId=1, success=false, statusCode=503, body=try later, checksum=)",
                "2, requestId=2, success=false, statusCode=0, body=null, checksum=)"), callbacks("WebRequest"));
    }

    @Test
    public void syncRequestReturnsTheBodyOrNothing() throws Exception {
        routes.put("/rpc", new Object[] {200, gzip("sync body"), "Content-Encoding", "gzip"});

        assertEquals("sync body", new String(PlatformUtils.webRequestSync(base + "/rpc", "q=1", "rpc"), "UTF-8"));
        // On connection failure the synchronous call returns an empty array rather than null.
        assertArrayEquals(new byte[0], PlatformUtils.webRequestSync("http://127.0.0.1:" + closedPort() + "/x", "q=1", "rpc"));
    }

    @Test
    public void cancelledRequestsNeverCallBack() throws Exception {
        routes.put("/slow", new Object[] {200, "late".getBytes("UTF-8")});

        Future<?> request = PlatformUtils.webRequestAsync(base + "/slow", "", "rpc", 1, 1);
        Future<?> download = PlatformUtils.downloadUrlAsync(base + "/slow", new File(dir, "slow").getPath(), 2);
        // Waits until both requests are at the server, so the cancellations below hit requests
        // already in flight.
        assertTrue(slowArrived.await(10, TimeUnit.SECONDS));
        PlatformUtils.cancelAsyncWebRequest(request);
        PlatformUtils.cancelAsyncDownload(download);
        release.countDown();
        assertTrue(slowAnswered.await(10, TimeUnit.SECONDS));
        // Gives the workers time to queue anything after the responses, so the empty callback
        // lists mean nothing was queued.
        Thread.sleep(300);
        PlatformUtils.processAsyncResults();

        assertEquals(Collections.emptyList(), callbacks("WebRequest"));
        assertEquals(Collections.emptyList(), callbacks("DownloaderRequest"));
    }

    @Test
    public void downloadLandsWholeAtItsPathOrFails() throws Exception {
        byte[] content = new byte[100000];
        // A fixed seed makes the 100000 random bytes the same on every run.
        new Random(1).nextBytes(content);
        routes.put("/file", new Object[] {200, content});
        routes.put("/empty", new Object[] {200, new byte[0]});

        download("file", 1);
        download("gone", 2);
        download("empty", 3);

        assertArrayEquals(content, Files.readAllBytes(new File(dir, "file").toPath()));
        // Only the successful download leaves a file; the 404 and the empty body leave nothing in
        // the directory.
        assertEquals(Arrays.asList("file"), Arrays.asList(dir.list()));
        // An empty body fails with status -1 and a message naming the target path.
        assertEquals(Arrays.asList("1, success=true, statusCode=200, errorMessage=)", "2, success=false, statusCode=404, errorMessage=)",
                "3, success=false, statusCode=-1, errorMessage=Downloaded empty file: " + dir + "/empty)"), callbacks("DownloaderRequest"));
    }

    @Test
    public void etagsAreCheckedWhenValidationIsOn() throws Exception {
        PlatformUtils.setBooleanPreference("validate_etags", true);
        byte[] content = "checked content".getBytes("UTF-8");
        // The ETag is the quoted hex md5 of the content.
        routes.put("/single", new Object[] {200, content, "ETag", "\"" + md5(content) + "\""});
        // This ETag is the hex md5 of the content's binary md5 digest, with a "-1" suffix;
        // downloads accept this form as well.
        routes.put("/multi", new Object[] {200, content, "ETag", "\"" + md5(MessageDigest.getInstance("MD5").digest(content)) + "-1\""});
        routes.put("/bad", new Object[] {200, content, "ETag", "\"" + md5("other".getBytes("UTF-8")) + "\""});

        download("single", 1);
        download("multi", 2);
        download("bad", 3);

        assertEquals(Arrays.asList("1, success=true, statusCode=200, errorMessage=)", "2, success=true, statusCode=200, errorMessage=)",
                "3, success=false, statusCode=-1, errorMessage=Downloaded file does not match source: " + dir + "/bad)"),
                callbacks("DownloaderRequest"));
        assertArrayEquals(content, Files.readAllBytes(new File(dir, "multi").toPath()));
        // A file that fails the ETag check is deleted after the failure is reported.
        assertFalse(new File(dir, "bad").exists());
    }
}
