/*
 * Serves a fixed download directory over HTTP as an HTML index, zip downloads of folders and raw
 * file downloads. handle decodes the request path, resolves it under the download root (or to
 * webRoot for the app download link), and refuses any path that escapes the root. For the root
 * path it builds a page in which dealJson walks the subfolders and turns each folder holding an
 * entry.json into a titled link. Deeper paths stream a folder as a zip built by recursionZip, or a
 * single file through write. Bodies are EntityTemplate producers, so the data is read only when
 * the response is written.
 */
package com.zalmeren.bilibilidownloadtransfer.http;

import android.text.TextUtils;
import android.util.Log;

import com.zalmeren.bilibilidownloadtransfer.utils.Constant;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

/**
 * Stateless per request apart from webRoot, which is set once in the constructor, so one instance
 * can serve every request.
 */
public class FileBrowseHandler implements HttpRequestHandler {

    /**
     * File served when the request path contains getBiliTransferAPK, bypassing the download-root
     * check.
     */
    private String webRoot;
    private static final String tag = FileBrowseHandler.class.getSimpleName();

    /**
     * 压缩文件夹内容
     *
     * @param zipOut  压缩文件
     * @param file    文件或文件夹
     * @param baseDir 基目录
     * @throws Exception
     */
    private static void recursionZip(ZipOutputStream zipOut, File file, String baseDir) throws Exception {
        // Entry names are baseDir plus the path below it: with baseDir "x/y/" and file "z" inside
        // folder "d", the entry is "x/y/d/z". Directories get no entry of their own, so an empty
        // folder adds nothing to the archive.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File fileSec : files) {
                recursionZip(zipOut, fileSec, baseDir + file.getName() + File.separator);
            }
        } else {
            // Files are copied 1024 bytes at a time into the currently open entry.
            byte[] buf = new byte[1024];
            InputStream input = new FileInputStream(file);
            try {
                // putNextEntry closes any previous entry, so entries are written one after another
                // on the shared stream.
                zipOut.putNextEntry(new ZipEntry(baseDir + file.getName()));
                int len;
                while ((len = input.read(buf)) != -1) {
                    zipOut.write(buf, 0, len);
                }
            } finally {
                // Closes the file even if the zip write fails; the exception still propagates to
                // the caller.
                input.close();
            }
        }
    }

    public FileBrowseHandler(final String webRoot) {
        super();
        this.webRoot = webRoot;
    }

    /**
     * Returns an HTML fragment for target + file, where file ends with "/". A folder holding
     * entry.json yields one link. Any other existing folder yields the fragments of its visible
     * subfolders followed by an hr. A path that is neither yields an empty string.
     */
    private String dealJson(String target, String file) {
        String msg = "";
        // target starts with "/" after decoding, so the root concatenates to a normal path.
        File jsonFile = new File("/sdcard/Android/data/tv.danmaku.bili/download/" + target + file + "/entry.json");
        if (jsonFile.isFile()) {
            //生成链接
            msg += "<a onload='this.download=this.innerText' href=\"" + encodeUri(target + file) + "\">";
            try {
                FileInputStream fis = new FileInputStream(jsonFile);
                // available() is taken as the whole file size, and the buffer is filled with a
                // single read.
                int length = fis.available();
                byte[] buffer = new byte[length];
                fis.read(buffer);
                String res = EncodingUtils.getString(buffer, "UTF-8");
                fis.close();
                //得到标题
                JSONObject jsonObject = new JSONObject(res);
                // The link text is the title, a tab and "|", then page_data.part or ep.index_title
                // when those keys exist, all HTML-escaped.
                msg += TextUtils.htmlEncode(jsonObject.getString("title")) + "\t|";
                //得到子标题
                if (jsonObject.has("page_data")) {
                    msg += TextUtils.htmlEncode(jsonObject.getJSONObject("page_data").getString("part"));
                }
                if (jsonObject.has("ep")) {
                    msg += TextUtils.htmlEncode(jsonObject.getJSONObject("ep").getString("index_title"));
                }
                msg += "</a>";
            } catch (Exception e1) {
                msg += TextUtils.htmlEncode(file) + "</a>";
            }
        } else {
            //是文件夹，递归
            File folder = new File("/sdcard/Android/data/tv.danmaku.bili/download/" + target + file);
            if (folder.isDirectory()) {
                String[] files = folder.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File file, final String s) {
                        // Skips hidden entries and any name starting with a dot.
                        return !new File(file, s).isHidden() && !s.startsWith(".");
                    }
                });
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        if (new File(folder, files[i]).isDirectory()) {
                            // The trailing "/" lets the recursive call append further names
                            // directly to target + file.
                            files[i] = files[i] + "/";
                            msg += dealJson(target + file, files[i]);
                            msg += "<br/>";
                        }
                    }
                }
                // Closes the group of nested entries so each top-level folder without an
                // entry.json is visually separated.
                msg += "<hr/>";
            }
        }
        return msg;
    }

    @Override
    public void handle(final HttpRequest httpRequest, final HttpResponse httpResponse, final HttpContext httpContext) throws HttpException, IOException {
        // Percent escapes are decoded first, so the file lookup and the isWithin check see the
        // real characters.
        String target = URLDecoder.decode(httpRequest.getRequestLine().getUri(), "UTF-8");

        File file;

        // The URI starts with "/", so a match is at index 1 or later; "/getBiliTransferAPK" gives
        // 1 and selects webRoot.
        if(target.indexOf("getBiliTransferAPK")>0){
            file = new File(webRoot);
        }else{
            file = new File("/sdcard/Android/data/tv.danmaku.bili/download/" + target);
            // Canonical paths resolve "..", so "/../x" maps outside the root and gets 403 with an
            // empty body.
            if (!isWithin(new File("/sdcard/Android/data/tv.danmaku.bili/download/"), file)) {
                httpResponse.setStatusCode(HttpStatus.SC_FORBIDDEN);
                httpResponse.setEntity(new StringEntity("", "UTF-8"));
                return;
            }
        }

        Log.d(tag, "http request target = " + target);

        // Stays an empty body when no branch below replaces it, for example on 404 or a file path
        // with no dot.
        HttpEntity entity = new StringEntity("", "UTF-8");

        String contentType = "text/html;charset=UTF-8";

        //返回一个HTTP entity给response body
        if (target.split("/").length < 2) {
            // Reached only for the root: "/".split("/") gives an empty array of length 0, while
            // "/123/" gives ["", "123"] of length 2 and goes to the download branch.
            if (!file.exists()) {
                httpResponse.setStatusCode(HttpStatus.SC_NOT_FOUND);
            } else if (!file.canRead()) {
                Log.d(tag, " file is forbidden");
                httpResponse.setStatusCode(HttpStatus.SC_FORBIDDEN);
                String msg = "<!DOCTYPE html><html><head><style>a{ color: #778087; text-decoration: none; word-break: break-all;}</script></head></style><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0\"><meta content=\"True\" name=\"HandheldFriendly\"><meta content=\"True\" name=\"HandheldFriendly\"><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><title>哔哩哔哩缓存文件传输</title></head><body> ";
                msg += "访问失败，请确认授予了存储空间访问权限</body></html>";
                entity = new StringEntity(msg, "UTF-8");
                httpResponse.setHeader(HTTP.CONTENT_TYPE, contentType);
            } else {
                httpResponse.setStatusCode(HttpStatus.SC_OK);
                if (file.isDirectory()) {

                    // The page starts with a link to the app download, then one dealJson fragment
                    // per visible subfolder of the root.
                    String msg = "<!DOCTYPE html><html><head><style>a{ color: #2B6999; text-decoration: none; word-break: break-all;}</script></head></style>" +
                            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0\">" +
                            "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><title>哔哩哔哩缓存文件传输</title></head><body>" +
                            "<big><a href='/getBiliTransferAPK' style=\"color: red;\"><center>下载本应用</center></a></big>" +
                            "<hr> ";
                    String[] files = file.list(new FilenameFilter() {
                        @Override
                        public boolean accept(File file, final String s) {
                            return !new File(file, s).isHidden() && !s.startsWith(".");
                        }
                    });
                    if (files != null) {
                        for (int i = 0; i < files.length; i++) {
                            if (new File(file, files[i]).isDirectory()) {
                                files[i] = files[i] + "/";
                                // target here is "/", so dealJson builds paths such as "/" +
                                // "123/".
                                msg += dealJson(target, files[i]);
                                msg += "<br/>";
                            }
                        }
                    }
                    msg += "</body></html>";
                    entity = new StringEntity(msg, "UTF-8");
                    httpResponse.setHeader(HTTP.CONTENT_TYPE, contentType);
                } else {
                    Log.d(tag, " file is real file");
                    // The extension is whatever follows the last dot in the canonical path. When
                    // there is no dot, no headers are set and the empty body is sent with status
                    // 200.
                    int dot = file.getCanonicalPath().lastIndexOf(".");
                    if (dot >= 0) {
                        String mime = Constant.theMimeTypes.get(file.getCanonicalPath().substring(dot + 1).toLowerCase(Locale.ENGLISH));
                        // Unknown or empty lookups fall back to a generic binary type, so the
                        // browser downloads the file.
                        if (TextUtils.isEmpty(mime)) {
                            mime = "application/octet-stream";
                        }
                        final long fileLength = file.length();

                        httpRequest.addHeader(HTTP.CONTENT_LEN, "" + fileLength);
                        httpResponse.setHeader(HTTP.CONTENT_TYPE, mime);
                        httpResponse.addHeader("Content-Description", "File Transfer");
                        // In the root branch every plain file is offered under this name.
                        httpResponse.addHeader("Content-Disposition", "attachment;filename=" + encodeFilename("BiliTransfer.apk"));
                        httpResponse.setHeader("Content-Transfer-Encoding", "binary");

                        final File file1 = file;
                        // The file is opened only when the response body is written, and write
                        // closes the stream afterwards.
                        entity = new EntityTemplate(new ContentProducer() {
                            @Override
                            public void writeTo(final OutputStream outStream) throws IOException {
                                write(file1, outStream);
                            }
                        });
                    }
                }
            }
        } else {

            // Any path with at least one segment: a readable folder becomes a zip, a readable file
            // is streamed as-is, anything else gets 404.
            if (file.canRead()) {
                httpResponse.setStatusCode(HttpStatus.SC_OK);
                if (file.isDirectory()) {
                    //写压缩包并提供下载
                    //设置头信息
                    httpResponse.setHeader(HTTP.CONTENT_TYPE, "application/zip");
                    httpResponse.addHeader("Content-Description", "File Transfer");
                    //尝试获取名字
                    Log.w(tag, file.getPath() + "/entry.json");
                    // The zip is named after the folder's entry.json only when that file sits
                    // directly in the requested folder.
                    File jsonFile = new File(file.getPath() + "/entry.json");
                    if (jsonFile.isFile()) {
                        try {
                            FileInputStream fis = new FileInputStream(jsonFile);
                            int length = fis.available();
                            byte[] buffer = new byte[length];
                            fis.read(buffer);
                            String res = EncodingUtils.getString(buffer, "UTF-8");
                            fis.close();
                            //得到标题
                            JSONObject jsonObject = new JSONObject(res);
                            String msg = jsonObject.getString("title") + " -- ";
                            //得到子标题
                            if (jsonObject.has("page_data")) {
                                msg += jsonObject.getJSONObject("page_data").getString("part");
                            }
                            if (jsonObject.has("ep")) {
                                msg += jsonObject.getJSONObject("ep").getString("index_title");
                            }
                            // The name is "title -- " plus the part or episode title, e.g. "A --
                            // 1" becomes "A%20--%201.zip" after encodeFilename.
                            httpResponse.addHeader("Content-Disposition", "attachment;filename=" + encodeFilename(msg + ".zip"));  //content-dispostion 文件名

                        } catch (Exception e) {
                            // On any parse or read failure the header is left out and the client
                            // picks its own name.
                            Log.w(tag, e.getMessage());
                        }
                    }
                    httpResponse.setHeader("Content-Transfer-Encoding", "binary");

                    final File file1 = file;
                    // The archive is generated while it is being sent, so no temporary zip file is
                    // created and no length is known.
                    entity = new EntityTemplate(new ContentProducer() {
                        @Override
                        public void writeTo(final OutputStream outStream) throws IOException {
                            BufferedOutputStream bos = new BufferedOutputStream(outStream);
                            try {
                                ZipOutputStream zipOut = new ZipOutputStream(bos);
                                if (file1.isDirectory()) {
                                    File[] files = file1.listFiles();
                                    for (File fileSec : files) {
                                        if (fileSec.isDirectory()) {
                                            // Entry paths are the folder's full canonical path
                                            // without its leading slash: "/s/d/123" gives base
                                            // "s/d/123/", so a child "c/f" is stored as
                                            // "s/d/123/c/f".
                                            recursionZip(zipOut, fileSec, file1.getCanonicalPath().replaceFirst("/", "") + File.separator);
                                        } else {
                                            recursionZip(zipOut, fileSec, file1.getCanonicalPath().replaceFirst("/", "") + File.separator);
                                        }
                                    }
                                }
                                // Closing the zip writes its central directory; without it the
                                // archive would be unreadable.
                                zipOut.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Wraps the Exception from recursionZip because writeTo may only
                                // throw IOException.
                                throw new IOException(e);
                            }
                            bos.close();
                        }
                    });
                } else {
                    Log.d(tag, " file is real file");
                    int dot = file.getCanonicalPath().lastIndexOf(".");
                    if (dot >= 0) {
                        String mime = Constant.theMimeTypes.get(file.getCanonicalPath().substring(dot + 1).toLowerCase(Locale.ENGLISH));
                        if (TextUtils.isEmpty(mime)) {
                            mime = "application/octet-stream";
                        }
                        final long fileLength = file.length();

                        httpRequest.addHeader(HTTP.CONTENT_LEN, "" + fileLength);
                        httpResponse.setHeader(HTTP.CONTENT_TYPE, mime);
                        httpResponse.addHeader("Content-Description", "File Transfer");
                        // Only the webRoot request is renamed; other files keep their own name.
                        httpResponse.addHeader("Content-Disposition", "attachment;filename=" + encodeFilename(target.indexOf("getBiliTransferAPK") > 0 ? "BiliTransfer.apk" : file.getName()));
                        httpResponse.setHeader("Content-Transfer-Encoding", "binary");

                        final File file1 = file;
                        entity = new EntityTemplate(new ContentProducer() {
                            @Override
                            public void writeTo(final OutputStream outStream) throws IOException {
                                write(file1, outStream);
                            }
                        });
                    }
                }
            } else {
                // Unreadable and nonexistent paths both get 404 with the empty body.
                httpResponse.setStatusCode(HttpStatus.SC_NOT_FOUND);
            }
        }
        // Every branch that did not return early ends here, so the response always gets a body,
        // even if it is empty.
        httpResponse.setEntity(entity);
    }

    /**
     * Keeps "/" and turns spaces into %20; every other piece is URL-encoded, so "a b/c&d" becomes
     * "a%20b/c%26d".
     */
    private String encodeUri(String uri) {
        String newUri = "";
        // returnDelims true makes the "/" and " " separators come back as tokens, so they can be
        // emitted explicitly.
        StringTokenizer st = new StringTokenizer(uri, "/ ", true);
        while (st.hasMoreTokens()) {
            String tok = st.nextToken();
            if (tok.equals("/")) {
                newUri += "/";
            } else if (tok.equals(" ")) {
                newUri += "%20";
            } else {
                newUri += URLEncoder.encode(tok);
            }
        }
        return newUri;
    }


    /**
     * Copies the file to the stream in 4096-byte chunks and flushes, then always closes both
     * streams. A read or write error is printed and rethrown to the HTTP layer.
     */
    private void write(final File inputFile, final OutputStream outStream) throws IOException {
        final FileInputStream fis = new FileInputStream(inputFile);
        try {
            final byte[] buffer = new byte[4096];
            int count = -1;
            while ((count = fis.read(buffer)) != -1) {
                outStream.write(buffer, 0, count);
            }
            outStream.flush();
        } catch (final IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            fis.close();
            outStream.close();
        }
    }

    /**
     * Uses getFilename, so a folder is named as its zip archive.
     */
    private String encodeFilename(final File file) throws IOException {
        return URLEncoder.encode(getFilename(file), "UTF-8").replace("+", "%20");
    }

    private String encodeFilename(final String file) throws IOException {
        // URLEncoder turns spaces into "+", which is then replaced with "%20"; a literal "+" was
        // already encoded as "%2B" and is not affected. So "a b+c.zip" becomes "a%20b%2Bc.zip".
        return URLEncoder.encode(file, "UTF-8").replace("+", "%20");
    }

    /**
     * True when file is base itself or lies below it, after both paths are made canonical, so
     * "..", "." and links are resolved before comparing.
     */
    private static boolean isWithin(final File base, final File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String path = file.getCanonicalPath();
        // The separator suffix keeps a sibling such as "/root2" from matching the base "/root".
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return path.equals(basePath) || path.startsWith(prefix);
    }

    private String getFilename(final File file) {
        // Any path that is not a regular file, including a missing one, gets ".zip" appended.
        return file.isFile() ? file.getName() : file.getName() + ".zip";
    }
}
