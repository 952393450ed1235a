package de.jalridor.readtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListAdapter;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.AndroidKeyStoreProvider;
import standin.RcSyncServer;

@RunWith(RobolectricTestRunner.class)
public class SyncActivityTest {
    private static final String CONNECT = "Mit meinem Konto verbinden";
    private static final String CHECK = "TXT-Auswahl fuer dieses Datum pruefen";
    private static final String DATE = "Flugdatum auswählen";
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private RcSyncServer server;
    private File folder;
    private SharedPreferences prefs;
    private SyncActivity activity;

    @Before public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        server = new RcSyncServer(0, temp.newFolder("inbox").toPath());
        folder = Host.storage(temp.getRoot());
        Context app = RuntimeEnvironment.getApplication();
        app.getContentResolver().takePersistableUriPermission(Host.TREE, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        prefs = app.getSharedPreferences("rc_sync", Context.MODE_PRIVATE);
        prefs.edit().putString("server", server.url()).commit();
        activity = Robolectric.setupActivity(SyncActivity.class);
    }

    @After public void tearDown() {
        server.stop();
    }

    /** Clicks, then waits until the worker is done: the date field is enabled only when not busy. */
    private String click(String button) throws Exception {
        Host.view(activity, button).performClick();
        Host.until(() -> Host.view(activity, DATE).isEnabled());
        return Host.status(activity);
    }

    private String pair(String code) throws Exception {
        Host.view(activity, "6-stelliger Kopplungscode aus WordPress").setText(code);
        return click(CONNECT);
    }

    /** Checks the day's TXT files; the selection dialog is then the latest dialog. */
    private String check(String day) throws Exception {
        Host.view(activity, DATE).setText(day);
        return click(CHECK);
    }

    private String upload(String day) throws Exception {
        check(day);
        confirm();
        Host.until(() -> Host.view(activity, DATE).isEnabled());
        return Host.status(activity);
    }

    /** Presses the latest dialog's positive button. */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void pairingNeedsTheIssuedCode() throws Exception {
        assertEquals("Bitte den 6-stelligen Kopplungscode aus WordPress eingeben.", pair("12a"));
        assertTrue(pair("123456").startsWith("Kopplung fehlgeschlagen: Kopplungscode ungueltig"));
        assertTrue(pair(server.newCode()).startsWith("Geraet verbunden."));
        assertTrue(Host.view(activity, CHECK).isEnabled());
        assertFalse(Host.view(activity, CONNECT).isEnabled());
        String key = server.keys.iterator().next();
        for (Object value : prefs.getAll().values()) assertFalse(String.valueOf(value).contains(key));
    }

    @Test public void datePickerSetsTheDay() {
        Host.view(activity, DATE).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2024, 4, 1);
        confirm();
        assertEquals("2024-05-01", Host.view(activity, DATE).getText().toString());
    }

    @Test public void checkListsTheDaysFlightRecords() throws Exception {
        pair(server.newCode());
        Host.record(folder, "DJIFlightRecord_2024-05-01_[10-00-00].txt", 1_572_864, 600_000);
        Host.record(folder, "DJIFlightRecord_2024-05-01_[09-00-00].txt", 1000, 600_000);
        Host.record(folder, "DJIFlightRecord_2024-04-30_[10-00-00].txt", 1000, 600_000);
        Host.record(folder, "DJIFlightRecord_2024-05-01_[11-00-00].dat", 1000, 600_000);
        new File(folder, "DJIFlightRecord_2024-05-01_[12-00-00].txt").mkdir();
        assertEquals("Datum bitte als JJJJ-MM-TT eingeben.", check("2025-02-30"));
        assertTrue(check("2024-05-02").startsWith("Keine TXT-Dateien fuer dieses Datum."));
        check("2024-05-01");
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        assertEquals(2, items.getCount());
        assertEquals("DJIFlightRecord_2024-05-01_[09-00-00].txt (0,00 MB)", items.getItem(0).toString());
        assertEquals("DJIFlightRecord_2024-05-01_[10-00-00].txt (1,50 MB)", items.getItem(1).toString());
    }

    @Test public void uploadSendsEachChosenFileWhole() throws Exception {
        pair(server.newCode());
        File big = Host.record(folder, "DJIFlightRecord_2024-05-01_[10-00-00].txt", 600_000, 600_000);
        File small = Host.record(folder, "DJIFlightRecord_2024-05-01_[11-00-00].txt", 1000, 600_000);
        Host.record(folder, "DJIFlightRecord_2024-05-01_[12-00-00].txt", 1000, 30_000);
        String summary = upload("2024-05-01");
        assertTrue(summary, summary.startsWith("2 neu im TXT-Eingang, 0 bereits vorhanden.\n"
                + "DJIFlightRecord_2024-05-01_[12-00-00].txt: Datei leer, zu gross oder noch zu neu"));
        for (File file : new File[]{big, small}) {
            assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(temp.getRoot(), "inbox/" + file.getName()).toPath()));
        }
        assertTrue(upload("2024-05-01").startsWith("0 neu im TXT-Eingang, 2 bereits vorhanden.\n"));
        // Closing the screen while the first of two files waits out its 1.5 s check ends the loop.
        Host.record(folder, "DJIFlightRecord_2024-05-02_[10-00-00].txt", 1000, 600_000);
        Host.record(folder, "DJIFlightRecord_2024-05-02_[11-00-00].txt", 1000, 600_000);
        check("2024-05-02");
        confirm();
        Thread.sleep(300);
        activity.onDestroy();
        Thread.sleep(4_000);
        assertEquals(2, new File(temp.getRoot(), "inbox").list().length);
    }

    @Test public void forgettingDropsTheLocalKey() throws Exception {
        pair(server.newCode());
        Host.view(activity, "Geraeteverknuepfung lokal entfernen").performClick();
        confirm();
        assertFalse(new SyncClient(activity).paired());
        assertTrue(Host.view(activity, CONNECT).isEnabled());
        assertEquals("Lokaler Schluessel entfernt. In WordPress noch widerrufen.", Host.status(activity));
    }
}
