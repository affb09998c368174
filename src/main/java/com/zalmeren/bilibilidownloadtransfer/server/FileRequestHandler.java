/*
 * Answers each HTTP request the embedded server receives. handle decodes the URI and sends it to
 * one of four outputs: an HTML listing, a zip stream, a single file or a music index. The
 * constructor reads downloadPath and storagePath from the default shared preferences once, and
 * every route resolves request paths against these two fields. createPageEntity builds the root
 * page and calls buildEntry for each top-level folder; buildEntry recurses into subfolders and
 * reads each entry.json to label its links. Folder requests and the /all suffix go to
 * createZipEntity, whose zip is only written, through addToZip, when the body is streamed, and
 * isWithin checks request paths by canonical prefix before an entity is built.
 */
package com.zalmeren.bilibilidownloadtransfer.server;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.zalmeren.bilibilidownloadtransfer.MyApplication;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

/**
 * Reads MyApplication's static context when an instance is created, so it must be constructed
 * after MyApplication.onCreate has run.
 */
public class FileRequestHandler implements HttpRequestHandler {

    /**
     * Root for the music routes. It keeps this default when the full_path preference is set,
     * because the constructor reads the path preference only when full_path is empty.
     */
    public String storagePath = "/sdcard";
    /**
     * After construction this is an absolute folder ending in download/. Every request URI that is
     * not a music or APK request is appended to it.
     */
    public String downloadPath = "";
    /**
     * When false, buildEntry still emits the img tag, but with an empty src.
     */
    boolean showImage = false;
    /**
     * Location of the installed package file, sent for getBiliTransferAPK requests.
     */
    private String packagePath=MyApplication.getAppContext().getPackageResourcePath();
    /**
     * Example: with full_path and path both empty, storagePath becomes the external storage root,
     * and downloadPath becomes that root plus the fixed app data folder plus download/. With
     * full_path "x/y", the slash fixes give "/x/y/" and then "/x/y/download/".
     */
    public FileRequestHandler(){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
       showImage=sharedPreferences.getBoolean("showimg",true);
         downloadPath=sharedPreferences.getString("full_path", "");
        if("".equals(downloadPath)) {
              storagePath=sharedPreferences.getString("path", "");
            if("".equals(storagePath))
                storagePath = Environment.getExternalStorageDirectory().getPath();
            downloadPath = storagePath + "/Android/data/tv.danmaku.bili/";
        }
        // Forcing the slashes at both ends makes the later "download/" append and the joining with
        // request URIs give a well-formed absolute path.
        if(downloadPath.endsWith("/")==false)
            downloadPath=downloadPath+"/";
        if(downloadPath.startsWith("/")==false)
            downloadPath="/"+downloadPath;
        downloadPath = downloadPath + "download/";
    }
    /**
     * Returns one anchor per visible entry of entryDir. Each anchor points at /wyyyy/<name> and
     * opens in the frame named iframe_a, which createIndexEntity's page declares. A regular file,
     * rather than a folder, gives an empty string.
     */
    private String buildFileList(File entryDir)
    {  String content ="";
        if(entryDir.isFile()==false) {

            String[] filelist = entryDir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return !new File(dir, name).isHidden() && !name
                        .startsWith(".");
                }
            });

            for (int i = 0; i < filelist.length; i++) {

                // Names are encoded for the href by encodeUrlPath but are placed raw in the link
                // text.
                content = content + "<a target=\"iframe_a\" style=\"padding-left: 0.4em;\n" +
                        " color: #0079d6;\" href=\"" + "/wyyyy/" + encodeUrlPath(filelist[i]) + "\">";

                content = content + filelist[i] + "</a>";
            }
        }
        return content;
    }

    /**
     * Encodes each path segment with URLEncoder while keeping slashes literal and writing spaces
     * as %20; URLEncoder alone would give %2F and +. Example: "a b/c&d" splits into the tokens a,
     * space, b, / and c&d, and comes out as "a%20b/c%26d".
     */
    private String encodeUrlPath(String path) {
        String output =  "";
        StringTokenizer stringTokenizer  = new StringTokenizer(path,"/ ",true);
        String next;
        while (stringTokenizer.hasMoreTokens()){
            next = stringTokenizer.nextToken();
            if(next.equals("/")){
                output += "/";
            }else if(next.equals(" ")){
                output += "%20";
            }else{
                output += URLEncoder.encode(next);
            } 
        }
        return  output;
    }
    /**
     * Renders HTML for the folder urilast+folder, where folder ends in a slash. A folder holding
     * entry.json is a leaf part and gives a single link. Any other folder is a group: it gets a
     * cover and title taken from its first child's entry.json, then a recursive call for each
     * child folder, and it ends with </div><hr/>.
     */
    private String buildEntry(String urilast,String folder) {
        String content="";
        // urilast and folder are joined directly onto downloadPath, so folder needs its trailing
        // slash for entry.json to resolve inside it.
        File file=new File(downloadPath+urilast+folder+"/entry.json");
        if(file.isFile()) {
            String videoSrc="";
            try {
                // The last subfolder found wins, and its absolute path goes into the flv attribute
                // that the page's play script turns into a stream URL. If listing fails, videoSrc
                // stays empty.
                File[] filelist=new File(downloadPath+urilast+folder).listFiles();
                for(File child:filelist){
                    if(child.isDirectory())
                    { videoSrc=child.getAbsolutePath();
                    }
                }

            }catch (Exception e)
            {}
            content=content+"<a style=\"padding-left: 2em;\n" +
                    " color: #0079d6;\" flv='"+videoSrc+"' href=\"" + encodeUrlPath(urilast+folder)+ "\">";
            try {
                FileInputStream fin = new FileInputStream(file);
                // Reads the whole entry.json into a buffer sized by available() and decodes it as
                // UTF-8. The other entry.json reads in this class follow the same pattern.
                int length = fin.available();
                byte[] buffer = new byte[length];
                fin.read(buffer);
                String res = EncodingUtils.getString(buffer, "UTF-8");
                fin.close();
                JSONObject jsonObject = new JSONObject(res);
                // The part title from page_data, or the episode title from ep, is HTML-escaped and
                // appended. total_bytes goes into a small element that the page script later
                // rewrites in megabytes, for example 52428800 shows as 52.43 MB.
                if (jsonObject.has("page_data"))
                    content = content + TextUtils.htmlEncode(jsonObject.getJSONObject("page_data").getString("part"));
                if (jsonObject.has("ep"))
                    content = content + TextUtils.htmlEncode(jsonObject.getJSONObject("ep").getString("index_title"));
                content = content + "<small>" + jsonObject.getString("total_bytes") +"</small>";
                content = content + "</a>";
            }
            catch (Exception e)
            {
                // Runs when entry.json can't be read or lacks a required key. The link is closed
                // with the escaped folder name, and any text appended before the failure stays in
                // it.
                content = content + TextUtils.htmlEncode(folder) + "</a>";
            }

            return content;
        }

        else
        {

            // With no entry.json, a path that is not a folder gives an empty string, without the
            // closing div and hr.
            File entryDir=new File(downloadPath+urilast+folder);
            if(entryDir.isDirectory()==false)
                return "";
            String[] filelist=entryDir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return !new File(dir, name).isHidden() && !name
                            .startsWith(".");
                }
            });
            // If list returns null, content is set to empty, but the closing </div><hr/> is still
            // appended below.
            if(filelist!=null) {

            try {
                // Only the first listed child supplies the header, and File does not define list
                // order, so which child gives the cover and title depends on the file system. An
                // empty list throws here, the exception is swallowed, and the group has no header.
                file = new File(downloadPath + urilast + folder + filelist[0]+"/entry.json");
                FileInputStream fin = new FileInputStream(file);
                int length = fin.available();
                byte[] buffer = new byte[length];
                fin.read(buffer);
                String res = EncodingUtils.getString(buffer, "UTF-8");
                fin.close();
                JSONObject jsonObject = new JSONObject(res);
                content=content+"<img src=\"";if(showImage==true){
                    content=content+jsonObject.getString("cover");}content=content+"\">";
                content=content+"<div>";
                // Links to the group folder itself; handle answers a folder path with a zip of it.
                content = content + "<a onload='this.download=this.innerText' href=\"" + encodeUrlPath(urilast + folder) + "\">";
                content = content + TextUtils.htmlEncode(jsonObject.getString("title"));
                content = content + "</a>";
            }
            catch (Exception e)
            {
            }

            // Each child folder gets a trailing slash before the recursive call, so the next
            // urilast+folder forms a proper path. Plain files inside a group are not listed.
            for (int i=0;i<filelist.length;i++){
                if(new File(entryDir,filelist[i]).isDirectory()){
                    filelist[i]=filelist[i]+"/";
                    content=content+buildEntry(urilast+folder,filelist[i]);
                }
            }
            }else
                content = "";


            content=content+"</div>";

            content=content+"<hr/>";
        }
        return content;
    }

    /**
     * Builds the root page for contentDir: a header with the player script and styles, one
     * buildEntry block per visible subfolder, flv.js inlined from assets, a size-formatting script
     * and a link to the music index. A missing folder gives a message naming downloadPath, and an
     * unreadable one gives a page asking the user to grant storage access.
     */
    private HttpEntity createPageEntity(File contentDir,String input) {


        String page = null;
        if(!contentDir.exists()) {
            page =  "访问失败，请修改存储器目录，当前为：" + downloadPath;
        } else if(contentDir.canRead()) {

            if(contentDir.isDirectory()) {
                // play builds the stream URL from the flv attribute. It takes the text after the
                // first "download" in the absolute path and adds /0.blv, so
                // ".../download/123/c_4/16" is requested as "/123/c_4/16/0.blv", which handle
                // serves as a file under downloadPath. playmode shows the video element and turns
                // every anchor that carries flv into a play trigger.
                page = "<!DOCTYPE html><html><head><meta name=\"referrer\" content=\"never\"><script>function play(a){if (flvjs.isSupported()) {\n" +
                        "        var videoElement = document.getElementById('videoElement');\n" +
                        "        var flvPlayer = flvjs.createPlayer({\n" +
                        "            type: 'flv',\n" +
                        "            lazyLoad: false,\n" +
                        "            url:'http://'+window.location.host+ a.target.getAttribute(\"flv\").split(\"download\")[1]+\"/0.blv\"\n" +
                        "        });\n" +
                        "        flvPlayer.attachMediaElement(videoElement);\n" +
                        "        flvPlayer.load();\n" +
                        "        flvPlayer.play();\n" +
                        "    }}function playmode(e){document.getElementById('videoElement').style.display=\"flex\";console.log(e);\n" +
                        "e.target.remove();[].forEach.call(document.getElementsByTagName('a'),function(a){if(a.getAttribute(\"flv\")){a.href='#';a.onclick=play;}})}</script><style>a{margin: 2px;margin-top: 0;padding: 0.2em;background-color:rgba(255, 255, 255, 0.77);font-size: larger;color: #084676; text-decoration: none; word-break: break-all;display: block;}" +
                        "small{color: gray;position: absolute;right:1em;}div{font-size: small;vertical-align:text-top;display: inline-block;width:65%;}" +

                        "img{width:35%;vertical-align:text-top;}" +
                        "</style>" +
                        "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0\">" +
                        "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><title>哔哩缓存传输</title>" +
                        "</head><body style=\"background: rgba(220, 220, 220, 0.52);\">" +
                        "<video style=\"width: 100%;display: none;\" controls=\"controls\" id=\"videoElement\"></video>" +
                        "<a id='install' href='/getBiliTransferAPK' style=\" background-color: #E91E63;color:white; font-size: x-large;\">" +
                        "哔哩缓冲传输<c style=\"font-size: medium;color: #c6c6c6;\">←用前安装本应用</c></a>" +
                        "<a href='/all' style=\"display: inline-block; position: fixed; right: 0; background-color: #f25d8e;" +
                        " color: white;bottom:0;z-index:2;\">全部打包</a>"+

                        "<hr><a href='#' onclick='playmode(event)' style=\"display: inline-block; position: fixed;" +
                        " right: 0; background-color: #f25d8e;" +
                        " color: white;top:0;z-index:2;\">播放模式</a>"+
                        "<hr><script>if(location.hash.indexOf(\"installed\")>-1)" +
                        "document.getElementById(\"install\").remove()</script>"+
                        "<iframe src=\"https://static.example/scrollReveal.html\" " +
                        "style=\"\n    width: 100%;\n    border: 0;\n    position: fixed;\n    right: 0;\n    bottom: 0;\n " +
                        "   height: 2em;\n    z-index: 1;\nbackground-color: #ececec;\"></iframe>";

                // 目录
                String[] filelist = contentDir.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return !new File(dir, name).isHidden() && !name
                                .startsWith(".");
                    }
                });
                // Only folders are rendered. input is passed as urilast so the recursive paths
                // stay relative to downloadPath.
                if (filelist != null) {
                    for (int i = 0; i < filelist.length; i++) {
                        File file = new File(contentDir, filelist[i]);
                        if (file.isDirectory()) {
                            filelist[i] = filelist[i] + "/";
                            page = page + buildEntry(input, filelist[i]);
                        }
                    }
                }

    
                try {
                    // The flvjs asset is inlined as a script. If it can't be read, the failure is
                    // only logged and the page is sent without the script.
                    InputStream inputStream = MyApplication.getAppContext().getAssets().open("flvjs");
                    byte[] data =new byte[inputStream.available()];
                    inputStream.read(data);
                    inputStream.close();
                    page=page+"<script>"+new String(data)+"</script>";
                } catch (Exception e) {
                    Log.d("----------e",stackTraceOf(e));
                }
                // Converts each small element's byte count to megabytes in the browser, dividing
                // by 1,000,000 and keeping two decimals.
                page=page+"<script>[].forEach.call(document.getElementsByTagName('small'),function(e){e.innerText=(e.innerText/1000000).toFixed(2)+' MB'})</script>";

                // Links to the /wyyyy route, which handle answers with the music index.
                page=page+"<a href='/wyyyy' style=\" background-color:#e50000;color:white; font-size: medium;\">网易云音乐</a>" +
                        "<br><br>";
                        page=page+"</body></html>";
            }
        } else {
            Log.d("----------", " file is forbidden");
            page = "<!DOCTYPE html><html><head>" +
                    "<style>a{ color: #778087; text-decoration: none; word-break: break-all;" +
                    "}" + "</script></head></style><meta name=\"viewport\" content=\"width=device-width," +
                    " initial-scale=1.0, maximum-scale=1.0, user-scalable=0\"><meta content=\"True\" name=\"HandheldFriendly\">" +
                    "<meta content=\"True\" name=\"HandheldFriendly\"><meta http-equiv=\"Content-Type\"" +
                    " content=\"text/html; charset=utf-8\">" +
                    "<title>哔哩哔哩缓存文件传输</title></head><body> "+"访问失败，请确认授予了存储空间访问权限"
                    + "</body></html>";
        }


        // UTF-8 here matches the charset that handle declares in its Content-Type header.
        return new StringEntity(page, "UTF-8");
    }

  
    /**
     * Sets the zip headers and picks a download name, then returns an entity that builds the zip
     * only when the server writes the response body. The name comes from contentDir's own
     * entry.json as title--part or title--episode, or else from the first child's title. If
     * neither can be read, no Content-Disposition header is sent.
     */
    private HttpEntity createZipEntity(final File contentDir, String input,HttpResponse response) {
        response.setHeader("Content-Type", "application/zip");
        response.addHeader("Content-Description", "File Transfer");

        String outputFileName;
        File file = new File(contentDir.getPath()+"/entry.json");
        String[] names = contentDir.list();
        if(file.isFile())
        {
            try {
                FileInputStream fin = new FileInputStream(file);
                int length = fin.available();
                byte[] buffer = new byte[length];
                fin.read(buffer);
                String res = EncodingUtils.getString(buffer, "UTF-8");
                fin.close();
                JSONObject jsonObject = new JSONObject(res);
                String baseName = jsonObject.getString("title")+"--";
                if (jsonObject.has("page_data"))
                    baseName =   baseName+jsonObject.getJSONObject("page_data").getString("part");
                if (jsonObject.has("ep"))
                    baseName =   baseName+jsonObject.getJSONObject("ep").getString("index_title");
                outputFileName = baseName+".zip";
                // encodeFileName percent-encodes the name, for example "My Video--P1.zip" becomes
                // "My%20Video--P1.zip".
                outputFileName= encodeFileName(outputFileName);
                response.addHeader("Content-Disposition", "attachment;filename=" + outputFileName);
            }catch (Exception e){

            }
        }
        else if (names != null && names.length > 0)
        { file = new File(contentDir.getPath()+"/"+names[0]+"/entry.json");
            if(file.isFile())
            {
                try {
                    FileInputStream fin = new FileInputStream(file);
                    int length = fin.available();
                    byte[] buffer = new byte[length];
                    fin.read(buffer);
                    String res = EncodingUtils.getString(buffer, "UTF-8");
                    fin.close();
                    JSONObject jsonObject = new JSONObject(res);
                     outputFileName = jsonObject.getString("title")+".zip";
                    outputFileName= encodeFileName(outputFileName);
                    response.addHeader("Content-Disposition", "attachment;filename=" + outputFileName);
                }catch (Exception e){

                }
            }
        }

        response.setHeader("Content-Transfer-Encoding", "binary");

        // The ContentProducer runs when the connection writes the entity, so the folder contents
        // are read at send time, not when this method returns.
        return
                new EntityTemplate(new ContentProducer() {
                    @Override
                    public void writeTo(OutputStream outputStream) throws IOException {
                        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
                        try {
                            ZipOutputStream zipOutputStream = new ZipOutputStream(bufferedOutputStream);
                            if (contentDir.isDirectory()) {
                                File[] files = contentDir.listFiles();
                           
                                for (File file : files) {
                                    if (file.isDirectory()) {
                                        
                                        // Both branches pass the same prefix: the canonical path
                                        // after its first /download/, re-rooted at download/.
                                        // Example: contentDir /s/download/123 gives
                                        // "download/123/", so the file c_1/0.blv is stored as
                                        // download/123/c_1/0.blv. A canonical path with no
                                        // /download/ makes the [1] index throw, and this is
                                        // rethrown below as an IOException.
                                        addToZip(zipOutputStream, file,
                                                "download/"+(contentDir.getCanonicalPath()+"/").split("/download/", 2)[1]);
                                    } else {
                                        
                                        addToZip(zipOutputStream, file,
                                                "download/"+(contentDir.getCanonicalPath()+"/").split("/download/", 2)[1]);
                                    }
                                }
                            }
                            // Closing the zip stream writes the zip's central directory and also
                            // closes the buffered stream beneath it.
                            zipOutputStream.close();
                        } catch (Exception e) {
                          
                            e.printStackTrace();
                            // Wrapping the exception in IOException lets it pass out through
                            // writeTo's signature to the code writing the response.
                            throw new IOException(e);
                        }
                        bufferedOutputStream.close();
                    }
                });
    }

    /**
     * Sends the file inline as audio/mpeg rather than as an attachment, with its URL-encoded name
     * in Content-Disposition.
     */
    private HttpEntity createAudioEntity(File contentFile,HttpResponse response) throws UnsupportedEncodingException {
        String fileName = encodeFileName(contentFile.getName());
        response.addHeader("Content-Disposition", "filename=" + fileName);
        response.setHeader("Content-Type", "audio/mpeg");
        return new FileEntity(contentFile,"audio/mpeg");
    }

    /**
     * URLEncoder writes spaces as +, so they are swapped for %20, for example "a b.zip" becomes
     * "a%20b.zip".
     */
    private  String encodeFileName(String fileName) throws UnsupportedEncodingException {
        return URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
    }

   
    /**
     * Builds the music index page: shared styles, a fixed frame named iframe_a that receives the
     * links from buildFileList, and one anchor per entry of contentDir. Missing and unreadable
     * folders get the same error pages as in createPageEntity.
     */
    private HttpEntity createIndexEntity(File contentDir) {


        String page = null;
        if(!contentDir.exists()) {
            page =  "访问失败，请修改存储器目录，当前为：" + downloadPath;
        } else if(contentDir.canRead()) {

            if(contentDir.isDirectory()) {
                page = "<!DOCTYPE html><html><head>" +
                        "<meta name=\"referrer\" content=\"never\">" +
                        "<style>a{margin: 5px;margin-top: 0;padding: 0.2em;background-color:rgba(255, 255, 255, 0.77);font-size: larger;color: #084676; text-decoration: none; word-break: break-all;display: block;}" +
                        "small{color: gray;position: absolute;right:1em;}" +

                        "img{width:35%;vertical-align:text-top;}" +
                        "div{font-size: small;vertical-align:text-top;display: inline-block;width:65%;}"+
                        "</style>" +
                        "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0\">" +
                        "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" +
                        "<title>wyyyy</title>" +
                        "</head><body style=\"background: rgba(220, 220, 220, 0.52);\">" +
                        "<iframe src=\"https://static.example/scrollReveal.html\" name=\"iframe_a\" " +
                        "style=\"\n    border: 0;\n    position: fixed;\n    right: 0;\n    bottom: -2em;\n " +
                        "   height: 4em;\n    z-index: 1;\nbackground-color: #ececec;\"></iframe>";

                page = page + buildFileList(contentDir);

                page = page + "</body></html>";

            }
        } else {
            Log.d("----------", " file is forbidden");
            page = "<!DOCTYPE html><html><head>" +
                    "<style>a{ color: #778087; text-decoration: none; word-break: break-all;" +
                    "}" + "</script></head></style><meta name=\"viewport\" content=\"width=device-width," +
                    " initial-scale=1.0, maximum-scale=1.0, user-scalable=0\"><meta content=\"True\" name=\"HandheldFriendly\">" +
                    "<meta content=\"True\" name=\"HandheldFriendly\"><meta http-equiv=\"Content-Type\"" +
                    " content=\"text/html; charset=utf-8\"></head><body> "+"访问失败，请确认授予了存储空间访问权限"
                    + "</body></html>";
        }


        return new StringEntity(page, "UTF-8");
    }

  
    /**
     * Sends a single file as an attachment. A name containing .apk after its first character goes
     * out under a fixed APK name as application/octet-stream. Any other file keeps its name, with
     * .blv changed to .flv, and is labelled video/mp4, so 0.blv downloads as 0.flv.
     */
    private HttpEntity createVideoEntity(File contentFile,HttpResponse response) throws UnsupportedEncodingException {

        HttpEntity entity = null;
        if (contentFile.getName().indexOf(".apk")>0){
            String fileName = encodeFileName("BiliTransfer.apk");
            response.addHeader("Content-Disposition", "attachment;filename=" + fileName);
            response.setHeader("Content-Transfer-Encoding", "binary");
            entity = new FileEntity(contentFile, "application/octet-stream");
        }else{
            String fileName = encodeFileName(contentFile.getName().replace(".blv",".flv"));
            response.addHeader("Content-Disposition", "attachment;filename=" + fileName);
            entity = new FileEntity(contentFile, "video/mp4");
        }
        return entity;
    }

    /**
     * Writes a file as one entry named pre plus its name, copying in 1 KB chunks. A folder adds no
     * entry of its own; it recurses with pre extended by its name and File.separator, so the
     * entries keep the folder layout. putNextEntry on the next file, or close on the stream,
     * finishes each entry.
     */
    private  static void addToZip(ZipOutputStream zos, File file, String pre) throws IOException {
        if (!file.isDirectory()) {
           
            byte[] buf = new byte[1024];
            InputStream is = new FileInputStream(file);
            try {
                zos.putNextEntry(new ZipEntry(pre + file.getName()));
                int len;
                while ((len = is.read(buf)) != -1) {
                    zos.write(buf, 0, len);
                }
            } finally {
                is.close();
            }
        } else {
            File[] listFiles = file.listFiles();
            for (File f : listFiles) {
                addToZip(zos, f, pre+file.getName() +File.separator );
            }
        }
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved before the check.
     * The separator is added before startsWith so that a sibling such as /a/download2 does not
     * count as inside /a/download. An IOException counts as outside.
     */
    private static boolean isWithin(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            if (filePath.equals(basePath))
                return true;
            if (!basePath.endsWith(File.separator))
                basePath = basePath + File.separator;
            return filePath.startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the stack trace wrapped in CRLFs, or the fixed marker text if printing it fails.
     */
    public String stackTraceOf(Exception e) {
        String errorInfo = "ErrorInfoFromException";
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            errorInfo = "\r\n" + sw.toString() + "\r\n";
        } catch (Exception e2) {
        }
        return errorInfo;
    }

    /**
     * Routes by the decoded URI in this order. A trailing /all zips the folder before it. A URI
     * containing /wyyyy gets the music index or a track. A URI containing getBiliTransferAPK gets
     * packagePath. Every other URI maps onto downloadPath, where readable folders are zipped,
     * readable files are sent and anything else gets 404.
     */
    @Override
    public void handle(HttpRequest httpRequest, HttpResponse httpResponse, HttpContext httpContext)
            throws UnsupportedEncodingException {
        // The whole request-line URI, query string included, is decoded once, and all later checks
        // and paths use the decoded text.
        String uri = URLDecoder.decode(httpRequest.getRequestLine().getUri(),"UTF-8");
        if(uri.endsWith("/all"))
        {
            // Example: /123/all gives folderUri /123 and zips downloadPath+/123, while a bare /all
            // gives "" and zips downloadPath itself.
            String folderUri=uri.substring(0, uri.length()-"/all".length());
            File zipDir = new File(downloadPath+folderUri);
            if (!isWithin(new File(downloadPath), zipDir)) {
                httpResponse.setStatusCode(HttpStatus.SC_NOT_FOUND);
                return;
            }
            httpResponse.setEntity(createZipEntity(zipDir, folderUri,httpResponse));
            return;
        }
        // These defaults (200, an HTML content type and an empty body) apply to the remaining
        // routes. The zip and audio helpers replace the Content-Type header.
        HttpEntity entity = new StringEntity("", "UTF-8");
        httpResponse.setStatusCode(HttpStatus.SC_OK);
        httpResponse.setHeader("Content-Type", "text/html;charset=UTF-8");
        if(uri.indexOf("/wyyyy")>-1)
        {   String[] path=uri.split("/wyyyy/");
            if(path.length < 2)
            {
                // The music folder is fixed relative to storagePath, not to downloadPath.
                File file = new File(storagePath + "/netease/cloudmusic/Music");
                entity = createIndexEntity( file);
                httpResponse.setEntity(entity);
            }else {
                File file = new File(storagePath + "/netease/cloudmusic/Music/" + path[1]);
                if (!isWithin(new File(storagePath + "/netease/cloudmusic/Music"), file)) {
                    httpResponse.setStatusCode(HttpStatus.SC_NOT_FOUND);
                    return;
                }
                entity = createAudioEntity(file, httpResponse);
                httpResponse.setEntity(entity);
            }
            return;
        }
        File file ; 
            // packagePath is outside downloadPath, so this branch takes the file without the
            // isWithin check. indexOf > 0 matches the marker anywhere after the leading slash.
            if(uri.indexOf("getBiliTransferAPK")>0){
                file = new File(packagePath);
            }else{
                // downloadPath ends with a slash and the URI starts with one, so the joined path
                // has a doubled slash, which canonicalization in isWithin collapses.
                file = new File(downloadPath + uri);
                if (!isWithin(new File(downloadPath), file)) {
                    httpResponse.setStatusCode(HttpStatus.SC_NOT_FOUND);
                    return;
                }
            }
            if(uri.equals("/favicon.ico"))
            { 
                httpResponse.setStatusCode(HttpStatus.SC_NOT_FOUND);
            }else {
                Log.d("----------", "http request target = " + uri);

                // "/".split("/") is empty, so only the root URI reaches createPageEntity. "/123"
                // splits into "" and "123" and is treated as a folder or file.
                if (uri.split("/").length<2) {
                
                    entity = createPageEntity(file,uri);
                    httpResponse.setEntity(entity);
                } else if (file.canRead()) {
                    if (file.isDirectory()) {
              
                        Log.d("----------", "zip down " + uri);
                        entity = createZipEntity(file, uri,httpResponse);
                    } else  {
                        Log.d("----------", "file is real file");
                        entity = createVideoEntity(file,httpResponse);
                    }
                } else {
                    httpResponse.setStatusCode(HttpStatus.SC_NOT_FOUND);
                }

                // Every branch except favicon ends here. On the 404 branch this sets the empty
                // default body.
                httpResponse.setEntity(entity);

            }



    }
}
