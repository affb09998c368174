/*
 * Gives Robolectric's emulated device mounted external storage at a chosen folder and a Wi-Fi
 * connection whose address is loopback, so MainActivity's server can be reached from this machine.
 * setUp must run before launch, because onCreate reads the Wi-Fi address only once. launch then
 * polls through await until a socket connects to MainActivity.PORT. fillCache and write lay out
 * the sample downloads that the tests and RunApp read back.
 */
package com.zalmeren.bilibilidownloadtransfer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.zalmeren.bilibilidownloadtransfer.ui.MainActivity;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/** The host's part for the tests and RunApp: what a phone has and Robolectric's emulated one lacks. */
public final class Phone {

    /** Mounted external storage at {@code storage}, on a Wi-Fi network whose address is this machine's loopback. */
    public static void setUp(File storage) {
        // every test starts a new server on the same port: keep no connection to an earlier one
        System.setProperty("http.keepAlive", "false");
        // Sets both the folder and the mounted state, so storage counts as present and not merely
        // located.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(wifi);
    }

    /** Starts the launcher and waits until its server accepts; returns the launcher's controller. */
    public static ActivityController<MainActivity> launch() throws Exception {
        // setup() runs create, start and resume, so the server thread has already been started
        // when polling begins.
        final ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        return await(() -> {
            // A successful connect means the server accepts; the socket is closed at once and the
            // launcher is returned.
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), MainActivity.PORT)) {
                return launcher;
            } catch (IOException notYet) {
                // A refused connection returns null, which tells await to try again.
                return null;
            }
        });
    }

    /** Runs the main looper until {@code done} gives a value. */
    public static <T> T await(Callable<T> done) throws Exception {
        // 200 tries with 50 ms sleeps give a limit of roughly ten seconds before the
        // AssertionError.
        for (int tries = 0; tries < 200; tries++) {
            // Idling the main looper first runs work posted to the main thread, such as the
            // dialogs or notifications that the condition waits for.
            shadowOf(Looper.getMainLooper()).idle();
            T value = done.call();
            if (value != null) return value;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** The address the launcher shows. */
    public static String address(ActivityController<MainActivity> launcher) {
        return ((TextView) launcher.get().findViewById(R.id.address)).getText().toString();
    }

    /** Two cached videos, one in parts and one an episode, and a song, on the phone's storage. */
    public static File fillCache(File storage) throws IOException {
        // Two parts of one video share a title and cover, so the page groups them under 170001;
        // the part name with angle brackets checks HTML escaping.
        File cache = new File(storage, "Android/data/tv.danmaku.bili/download");
        write(new File(cache, "170001/c_1/entry.json"), "{\"title\":\"视频 A\",\"cover\":\"http://i0.example/a.jpg\","
                + "\"total_bytes\":1234567,\"page_data\":{\"part\":\"第一部分\"}}");
        write(new File(cache, "170001/c_1/lua.flv.80/0.blv"), "video A part 1");
        write(new File(cache, "170001/c_2/entry.json"), "{\"title\":\"视频 A\",\"cover\":\"http://i0.example/a.jpg\","
                + "\"total_bytes\":2000000,\"page_data\":{\"part\":\"第二部分 <完>\"}}");
        write(new File(cache, "170001/c_2/lua.flv.80/0.blv"), "video A part 2");
        write(new File(cache, "s_2002/e_1/entry.json"), "{\"title\":\"番剧 B\",\"cover\":\"http://i0.example/b.jpg\","
                + "\"total_bytes\":300,\"ep\":{\"index_title\":\"第1话\"}}");
        write(new File(cache, "s_2002/e_1/lua.flv.64/0.blv"), "episode B");
        // The song lies outside the cache, in the music folder that the server lists separately.
        write(new File(storage, "netease/cloudmusic/Music/song one.mp3"), "ID3 song");
        return cache;
    }

    /** Writes a file, making its folders. */
    public static File write(File file, String content) throws IOException {
        // The result of mkdirs is ignored; Files.write replaces any existing content.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
