/*
 * Shows one screen where the user grants read access to a single document tree and then runs a
 * read test on one flight-record file in it, off the UI thread. The chosen tree is kept both as a
 * persisted read grant and in the tree field. onCreate restores that field from the grants, and
 * the field decides whether scan and forget are enabled. A scan lists the folder's direct children
 * with list and picks the newest suitable file. It uses find to confirm that the file's size and
 * timestamp match before and after ReadCheck.digest hashes it, then posts the result text to the
 * status view.
 */
package de.jalridor.readtest;

import android.app.Activity;
import android.content.Intent;
import android.content.UriPermission;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends Activity {
    private static final String TAG = "DE24ReadTest";
    /**
     * Snapshot of one listed file. scan compares two snapshots by size and modified time to tell
     * whether the file changed in between.
     */
    private static class Record {
        final Uri uri;
        final String name;
        final long size;
        final long modified;

        Record(Uri uri, String name, long size, long modified) {
            this.uri = uri;
            this.name = name;
            this.size = size;
            this.modified = modified;
        }
    }
    /**
     * A single worker thread, so scans run one after another off the UI thread. onDestroy
     * interrupts it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private TextView status;
    private Button choose;
    private Button scan;
    private Button forget;
    /**
     * URI of the currently granted tree, or null. Outside a running scan, the scan and forget
     * buttons are enabled only while it is non-null.
     */
    private Uri tree;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(28, 20, 28, 20);
        page.setBackgroundColor(0xFF081B2D);

        ImageView brand = new ImageView(this);
        brand.setImageResource(getResources().getIdentifier("de24_brand_logo", "drawable", getPackageName()));
        brand.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        brand.setAdjustViewBounds(true);
        brand.setContentDescription("JalriDor-AI");
        // A width of -1 is MATCH_PARENT, and the height is a fixed 180 pixels.
        page.addView(brand, new LinearLayout.LayoutParams(-1, 180));
        choose = button(page, "Flugordner auswaehlen", v -> pick());
        scan = button(page, "Lesbarkeit pruefen", v -> scan());
        forget = button(page, "Ordnerfreigabe vergessen", v -> forget());
        button(page, "TXT zu WordPress uebertragen", v -> startActivity(new Intent(this, SyncActivity.class)));
        status = new TextView(this);
        status.setTextColor(0xFFF2F6FA);
        status.setTextSize(16);
        status.setTextIsSelectable(true);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(status);
        // Height 0 with weight 1 makes the scroll view take all vertical space left below the logo
        // and buttons.
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(page);

        // Restores the last choice from the persisted grants, and the first read grant wins.
        // onActivityResult releases every other grant, so normally only one is present.
        for (UriPermission permission : getContentResolver().getPersistedUriPermissions()) {
            if (permission.isReadPermission()) { tree = permission.getUri(); break; }
        }
        status.setText(tree == null
                ? "Noch keine Ordnerfreigabe.\nTXT + DAT: Nur Lesepruefung. Kein Upload und keine Flugsteuerung."
                : "Gespeicherte Lesefreigabe vorhanden.\nOrdner: " + DocumentsContract.getTreeDocumentId(tree)
                + "\nBitte Lesbarkeit pruefen.");
        scan.setEnabled(tree != null); forget.setEnabled(tree != null);
    }
    private Button button(LinearLayout page, String text, View.OnClickListener action) {
        Button b = new Button(this); b.setText(text); b.setAllCaps(false); b.setTextColor(0xFF10212C);
        b.setBackgroundTintList(ColorStateList.valueOf(0xFFB4CC00)); b.setOnClickListener(action); page.addView(b); return b;
    }
    private void pick() {
        Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The persistable flag is what allows takePersistableUriPermission in onActivityResult to
        // keep the grant across restarts.
        request.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // The initial URI only sets where the picker opens; the user may still choose any folder.
        request.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:DJI/com.dji.industry.pilot/FlightRecord"));
        // Request code 10 must match the check in onActivityResult. The catch covers devices where
        // no app handles the picker intent.
        try { startActivityForResult(request, 10); }
        catch (Exception e) { status.setText("Ordnerauswahl nicht verfuegbar: " + e.getMessage()); }
    }
    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Ignores other request codes, a cancelled picker and an empty result.
        if (code != 10 || result != RESULT_OK || data == null || data.getData() == null) return;
        try {
            Uri selected = data.getData();
            // The new grant is taken first. The loop then releases every other persisted grant, so
            // only the selected tree stays stored for onCreate to find.
            getContentResolver().takePersistableUriPermission(selected, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            for (UriPermission old : getContentResolver().getPersistedUriPermissions()) {
                if (!old.getUri().equals(selected)) getContentResolver().releasePersistableUriPermission(old.getUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            tree = selected; scan.setEnabled(true); forget.setEnabled(true);
            status.setText("Lesefreigabe erteilt. Keine Schreibfreigabe gespeichert.\nBitte Lesbarkeit pruefen.");
            Log.i(TAG, "READ_GRANT_OK");
        } catch (Exception e) { status.setText("Freigabe fehlgeschlagen: " + e.getMessage()); }
    }
    private void forget() {
        try {
            // Releases every persisted grant, not only the one held in tree.
            for (UriPermission p : getContentResolver().getPersistedUriPermissions())
                getContentResolver().releasePersistableUriPermission(p.getUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
            tree = null; scan.setEnabled(false); forget.setEnabled(false);
            status.setText("Freigabe entfernt. Originaldateien bleiben unveraendert.");
        } catch (Exception e) { status.setText("Freigabe konnte nicht entfernt werden: " + e.getMessage()); }
    }
    /**
     * Returns only the tree's direct children, with no recursion, after dropping directories and
     * names that ReadCheck.isRecord rejects. The result is sorted newest first.
     */
    private List<Record> list(Uri treeUri) throws Exception {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
        String[] columns = {DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_LAST_MODIFIED, DocumentsContract.Document.COLUMN_MIME_TYPE};
        List<Record> files = new ArrayList<>();
        // Cursor indices below follow the columns array: 0 id, 1 name, 2 size, 3 last modified, 4
        // MIME type.
        try (Cursor c = getContentResolver().query(children, columns, null, null, null)) {
            if (c == null) throw new Exception("Keine Ordnerantwort");
            while (c.moveToNext()) {
                String name = c.getString(1);
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(4)) || !ReadCheck.isRecord(name)) continue;
                // Building child URIs under the tree keeps them covered by the tree grant and
                // makes them equal across repeated list calls, which find depends on.
                files.add(new Record(DocumentsContract.buildDocumentUriUsingTree(treeUri, c.getString(0)), name, c.getLong(2), c.getLong(3)));
            }
        }
        // Descending by modified time, so the first match in scan's loop is the newest suitable
        // file.
        files.sort((a, b) -> Long.compare(b.modified, a.modified));
        return files;
    }
    private void scan() {
        // Copies the field so the worker keeps using one tree even if the field changes later.
        Uri selected = tree; if (selected == null) return;
        // Disabling all three buttons blocks a second scan or a grant change while the worker
        // runs.
        choose.setEnabled(false); scan.setEnabled(false); forget.setEnabled(false);
        status.setText("Ordner wird gelesen. Neueste ausreichend alte Datei wird geprueft ...");
        executor.execute(() -> {
            String text;
            try {
                List<Record> files = list(selected);
                // Newest non-empty file, untouched for more than 2 minutes and at most 100 MB
                Record target = null; long now = System.currentTimeMillis();
                for (Record r : files) {
                    // 120000 ms is 2 minutes and 100 * 1024 * 1024 is 104857600 bytes. For
                    // example, a file modified 90 s ago is skipped and the next older file is
                    // tried.
                    if (r.size > 0 && r.modified > 0 && now - r.modified > 120000 && r.size <= 100 * 1024L * 1024L) { target = r; break; }
                }
                // Both checks throw IllegalStateException, which reaches the "not run" branch
                // below rather than the failure branch.
                if (files.isEmpty()) throw new IllegalStateException("Keine DJI-TXT- oder DAT-Dateien direkt im gewaehlten Ordner. Bitte den Dateiordner selbst waehlen, nicht seinen Elternordner. Das bedeutet nicht, dass Dateien unlesbar sind.");
                if (target == null) throw new IllegalStateException(files.size() + " TXT/DAT-Dateien gefunden, aber keine geeignete Testdatei: benoetigt werden 1 bis 100 MB (auch kleinere Dateien ab 1 Byte), eine bekannte Aenderungszeit und mindestens 2 Minuten Abstand. Lesbarkeit wurde nicht getestet.");
                // Waits 1.5 s and lists again; a different size or timestamp means the file is
                // still being written.
                Thread.sleep(1500);
                Record before = find(list(selected), target.uri);
                if (before == null || before.size != target.size || before.modified != target.modified) throw new Exception("Datei wird noch veraendert");
                String hash;
                // digest also fails when the number of bytes read differs from the listed size.
                try (InputStream input = getContentResolver().openInputStream(target.uri)) { hash = ReadCheck.digest(input, target.size); }
                // A third listing after reading catches changes made while the file was being
                // hashed.
                Record after = find(list(selected), target.uri);
                if (after == null || after.size != target.size || after.modified != target.modified) throw new Exception("Datei waehrend des Lesens veraendert");
                // Counts .dat names in the first listing. Because list keeps only the two record
                // kinds, the rest are reported as TXT.
                int dat = 0; for (Record r : files) if (r.name.toLowerCase(Locale.ROOT).endsWith(".dat")) dat++;
                SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss z", Locale.GERMANY);
                text = "LESETEST ERFOLGREICH (" + (target.name.toLowerCase(Locale.ROOT).endsWith(".dat") ? "DAT" : "TXT") + ")\n\n" + dat + " DAT und " + (files.size() - dat) + " DJI-TXT gefunden\n" + target.name + "\n"
                        + target.size + " Bytes vollstaendig gelesen\nDateiaenderung: " + format.format(new Date(target.modified))
                        + "\n\nSHA-256:\n" + hash + "\n\nNur diese Datei wurde vollstaendig gelesen.\nZeitstempel im Dateiinhalt: NICHT GEPRUEFT.\nKein Upload, keine Entschluesselung. Originaldatei unveraendert.\nKein Nachweis fuer automatischen Sync oder abgeschlossene Fluege.";
                Log.i(TAG, "READ_OK type=" + (target.name.toLowerCase(Locale.ROOT).endsWith(".dat") ? "DAT" : "TXT") + " count=" + files.size() + " bytes=" + target.size + " modified=" + target.modified + " sha256=" + hash);
            } catch (IllegalStateException e) { text = "PRUEFUNG NICHT AUSGEFUEHRT: " + e.getMessage(); Log.i(TAG, "READ_SKIPPED " + e.getMessage()); }
            catch (Exception e) { text = "LESEPRUEFUNG FEHLGESCHLAGEN: " + e.getMessage(); Log.w(TAG, "READ_FAILED " + e.getClass().getSimpleName()); }
            // Copied into a final variable so the UI lambda can capture it.
            final String finished = text;
            runOnUiThread(() -> {
                // The activity may already be gone when the worker ends, for example after
                // onDestroy interrupted it, so its views are left alone.
                if (isDestroyed()) return;
                status.setText(finished); choose.setEnabled(true); scan.setEnabled(tree != null); forget.setEnabled(tree != null);
            });
        });
    }
    /**
     * Linear search by URI; returns null when the file has dropped out of the listing.
     */
    private Record find(List<Record> files, Uri uri) { for (Record r : files) if (r.uri.equals(uri)) return r; return null; }
    /**
     * shutdownNow interrupts a running scan. Thread.sleep then throws, and digest stops at its
     * interrupt check.
     */
    @Override protected void onDestroy() { executor.shutdownNow(); super.onDestroy(); }
}
