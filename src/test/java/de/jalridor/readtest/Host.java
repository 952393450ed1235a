package de.jalridor.readtest;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import standin.FolderDocumentsProvider;

/** The host's parts for the tests: the device storage over a real folder, and waiting for the worker. */
final class Host {
    /** The folder that the picker hands back: "FlightRecord" below the storage's base. */
    static final Uri TREE = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, "FlightRecord");

    static File storage(File base) throws Exception {
        Robolectric.setupContentProvider(FolderDocumentsProvider.class, FolderDocumentsProvider.AUTHORITY).base = base;
        return Files.createDirectories(base.toPath().resolve("FlightRecord")).toFile();
    }

    static File record(File folder, String name, int size, long ageMillis) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        File file = new File(folder, name);
        Files.write(file.toPath(), data);
        file.setLastModified(System.currentTimeMillis() - ageMillis);
        return file;
    }

    /** Runs the main looper until the worker's results have arrived and the condition holds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        fail("timed out");
    }

    /** The view whose text or hint is the given one. */
    static <T extends TextView> T view(Activity activity, String text) {
        return find(activity.findViewById(android.R.id.content), text);
    }

    /** The status line: the last TextView that is neither button nor field. */
    static String status(Activity activity) {
        return status(activity.findViewById(android.R.id.content));
    }

    @SuppressWarnings("unchecked")
    private static <T extends TextView> T find(View view, String text) {
        if (view instanceof TextView && (text.contentEquals(((TextView) view).getText())
                || text.contentEquals(String.valueOf(((TextView) view).getHint())))) return (T) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String status(View view) {
        String found = null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = status(((ViewGroup) view).getChildAt(i));
                if (text != null) found = text;
            }
        } else if (view.getClass() == TextView.class) {
            found = ((TextView) view).getText().toString();
        }
        return found;
    }
}
