/*
 * Reads whole files, raw resources and streams into byte arrays and converts them to and from
 * JSONObject. The raw-resource reader logs failures and returns null. The File-based readers and
 * writer throw instead. Text is decoded and encoded with the platform default charset in every
 * case.
 */
package nl.jalsatia.social.helper;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class IOUtils {
    /**
     * Returns null on any read or parse failure. The resource stream is always closed in the
     * finally block.
     */
    public static JSONObject readJsonFile(Context context, int resourceId) {
        JSONObject jsonObject = null;

        InputStream stream = context.getResources().openRawResource(resourceId);
        try {
            byte[] jsonBytes = IOUtils.readInputstream(stream);
            String jsonString = new String(jsonBytes);
            jsonObject = new JSONObject(jsonString);
        } catch (Exception exp) {
            L.e("Reading json failed", exp);
        } finally {
            try {
                stream.close();
            } catch (IOException exp) {
                L.e("Closing json failed", exp);
            }
        }
        return jsonObject;
    }

    public static JSONObject readJsonFile(File file) throws IOException, JSONException {
        byte[] bytes = IOUtils.readFile(file);
        // This uses the same default charset as writeJsonFile, so a file written there reads back
        // unchanged on the same device.
        String json = new String(bytes, Charset.defaultCharset());
        return new JSONObject(json);
    }

    public static void writeJsonFile(File file, JSONObject json) throws IOException, JSONException {
        FileOutputStream fos = new FileOutputStream(file);
        try {
            // Write errors are logged and passed on; the stream is still closed.
            fos.write(json.toString().getBytes(Charset.defaultCharset()));
        } catch (Exception e) {
            L.e("", e);
            throw e;
        } finally {
            fos.close();
        }
    }

    public static byte[] readFile(String file) throws IOException {
        return readFile(new File(file));
    }

    public static byte[] readFile(File file) throws IOException {
        // Open file
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            // Get and check length
            long longLength = f.length();
            // The cast detects files too large for an array. For example, 3,000,000,000 bytes
            // becomes a negative int that no longer equals the long, so an IOException is thrown.
            int length = (int) longLength;
            if (length != longLength)
                throw new IOException("File size >= 2 GB");
            // Read file and return data
            byte[] data = new byte[length];
            // readFully throws EOFException if fewer bytes than the measured length can be read.
            f.readFully(data);
            return data;
        } finally {
            f.close();
        }
    }

    /**
     * Copies bytes one at a time until end of stream. The buffer starts at 1024 bytes and grows as
     * needed. The caller keeps ownership of the stream and must close it, as readJsonFile does.
     */
    public static byte[] readInputstream(InputStream in) throws IOException {
        BufferedInputStream inputStream = new BufferedInputStream(in);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1024);

        int currentByte;
        while ((currentByte = inputStream.read()) != -1) {
            // write(int) keeps only the low 8 bits, so the byte cast does not change what is
            // stored.
            outputStream.write((byte) currentByte);
        }
        return outputStream.toByteArray();
    }
}
