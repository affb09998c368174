/*
 * Checks the receiving side end to end on Robolectric. ShowFiles opens a running MainActivity
 * server's page in a WebView, a tapped zip link is confirmed in a dialog and saved to storage, and
 * the finished download's notification carries a VIEW intent. That intent starts OpenFileActivty,
 * which unpacks the zip back into the cache. Notifications, found by title, are the completion
 * signal, so each step waits on them through Phone.await.
 */
package com.zalmeren.bilibilidownloadtransfer;

import static com.zalmeren.bilibilidownloadtransfer.Phone.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalmeren.bilibilidownloadtransfer.ui.MainActivity;
import com.zalmeren.bilibilidownloadtransfer.ui.OpenFileActivty;
import com.zalmeren.bilibilidownloadtransfer.ui.ShowFiles;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The receiving phone's jobs: ShowFiles and OpenFileActivty started from their VIEW intents. */
@RunWith(RobolectricTestRunner.class)
public class ReceivingPhoneTest {

    /**
     * JUnit deletes this folder after each test, so every test starts with a freshly filled cache.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private File storage;
    private File cache;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        storage = folder.newFolder("phone");
        cache = Phone.fillCache(storage);
        Phone.setUp(storage);
    }

    /**
     * Polls all posted notifications and returns the first whose EXTRA_TITLE equals title;
     * String.valueOf turns a missing title into "null" instead of throwing.
     */
    private Notification awaitNotification(final String title) throws Exception {
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return await(() -> {
            for (Notification notification : shadowOf(notifications).getAllNotifications()) {
                if (title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) return notification;
            }
            return null;
        });
    }

    /** Opens the running server's address in ShowFiles, taps a part's zip link, confirms; returns the notification's intent. */
    private Intent downloadPartThroughShowFiles() throws Exception {
        ActivityController<MainActivity> launcher = Phone.launch();
        try {
            String address = Phone.address(launcher);
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
            // The manifest must route a VIEW of an http address to ShowFiles, as a tapped link on
            // the receiving phone would be.
            assertEquals(ShowFiles.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
            ShowFiles showFiles = Robolectric.buildActivity(ShowFiles.class, link).setup().get();
            WebView webView = showFiles.findViewById(R.id.WebView);
            // ShowFiles loads the given address with an #installed fragment, with JavaScript
            // enabled.
            assertEquals(address + "#installed", shadowOf(webView).getLastLoadedUrl());
            assertTrue(webView.getSettings().getJavaScriptEnabled());

            // Simulates the WebView reporting a download of the first part's URL as a zip of
            // unknown length (-1).
            shadowOf(webView).getDownloadListener().onDownloadStart(address + "170001/c_1/", "", "", "application/zip", -1);
            AlertDialog confirm = (AlertDialog) await(ShadowDialog::getLatestDialog);
            assertEquals("下载", ((TextView) confirm.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
            // The message is the video title and part name from that part's entry.json, joined by
            // a newline.
            assertEquals("视频 A\n第一部分", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // the builder updates the notification it built first: its title changes before its intent is set
            final Notification done = awaitNotification("下载完成");
            // Waits for contentIntent to be filled, then pulls out the Intent wrapped inside the
            // PendingIntent.
            return shadowOf(await(() -> done.contentIntent)).getSavedIntent();
        } finally {
            // Always tears down the launcher, even after a failed assertion, so its server thread
            // is ended and the port is free for the next test.
            launcher.pause().stop().destroy();
        }
    }

    /** Starts OpenFileActivty from {@code intent} and waits until it finishes; the first import asks for storage, and the user grants it. */
    private void importZip(Intent intent) throws Exception {
        // Read before the activity starts; once granted within a test, a later import asks
        // nothing, as with the truncated zip.
        boolean firstLaunch = app.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        final Activity activity = Robolectric.buildActivity(OpenFileActivty.class, intent).setup().get();
        if (firstLaunch) {
            // No progress dialog may appear before the permission answer arrives.
            assertFalse("imports before the answer", ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            // Grants in the shadow application before delivering the result, so the granted state
            // and the callback agree.
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        }
        // Waits until OpenFileActivty calls finish; the outcome of the import is checked
        // afterwards through its notification.
        await(() -> activity.isFinishing() ? activity : null);
    }

    @Test
    public void showFilesSavesTheTappedZipAndNotifiesWithItsImport() throws Exception {
        Intent open = downloadPartThroughShowFiles();
        // Saved in the storage root as title--part.zip, named from the part's entry.json.
        File zip = new File(storage, "视频 A--第一部分.zip");
        assertTrue(zip.isFile());
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The notification opens the saved zip by its file Uri in OpenFileActivty.
        assertEquals(Uri.fromFile(zip), open.getData());
        assertEquals(OpenFileActivty.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void openFileActivtyImportsTheDownloadedZipIntoTheFoldersItCameFrom() throws Exception {
        Intent open = downloadPartThroughShowFiles();
        File part = new File(cache, "170001/c_1");
        byte[] entry = Files.readAllBytes(new File(part, "entry.json").toPath());
        // Deletes the deepest items first: File.delete removes a folder only when it is empty, so
        // this order lets the part folder itself go.
        for (File file : new File[] {new File(part, "lua.flv.80/0.blv"), new File(part, "lua.flv.80"), new File(part, "entry.json"), part}) {
            assertTrue(file.delete());
        }
        importZip(open);
        awaitNotification("导入完成");
        // The zip's entries land back at the same path under the cache, with their contents
        // unchanged.
        assertEquals("video A part 1", new String(Files.readAllBytes(new File(part, "lua.flv.80/0.blv").toPath()), StandardCharsets.UTF_8));
        assertArrayEquals(entry, Files.readAllBytes(new File(part, "entry.json").toPath()));
    }

    @Test
    public void aDownloadCutOffMidwayFailsAndLeavesNoPartialZip() throws Exception {
        // A one-shot server on a free loopback port (port 0, backlog 1) plays the sending phone.
        try (ServerSocket phone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket client = phone.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
                    // Reads request lines up to the blank one that ends the headers.
                    while (!request.readLine().isEmpty()) { }
                    // the headers and the zip's first bytes, then the sending phone leaves the network
                    client.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Disposition: attachment;filename=cut.zip\r\n"
                            + "Transfer-Encoding: chunked\r\n\r\n2\r\nPK\r\n").getBytes(StandardCharsets.US_ASCII));
                } catch (IOException ignored) {
                }
            }).start();
            String address = "http://127.0.0.1:" + phone.getLocalPort() + "/";
            ShowFiles showFiles = Robolectric.buildActivity(ShowFiles.class, new Intent(Intent.ACTION_VIEW, Uri.parse(address))).setup().get();
            // The path is arbitrary here, because the thread answers its first request the same
            // way whatever it asks for.
            shadowOf((WebView) showFiles.findViewById(R.id.WebView)).getDownloadListener().onDownloadStart(address + "1/", "", "", "application/zip", -1);
            ((AlertDialog) await(ShadowDialog::getLatestDialog)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The chunked body never gets its closing zero-length chunk before the socket closes,
            // so the download must end in the failure notification.
            awaitNotification("失败");
            // cut.zip is the name from Content-Disposition; no partial file may remain under it.
            assertFalse(new File(storage, "cut.zip").exists());
        }
    }

    @Test
    public void importSkipsEntriesLeavingTheFolderAndFailsOnAnUnreadableZip() throws Exception {
        File zip = new File(storage, "import.zip");
        // One entry climbs out of the target folder with ../, and one lies under download/, the
        // folder name the cache ends in.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[] {"../../../escaped.txt", "download/9/entry.json"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        // full_path saved empty from a text field: a string of its own, not the "" literal
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("full_path", new String()).commit();
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(zip), "application/zip");
        // A VIEW of a file Uri typed application/zip resolves to OpenFileActivty through the
        // manifest.
        assertEquals(OpenFileActivty.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        importZip(view);
        awaitNotification("导入完成");
        // download/9/entry.json lands at cache/9/entry.json, because the leading download/ maps
        // onto the cache folder.
        assertTrue(new File(cache, "9/entry.json").isFile());
        // The ../ entry is skipped, yet the import still reports completion.
        assertFalse(new File(storage, "escaped.txt").exists());

        File truncated = new File(storage, "truncated.zip");
        // Only the first 40 bytes are kept, so reading the zip fails and the import must report
        // failure.
        Files.write(truncated.toPath(), Arrays.copyOf(Files.readAllBytes(zip.toPath()), 40));
        importZip(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(truncated), "application/zip"));
        awaitNotification("失败");
    }
}
