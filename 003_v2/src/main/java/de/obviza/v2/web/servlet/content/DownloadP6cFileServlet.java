/*
 * Downloads the file for a shop code into a temporary .p6c file and replies with its absolute
 * path. A null or blank code gets "wrong-code", and any failure gets "no-internet". Progress is
 * counted in bytes: the maximum step is the reported content length, and each chunk moves the step
 * to the running total. The temp file is marked for deletion on JVM exit, so the returned path is
 * usable only during this run.
 */
package de.obviza.v2.web.servlet.content;

import de.obviza.application.gui.loadingprogress.LoadingProgress;
import de.obviza.util.io.IoUtils;
import de.obviza.v2.web.servlet.Phase6Servlet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class DownloadP6cFileServlet extends Phase6Servlet {

    /**
     * serialVersionUID field.
     */
    private static final long serialVersionUID = -3530978847763719044L;

    public void doGet(HttpServletRequest request, HttpServletResponse response) {

        String code = request.getParameter("code");
        if (code == null || code.trim().equals("")) {

            writeText(response, "wrong-code");
        }
        else {
            LoadingProgress lp = LoadingProgress.getInstance();
            try {
                lp.start("progress.p6cdownload.title", "progress.p6cdownload.downloading", true);
                String filePath = downloadP6cFile(code, lp);
                writeText(response, filePath);
            }
            catch (Throwable th) {
                log.error("Error download p6c.", th);
                writeText(response, "no-internet");
            }
            finally {
                lp.finish();
            }
        }

    }

    private String downloadP6cFile(String code, LoadingProgress lp) throws Throwable {
        // The code becomes the temp file's prefix. File.createTempFile needs a prefix of at least
        // three characters, so a shorter code throws IllegalArgumentException and ends as
        // "no-internet".
        File file = File.createTempFile(code, ".p6c");
        String absoluteFilePath = file.getAbsolutePath();
        file.deleteOnExit(); // mark the file to be deleted when the application exits

        URL url;
        URLConnection urlConn;
        InputStream inputStream;

        url = new URL(System.getProperty("shop.download.url", "http://www.learning-app-shop.example")
                + "/opencms/shop/get_content.jsp?EULA=1&Direct=1&Code="
                + URLEncoder.encode(code, "UTF-8"));
        urlConn = url.openConnection();

        // get real location (if redirected)
        final String location = urlConn.getHeaderField("Location");
        if (StringUtils.isNotBlank(location)) {
            url = new URL(location);
            urlConn = url.openConnection();
        }

        // getContentLength returns -1 when the length is unknown. Reading then runs until end of
        // stream, and the length check at the end is skipped.
        int contentLength = urlConn.getContentLength();
        lp.setLoadingStageMaxStep(contentLength);

        inputStream = urlConn.getInputStream();
        BufferedInputStream in = new BufferedInputStream(inputStream);
        byte[] buffer = new byte[1024 * 4];
        int offset = 0;
        FileOutputStream fos = null;
        BufferedOutputStream out = null;
        try {
            fos = new FileOutputStream(absoluteFilePath);
            out = new BufferedOutputStream(fos);

            int doRead = 0;
            // With a known length, the loop stops once that many bytes have arrived. For example,
            // 10000 bytes read with the 4096-byte buffer arrive as 4096, 4096 and 1808, and the
            // loop ends at 10000.
            while (contentLength < 0 || doRead < contentLength) {
                int len = in.read(buffer, 0, buffer.length);
                if (len == -1)
                    break;
                else {
                    out.write(buffer, 0, len);
                    doRead += len;
                    offset += len; // This is the net number of bytes read
                    lp.setLoadingStageStep(offset);
                }
            }
            out.flush();
        }
        finally {
            IoUtils.closeQuietly(in, inputStream, out, fos);
        }

        // A stream that ends early, for example after 8192 of 10000 bytes, throws an IOException.
        // The caller turns it into "no-internet", and the partly written temp file remains until
        // exit.
        if (contentLength >= 0 && offset != contentLength) {
            throw new IOException("Only read " + offset + " bytes; Expected " + contentLength + " bytes");
        }

        return absoluteFilePath;
    }

}
