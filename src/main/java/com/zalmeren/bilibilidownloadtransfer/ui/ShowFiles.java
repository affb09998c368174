/*
 * Shows a web page of downloadable archives in a WebView and saves chosen downloads to external
 * storage. onCreate loads the page from an ACTION_VIEW intent and hands every download the page
 * starts to a DownloadTask thread. That thread opens the connection, takes the file name from the
 * Content-Disposition header and asks the user to confirm on the UI thread. On confirmation, a
 * further thread streams the body to a file while updating a notification; tapping the finished
 * notification opens the file in OpenFileActivty for import.
 */
package com.zalmeren.bilibilidownloadtransfer.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalmeren.bilibilidownloadtransfer.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

public class ShowFiles extends AppCompatActivity {

    private WebView webView;
    private Notification notification;
    private NotificationManager notificationManager = null;

    /**
     * Its fields are shared between run and the confirmation thread it spawns, which reads the
     * already open inputStream, saveDir and fileName.
     */
    class DownloadTask extends Thread
    {
        private String fileName;
        private String url;
        private Context context;
        FileOutputStream outputStream= null;
        File saveDir = null;
        File saveFile = null;
        InputStream inputStream = null;
        public DownloadTask(String url, Context context)
        {
            this.url=url;
            this.context=context;
        }
        public void run() {
            try {

                URL downloadUrl = new URL(url);
                HttpURLConnection httpURLConnection = (HttpURLConnection) downloadUrl.openConnection();
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(false);
                // The response is opened before the user is asked, and the confirmation thread
                // later reads this same stream.
                inputStream = httpURLConnection.getInputStream();
                // Without mounted external storage, the download stops here with no message.
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                    return ;
                saveDir= Environment.getExternalStorageDirectory();

                // The header bytes are re-read as GBK, the text after filename= is taken and then
                // URL-decoded, so attachment; filename=a%20b.zip gives "a b.zip". A missing header
                // or a missing filename= throws into the outer catch, which only logs.
                fileName = URLDecoder.decode(new String(httpURLConnection.getHeaderField("Content-Disposition").getBytes("ISO-8859-1"), "GBK")
                        .split("filename=")[1], "UTF-8");
                Log.d("----------", fileName);
                // Dialogs must be built on the UI thread, hence runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ShowFiles.this);
                        builder.setTitle("下载" );
                        // Shows the name without .zip and with each -- as a line break; for
                        // example, Show--Ep1.zip appears as the two lines Show and Ep1.
                        builder.setMessage(fileName.replace(".zip","").replace("--","\n"));
                        builder.setPositiveButton("确认" , new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Copying runs on a separate thread so the button click does not
                                // block the UI thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                         // An id in 0..59999 that is reused for the progress,
                                         // finished and failed states of this download.
                                         int notificationId = (int) (System.currentTimeMillis() % 60000);
                                         Notification.Builder notificationBuilder = new Notification.Builder(ShowFiles.this);
                                         try {
                                             notificationBuilder.setContentTitle("下载中")
                                                     .setContentText(fileName.replace(".zip", ""))
                                                     .setSmallIcon(R.mipmap.ic_launcher)
                                                     .setOngoing(true)
                                                     .setWhen(System.currentTimeMillis())
                                                     .setProgress(0, 0, true);
                                            notification=notificationBuilder.build();
                                             notificationManager.notify(notificationId,notification);
                                             // getName keeps only the last path segment, so a name
                                             // like dir/x.zip is saved as x.zip directly in the
                                             // storage root.
                                             saveFile = new File(saveDir, new File(fileName).getName());
                                             outputStream = new FileOutputStream(saveFile);
                                             byte[] temp = new byte[1024];
                                             int i = 0;
                                             while ((i = inputStream.read(temp)) != -1) {
                                                 outputStream.write(temp, 0, i);

                                             }
                                             // 下载完成,在通知栏显示,点击可导入
                                             if (outputStream != null) {
                                                 outputStream.close();
                                             }
                                             if (inputStream != null) {
                                                 inputStream.close();
                                             }
                                             Uri uri = Uri.fromFile(saveFile);
                                             Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                             intent.setClass(ShowFiles.this, OpenFileActivty.class);
                                             intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                             // The finished notification opens the import screen
                                             // with the saved file when tapped.
                                             notificationBuilder.setOngoing(false)
                                                     .setContentTitle("下载完成")
                                                     .setProgress(0, 0, false)
                                                     .setAutoCancel(true)
                                                     .setContentIntent(PendingIntent.getActivity(ShowFiles.this, 0, intent, 0));
                                             notification=notificationBuilder.build();
                                             notificationManager.notify(notificationId,notification);
                                         }
                                         catch (Exception e)
                                         {
                                             Log.d("----------",e.getMessage()+"");
                                             // 下载失败，关闭连接，删除不完整的文件
                                             try {
                                                 if (outputStream != null) {
                                                     outputStream.close();
                                                 }
                                                 inputStream.close();
                                             } catch (Exception e1) {
                                             }
                                             // Removes the partial file so a broken archive is not
                                             // left behind for import.
                                             if (saveFile != null) {
                                                 saveFile.delete();
                                             }
                                             notificationBuilder.setOngoing(false)
                                                     .setContentTitle("失败")
                                                     .setProgress(0, 0, false)
                                                     .setAutoCancel(true);
                                             notification=notificationBuilder.build();
                                             notificationManager.notify(notificationId,notification);
                                         }
                                    }
                                }).start();

                            }
                        });
                        builder.create().show();

                    }
                });
            } catch (Exception e) {
                // Appending "" keeps the logged text non-null when the exception has no message.
                Log.d("----------", e.getMessage()+"");
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_files);
        Intent intent = getIntent();
        String action = intent.getAction();
        notificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if(Intent.ACTION_VIEW.equals(action))
        {
            webView = findViewById(R.id.WebView);
            // The #installed fragment is appended to the page address before loading.
            webView.loadUrl(intent.getDataString()+"#installed");

        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every followed link is loaded in this WebView itself rather than handed to
                // another app.
                view.loadUrl(url);
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Each download the page triggers gets its own thread and its own confirmation
                // dialog.
                new DownloadTask(url, ShowFiles.this).start();
            }
        });
    }

}
