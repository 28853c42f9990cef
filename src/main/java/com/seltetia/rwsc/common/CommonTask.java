package com.seltetia.rwsc.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers shared by the download tasks, and the mapping of the app's server addresses to
 * the server named by the system property "rwsc.server".
 */
public class CommonTask {

    /**
     * Reads the whole stream as UTF-8 text and closes it. Returns null if reading fails.
     */
    public static String convertStreamToString(InputStream input) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            copyStream(input, output);
            return output.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                input.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Copies every byte of input to output, then flushes and closes output.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        try {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = input.read(buffer)) != -1) {
                output.write(buffer, 0, length);
            }
            output.flush();
        } finally {
            output.close();
        }
    }

    /**
     * Returns address unchanged when the property "rwsc.server" is unset or empty; otherwise the
     * address with its scheme and host (and port) replaced by the property's value, path and
     * query kept. For example "https://content.example/a?b=1" becomes "http://127.0.0.1:8089/a?b=1".
     */
    public static String url(String address) {
        String server = System.getProperty("rwsc.server");
        if (server == null || server.length() == 0) {
            return address;
        }
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        int start = address.indexOf("://");
        start = (start < 0) ? 0 : start + 3;
        int end = start;
        while (end < address.length() && "/?#".indexOf(address.charAt(end)) < 0) {
            end++;
        }
        return server + address.substring(end);
    }
}
