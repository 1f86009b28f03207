package com.melrerix.vcs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;

/**
 * Pantalla de inicio: arranca el log de sesión, avisa si la sesión anterior terminó en un
 * cierre y arma informes de problemas.
 */
public final class MainActivity extends Activity {
    private SessionLog log;
    private GpuDrivers drivers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log = new SessionLog(this);
        drivers = new GpuDrivers(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Button report = new Button(this);
        report.setText("Reportar un problema");
        report.setOnClickListener(v -> report(false));
        root.addView(report);
        setContentView(root);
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
        File gameRoot = new File(Environment.getExternalStorageDirectory(), BuildConfig.GAME_FOLDER);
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
}
