package com.quaratra.griffin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.quaratra.futurama.GameStart;
import com.quaratra.futurama.StartTest;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Crash and error reports reach a Sentry store endpoint on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class NativeCrashReporterTest {
    private HttpServer server;
    /** Each request: path, X-Sentry-Auth, Content-Type, body. */
    private final BlockingQueue<String[]> received = new LinkedBlockingQueue<String[]>();
    private File tombstone;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(new String[] {exchange.getRequestURI().getPath(), exchange.getRequestHeaders().getFirst("X-Sentry-Auth"),
                    exchange.getRequestHeaders().getFirst("Content-Type"), new String(exchange.getRequestBody().readAllBytes(), "UTF-8")});
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        setDsn("sentryDSN", "http://pub:sec@127.0.0.1:" + server.getAddress().getPort() + "/11");
        setDsn("sentryContentDSN", "http://cpub:csec@127.0.0.1:" + server.getAddress().getPort() + "/12");
        tombstone = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName() + "/TOMBSTONE");
        tombstone.getParentFile().mkdirs();
    }

    @After
    public void tearDown() {
        System.clearProperty("GameEngine.sentryMessage");
        server.stop(0);
    }

    private static void setDsn(String key, String dsn) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, dsn).commit();
    }

    /** The first event received whose message starts so (others, e.g. billing's, are skipped), checked
     * to be at the store path of the project with its keys. */
    private JSONObject event(String messageStart, String project, String key, String secret) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        String[] request;
        while ((request = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            JSONObject event = new JSONObject(request[3]);
            if (event.getString("message").startsWith(messageStart)) {
                assertEquals("/api/" + project + "/store/", request[0]);
                assertTrue(request[1], request[1].contains("sentry_key=" + key + ",") && request[1].endsWith("sentry_secret=" + secret));
                assertEquals("application/json", request[2]);
                return event;
            }
        }
        throw new AssertionError("no event \"" + messageStart + "\" reached the server");
    }

    @Test
    public void tombstoneOfACrashedRunIsSentOnceAtStart() throws Exception {
        String crash = "*** *** *** crash\nsignal 11 (SIGSEGV) in libgame.so\nbacktrace:\nhash: 4f2a9c\n";
        FileWriter writer = new FileWriter(tombstone);
        writer.write(crash);
        writer.close();

        GameStart.startGame();

        assertEquals(new File(PlatformUtils.getStorageDir() + "/TOMBSTONE"), tombstone);
        JSONObject event = event("TOMBSTONE: ", "11", "pub", "sec");
        assertEquals("error", event.getString("level"));
        assertEquals("TOMBSTONE: " + crash, event.getString("message"));
        assertEquals("signal 11 (SIGSEGV) in libgame.so -- 4f2a9c", event.getJSONObject("tags").getString("culprit"));
        assertEquals("4f2a9c", event.getJSONObject("tags").getString("hash"));
        assertFalse(tombstone.exists());
        List<String> lines = StartTest.engineLines();
        assertTrue(lines.indexOf("PlatformUtils.setReadyToSendSentryMessages()") < lines.indexOf("PlatformUtils.createSentryMessage(TOMBSTONE: " + crash + ")"));
    }

    @Test
    public void emptyOrUnreadableTombstoneIsReportedAndDeleted() throws Exception {
        tombstone.createNewFile();
        GameStart.startGame();

        event("Tombstone existed, but failed to read it", "11", "pub", "sec");
        assertFalse(tombstone.exists());

        tombstone.mkdir(); // a directory cannot be read as a file
        NativeCrashReporter.init();

        JSONObject event = event("TOMBSTONE: ~~~ Reporting error ~~~\nTombstone existed, but failed to read it\n", "11", "pub", "sec");
        assertEquals("Tombstone existed, but failed to read it", event.getJSONObject("tags").getString("culprit"));
        assertFalse(tombstone.exists());
    }

    @Test
    public void loggedErrorsCarryTheEngineDataAndTheException() throws Exception {
        GameStart.startGame();
        System.setProperty("GameEngine.sentryMessage", "{\"tags\":{\"level\":\"7\"},\"extra\":{\"player\":\"p1\"}}");

        Exception failure = new IllegalStateException("bad state");
        PlatformUtils.logException(failure, "saving failed");
        NativeCrashReporter.log("content missing", true);

        JSONObject event = event("saving failed", "11", "pub", "sec");
        assertEquals("error", event.getString("level"));
        assertEquals("7", event.getJSONObject("tags").getString("level"));
        assertEquals("p1", event.getJSONObject("extra").getString("player"));
        JSONObject exception = event.getJSONObject("exception").getJSONArray("values").getJSONObject(0);
        assertEquals("java.lang.IllegalStateException", exception.getString("type"));
        assertEquals("bad state", exception.getString("value"));
        JSONArray frames = exception.getJSONObject("stacktrace").getJSONArray("frames");
        assertEquals("loggedErrorsCarryTheEngineDataAndTheException", frames.getJSONObject(frames.length() - 1).getString("function"));

        assertEquals("warning", event("content missing", "12", "cpub", "csec").getString("level"));

        // the engine's throttle answers "": nothing is sent
        System.setProperty("GameEngine.sentryMessage", "");
        NativeCrashReporter.log("throttled", new RuntimeException());
        System.clearProperty("GameEngine.sentryMessage");
        NativeCrashReporter.log("sent", false);
        assertTrue(StartTest.engineLines().contains("PlatformUtils.createSentryMessage(throttled)"));
        assertEquals("sent", event("", "11", "pub", "sec").getString("message"));
    }

    @Test
    public void unreachableServerIsLoggedNotThrown() throws Exception {
        GameStart.startGame();
        setDsn("sentryDSN", "http://pub:sec@127.0.0.1:" + WebRequestTest.closedPort() + "/11");

        NativeCrashReporter.log("nobody listens", new RuntimeException("x"));

        for (int i = 0; i < 200 && ShadowLog.getLogsForTag("Sentry").stream().noneMatch(l -> l.msg.startsWith("Could not send event")); i++) {
            Thread.sleep(50);
        }
        assertTrue(ShadowLog.getLogsForTag("Sentry").stream().anyMatch(l -> l.msg.startsWith("Could not send event to Sentry: java.net.ConnectException")));
    }
}
