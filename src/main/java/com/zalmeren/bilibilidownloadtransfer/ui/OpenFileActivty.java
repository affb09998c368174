/*
 * Imports a zip archive opened through an ACTION_VIEW intent by extracting it into a target folder
 * on a background AsyncTask. onCreate asks for storage permission, decodes the archive path from
 * the intent data and picks the target folder from preferences. It starts UnzipTask at once only
 * if permission was already held; otherwise onRequestPermissionsResult starts it. UnzipTask shows
 * a blocking progress dialog and extracts entries while posting a notification, then dismisses the
 * dialog and closes the activity; zipPath and extractDir must be set before it runs.
 */
package com.zalmeren.bilibilidownloadtransfer.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.zalmeren.bilibilidownloadtransfer.MyApplication;
import com.zalmeren.bilibilidownloadtransfer.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class OpenFileActivty extends AppCompatActivity {
    private static final int STORAGE_PERMISSION_REQUEST = 101;
    /**
     * Kept so the inner task can build its ProgressDialog on this activity.
     */
    private final Context context = this;
    private String extractDir;
    private String zipPath;
    /**
     * Shared by every notification update; each build replaces the previous instance.
     */
    private Notification notification;
    /**
     * Assigned in onCreate before any UnzipTask can start, which extractZip relies on.
     */
    private NotificationManager notificationManager = null;

    /**
     * Runs extractZip off the UI thread; the lifecycle overrides below only forward to the named
     * helpers.
     */
    private class UnzipTask extends AsyncTask<Void, String, Boolean> {

        private ProgressDialog progressDialog;

        protected Boolean extractZip(Void... params) {
            // Gives an id in 0..59999 that the later success or failure updates reuse to replace
            // this notification; for example, a clock value of 1,234,567 ms gives 34567.
            int notificationId=(int)(System.currentTimeMillis() % 60000L);
            Notification.Builder notificationBuilder= new Notification.Builder(OpenFileActivty.this);
            // Starts as an indeterminate, ongoing notification while extracting; it is rebuilt
            // under the same id when extraction ends.
            notificationBuilder.setContentTitle("导入中")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setProgress(0,0,true)
                    .setOngoing(true)
                    .setWhen(System.currentTimeMillis());
            notification=notificationBuilder.build();
            notificationManager.notify(notificationId,notification);

            File dir = new File(extractDir);
            if(!dir.exists()){
                dir.mkdirs();
            }
            FileInputStream inputStream= null;
            ZipInputStream zipInputStream= null;
            ZipEntry zipEntry = null;
            byte[] buf = new byte[1024];
            short accumulator = 0;
            int total;
            try {
                inputStream = new FileInputStream(zipPath);
                // available() here is the number of file bytes still unread, taken before any
                // reading, so it serves as the denominator for progress.
                total = inputStream.available();
                // The canonical root ends with a separator, so a sibling folder whose name merely
                // begins with the same text does not pass the prefix check.
                String extractRoot = dir.getCanonicalPath() + File.separator;

                zipInputStream = new ZipInputStream(inputStream);
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    String zipName = zipEntry.getName();


                    File unzipFile = new File(extractDir + File.separator + zipName);
                    if (!unzipFile.getCanonicalPath().startsWith(extractRoot)) {
                        Log.d("----------", "Skipping entry outside extract directory: " + zipName);
                        zipInputStream.closeEntry();
                        continue;
                    }
                    Log.d("----------", "Unzipping to " + unzipFile.getAbsolutePath());
                    // Creates missing parent folders first, because an entry may arrive before any
                    // entry for its folder.
                    ensureDirectory(unzipFile.getParent());
                    // Names that contain a dot are written as files; all other names are created
                    // as folders.
                    if (zipName.contains(".")) {
                        unzipFile.createNewFile();
                        // 申明输出流
                        final FileOutputStream outputstream =
                                new FileOutputStream(unzipFile);
                        // 开始解压
                        int len = 0;

                        // Reads up to 1024 decompressed bytes per call and stops at the end of the
                        // current entry.
                        while ((len = zipInputStream.read(buf)) > 0) {
                            outputstream.write(buf, 0, len);
                            accumulator += 1;
                            // 每50块更新一次进度(按已读取的压缩文件字节数计算)
                            if (accumulator >= 50) {
                                accumulator = 0;
                                // Progress counts compressed bytes consumed, not bytes written.
                                // With total 8,000,000 and 6,000,000 still available, readBytes is
                                // 2,000,000 and the bar shows 25.
                                final int readBytes = total - inputStream.available();
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.setProgress((int) (readBytes * 100.0 / total));

                                    }
                                }).start();

                            }
                        }
                        outputstream.close();
                    } else {
                        unzipFile.mkdirs();
                    }
                    zipInputStream.closeEntry();

                }

                zipInputStream.closeEntry();
                zipInputStream.close();
                inputStream.close();

                // On success the notification stops being ongoing, loses its progress bar and is
                // dismissed when tapped.
                notificationBuilder.setOngoing(false)
                        .setContentTitle("导入完成")
                        .setContentText("请重启B站客户端")
                        .setProgress(0,0,false)
                        .setAutoCancel(true);
                notification=notificationBuilder.build();
                notificationManager.notify(notificationId,notification);

            } catch (Exception e) {
                Log.d("----------", "Exception : " + e.toString());
                // Any failure while opening, reading or writing ends up here. Entries already
                // extracted stay on disk.
                notificationBuilder.setOngoing(false)
                        .setContentTitle("失败")
                        .setProgress(0,0,false)
                        .setAutoCancel(true);
                notification=notificationBuilder.build();
                notificationManager.notify(notificationId,notification);
            }

            // Returns true on both paths; the outcome is reported only through the notification.
            return true;
        }

        protected void finishExtraction(Boolean result) {

            // Runs on the UI thread after extraction, and the activity closes whether or not the
            // import succeeded.
            super.onPostExecute(result);
            progressDialog.dismiss();
            finish();
        }

            /**
             * Builds the folder chain from the top down. It recurses to the parent before creating
             * this level and stops at the first ancestor that already exists.
             */
            void ensureDirectory(String dirPath) {
                File f = new File(dirPath);
                if (!f.exists()) {
                    Log.d("----------","mkdir-" + dirPath);
                    ensureDirectory(f.getParent());
                    f.mkdir();
                }
        }

        protected void updateProgress(String... params) {

            super.onProgressUpdate(params);
            // params[0] must be an integer percentage string, otherwise parseInt throws.
            progressDialog.setProgress(Integer.parseInt(params[0]));
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            return extractZip(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {

            finishExtraction(result);
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // The dialog is horizontal and cannot be cancelled, so the user cannot leave while
            // extraction runs; finishExtraction dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("正在导入");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(String... values) {

            updateProgress(values);
        }
    }


    public void showError(Exception e) {

        // The message is the stack trace, one frame per line, without the exception message.
        StringBuffer stringBuffer = new StringBuffer();
        StackTraceElement[] stackTrace =e.getStackTrace();
        for (int i=0;i<stackTrace.length;i++)
        {
            stringBuffer.append(stackTrace[i].toString()+"\n");
        }
        String errorString=stringBuffer.toString();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("错误");
        builder.setMessage(errorString);
        builder.setPositiveButton("关闭" , new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });
        builder.create().show();
    }
    public void showErrorMessage(String errorString) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("错误");
        builder.setMessage(errorString);
        builder.setPositiveButton("关闭" , new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public String decodeUrl(String s){
        try {
            // Turns percent escapes into characters, for example %20 into a space. If decoding
            // fails, the error is shown and the input is returned unchanged.
            s=URLDecoder.decode(s, "UTF-8");
        }
        catch (Exception e){
            showErrorMessage(e.getMessage());
        }
        return s;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Checked before super.onCreate; the result decides below whether the import starts now or
        // waits for the permission answer.
        boolean askingPermission = ContextCompat.checkSelfPermission(OpenFileActivty.this, "android.permission.READ_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED;
        if (askingPermission) {
            ActivityCompat.requestPermissions(OpenFileActivty.this,
                    new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                            "android.permission.WRITE_EXTERNAL_STORAGE"},
                    STORAGE_PERMISSION_REQUEST);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_file_activty);
        Intent intent = getIntent();
        String action = intent.getAction();
        notificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if(Intent.ACTION_VIEW.equals(action)) {
            zipPath = decodeUrl(intent.getDataString().replace("file://",""));
            try {

                SharedPreferences defaultSharedPreferences= PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
                // Preference order: full_path as stored; otherwise the path preference, or the
                // external storage root when that is empty, with a fixed Android/data subfolder
                // appended.
                extractDir=defaultSharedPreferences.getString("full_path","");
                 if("".equals(extractDir))
                 {
                     String defaultExtractDir=defaultSharedPreferences.getString("path","");
                     if ("".equals(defaultExtractDir))
                     {

                         defaultExtractDir=Environment.getExternalStorageDirectory().getPath();
                     }
                     extractDir=defaultExtractDir+"/Android/data/tv.danmaku.bili/";
                }
                // 首次请求权限时，等用户答复后再导入
                if (!askingPermission)
                    new UnzipTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            catch (Exception e)
            {
                showError(e);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts the import after any answer to this request, granted or not, but only when
        // onCreate found an archive path.
        if (requestCode == STORAGE_PERMISSION_REQUEST && zipPath != null)
            new UnzipTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
