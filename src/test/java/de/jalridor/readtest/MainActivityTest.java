package de.jalridor.readtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.FolderDocumentsProvider;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private File folder;

    @Before public void setUp() throws Exception {
        folder = Host.storage(temp.getRoot());
    }

    private MainActivity granted() {
        resolver.takePersistableUriPermission(Host.TREE, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return Robolectric.setupActivity(MainActivity.class);
    }

    private String scan(MainActivity activity) throws Exception {
        Host.view(activity, "Lesbarkeit pruefen").performClick();
        Host.until(() -> Host.view(activity, "Flugordner auswaehlen").isEnabled());
        return Host.status(activity);
    }

    @Test public void choosingAFolderKeepsOnlyItsReadGrant() {
        Uri older = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, "Older");
        resolver.takePersistableUriPermission(older, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Host.view(activity, "Flugordner auswaehlen").performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Host.TREE));

        assertEquals(1, resolver.getPersistedUriPermissions().size());
        assertEquals(Host.TREE, resolver.getPersistedUriPermissions().get(0).getUri());
        assertTrue(Host.status(activity).startsWith("Lesefreigabe erteilt."));
        assertTrue(Host.view(activity, "Lesbarkeit pruefen").isEnabled());
        assertTrue(Host.view(activity, "Ordnerfreigabe vergessen").isEnabled());
        String next = Host.status(Robolectric.setupActivity(MainActivity.class));
        assertTrue(next, next.startsWith("Gespeicherte Lesefreigabe vorhanden.\nOrdner: FlightRecord"));
    }

    @Test public void scanHashesTheNewestSettledRecord() throws Exception {
        Host.record(folder, "FLY001.DAT", 2000, 600_000);
        File txt = Host.record(folder, "DJIFlightRecord_2024-05-01_[10-00-00].txt", 3000, 300_000);
        Host.record(folder, "DJIFlightRecord_2024-05-01_[11-00-00].txt", 1000, 0);
        Host.record(folder, "notes.txt", 500, 900_000);
        new File(folder, "Sub.DAT").mkdir();
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(txt.toPath()))) {
            sha.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        String text = scan(granted());
        assertTrue(text, text.startsWith("LESETEST ERFOLGREICH (TXT)\n\n1 DAT und 2 DJI-TXT gefunden\n"
                + txt.getName() + "\n3000 Bytes vollstaendig gelesen\n"));
        assertTrue(text, text.contains("SHA-256:\n" + sha + "\n"));
    }

    @Test public void scanExplainsEmptyAndUnsettledFolders() throws Exception {
        MainActivity activity = granted();
        assertTrue(scan(activity).startsWith("PRUEFUNG NICHT AUSGEFUEHRT: Keine DJI-TXT- oder DAT-Dateien direkt"));
        Host.record(folder, "FLY002.DAT", 100, 60_000);
        assertTrue(scan(activity).startsWith("PRUEFUNG NICHT AUSGEFUEHRT: 1 TXT/DAT-Dateien gefunden, aber keine geeignete Testdatei"));
    }

    @Test public void forgettingReleasesTheGrant() {
        MainActivity activity = granted();
        Host.view(activity, "Ordnerfreigabe vergessen").performClick();
        assertTrue(resolver.getPersistedUriPermissions().isEmpty());
        assertFalse(Host.view(activity, "Lesbarkeit pruefen").isEnabled());
        assertFalse(Host.view(activity, "Ordnerfreigabe vergessen").isEnabled());
        assertTrue(Host.status(activity).startsWith("Freigabe entfernt."));
    }

    @Test public void transferButtonOpensSyncScreen() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Host.view(activity, "TXT zu WordPress uebertragen").performClick();
        assertEquals(SyncActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
