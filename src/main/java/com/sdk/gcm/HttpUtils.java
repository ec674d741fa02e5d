/*
 * Static helpers built on HttpURLConnection, plus HTTP-date and MD5 hex formatting. httpGet and
 * downloadBytes follow the same path: open, GET, connect, read the whole body only on status 200,
 * always disconnect, and return null on any other status or on an exception. Both block, so
 * callers run them off the UI thread, as HttpGetTask does.
 */
package com.sdk.gcm;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class HttpUtils {

    /**
     * Created on first use by currentHttpDate and reused after that.
     */
    public static DateFormat dateFormat;

    /**
     * Formats the current time in GMT with US English day and month names, in the order day name,
     * day, month, year, 24-hour time, and then appends " GMT".
     */
    public static String currentHttpDate() {
        if (dateFormat == null) {
            try {
                dateFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss", Locale.US);
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        StringBuilder sb = new StringBuilder(dateFormat.format(new Date()));
        sb.append(" GMT");
        return sb.toString();
    }

    /**
     * Hashes the message's bytes in the platform default charset with MD5 and writes each byte as
     * two lowercase hex digits; returns "" when MD5 is unavailable.
     */
    public static final String md5Hex (String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(message.getBytes());
            byte[] bytes = md.digest();

            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xff turns a signed byte such as -1 into 255 ("ff") rather than a
                // negative int; the padding below turns 0x0a into "0a".
                String hex = Integer.toHexString((int) b & 0xff);
                while (hex.length() < 2) hex = "0" + hex;
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
        return "";
    }

    // Blocking HTTP GET; params after the URL are header name/value pairs
    public static String httpGet(String ... params){
        HttpURLConnection con = null;
        try	{
            URL url = new URL(params[0]);
            Log.d("ads", "URL: " + params[0]);

            // Create connection
            con = (HttpURLConnection) url.openConnection();

            // Pairs params[1]/params[2], params[3]/params[4] and so on; with four params, i=1 adds
            // one header, i=3 fails the test, and the unpaired params[3] is ignored.
            for (int i = 1; i < params.length - 1; i += 2) {
                con.addRequestProperty(params[i], params[i + 1]);
            }

            con.setRequestMethod("GET");

            con.setDoOutput(false);

            con.connect();

            //if there is response, read it
            int responseCode = con.getResponseCode();
            Log.d("ads", "RS CODE: " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream istr = con.getInputStream();
                int contentLength = con.getContentLength();
                // The length only sizes the initial buffer; an unknown length (-1) becomes 1000,
                // and the stream grows as needed.
                if (contentLength <= 0) contentLength = 1000;
                ByteArrayOutputStream bos = new ByteArrayOutputStream(contentLength);
                byte[] buffer = new byte[1024];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int len = 0; (len = istr.read(buffer)) > 0;) {
                    bos.write(buffer, 0, len);
                }
                istr.close();
                bos.flush();
                // The body is decoded as UTF-8, whatever charset the response declares.
                String result = new String(bos.toByteArray(), "utf-8");
                bos.close();
                return result;
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally {
            // Runs on every path, including after the body has been returned.
            if (con != null) con.disconnect();
        }
        return null;
    }

    /**
     * Same flow as httpGet but without headers, returning the raw bytes; it is used for image
     * downloads.
     */
    public static byte[] downloadBytes(String link) {
        HttpURLConnection con = null;
        try {
            URL url = new URL(link);

            // Create connection
            con = (HttpURLConnection) url.openConnection();

            con.setRequestMethod("GET");

            con.setDoOutput(false);

            con.connect();

            //if there is response, read it
            int responseCode = con.getResponseCode();
            Log.d("ads", "RS CODE: " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream istr = con.getInputStream();
                int contentLength = con.getContentLength();
                if (contentLength <= 0) contentLength = 1000;
                ByteArrayOutputStream bos = new ByteArrayOutputStream(contentLength);
                byte[] buffer = new byte[1024];
                for (int len = 0; (len = istr.read(buffer)) > 0;) {
                    bos.write(buffer, 0, len);
                }
                istr.close();
                bos.flush();
                byte[] result = bos.toByteArray();
                bos.close();
                return result;
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally {
            if (con != null) con.disconnect();
        }
        return null;
    }
}
