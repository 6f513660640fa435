/*
 * Runs a download speed test and shows the result as text and as a rotating gauge needle. Pressing
 * the button only shows an ad; onPageShown then toggles the test. Starting a test resets the
 * shared Info object and starts two threads. DownloadThread streams a file and keeps writing byte
 * counts and speed into that object. SpeedMonitorThread reads it once a second and posts messages
 * to the main-thread handler, which updates the labels and needle and resets the button when the
 * download ends.
 */
package tai.mengzhu.circle.activty;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.moni.dihua.jiqi.R;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;

import tai.mengzhu.circle.util.IpAddressUtils;
import tai.mengzhu.circle.ad.AdActivity;
import tai.mengzhu.circle.entity.Info;
import tai.mengzhu.circle.entity.SpeedInfo;

public class NetworkSpeedActivity extends AdActivity {

    @BindView(R.id.topbar)
    QMUITopBarLayout topBar;
    @BindView(R.id.connection_type)
    TextView tv_type;
    @BindView(R.id.now_speed)
    TextView tv_now_speed;
    @BindView(R.id.ave_speed)
    TextView tv_ave_speed;
    @BindView(R.id.start_btn)
    Button btn;
    @BindView(R.id.needle)
    ImageView needle;
    @BindView(R.id.ip)
    TextView tvIp;
    /**
     * Shared by both worker threads and read by the monitor; created in initViews, so
     * toggleSpeedTest must not run before it.
     */
    private Info speedInfo;
    private DownloadThread downloadThread;
    private SpeedMonitorThread speedMonitor;

    /**
     * Static baselines for measureSpeed, kept across calls and across instances of this activity.
     */
    private static long lastTxKb = 0;

    private static long lastRxKb = 0;

    private static long lastSampleTime = 0;
    /**
     * Set in onResume and cleared in onDestroy; the monitor loop runs only while it is true.
     */
    private boolean resumed;


    /**
     * Code 291 carries a SpeedInfo in bytes per second; code 256 marks a finished download and
     * restores the idle state.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message message) {
            if (message.what == 291) {
                SpeedInfo info = (SpeedInfo) message.obj;
                tv_now_speed.setText(formatMbps(info.getNowSpeed()));
                tv_ave_speed.setText(formatMbps(info.getAveSpeed()));
                // Divides bytes per second by 1024 to get KB for the gauge, e.g. 2,097,152 B/s
                // gives 2048 KB, which speedToAngle maps to 105 degrees.
                rotateNeedle((int) info.getNowSpeed() / 1024);
            }
            if (message.what == 256) {
                tv_now_speed.setText("0KB/S");
                rotateNeedle(0);
                btn.setText("开始测试");
                btn.setEnabled(true);
                // Cleared here so the next toggleSpeedTest flips it back to true and starts a new
                // test.
                testRunning = false;
            }

        }
    };
    /**
     * Angle the last animation ended at; the next rotation starts from it so the needle moves on
     * smoothly.
     */
    private int lastAngle = 0;
    private int needleAngle;
    private boolean testRunning;

    /**
     * Maps KB/s to 0–180 degrees in pieces that meet at their edges: 0–512 gives 0–60, 512–1024
     * gives 60–90, 1024–3072 gives 90–120, 3072–5120 gives 120–150, 5120–10240 gives 150–180.
     * Anything above 10240 or below 0 gives 180. Example: 768 gives 60 + 256·15/256 = 75.
     */
    private int speedToAngle(double speedKB) {
        double angle;
        if (speedKB >= 0 && speedKB <= 512) {
            angle = speedKB * 15 / 128;
        } else if (speedKB >= 512 && speedKB <= 1024) {
            angle = 60d + ((speedKB - 512) * 15 / 256);
        } else if (speedKB >= 1024 && speedKB <= 3072) {
            angle = 90d + ((speedKB - 1024) * 15 / 1024);
        } else if (speedKB >= 3072 && speedKB <= 5120) {
            angle = 120d + (speedKB / 1024 - 3) * 15;
        } else if (speedKB >= 5120 && speedKB <= 10240) {
            angle = 150d + (speedKB / 1024 - 5) * 6;
        } else {
            angle = 180;
        }

        return (int) angle;
    }


  //mark 网络测速
    public static String measureSpeed(int uid) {

        long nowTotalRxKb = getTotalRxKb(uid);
        long nowTotalTxKb = getTotalTxKb(uid);
        long nowTimeStamp = System.currentTimeMillis();
        Log.d("SpeedTest", "网络-x----速度-nowTotalTxBytes:"+nowTotalTxKb+
                " 时间："+(nowTimeStamp - lastSampleTime)+"差量："+ (nowTotalTxKb - lastTxKb)+ " nowTotalTxBytes:"+ nowTotalTxKb+" lastTotalTxBytes:"+lastTxKb);

        long speedKBRx = ((nowTotalRxKb - lastRxKb) * 1000 / (nowTimeStamp - lastSampleTime));
        long speedKBTx = (((nowTotalTxKb - lastTxKb) * 1000) / (nowTimeStamp - lastSampleTime));

        lastSampleTime = nowTimeStamp;
        lastRxKb = nowTotalRxKb;
        lastTxKb = nowTotalTxKb;
        String netSpeed = speedKBRx + " kB/s";
        Log.d("SpeedTest", "网络-x-速度下行:" + speedKBRx + " kB/s 上行:" + speedKBTx + " kB/s");

        return netSpeed;

    }

    private String formatMbps(double speed) {
        DecimalFormat df = new DecimalFormat("0.00");
        // Bytes times 8 are bits, divided twice by 1024, e.g. 262,144 -> "2.00Mbps".
        double v = speed * 8 / 1024 / 1024;
        return df.format(v) + "Mbps";
    }

    /**
     * Gives 0 when per-uid stats are unsupported; otherwise it gives the device-wide received
     * bytes in whole KB.
     */
    public static long getTotalRxKb(int uid) {
        return TrafficStats.getUidRxBytes(uid) == TrafficStats.UNSUPPORTED ? 0
                : (TrafficStats.getTotalRxBytes() / 1024);
    }

    public static long getTotalTxKb(int uid) {
        return TrafficStats.getUidRxBytes(uid) == TrafficStats.UNSUPPORTED ? 0
                : (TrafficStats.getTotalTxBytes() / 1024);
    }

    private void onBackClicked(View v) {
        finish();
    }

    /**
     * Refreshes the connection type and IP on each call, then flips testRunning. Stopping
     * interrupts both threads; starting resets the shared counters before the threads start.
     */
    private void toggleSpeedTest() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        String strType = activeNetworkInfo == null ? "NONE" : activeNetworkInfo.getTypeName();
        tv_type.setText(strType);
        String ipAddress = IpAddressUtils.getIpAddress(context);
        tvIp.setText(ipAddress);
        testRunning = !testRunning;

        if (!testRunning) {
            if (null != downloadThread) {
                downloadThread.interrupt();
            }
            if (null != speedMonitor) {
                speedMonitor.interrupt();
            }
            needle.clearAnimation();
            btn.setText("开始测试");
        } else {
            btn.setText("停止测试");
            speedInfo.hadfinishByte = 0;
            speedInfo.speed = 0;
            // Non-zero so the monitor's hadfinishByte < totalByte check passes until the download
            // replaces it with the real length, or with Long.MAX_VALUE while the length is unknown.
            speedInfo.totalByte = 1024;
            downloadThread = new DownloadThread();
            speedMonitor = new SpeedMonitorThread();
            downloadThread.start();
            speedMonitor.start();
        }

    }

    /**
     * Animates from lastAngle to the new angle about the view's right edge at mid-height;
     * fillAfter keeps the needle at the end angle after the animation.
     */
    private void rotateNeedle(int speedKB) {
        needleAngle = speedToAngle(speedKB);
        RotateAnimation rotateAnimation = new RotateAnimation(lastAngle, needleAngle,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setDuration(1000);
        lastAngle = needleAngle;
        needle.startAnimation(rotateAnimation);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_network;
    }

    @Override
    protected void initViews() {
        topBar.setTitle("网络测速");
        topBar.addLeftBackImageButton().setOnClickListener(v -> {
            onBackClicked(v);
        });
        speedInfo = new Info();
        // Sets the static baselines; the returned string is not used.
        measureSpeed(context.getApplicationInfo().uid);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAd();
            }
        });
    }


    @Override
    protected void onPageShown() {
        super.onPageShown();
        // Posted to the view's queue, so the toggle runs on the main thread after this callback
        // returns.
        topBar.post(new Runnable() {
            @Override
            public void run() {
                toggleSpeedTest();
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops SpeedMonitorThread at its next loop check, and DownloadThread after its next read.
        resumed = false;
        if (null != downloadThread) {
            downloadThread.interrupt();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Must be true before a test starts, or the monitor loop exits at once.
        resumed = true;
    }

    class DownloadThread extends Thread { //下载线程
        @Override
        public void run() {
            try {
                // The speedtest.url system property, if set, replaces the built-in download
                // address.
                String url = System.getProperty("speedtest.url", "https://www.apple.com/105/media/cn/iphone-x/2017/01df5b43-28e4-4848-bf20-490c34a926a7/films/feature/iphone-x-feature-cn-20170912_1280x720h.mp4");    //用来下载的文件地址
                URLConnection uc = new URL(url).openConnection();
                uc.connect();
                // getContentLength gives -1 when the server sends no length; the end of the stream
                // then sets it.
                long length = uc.getContentLength();
                speedInfo.totalByte = length < 0 ? Long.MAX_VALUE : length;
                //创建一个读取连接网址流对象并使用带缓冲区的类来封装这个节点流
                try (BufferedInputStream bis = new BufferedInputStream(uc.getInputStream())) {
                    byte[] bt = new byte[1024];
                    int size = 0;
                    speedInfo.hadfinishByte = 0;
                    long start_time = System.currentTimeMillis();

                    while (-1 != (size = bis.read(bt))) {
                        // Checked only after each read returns, so an interrupt takes effect at
                        // the next chunk.
                        if (isInterrupted()) {
                            break;
                        }
                        long end_time = System.currentTimeMillis();
                        speedInfo.hadfinishByte += size;
                        long pass_time = end_time - start_time;
                        if (pass_time != 0) {
                            // Integer bytes per millisecond, times 1000, gives bytes per second,
                            // e.g. 300,000 bytes after 1500 ms gives 200 × 1000 = 200,000 B/s.
                            long speed = speedInfo.hadfinishByte / pass_time;
                            speedInfo.speed = speed * 1000;
                        }
                    }
                    // Only a full read to the end makes hadfinishByte equal totalByte, which lets
                    // the monitor send the finished message.
                    if (size == -1) {
                        speedInfo.totalByte = speedInfo.hadfinishByte;
                    }
                }

            } catch (Exception e) {
                Log.e("", "run: ", e);
                // Ends the monitor loop, which then sends the finished message.
                speedInfo.totalByte = speedInfo.hadfinishByte;
            }

        }
    }

    class SpeedMonitorThread extends Thread {//监测速度并通过Handler类发送update消息
        public void run() {
            double speedsum = 0;
            double count = 0.0;
            try {
                // Runs until the download reaches totalByte or the activity is destroyed.
                while (speedInfo.hadfinishByte < speedInfo.totalByte && resumed) {
                    // An interrupt during sleep throws and is caught below, so a stopped test
                    // sends no finished message.
                    sleep(1000);//每隔一秒检测一次
                    speedsum += speedInfo.speed;
                    count = count + 1.0;
                    // Mean of all one-second samples so far, e.g. samples of 100,000 and 300,000
                    // B/s give 200,000.
                    double ave_speed = speedsum / count;

                    Log.e("Test", "cur_speed:" + speedInfo.speed + "KB/S ave_speed:" + ave_speed);


                    SpeedInfo info = new SpeedInfo();
                    info.setNowSpeed(speedInfo.speed);
                    info.setAveSpeed(ave_speed);
                    Message message = new Message();
                    message.obj = info;
                    message.arg2 = (int) ave_speed;
                    message.what = 291;
                    handler.sendMessage(message);
                }
                if (speedInfo.hadfinishByte == speedInfo.totalByte && resumed) {

                    handler.sendEmptyMessage(256);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
