/*
 * Lets a user pair the device with a server using a six-digit code, choose a day, list the
 * matching flight-record text files from a folder granted earlier, and upload the files they pick.
 * Clicks are handled on the UI thread, while pairing, listing and uploading run one at a time on a
 * single background executor. The shared busy flag greys out the controls during work and is
 * cleared on the UI thread when work ends. Listing produces Item snapshots whose size and
 * modification time are checked again before hashing, during transfer and after it. Each upload is
 * an init request, then numbered chunk requests, then a complete request, all sent through
 * SyncClient.request.
 */
package de.jalridor.readtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.UriPermission;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class SyncActivity extends Activity {
    /**
     * Snapshot of one document taken at listing time: URI, display name, byte size and
     * last-modified milliseconds. The stable method compares later queries against these values.
     */
    private static class Item {
        Uri uri;
        String name;
        long size;
        long modified;
        Item(Uri uri, String name, long size, long modified) {
            this.uri = uri;
            this.name = name;
            this.size = size;
            this.modified = modified;
        }
    }
    /**
     * A single worker thread, so pairing, listing and uploads never overlap and chunks leave in
     * order; onDestroy shuts it down.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    private SyncClient client;
    private EditText code, date;
    private Button connect, send, forget;
    private TextView status;
    /**
     * Written only on the UI thread: set before work is queued, cleared by finishWork or by the
     * listing callback. While it is true, clicks are dropped and update disables the controls.
     */
    private boolean busy = false;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        client = new SyncClient(this);
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(28, 20, 28, 24);
        root.setBackgroundColor(0xFF081B2D);
        scroll.addView(root);
        setContentView(scroll);
        ImageView brand = new ImageView(this);
        // The drawable is looked up by name at runtime rather than through a generated resource
        // constant.
        brand.setImageResource(getResources().getIdentifier("de24_brand_logo", "drawable", getPackageName()));
        brand.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        brand.setAdjustViewBounds(true);
        brand.setContentDescription("SkyLogbook");
        root.addView(brand, new LinearLayout.LayoutParams(-1, 180));
        TextView intro = new TextView(this);
        intro.setText("flights.example | Manueller Testbetrieb");
        intro.setTextColor(0xFFB5C9DA);
        root.addView(intro);
        code = new EditText(this);
        code.setSingleLine(true);
        code.setHint("6-stelliger Kopplungscode aus WordPress");
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The length filter caps the field at six characters, matching the six-digit check in
        // pair.
        code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        // Keeps the view from saving its state, so a typed pairing code is not restored after the
        // activity is recreated.
        code.setSaveEnabled(false);
        root.addView(code);
        connect = button(root, "Mit meinem Konto verbinden", this::pair);
        date = new EditText(this);
        date.setSingleLine(true);
        date.setHint("Flugdatum auswählen");
        // Not focusable, so no keyboard opens and the text only changes through selectDate. It
        // defaults to today in ISO form with Locale.ROOT, so the digits match the file-name
        // pattern used in files.
        date.setFocusable(false);
        date.setClickable(true);
        date.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date()));
        date.setOnClickListener(v -> selectDate());
        root.addView(date);
        send = button(root, "TXT-Auswahl fuer dieses Datum pruefen", this::prepare);
        // Removing the key only happens after confirmation. It calls client.forget and refreshes
        // the controls, so the code field and connect button become usable again.
        forget = button(root, "Geraeteverknuepfung lokal entfernen", () ->
                new AlertDialog.Builder(this)
                .setMessage("Schluessel auf dieser RC entfernen? Die Verbindung bitte zusaetzlich in WordPress widerrufen. Originaldateien bleiben erhalten.")
                .setPositiveButton("Entfernen", (d, w) -> {
                    client.forget();
                    update();
                    say("Lokaler Schluessel entfernt. In WordPress noch widerrufen.");
                })
                .setNegativeButton("Abbrechen", null)
                .show());
        status = new TextView(this);
        status.setTextColor(0xFFF2F6FA);
        status.setTextSize(16);
        status.setTextIsSelectable(true);
        root.addView(status);
        // update reads all four controls, so it can only run after each of them has been created
        // above.
        update();
        say(client.paired()
                ? "Verbunden. Nur ausgewaehlte TXT-Dateien werden uebertragen."
                : "Im WordPress-Flugtool unter RC Sync einen Kopplungscode erstellen.");
    }

    /**
     * Creates a styled button and appends it to root. Its click handler ignores clicks while busy,
     * a second guard beside the disabled state that update sets.
     */
    private Button button(LinearLayout root, String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(0xFF10212C);
        button.setBackgroundTintList(ColorStateList.valueOf(0xFFB4CC00));
        button.setOnClickListener(v -> {
            if (!busy) {
                action.run();
            }
        });
        root.addView(button);
        return button;
    }

    private void selectDate() {
        Calendar now = Calendar.getInstance();
        try {
            // The picker opens on the date in the field; if parsing fails, the calendar stays at
            // the current date.
            now.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(date.getText().toString()));
        } catch (Exception ignored) {}
        // DatePicker months are zero-based, so month + 1 is written; month 0 becomes "01".
        new DatePickerDialog(this, (picker, year, month, day) ->
                date.setText(String.format(Locale.ROOT, "%04d-%02d-%02d", year, month + 1, day)),
                now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Safe to call from the worker thread: the text is set on the UI thread and skipped once the
     * activity is destroyed, since work may outlive it.
     */
    private void say(String message) {
        runOnUiThread(() -> {
            if (!isDestroyed()) {
                status.setText(message);
            }
        });
    }

    /**
     * The pairing controls are enabled only while unpaired and the send button only while paired;
     * everything except nothing is locked while busy. Must run on the UI thread.
     */
    private void update() {
        connect.setEnabled(!busy && !client.paired());
        send.setEnabled(!busy && client.paired());
        forget.setEnabled(!busy);
        code.setEnabled(!busy && !client.paired());
        date.setEnabled(!busy);
    }

    /**
     * Clears busy on the UI thread so the flag is never written from the worker.
     */
    private void finishWork() {
        runOnUiThread(() -> {
            if (!isDestroyed()) {
                busy = false;
                update();
            }
        });
    }

    /**
     * Only exactly six digits after trimming are accepted; anything else shows a hint and queues
     * no work. The finally block clears busy whether pairing succeeded or threw.
     */
    private void pair() {
        String digits = code.getText().toString().trim();
        if (!digits.matches("[0-9]{6}")) {
            say("Bitte den 6-stelligen Kopplungscode aus WordPress eingeben.");
            return;
        }
        busy = true;
        update();
        work.execute(() -> {
            try {
                client.pair(digits);
                say("Geraet verbunden. Der Schluessel ist verschluesselt im Android Keystore abgesichert.");
                // Views may only be changed on the UI thread, so the field is cleared through
                // runOnUiThread.
                runOnUiThread(() -> code.setText(""));
            } catch (Exception e) {
                say("Kopplung fehlgeschlagen: " + e.getMessage());
            } finally {
                finishWork();
            }
        });
    }

    /**
     * Uses the first persisted URI permission that allows reading as the source folder. With no
     * such grant, the error asks the user to share the folder in the read test first.
     */
    private Uri tree() throws Exception {
        for (UriPermission p : getContentResolver().getPersistedUriPermissions()) {
            if (p.isReadPermission()) return p.getUri();
        }
        throw new Exception("Zuerst im Lesetest den FlightRecord-Ordner freigeben.");
    }

    private List<Item> files(Uri tree, String day) throws Exception {
        List<Item> found = new ArrayList<>();
        // Queries only the direct children of the tree root, so subfolders are not searched.
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
        try (Cursor c = getContentResolver().query(children, new String[]{
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_SIZE,
                DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
            if (c == null) throw new IOException("Ordner nicht lesbar");
            while (c.moveToNext()) {
                String name = c.getString(1);
                // Keeps names made of the fixed record prefix, the chosen day and an underscore,
                // ending in .txt, and skips directories. Column indexes follow the projection
                // order: 0 id, 1 name, 2 size, 3 modified, 4 MIME type.
                if (name != null && name.startsWith("DJIFlightRecord_" + day + "_") && name.endsWith(".txt")
                        && !DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(4))) {
                    found.add(new Item(DocumentsContract.buildDocumentUriUsingTree(tree, c.getString(0)),
                            name, c.getLong(2), c.getLong(3)));
                }
            }
        }
        // Sorting by name gives a stable order for the dialog's labels and checked arrays.
        found.sort((a, b) -> a.name.compareTo(b.name));
        return found;
    }

    /**
     * Runs a fresh query for one document's name, size and modification time, and throws if the
     * cursor is null or empty.
     */
    private Item stat(Uri uri) throws Exception {
        try (Cursor c = getContentResolver().query(uri, new String[]{
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_SIZE,
                DocumentsContract.Document.COLUMN_LAST_MODIFIED}, null, null, null)) {
            if (c == null || !c.moveToFirst()) throw new IOException("Datei nicht mehr vorhanden");
            return new Item(uri, c.getString(0), c.getLong(1), c.getLong(2));
        }
    }

    // Fails if size or modification time differ from the values seen when listing.
    private void stable(Item item) throws Exception {
        Item now = stat(item.uri);
        if (item.size != now.size || item.modified != now.modified) {
            throw new IOException("Datei wurde waehrend des Tests veraendert");
        }
    }

    /**
     * Checks the date strictly: the regex enforces the shape, and the non-lenient parse plus
     * reformat round trip rejects impossible days such as the 30th of February. Listing runs on
     * the worker, and the selection dialog is shown on the UI thread.
     */
    private void prepare() {
        String day = date.getText().toString().trim();
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            format.setLenient(false);
            if (!day.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")
                    || !format.format(format.parse(day)).equals(day)) throw new Exception();
        } catch (Exception e) {
            say("Datum bitte als JJJJ-MM-TT eingeben.");
            return;
        }
        busy = true;
        update();
        say("TXT-Dateien werden aufgelistet ...");
        work.execute(() -> {
            try {
                List<Item> items = files(tree(), day);
                if (items.isEmpty()) throw new IOException("Keine TXT-Dateien fuer dieses Datum. Bitte FlightRecord waehlen, nicht MCDatFlightRecords.");
                if (items.size() > 30) throw new IOException("Maximal 30 Dateien je Testlauf.");
                String[] labels = new String[items.size()];
                boolean[] checked = new boolean[items.size()];
                // All files start checked. The listener updates this array in place, and the
                // positive button reads it to build the chosen list.
                Arrays.fill(checked, true);
                for (int i = 0; i < labels.length; i++) {
                    // The size is shown in MiB with two decimals and a German decimal comma; for
                    // example, 1572864 bytes shows as 1,50 MB.
                    labels[i] = items.get(i).name + " ("
                            + String.format(Locale.GERMANY, "%.2f", items.get(i).size / 1048576.0)
                            + " MB)";
                }
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    // busy is cleared before the dialog opens, so cancelling leaves nothing
                    // locked; upload sets it again when files are chosen.
                    busy = false;
                    update();
                    new AlertDialog.Builder(this)
                            .setTitle("TXT-Dateien nach WordPress uebertragen")
                            .setMultiChoiceItems(labels, checked, (d, which, ok) -> checked[which] = ok)
                            .setPositiveButton("Uebertragen", (d, w) -> {
                                List<Item> chosen = new ArrayList<>();
                                for (int i = 0; i < items.size(); i++) {
                                    if (checked[i]) chosen.add(items.get(i));
                                }
                                upload(chosen);
                            })
                            .setNegativeButton("Abbrechen", null)
                            .show();
                });
            } catch (Exception e) {
                // On failure the message goes to the status line and finishWork resets busy. On
                // success the UI callback resets busy instead.
                say(e.getMessage());
                finishWork();
            }
        });
    }

    /**
     * Processes the chosen items one after another on the worker, counting new imports and files
     * already present, and collecting failure text for the summary.
     */
    private void upload(List<Item> chosen) {
        if (chosen.isEmpty()) {
            say("Keine Dateien ausgewaehlt.");
            return;
        }
        busy = true;
        update();
        work.execute(() -> {
            int imported = 0;
            int exists = 0;
            StringBuilder failures = new StringBuilder();
            for (Item item : chosen) {
                try {
                    // A file passes only if its size is between 1 byte and 50 MiB (52428800
                    // bytes), its modification time is positive, and at least 120000 ms have
                    // passed since it was last modified.
                    if (item.size <= 0 || item.size > 50L * 1024 * 1024 || item.modified <= 0
                            || System.currentTimeMillis() - item.modified < 120_000L) {
                        throw new IOException("Datei leer, zu gross oder noch zu neu (2 Minuten Mindestabstand)");
                    }
                    // The two checks 1.5 seconds apart reject a file that is still being written.
                    stable(item);
                    Thread.sleep(1_500);
                    stable(item);
                    String sha;
                    say("Pruefsumme: " + item.name);
                    try (InputStream input = getContentResolver().openInputStream(item.uri)) {
                        // The transfer succeeds only if this value equals the lowercase hex
                        // SHA-256 computed while the chunks are sent.
                        sha = ReadCheck.digest(input, item.size);
                    }
                    stable(item);
                    JSONObject init = client.request(new JSONObject()
                            .put("op", "init").put("name", item.name).put("size", item.size)
                            .put("modified", item.modified).put("sha", sha));
                    // When the server reports ready at init, the file is counted as already
                    // present and no chunks are sent.
                    if (init.getBoolean("ready")) {
                        exists++;
                        say("Bereits im TXT-Eingang: " + item.name);
                        continue;
                    }
                    int session = init.getInt("id");
                    int max = init.getInt("chunk");
                    // Only a chunk size of 262144 bytes is accepted; the loop below sizes its
                    // buffers with it.
                    if (max != 256 * 1024) throw new IOException("Unbekannte Blockgroesse");
                    // Send the file in Base64 blocks while hashing it again to detect changes.
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    long sent = 0;
                    int seq = 0;
                    try (InputStream input = getContentResolver().openInputStream(item.uri)) {
                        if (input == null) throw new IOException("Datei nicht lesbar");
                        while (sent < item.size) {
                            // The last block is shorter; for example, a 600000-byte file is sent
                            // as blocks of 262144, 262144 and 75712 bytes.
                            byte[] buffer = new byte[(int) Math.min(max, item.size - sent)];
                            int offset = 0;
                            // read may return fewer bytes than asked, so this loop repeats until
                            // the buffer is full or the stream ends.
                            while (offset < buffer.length) {
                                int read = input.read(buffer, offset, buffer.length - offset);
                                if (read == -1) break;
                                offset += read;
                            }
                            if (offset != buffer.length) throw new IOException("Datei unerwartet zu Ende");
                            digest.update(buffer);
                            // seq starts at 0 and goes up by one for each block, in send order.
                            client.request(new JSONObject().put("op", "chunk").put("id", session)
                                    .put("seq", seq++)
                                    .put("data", Base64.encodeToString(buffer, Base64.NO_WRAP)));
                            sent += buffer.length;
                            // Integer percent: after the first block of a 600000-byte file, 262144
                            // * 100 / 600000 = 43.
                            long percent = sent * 100 / item.size;
                            say(item.name + "\n" + percent + " % uebertragen");
                        }
                        // Any byte left after the expected size means the file grew after it was
                        // listed.
                        if (input.read() != -1) throw new IOException("Datei ist waehrend der Uebertragung gewachsen");
                    }
                    StringBuilder localSha = new StringBuilder();
                    // b & 0xff turns each byte into an unsigned value, so it is written as two
                    // lowercase hex digits.
                    for (byte b : digest.digest()) {
                        localSha.append(String.format(Locale.ROOT, "%02x", b & 0xff));
                    }
                    if (!sha.equals(localSha.toString())) throw new IOException("Dateiinhalt hat sich geaendert");
                    stable(item);
                    // complete is sent only after the hash match and a final stability check, and
                    // the file counts as imported only if the server answers ready.
                    JSONObject done = client.request(new JSONObject().put("op", "complete").put("id", session));
                    if (!done.getBoolean("ready")) throw new IOException("Server bestaetigt keinen Abschluss");
                    imported++;
                    Log.i("DE24ReadTest", "UPLOAD_OK bytes=" + item.size + " sha256=" + sha);
                } catch (Exception e) {
                    // A failure skips only this file. Its message goes into the summary and the
                    // loop continues, unless an interrupted sleep cleared the flag checked below.
                    if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                    failures.append(item.name).append(": ").append(e.getMessage()).append('\n');
                }
                // shutdownNow in onDestroy interrupts the worker; this check stops before the next
                // file.
                if (Thread.currentThread().isInterrupted()) break;
            }
            // One summary line holds the new and existing counts, followed by one line per failed
            // file.
            say(imported + " neu im TXT-Eingang, " + exists + " bereits vorhanden.\n"
                    + failures + "\nIn WordPress RC Sync aktualisieren, TXT pruefen und im Flugbuch speichern.\n"
                    + "Originaldateien bleiben auf der RC. Kein Hintergrund-Sync.");
            finishWork();
        });
    }

    @Override protected void onDestroy() {
        // shutdownNow interrupts the running task and drops queued ones, which ends an upload loop
        // at its interrupt check.
        work.shutdownNow();
        super.onDestroy();
    }
}
