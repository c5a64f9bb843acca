/*
 * Builds one multipart/form-data POST by streaming: the constructor sets up the connection and
 * headers, each addFormField or addFilePart writes one boundary-delimited part straight into the
 * request body, and finish writes the closing boundary, reads the answer and disconnects. The
 * output stream opens on the first write, so the request headers are fixed from then on, and
 * finish comes once, last.
 */
package com.zalravan.recognition.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * A multipart/form-data POST: form fields and files are written as they are added, and finish()
 * returns the server's answer.
 */
public class HttpPostMultipart {
    private static final String LINE = "\r\n";

    /**
     * The boundary is "----" plus a random UUID's 32 hex digits, sent in the Content-Type header
     * and before every part; no part's bytes may contain it.
     */
    private final String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
    private final String charset;
    private final HttpURLConnection connection;
    private OutputStream out;

    public HttpPostMultipart(String requestURL, String charset, Map<String, String> headers) throws IOException {
        this.charset = charset;
        connection = (HttpURLConnection) new URL(requestURL).openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        // 10 s to connect and 20 s to wait on reads, the latter changed by setWhisper.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
    }

    /** A Whisper transcription takes longer than a plain upload: its answer is waited for longer. */
    public void setWhisper(boolean isWhisper) {
        connection.setReadTimeout(isWhisper ? 30000 : 20000);
    }

    private OutputStream out() throws IOException {
        // getOutputStream connects and commits the request headers, so it is put off until the
        // first write.
        if (out == null) {
            out = connection.getOutputStream();
        }
        return out;
    }

    private void write(String text) throws IOException {
        out().write(text.getBytes(charset));
    }

    public void addFormField(String name, String value) throws IOException {
        write("--" + boundary + LINE);
        write("Content-Disposition: form-data; name=\"" + name + "\"" + LINE);
        write("Content-Type: text/plain; charset=" + charset + LINE + LINE);
        // Each part ends with CRLF, so the next boundary line starts on its own line.
        write(value + LINE);
    }

    public void addFilePart(String fieldName, File file) throws IOException {
        write("--" + boundary + LINE);
        write("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + file.getName() + "\"" + LINE);
        write("Content-Type: application/octet-stream" + LINE + LINE);
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            // The file is copied in 8 KB chunks, so it is never held whole in memory.
            while ((read = in.read(buffer)) != -1) {
                out().write(buffer, 0, read);
            }
        }
        write(LINE);
    }

    /** Ends the request and returns the answer; a status other than 200 is an IOException. */
    public String finish() throws IOException {
        // The closing delimiter is the boundary with "--" after it; nothing may be written after
        // it.
        write("--" + boundary + "--" + LINE);
        out().close();
        try {
            // getResponseCode blocks until the server answers, within the read timeout.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server returned non-OK status: " + status);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
            }
            // The answer is decoded with the same charset the request used.
            return body.toString(charset);
        } finally {
            // Disconnecting in finally releases the connection on a non-200 status or a read
            // failure too.
            connection.disconnect();
        }
    }
}
