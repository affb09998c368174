/*
 * Runs the real launcher on the emulated phone, with storage at the folder given by the storage
 * system property. It prints the address to open and the cache folder, then blocks so the server
 * keeps running.
 */
package com.zalmeren.bilibilidownloadtransfer;

import android.os.Environment;

import com.zalmeren.bilibilidownloadtransfer.ui.MainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app on Robolectric's emulated phone, its host here, and keeps it serving until
 * interrupted: mvn -B test -Dtest=RunApp -Dstorage=/path/to/phone
 * (not named as a test, so a plain mvn test skips it).
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void serve() throws Exception {
        // Without -Dstorage, a folder named phone in the working directory is used.
        File storage = new File(System.getProperty("storage", "phone")).getAbsoluteFile();
        Phone.setUp(storage);
        ActivityController<MainActivity> launcher = Phone.launch();
        System.out.println("Open " + Phone.address(launcher) + " ; cache folder: "
                + new File(Environment.getExternalStorageDirectory(), "Android/data/tv.danmaku.bili/download"));
        try {
            // Sleeps until the test is interrupted; the finally block then tears down the
            // launcher, whose onDestroy ends the server thread.
            Thread.sleep(Long.MAX_VALUE);
        } finally {
            launcher.pause().stop().destroy();
        }
    }
}
