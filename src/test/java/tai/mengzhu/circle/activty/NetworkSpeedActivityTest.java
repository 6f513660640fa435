/*
 * Drives NetworkSpeedActivity under Robolectric against a local HttpServer whose URL is passed
 * through the speedtest.url system property. startServingAndOpen starts that server and builds the
 * screen. idleUntil drains the main looper until the button label or thread state a test waits for
 * appears, and stopServer shuts the shared server after each test. Other tests reach private
 * helpers by reflection or feed traffic totals through Robolectric shadows.
 */
package tai.mengzhu.circle.activty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.qmuiteam.qmui.R;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NetworkSpeedActivityTest {

    /**
     * Set by startServingAndOpen and left null by tests that never call it, which is why
     * stopServer checks for null.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void launcherOpensSpeedTestAndBackClosesIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.moni.dihua.jiqi");
        // Loading the class named by the launch intent and then casting the built activity checks
        // that the launcher entry is NetworkSpeedActivity.
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        NetworkSpeedActivity activity = (NetworkSpeedActivity) Robolectric.buildActivity(screen, launch).setup().get();

        assertEquals("网络测速", activity.topBar.getTitleView().getText().toString());
        // The top bar's back item is found by QMUI's id, and clicking it must finish the screen.
        activity.findViewById(R.id.qmui_topbar_item_left_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startRunsAWholeTestAgainstALocalFile() throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // IpAddressUtils takes its Wi-Fi branch when getIpAddress() is non-zero and prints the low
        // byte first, so this address must come back as the text 192.168.1.23.
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.23"));
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected network of type TYPE_WIFI, made the active one below, is what the type label
        // is expected to read.
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Robolectric's NetworkInfo has no type name of its own.
        ReflectionHelpers.setField(network, "mTypeName", "WIFI");
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // 4 << 20 is 4,194,304 bytes, sent in 64 << 10 = 65,536-byte chunks with 1 ms pauses. That
        // is 64 writes, so the download ends by itself.
        NetworkSpeedActivity activity = startServingAndOpen(4 << 20, 64 << 10, 1).get();

        activity.btn.performClick();
        // While a run is going, the button reads 停止测试, and it returns to 开始测试 when the run ends.
        // Type and IP are asserted once the first label shows.
        idleUntil(() -> activity.btn.getText().toString().equals("停止测试"));
        assertEquals("WIFI", activity.tv_type.getText().toString());
        assertEquals("192.168.1.23", activity.tvIp.getText().toString());

        idleUntil(() -> activity.btn.getText().toString().equals("开始测试"));
        assertTrue(activity.tv_ave_speed.getText().toString().matches("\\d+\\.\\d\\dMbps"));
        assertNotEquals("0.00Mbps", activity.tv_ave_speed.getText().toString());
        // Once the run has ended, the current-speed text is back at zero, while the average stays
        // non-zero.
        assertEquals("0KB/S", activity.tv_now_speed.getText().toString());
    }

    @Test
    public void startWithNoNetworkAndNoServerEndsTheTest() throws Exception {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // A length of 0 means no chunk is written. The server is stopped before the click, so the
        // download's connection is refused.
        NetworkSpeedActivity activity = startServingAndOpen(0, 1, 0).get();
        server.stop(0);

        activity.btn.performClick();
        // Runs the posted start; the refused download can end the test within this same idle.
        shadowOf(Looper.getMainLooper()).idle();
        // With no active network, the type label reads NONE.
        assertEquals("NONE", activity.tv_type.getText().toString());
        idleUntil(() -> activity.btn.getText().toString().equals("开始测试"));
    }

    @Test
    public void stoppingOrLeavingEndsBothThreads() throws Exception {
        // 10 << 20 bytes in 1024-byte chunks with 10 ms pauses is 10,240 writes, over 100 seconds,
        // so the download is still running when it is ended.
        ActivityController<NetworkSpeedActivity> screen = startServingAndOpen(10 << 20, 1024, 10);
        NetworkSpeedActivity activity = screen.get();
        // The first pass ends the run through the button and the second by destroying the screen;
        // both must stop the threads.
        for (int leave = 0; leave < 2; leave++) {
            activity.btn.performClick();
            idleUntil(() -> activity.btn.getText().toString().equals("停止测试"));
            List<Thread> running = new ArrayList<>();
            // Threads are picked by class from every live JVM thread, and exactly two of the
            // download and monitor classes must be running.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread instanceof NetworkSpeedActivity.DownloadThread || thread instanceof NetworkSpeedActivity.SpeedMonitorThread) {
                    running.add(thread);
                }
            }
            assertEquals(2, running.size());

            if (leave == 0) {
                activity.btn.performClick();
                idleUntil(() -> activity.btn.getText().toString().equals("开始测试"));
            } else {
                screen.pause().stop().destroy();
            }
            for (Thread thread : running) {
                // Each thread gets up to 5 seconds to finish before it is checked.
                thread.join(5000);
                assertFalse(thread.getClass().getSimpleName(), thread.isAlive());
            }
        }
    }

    @Test
    public void speedShowsInMegabitsAndOnAGaugeThatNeverTurnsBack() throws Exception {
        NetworkSpeedActivity activity = Robolectric.buildActivity(NetworkSpeedActivity.class).setup().get();
        Method speedToAngle = NetworkSpeedActivity.class.getDeclaredMethod("speedToAngle", double.class);
        speedToAngle.setAccessible(true);
        // Pairs of KB/s and expected angle: 30 degrees per 256 up to 512, 15 per 256 up to 1024,
        // 30 from 1024 to 3072, 15 per 1024 up to 5120, 30 from 5120 to 10240, and 180 above that
        // or for a negative speed.
        int[][] expected = {{0, 0}, {256, 30}, {512, 60}, {768, 75}, {1024, 90}, {3072, 120}, {4096, 135},
                {5120, 150}, {10240, 180}, {20000, 180}, {-1, 180}};
        for (int[] pair : expected) {
            assertEquals("speed " + pair[0], pair[1], (int) speedToAngle.invoke(activity, (double) pair[0]));
        }
        int last = 0;
        // Every whole KB/s from 0 to 10240 is tried, so no step between the table points may lower
        // the angle.
        for (int speedKB = 0; speedKB <= 10240; speedKB++) {
            int angle = (int) speedToAngle.invoke(activity, (double) speedKB);
            assertTrue("speed " + speedKB, angle >= last);
            last = angle;
        }
        // formatMbps takes bytes per second. 262,144 × 8 = 2,097,152 bits, which is 2 × 1,048,576,
        // giving the expected 2.00.
        Method formatMbps = NetworkSpeedActivity.class.getDeclaredMethod("formatMbps", double.class);
        formatMbps.setAccessible(true);
        // 262,144 bytes per second are 2 megabits per second.
        assertEquals("2.00Mbps", formatMbps.invoke(activity, 262144d));
    }

    /** Reports every uid as supported, so that the traffic totals reach measureSpeed. */
    @Implements(TrafficStats.class)
    public static class SupportedTrafficStats extends ShadowTrafficStats {
        @Implementation
        protected static long getUidRxBytes(int uid) {
            // Only the uid lookup is replaced; the received and sent totals still come from
            // ShadowTrafficStats' setters below.
            return 0;
        }
    }

    @Test
    @Config(shadows = SupportedTrafficStats.class)
    public void measureSpeedGivesReceivedKilobytesPerSecondSinceTheLastCall() throws Exception {
        // 1000 << 10 is 1,024,000 bytes. The later total, 3000 << 10 = 3,072,000, is 2,048,000
        // bytes, or 2000 kB, more.
        ShadowTrafficStats.setTotalRxBytes(1000 << 10);
        ShadowTrafficStats.setTotalTxBytes(0);
        long before = System.currentTimeMillis();
        // The first call only records a starting point, and its result is not checked.
        NetworkSpeedActivity.measureSpeed(1);
        long afterFirst = System.currentTimeMillis();
        // With about 200 ms between the calls, the expected rate is near 2000 kB / 0.2 s = 10,000
        // kB/s.
        Thread.sleep(200);
        ShadowTrafficStats.setTotalRxBytes(3000 << 10);
        long beforeSecond = System.currentTimeMillis();
        String speed = NetworkSpeedActivity.measureSpeed(1);
        long after = System.currentTimeMillis();

        long kbPerSecond = Long.parseLong(speed.replace(" kB/s", ""));
        // The interval measureSpeed sees lies between the inner window (afterFirst to
        // beforeSecond) and the outer one (before to after), so the rate must lie between 2000 kB
        // divided by each. Windows of 210 ms and 200 ms give 9523 to 10000.
        assertTrue(speed, kbPerSecond >= 2000 * 1000 / (after - before));
        assertTrue(speed, kbPerSecond <= 2000 * 1000 / (beforeSecond - afterFirst));
    }

    /** Serves length bytes at speedtest.url in chunks with pauses between, then opens the screen. */
    private ActivityController<NetworkSpeedActivity> startServingAndOpen(int length, int chunk, long pauseMillis) throws IOException {
        // Port 0 lets the system choose a free port, which is read back for the URL below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool executor runs each request on its own thread, so a slow transfer does not hold
        // the thread the server dispatches on.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/file", exchange -> {
            // A positive length fixes the body size. With 0, HttpServer sends a chunked body,
            // which stays empty because the loop writes nothing.
            exchange.sendResponseHeaders(200, length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int sent = 0; sent < length; sent += chunk) {
                    out.write(new byte[chunk]);
                    Thread.sleep(pauseMillis);
                }
            } catch (IOException | InterruptedException closedByClient) {
                exchange.close();
            }
        });
        server.start();
        // Set before the activity is built, so the screen created next sees this server's port.
        System.setProperty("speedtest.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/file");
        return Robolectric.buildActivity(NetworkSpeedActivity.class).setup();
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Each wait is capped at 30 seconds. Every 20 ms the main looper is drained so that posted
        // UI updates run, and then the condition is checked again.
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline is, so a condition met in the final
            // pass still passes.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }
}
