/*
 * Builds a multipart/form-data POST, writing each part straight onto the connection's output
 * stream as it is added. The constructor opens the connection and its stream. The add methods then
 * write parts in call order, and finish writes the closing boundary, checks the status code and
 * returns the reply's lines. No part can be added after finish, because the stream is closed. The
 * static helpers fetch a picture and test whether a reply's first line reports success.
 */
package br.com.elsanix.femsa.triplewin.services;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends a multipart/form-data POST to the app's server and reads its reply line by line.
 */
public class HttpUpload {
    private static final String LINE_FEED = "\r\n";
    /**
     * Each instance gets its own boundary from the current time; every part and the closing line
     * are delimited by it.
     */
    private final String boundary = "----TripleWin" + System.currentTimeMillis();
    private final String charset;
    private final HttpURLConnection httpConn;
    private final OutputStream outputStream;

    public HttpUpload(String requestURL, String charset) throws IOException {
        this.charset = charset;
        httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
        httpConn.setUseCaches(false);
        // With output enabled, HttpURLConnection sends the request as a POST.
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Getting the output stream connects, so an unreachable server makes the constructor throw
        // IOException.
        outputStream = httpConn.getOutputStream();
    }

    /**
     * addFormField("id", "7") writes the boundary line, Content-Disposition with name="id", a
     * text/plain Content-Type in the charset, a blank line, then "7" and CRLF.
     */
    public void addFormField(String name, String value) throws IOException {
        write("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED
                + "Content-Type: text/plain; charset=" + charset + LINE_FEED + LINE_FEED
                + value + LINE_FEED);
    }

    /**
     * The whole file is read into memory before its part is written, and it is sent under the
     * file's own name as application/octet-stream.
     */
    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(uploadFile);
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        addPart(fieldName, uploadFile.getName(), "application/octet-stream", bytes.toByteArray());
    }

    public void addBitmapPart(String fieldName, Bitmap bitmap) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect; the field name also serves
        // as the file name.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        addPart(fieldName, fieldName, "image/png", bytes.toByteArray());
    }

    /**
     * The headers are encoded in the charset, the content bytes are written raw, and a trailing
     * CRLF ends the part before the next delimiter.
     */
    private void addPart(String fieldName, String fileName, String type, byte[] content) throws IOException {
        write("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_FEED
                + "Content-Type: " + type + LINE_FEED + LINE_FEED);
        outputStream.write(content);
        write(LINE_FEED);
    }

    public List<String> finish() throws IOException {
        // The trailing "--" after the boundary marks the end of the body; closing the stream
        // completes the request.
        write("--" + boundary + "--" + LINE_FEED);
        outputStream.close();
        int status = httpConn.getResponseCode();
        // Any status other than 200 becomes an IOException, so callers never receive a list for a
        // failed reply.
        if (status != HttpURLConnection.HTTP_OK) {
            httpConn.disconnect();
            throw new IOException("Server returned status: " + status);
        }
        List<String> response = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), charset));
        String line;
        // readLine strips the line terminators, so each entry is one line of the reply without its
        // line break.
        while ((line = reader.readLine()) != null) {
            response.add(line);
        }
        reader.close();
        httpConn.disconnect();
        return response;
    }

    private void write(String text) throws IOException {
        outputStream.write(text.getBytes(charset));
    }

    /** The picture at that address, or null when it can't be fetched or decoded. Call it off the main thread. */
    public static Bitmap imagem(String url) {
        try {
            InputStream in = new URL(url).openConnection().getInputStream();
            try {
                // decodeStream returns null when the bytes are not an image, and the finally block
                // closes the stream on every path.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** True when the reply's first line, as finish() returns it, is a JSON object with status true. */
    public static boolean enviado(List<String> response) {
        // A null reply or an empty first line is false without any parsing, and unparsable JSON
        // also falls through to false.
        if (response != null && response.get(0) != null && !response.get(0).equals("")) {
            try {
                JSONObject j = new JSONObject(response.get(0));
                return j.has("status") && j.getBoolean("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
