package com.melrerix.vcs;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Log de sesión para diagnóstico: un `logcat` corriendo mientras dure el proceso
 * vuelca el log a `logs/session.log` con rotación. En el arranque siguiente se
 * buscan firmas de crash en la sesión anterior y se puede armar un informe que
 * queda en el storage, junto con la URL de un "Issue" del repo con el resumen
 * y las últimas líneas relevantes ya pegados.
 */
final class SessionLog {
    /**
     * This is static so it outlives each SessionLog. It is null until logcat starts in this
     * process, so only the first instance per process rotates the logs.
     */
    private static Process logcat;

    private final File current;
    private final File previous;
    private final boolean previousCrashed;
    private final String previousCrashLine;

    SessionLog(Context context) {
        File dir = new File(context.getFilesDir(), "logs");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        this.current = new File(dir, "session.log");
        this.previous = new File(dir, "previous_session.log");
        // El log anterior, si quedó del proceso caído, se mira antes de pisarlo.
        String crash = null;
        // Later instances in the same process skip rotation and always report no previous crash.
        if (logcat == null) {
            if (current.isFile()) {
                crash = findCrash(current);
                //noinspection ResultOfMethodCallIgnored
                previous.delete();
                //noinspection ResultOfMethodCallIgnored
                current.renameTo(previous);
            }
            start();
        }
        this.previousCrashLine = crash;
        this.previousCrashed = crash != null;
    }

    /** Arranca logcat volcando a `session.log` desde este momento, con rotación. */
    private void start() {
        try {
            // With -T, logcat writes only entries from this moment on, so lines older than this
            // process stay out of the new session.log.
            String since = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            // -r rotates the file every 4096 KiB, and -n 1 keeps one rotated copy beside it.
            logcat = Runtime.getRuntime().exec(new String[]{
                    "logcat", "-v", "threadtime", "-T", since,
                    "-f", current.getAbsolutePath(), "-r", "4096", "-n", "1"
            });
        } catch (IOException e) {
            // Staying null lets a later instance in this process retry the rotation and the start.
            logcat = null;
        }
    }

    /** ¿La sesión anterior terminó por un cierre forzoso o un error fatal? */
    boolean previousSessionCrashed() {
        return previousCrashed;
    }

    /** La primera línea "mala" de la sesión anterior (para mostrarla en el aviso). */
    String previousCrashLine() {
        return previousCrashLine;
    }

    /** Firmas buscadas en el log: el cierre forzoso del motor (Fatal signal) y crashes/excepciones de Java. */
    private static final String[] CRASH_MARKERS = {
            "Fatal signal", "FATAL EXCEPTION", "El juego se detuvo:", "No se pudo iniciar el juego", "Abort message",
    };

    private static String findCrash(File log) {
        try {
            // The first matching line in file order is returned, not the last. A log that cannot
            // be read counts as no crash.
            for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)) {
                for (String marker : CRASH_MARKERS) {
                    if (line.contains(marker)) return line.trim();
                }
            }
        } catch (IOException | RuntimeException ignored) {
        }
        return null;
    }

    /**
     * A missing or unreadable file gives "", never null.
     */
    static String read(File file) {
        try {
            return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            return "";
        }
    }

    /** Las líneas relevantes del log (las del port y las de crash), recortadas a las últimas `max`. */
    private static List<String> highlights(String log, int max) {
        List<String> picked = new ArrayList<>();
        for (String line : log.split("\n")) {
            boolean relevant = line.contains("VCSAndroid") || line.contains("VCSVulkan")
                    || line.contains("VCSGLES") || line.contains("VCSStream") || line.contains("VCSBoot");
            // In threadtime format, " F " and " E " match the priority column, but they also match
            // any line that happens to contain them.
            boolean severe = line.contains(" F ") || line.contains(" E ")
                    || line.contains("Fatal") || line.contains("FATAL") || line.contains("backtrace") || line.contains("#0");
            if (relevant || severe) picked.add(line);
        }
        // This keeps the newest entries. For example, with 200 picked and max 80, from is 120. The
        // returned list is a view of picked.
        int from = Math.max(0, picked.size() - max);
        return picked.subList(from, picked.size());
    }

    /** El resultado de un informe: el archivo del storage, el texto completo y la URL de un Issue del repo. */
    static final class Report {
        File file;
        String summary;
        String fullText;
        Uri issueUrl;
    }

    /**
     * Arma el informe: resumen del dispositivo + la configuración del juego +
     * el log (la sesión anterior si hubo un crash, la actual en otro caso). Lo
     * escribe en `<raíz del juego>/logs/` y deja la URL del Issue del repo lista
     * para el navegador.
     */
    Report build(Context context, File gameRoot, String region, String renderer,
                 String gpuDriver, String configText, boolean fromCrash) {
        // The current session is used unless the report is about a crash or session.log is
        // missing. An empty result falls back to the previous session.
        String log = read(!fromCrash && current.isFile() ? current : previous);
        if (log.isEmpty()) log = read(previous);
        StringBuilder device = new StringBuilder();
        device.append("App: ").append(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .append(' ').append(BuildConfig.VERSION_NAME).append('\n');
        device.append("Dispositivo: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" (").append(Build.DEVICE).append(")\n");
        device.append("Android: ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            device.append("SoC: ").append(Build.SOC_MANUFACTURER).append(' ').append(Build.SOC_MODEL).append('\n');
        }
        device.append("Hardware: ").append(Build.HARDWARE).append('\n');
        device.append("ABI: ").append(Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "?").append('\n');
        device.append("Región del disco: ").append(region == null ? "?" : region).append('\n');
        device.append("Renderizador: ").append(renderer == null || renderer.isEmpty() ? "?" : renderer).append('\n');
        device.append("Driver de GPU: ").append(gpuDriver).append('\n');
        // The crash line is added only to crash reports, even when a crash was found.
        if (fromCrash && previousCrashLine != null) {
            device.append("Cierre: ").append(previousCrashLine).append('\n');
        }
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        File dir = new File(gameRoot, "logs");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        File file = new File(dir, "reporte-" + stamp + ".txt");
        StringBuilder full = new StringBuilder();
        full.append("=== Reporte ===\n").append(device)
                .append("\n=== VCSNative.ini ===\n").append(configText)
                .append("\n=== Log (").append(fromCrash ? "sesión anterior" : "sesión actual")
                .append(") ===\n").append(log);
        // This stays null if both writes fail, so Report.file can be null.
        File savedTo = null;
        try {
            Files.write(file.toPath(), full.toString().getBytes(StandardCharsets.UTF_8));
            savedTo = file;
        } catch (IOException e) {
            // Sin acceso a la carpeta del juego: se prueba en el almacén externo de la app.
            File fallback = new File(context.getExternalFilesDir(null), file.getName());
            try {
                Files.write(fallback.toPath(), full.toString().getBytes(StandardCharsets.UTF_8));
                savedTo = fallback;
            } catch (IOException ignored) {
            }
        }
        // El Issue prellenado: resumen + solo el detalle cabe en la URL; el log
        // completo se adjunta del archivo (drag&drop en el campo del issue).
        StringBuilder body = new StringBuilder();
        body.append("**Qué pasó:** (describe qué estabas haciendo y qué ocurrió)\n\n");
        body.append("```\n").append(device).append("```\n\n");
        if (savedTo != null) {
            // Si quedó en el almacén externo de la app, se da esa ruta y no la de la carpeta del juego.
            body.append("**Log completo:** adjunta aquí el archivo `").append(savedTo == file
                    ? "Memoria interna/" + BuildConfig.GAME_FOLDER + "/logs/" + savedTo.getName() : savedTo.getAbsolutePath())
                    .append("` (arrástralo o pulsa *Paste, drop, or click to add files*).\n\n");
        }
        body.append("<details><summary>Últimas líneas relevantes</summary>\n\n```\n");
        StringBuilder lines = new StringBuilder();
        for (String line : highlights(log, 80)) lines.append(line).append('\n');
        String tail = lines.toString();
        // The 6000 characters are counted before URL encoding. If the body alone exceeds it, the
        // budget clamps to 0 and the tail becomes empty.
        int budget = 6000 - body.length(); // margen para el resto del query string
        // The end is kept, so the newest lines survive. For example, with a 4500 budget and a
        // 7000-character tail, the first 2500 characters are dropped, possibly mid-line.
        if (tail.length() > budget) tail = tail.substring(tail.length() - Math.max(0, budget));
        body.append(tail).append("```\n</details>\n");
        String title = (fromCrash ? "Cierre inesperado" : "Problema")
                + " — " + Build.MANUFACTURER + " " + Build.MODEL + " — " + BuildConfig.VERSION_NAME;
        Report report = new Report();
        report.file = savedTo;
        report.summary = device.toString();
        report.fullText = full.toString();
        // appendQueryParameter percent-encodes the title and body, so the markdown and line breaks
        // pass through.
        report.issueUrl = Uri.parse("https://github.com/" + BuildConfig.ISSUES_REPO + "/issues/new")
                .buildUpon()
                .appendQueryParameter("title", title)
                .appendQueryParameter("body", body.toString())
                .build();
        return report;
    }
}
