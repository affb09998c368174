/*
 * Exercises the sending side over real HTTP. Each test fills the sample cache, points the emulated
 * phone at it, launches MainActivity and talks to its server through HttpURLConnection at the
 * address the launcher shows. get collects status, headers and body into a Reply, whose helpers
 * decode the download file name and unpack a zip body into a map from entry name to text.
 */
package com.zalmeren.bilibilidownloadtransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalmeren.bilibilidownloadtransfer.ui.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The sending phone's jobs, through the launcher and its server on a real socket. */
@RunWith(RobolectricTestRunner.class)
public class SendingPhoneTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private File storage;
    private File cache;
    private ActivityController<MainActivity> launcher;
    private String address;

    @Before
    public void start() throws Exception {
        storage = folder.newFolder("phone");
        cache = Phone.fillCache(storage);
        Phone.setUp(storage);
        launcher = Phone.launch();
        address = Phone.address(launcher);
    }

    @After
    public void leave() {
        // Null when a test has already destroyed the launcher itself, so it is not destroyed
        // twice.
        if (launcher != null) launcher.pause().stop().destroy();
    }

    private static final class Reply {
        int status;
        /**
         * Holds one value per header name; getHeaderField keeps only the last value when a name
         * repeats.
         */
        Map<String, String> headers = new HashMap<>();
        byte[] body;

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        String fileName() throws IOException {
            // Takes the text after filename= and URL-decodes it as UTF-8, so percent-encoded names
            // such as 视频 A.zip come back readable.
            return URLDecoder.decode(headers.get("Content-Disposition").split("filename=")[1], "UTF-8");
        }

        Map<String, String> zipEntries() throws IOException {
            Map<String, String> entries = new HashMap<>();
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body))) {
                // Each entry's bytes are read as UTF-8 text; a repeated entry name keeps only its
                // last contents.
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    entries.put(entry.getName(), new String(readAll(zip), StandardCharsets.UTF_8));
                }
            }
            return entries;
        }
    }

    private Reply get(String path) throws IOException {
        // The address already ends with /, so the leading / of path is dropped.
        HttpURLConnection connection = (HttpURLConnection) new URL(address + path.substring(1)).openConnection();
        Reply reply = new Reply();
        reply.status = connection.getResponseCode();
        for (String name : connection.getHeaderFields().keySet()) {
            // The status line comes back under a null key and is skipped.
            if (name != null) reply.headers.put(name, connection.getHeaderField(name));
        }
        // Error responses are read from the error stream, which is null when there is no body;
        // that case becomes an empty array.
        try (InputStream in = reply.status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            reply.body = in == null ? new byte[0] : readAll(in);
        }
        return reply;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    @Test
    public void launcherShowsAddressAndLeavingFreesThePort() throws Exception {
        assertEquals("http://127.0.0.1:" + MainActivity.PORT + "/", address);
        launcher.pause().stop().destroy();
        launcher = null;
        // After the launcher is destroyed the connect must be refused; reaching fail means the
        // port still accepts.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), MainActivity.PORT)) {
            fail("the server still accepts after leaving the app");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void pageListsEveryVideoWithItsPartsAndLinks() throws Exception {
        Reply page = get("/");
        assertEquals(200, page.status);
        String html = page.text();
        // Parts are grouped under their video's cover and title, each linking to its folder with
        // total_bytes shown; the <完> part name must appear HTML-escaped.
        assertTrue(html.contains("<img src=\"http://i0.example/a.jpg\">"));
        assertTrue(html.contains("href=\"/170001/\">视频 A</a>"));
        assertTrue(html.contains("href=\"/170001/c_1/\">第一部分<small>1234567</small></a>"));
        assertTrue(html.contains("href=\"/170001/c_2/\">第二部分 &lt;完&gt;<small>2000000</small></a>"));
        assertTrue(html.contains("href=\"/s_2002/e_1/\">第1话<small>300</small></a>"));
        // Play mode needs the absolute path of the part's lua.flv.80 folder in an flv attribute.
        assertTrue(html.contains("flv='" + new File(cache, "170001/c_1/lua.flv.80").getAbsolutePath() + "'"));
        for (String link : new String[] {"href='/getBiliTransferAPK'", "href='/all'", "onclick='playmode(event)'", "href='/wyyyy'"}) {
            assertTrue(link, html.contains(link));
        }
        // The flvjs asset is large, over 100000 bytes, and is inlined whole into a script tag.
        byte[] flvjs = readAll(RuntimeEnvironment.getApplication().getAssets().open("flvjs"));
        assertTrue(flvjs.length > 100000);
        assertTrue(html.contains("<script>" + new String(flvjs) + "</script>"));
    }

    @Test
    public void videosAndPartsAndAllDownloadAsZips() throws Exception {
        Reply video = get("/170001/");
        assertEquals("application/zip", video.headers.get("Content-Type"));
        assertEquals("视频 A.zip", video.fileName());
        Map<String, String> entries = video.zipEntries();
        // Two parts, each with entry.json and one .blv, give four entries, each under download/
        // plus its path in the cache.
        assertEquals(4, entries.size());
        assertEquals("video A part 2", entries.get("download/170001/c_2/lua.flv.80/0.blv"));
        assertTrue(entries.containsKey("download/170001/c_1/entry.json"));

        Reply part = get("/170001/c_1/");
        assertEquals("视频 A--第一部分.zip", part.fileName());
        Map<String, String> partEntries = part.zipEntries();
        assertEquals(2, partEntries.size());
        assertEquals("video A part 1", partEntries.get("download/170001/c_1/lua.flv.80/0.blv"));
        // Episodes are named from ep.index_title instead of page_data.part.
        assertEquals("番剧 B--第1话.zip", get("/s_2002/e_1/").fileName());

        Map<String, String> all = get("/all").zipEntries();
        // The whole cache holds three items of two files each, so six entries.
        assertEquals(6, all.size());
        assertEquals("episode B", all.get("download/s_2002/e_1/lua.flv.64/0.blv"));
        assertEquals(entries.keySet(), get("/170001/all").zipEntries().keySet());
    }

    @Test
    public void playModeVideoTheApkAndMusicAreServedAsFiles() throws Exception {
        Reply blv = get("/170001/c_1/lua.flv.80/0.blv");
        assertEquals("video A part 1", blv.text());
        // The .blv file is offered under an .flv name.
        assertEquals("0.flv", blv.fileName());

        Reply apk = get("/getBiliTransferAPK");
        assertEquals("BiliTransfer.apk", apk.fileName());
        File packageFile = new File(RuntimeEnvironment.getApplication().getPackageResourcePath());
        assertTrue(packageFile.getName().endsWith(".apk"));
        // The APK served is byte for byte the app's own package file.
        assertArrayEquals(Files.readAllBytes(packageFile.toPath()), apk.body);

        // The music listing links each file by its percent-encoded name, and the file is served
        // with the audio/mpeg type from its extension.
        assertTrue(get("/wyyyy").text().contains("href=\"/wyyyy/song%20one.mp3\">song one.mp3</a>"));
        Reply song = get("/wyyyy/song%20one.mp3");
        assertEquals("audio/mpeg", song.headers.get("Content-Type"));
        assertEquals("ID3 song", song.text());
    }

    @Test
    public void pathsOutsideTheCacheOrMusicAndTheIconAreRefused() throws Exception {
        Phone.write(new File(storage, "Android/secret.txt"), "secret");
        Phone.write(new File(storage, "netease/secret.txt"), "secret");
        // Plain and percent-encoded ../ paths, a ../ after the music prefix, a ../ before all, and
        // the icon must all get 404 with an empty body, even though real files sit above the cache
        // and the music folder.
        for (String path : new String[] {"/../../secret.txt", "/..%2F..%2Fsecret.txt", "/wyyyy/../secret.txt", "/../../all", "/favicon.ico"}) {
            Reply reply = get(path);
            assertEquals(path, 404, reply.status);
            assertEquals(path, 0, reply.body.length);
        }
    }

    @Test
    public void missingCacheAsksToChangeTheStorageFolder() throws Exception {
        // Relaunching against empty storage means the cache folder does not exist.
        launcher.pause().stop().destroy();
        File empty = folder.newFolder("empty");
        Phone.setUp(empty);
        launcher = Phone.launch();
        String page = get("/").text();
        // The page asks for the storage folder to be changed and shows the path it looked in.
        assertTrue(page, page.contains("请修改存储器目录"));
        assertTrue(page, page.contains(empty.getPath() + "/Android/data/tv.danmaku.bili/download/"));
    }
}
