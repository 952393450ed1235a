/*
 * Supplies the read test's two helpers. isRecord decides from a file name whether a listed file
 * counts as a record. digest streams the file into SHA-256 and returns lowercase hex, after
 * checking that exactly the expected number of bytes was read.
 */
package de.jalridor.readtest;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

public final class ReadCheck {
    public static boolean isRecord(String name) {
        if (name == null) return false;
        String lower = name.toLowerCase(Locale.ROOT);
        // "a.DAT" passes, but ".dat" alone does not, because its length is only 4. The TXT prefix
        // is case-sensitive while the extensions are not.
        return (name.length() > 4 && lower.endsWith(".dat"))
                || (name.startsWith("DJIFlightRecord_") && lower.endsWith(".txt"));
    }

    public static String digest(InputStream input, long expectedSize) throws Exception {
        if (input == null) throw new IOException("Datei konnte nicht geoeffnet werden");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65536];
        long total = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (Thread.currentThread().isInterrupted()) throw new IOException("Abgebrochen");
            total += read;
            // Stops before hashing past 104857600 bytes, matching scan's size limit.
            if (total > 100L * 1024L * 1024L) throw new IOException("Testlimit 100 MB erreicht");
            digest.update(buffer, 0, read);
        }
        if (total == 0 || total != expectedSize) {
            throw new IOException("Dateigroesse hat sich geaendert oder Datei ist leer");
        }
        StringBuilder text = new StringBuilder();
        // Masking with 0xff gives two hex digits per byte, so 32 digest bytes become 64
        // characters.
        for (byte b : digest.digest()) text.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return text.toString();
    }
}
