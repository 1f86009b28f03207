/*
 * Builds the start screen in code and connects it to SessionLog and GpuDrivers. onCreate creates
 * both helpers and adds a report button. Only on an Adreno device does it also add an install
 * button and a single-choice driver list; otherwise it adds a note. If the previous session ended
 * in a crash, it then shows a dialog. The report button and the crash dialog both go through
 * report, which builds a SessionLog.Report and offers to open its issue URL or copy its text.
 * refresh rebuilds the list and the installed field together, so list position n always maps to
 * installed.get(n - 1).
 */
package com.melrerix.vcs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Pantalla de inicio: arranca el log de sesión, avisa si la sesión anterior terminó en un
 * cierre, arma informes de problemas y, con GPU Adreno, gestiona los drivers de GPU.
 */
public final class MainActivity extends Activity {
    /**
     * Request code that onActivityResult checks to recognise the document picker's answer with a
     * driver zip.
     */
    private static final int PICK_DRIVER = 1;

    private SessionLog log;
    private GpuDrivers drivers;
    private ListView list;
    /**
     * Snapshot taken by refresh at the same moment the adapter is rebuilt; the click handlers
     * index it with position - 1, so it must never be replaced without also rebuilding the
     * adapter.
     */
    private List<GpuDrivers.Driver> installed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SessionLog is built before the crash check at the end of onCreate. The tests show its
        // constructor moving the last session's log aside, and both previousSessionCrashed and
        // previousCrashLine read that.
        log = new SessionLog(this);
        drivers = new GpuDrivers(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Button report = new Button(this);
        report.setText("Reportar un problema");
        report.setOnClickListener(v -> report(false));
        root.addView(report);
        // list is only created in this branch. refresh is only called from here and after an
        // install, which needs the install button from this same branch, so list is set whenever
        // refresh runs.
        if (GpuDrivers.deviceHasAdreno()) {
            Button install = new Button(this);
            install.setText("Instalar driver (.zip)");
            install.setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip"), PICK_DRIVER));
            root.addView(install);
            list = new ListView(this);
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // La posición 0 es «Sistema» (null); las demás, los drivers instalados.
            list.setOnItemClickListener((parent, view, position, id) ->
                    drivers.select(position == 0 ? null : installed.get(position - 1)));
            // Position 0 is the system entry and cannot be removed; returning false leaves that
            // long click unhandled. After a removal, refresh realigns installed with the rows.
            list.setOnItemLongClickListener((parent, view, position, id) -> {
                if (position == 0) return false;
                drivers.remove(installed.get(position - 1));
                refresh();
                return true;
            });
            root.addView(list);
            refresh();
        } else {
            TextView note = new TextView(this);
            note.setText("Los drivers de GPU necesitan una GPU Adreno.");
            root.addView(note);
        }
        setContentView(root);
        // Runs after setContentView, so the dialog sits over the finished screen. Its message is
        // the trimmed crash line, e.g. "F libc: Fatal signal 11 (SIGSEGV)" in the tests.
        if (log.previousSessionCrashed()) {
            new AlertDialog.Builder(this)
                    .setTitle("El juego se cerró inesperadamente")
                    .setMessage(log.previousCrashLine())
                    .setPositiveButton("Enviar informe", (dialog, which) -> report(true))
                    .setNegativeButton("Cerrar", null)
                    .show();
        }
    }

    /** Arma el informe (del cierre anterior o de la sesión actual) y ofrece abrir el Issue o copiarlo. */
    private void report(boolean fromCrash) {
        // VCSNative.ini is read from this folder, and build gets it as the place to save the
        // report. SessionLogTest shows build falling back to app storage when this path is not a
        // folder.
        File gameRoot = new File(Environment.getExternalStorageDirectory(), BuildConfig.GAME_FOLDER);
        // describe(selected()) gives the same text as the list's first row when nothing is chosen
        // ("Sistema" in the tests), so the report names the system driver.
        SessionLog.Report report = log.build(this, gameRoot, null, null, drivers.describe(drivers.selected()),
                SessionLog.read(new File(gameRoot, "VCSNative.ini")), fromCrash);
        new AlertDialog.Builder(this)
                .setTitle(fromCrash ? "Informe del cierre" : "Informe del problema")
                .setMessage(report.summary + (report.file == null ? "" : "\nGuardado en: " + report.file))
                .setPositiveButton("Abrir Issue", (dialog, which) ->
                        startActivity(new Intent(Intent.ACTION_VIEW, report.issueUrl)))
                .setNeutralButton("Copiar", (dialog, which) ->
                        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                                .setPrimaryClip(ClipData.newPlainText("Informe", report.fullText)))
                .show();
    }

    /** Rellena la lista de drivers y marca el elegido. */
    private void refresh() {
        // Row 0 is always describe(null). Each driver row shows its name, plus its description on
        // a second line when that is not empty, e.g. "Turnip\nMesa".
        installed = drivers.installed();
        GpuDrivers.Driver selected = drivers.selected();
        List<String> items = new ArrayList<>();
        items.add(drivers.describe(null));
        int checked = 0;
        for (GpuDrivers.Driver driver : installed) {
            items.add(driver.description.isEmpty() ? driver.name : driver.name + "\n" + driver.description);
            // The chosen driver is matched by folder rather than by reference. If no installed
            // folder matches, checked stays 0 and the system row is marked.
            if (selected != null && selected.folder.equals(driver.folder)) checked = items.size() - 1;
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, items));
        list.setItemChecked(checked, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and a cancelled picker are ignored.
        if (requestCode != PICK_DRIVER || resultCode != RESULT_OK) return;
        try {
            // The picked zip's Uri goes to install. An IOException message, such as "el zip no
            // contiene ningún driver (.so)", is shown unchanged in the Toast, and the list is left
            // as it was.
            GpuDrivers.Driver driver = drivers.install(data.getData());
            Toast.makeText(this, "Driver instalado: " + driver.name, Toast.LENGTH_LONG).show();
            refresh();
        } catch (IOException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
