/*
 * Shared plumbing for the Robolectric tests. A static proxy selector keeps connections on this
 * machine, and await and settle run the main looper while polling. startSdk resets the SDK's
 * singletons and starts the SDK again on the test's application, and setNetwork fakes
 * connectivity. RangeServer serves a byte array over loopback with Range support and pauses. The
 * rest make test data: seeded random bytes, an MD5 hex string, and a copy of the tiny apk
 * resource.
 */
package com.lorrelix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.lorrelix.sdk.ad.BadamAdSdk;
import com.lorrelix.sdk.ad.Utils.SwitchUtils;
import com.lorrelix.sdk.ad.manager.OVDownloadManager;
import com.lorrelix.sdk.ad.manager.PackageManager;
import com.lorrelix.sdk.statistic.BadamStatistics;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: every connection kept on this machine, waiting while the main looper
 * runs, a file server that honours Range, and the tiny apk the build makes.
 */
public final class TestSupport {

    static {
        // Hosts other than this machine's (TBS's reports among them) go to a closed loopback port.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String host = uri.getHost();
                // Only these two host spellings go direct; any other name for this machine is also
                // sent to the proxy.
                if ("127.0.0.1".equals(host) || "localhost".equals(host)) return Collections.singletonList(Proxy.NO_PROXY);
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    private TestSupport() {
    }

    /**
     * Runs the main looper until the condition holds, failing after 15 seconds. An action's answer
     * is posted just before the dispatcher lets its app go, so it waits a little more before the
     * next action for that app.
     */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs every task posted to the main looper so far; answers delivered there would
            // otherwise never run, and the condition would never change.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                sleep(50);
                return;
            }
            // The condition is checked before the deadline, so a condition met on the last pass
            // still succeeds.
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            sleep(10);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs the main looper for a while, for checks that something does not happen.
     */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Unlike await there is no condition: the looper runs for the whole time, so tasks posted
        // late in the window still run.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    public static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        // Seeded with the size, so a given size always yields the same bytes on every run.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    public static File tinyApk(File dir) throws IOException {
        File apk = new File(dir, "tiny.apk");
        // getResourceAsStream gives null if tiny.apk is missing from the test classpath, and the
        // copy then fails.
        try (InputStream in = TestSupport.class.getResourceAsStream("/tiny.apk")) {
            // Files.copy will not overwrite, so a tiny.apk already in dir throws
            // FileAlreadyExistsException; each call needs a fresh folder.
            Files.copy(in, apk.toPath());
        }
        return apk;
    }

    public static String md5(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(bytes)) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Clears the SDK's singletons, which outlive a test's application, and starts the SDK as the
     * host app does.
     */
    public static void startSdk(String key, String secret, String channel) throws Exception {
        // Each field is nulled so the next get() builds a new instance on this test's application
        // instead of keeping the last test's Context and state.
        clearStatic(BadamAdSdk.class, "sInstance");
        clearStatic(BadamAdSdk.class, "sTopActivity");
        clearStatic(PackageManager.class, "MANAGER");
        clearStatic(OVDownloadManager.class, "MANAGER");
        clearStatic(SwitchUtils.class, "sInstance");
        clearStatic(BadamStatistics.class, "instance");
        BadamAdSdk.get(RuntimeEnvironment.getApplication()).init(key, secret, channel);
    }

    public static void clearStatic(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        // setAccessible opens private fields, but a static final field still cannot be set this
        // way, so only non-final ones can be cleared.
        f.setAccessible(true);
        f.set(null, null);
    }

    public static void setNetwork(int type, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // type is a ConnectivityManager type such as TYPE_WIFI. connected sets both the detailed
        // and the plain state so they agree; the subtype is 0 and the network is always marked
        // available.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /**
     * Serves one body on loopback, honouring "Range: bytes=a-" and "bytes=a-b", in 8 KB pieces
     * with a pause before each, so that a download can be stopped midway, or ends after its action
     * has answered (an action's last status read races with a download that ends before it).
     */
    public static final class RangeServer implements AutoCloseable {
        private final HttpServer server;
        public final AtomicInteger requests = new AtomicInteger();
        /**
         * volatile because the server's thread writes these and the test thread reads them.
         */
        public volatile String lastRange;
        public volatile String lastQuery;
        public volatile String lastHeader;

        public RangeServer(final byte[] body, final long pauseMillis) throws IOException {
            // Port 0 lets the system pick a free port, which url() reads back.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                requests.incrementAndGet();
                lastQuery = exchange.getRequestURI().getQuery();
                lastHeader = exchange.getRequestHeaders().getFirst("X-Test");
                String range = exchange.getRequestHeaders().getFirst("Range");
                lastRange = range;
                int start = 0;
                int end = body.length - 1;
                if (range != null && range.startsWith("bytes=")) {
                    // split with limit -1 keeps the empty tail, so "bytes=100-" gives ["100", ""]
                    // and end stays at the last byte.
                    String[] parts = range.substring(6).split("-", -1);
                    start = Integer.parseInt(parts[0]);
                    // An end past the body is clamped: on 1000 bytes, "bytes=0-5000" serves bytes
                    // 0 to 999.
                    if (parts.length > 1 && !parts[1].isEmpty()) end = Math.min(end, Integer.parseInt(parts[1]));
                }
                // The declared length is end - start + 1, so "bytes=100-" on 1000 bytes announces
                // 900. A request with a Range header gets 206, and one without gets 200.
                exchange.sendResponseHeaders(range == null ? 200 : 206, end - start + 1);
                try (OutputStream out = exchange.getResponseBody()) {
                    // Pieces of 8192 bytes, with the last one cut to end + 1 - i: 20000 bytes from
                    // 0 go out as 8192, 8192 and 3616.
                    for (int i = start; i <= end; i += 8192) {
                        // The pause comes before every piece, the first included, so even a small
                        // body waits pauseMillis before any byte is sent.
                        if (pauseMillis > 0) Thread.sleep(pauseMillis);
                        out.write(body, i, Math.min(8192, end + 1 - i));
                        out.flush();
                    }
                } catch (InterruptedException | IOException e) {
                    // the client went away
                }
                exchange.close();
            });
            server.start();
        }

        public String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
