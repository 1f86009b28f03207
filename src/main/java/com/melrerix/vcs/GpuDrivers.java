/*
 * Manages optional GPU driver folders under the app's files directory. install() unpacks a zip
 * into a staging folder, checks it with load() and renames it to a folder named after the driver,
 * and installed() lists every subfolder that load() accepts. The chosen folder name is kept in the
 * "controls" preferences, and selected() reloads it on each call, so a deleted folder reads as no
 * selection. remove() clears that preference before deleting the tree when the removed driver is
 * the selected one.
 */
package com.melrerix.vcs;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Drivers de GPU opcionales: cada uno es una carpeta bajo `<datos>/gpu_drivers/`
 * con meta.json (opcional) + la .so. El elegido se guarda en las preferencias.
 */
final class GpuDrivers {
    /**
     * Preference key whose value is a folder name under root; an empty string means the system
     * driver.
     */
    private static final String PREF = "gpu_driver";

    private final Context context;
    private final File root;
    private final SharedPreferences prefs;

    GpuDrivers(Context context) {
        this.context = context;
        this.root = new File(context.getFilesDir(), "gpu_drivers");
        this.prefs = context.getSharedPreferences("controls", Context.MODE_PRIVATE);
    }

    /** Adreno = Qualcomm: se mira el SoC (API 31+), el hardware y la librería Vulkan del vendor. */
    static boolean deviceHasAdreno() {
        // SOC_MANUFACTURER and SOC_MODEL only exist from API 31; older devices skip straight to
        // the hardware, board and vendor library checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            String soc = (Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL).toLowerCase(Locale.ROOT);
            // Lowercased, a model such as "SM8550" becomes "sm8550", which the " sm" check matches
            // after the joining space.
            if (soc.contains("qti") || soc.contains("qualcomm")
                    || soc.startsWith("sm") || soc.contains(" sm")) {
                return true;
            }
        }
        String system = (Build.HARDWARE + " " + Build.BOARD).toLowerCase(Locale.ROOT);
        return system.contains("qcom") || new File("/vendor/lib64/hw/vulkan.adreno.so").isFile();
    }

    /** Un driver instalado: su carpeta, nombre, descripción y la .so a cargar. */
    static final class Driver {
        String folder;
        String name;
        String description;
        String library;
        File directory;
    }

    /** Carpetas de drivers instaladas. */
    List<Driver> installed() {
        List<Driver> result = new ArrayList<>();
        // listFiles gives null when root does not exist yet or cannot be read, which is treated as
        // no drivers installed.
        File[] dirs = root.listFiles(File::isDirectory);
        if (dirs == null) return result;
        for (File dir : dirs) {
            Driver driver = load(dir);
            if (driver != null) result.add(driver);
        }
        return result;
    }

    /**
     * Returns null when the folder holds no usable .so. Otherwise the name falls back to the
     * folder name and the description to empty.
     */
    private static Driver load(File dir) {
        Driver driver = new Driver();
        driver.folder = dir.getName();
        driver.directory = dir;
        driver.name = dir.getName();
        driver.description = "";
        File meta = new File(dir, "meta.json");
        if (meta.isFile()) {
            try {
                JSONObject json = new JSONObject(new String(Files.readAllBytes(meta.toPath()),
                        StandardCharsets.UTF_8));
                driver.name = json.optString("name", driver.name);
                String version = json.optString("driverVersion", "");
                // For example, a description of "X" with driverVersion "1.2" gives "X (1.2)", and
                // the version alone gives " (1.2)".
                driver.description = json.optString("description", "")
                        + (version.isEmpty() ? "" : " (" + version + ")");
                driver.library = json.optString("libraryName", null);
            } catch (Exception ignored) {
                // meta.json malformado: se sigue con los datos de la carpeta
            }
        }
        // Sin meta.json (o con libraryName mal puesto) vale la .so que haya.
        if (driver.library == null || !new File(dir, driver.library).isFile()) {
            // The fallback takes the first .so in listing order, and listFiles defines no order.
            File[] sos = dir.listFiles((d, name) -> name.endsWith(".so"));
            if (sos == null || sos.length == 0) return null;  // carpeta vacía/no es un driver
            driver.library = sos[0].getName();
        }
        return driver;
    }

    /** Carpeta del driver elegido, o null (sin preferencia guardada, borrado, o el driver del sistema). */
    Driver selected() {
        String folder = prefs.getString(PREF, "");
        if (folder.isEmpty()) return null;
        File dir = new File(root, folder);
        return dir.isDirectory() ? load(dir) : null;
    }

    void select(Driver driver) {
        // A null driver stores an empty string, which selected() reads as the system driver.
        prefs.edit().putString(PREF, driver == null ? "" : driver.folder).apply();
    }

    void remove(Driver driver) {
        Driver current = selected();
        // Clearing the preference keeps a later install that reuses this folder name from being
        // treated as selected.
        if (current != null && current.folder.equals(driver.folder)) select(null);
        deleteTree(driver.directory);
    }

    /**
     * Deletes depth first, because a directory must be empty before it can be deleted. Failed
     * deletes are ignored.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }

    /**
     * Instala un zip de driver a una carpeta de gpu_drivers/. Devuelve el
     * driver instalado.
     */
    Driver install(Uri uri) throws IOException {
        File tmp = new File(root, ".installing");
        // Clears leftovers from an earlier install that did not finish.
        deleteTree(tmp);
        if (!tmp.mkdirs()) throw new IOException("no se pudo crear la carpeta del driver");
        // The trailing separator keeps the prefix check from accepting a sibling path such as
        // ".installing2".
        String tmpPath = tmp.getCanonicalPath() + File.separator;
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             ZipInputStream zin = new ZipInputStream(in)) {
            if (in == null) throw new IOException("no se pudo abrir el archivo");
            byte[] buffer = new byte[64 * 1024];
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                // Paths inside the zip are flattened, so "lib/arm64/a.so" is written as "a.so",
                // and entries with the same file name overwrite each other.
                String name = new File(entry.getName()).getName();  // plano: sin rutas del zip
                if (name.isEmpty()) continue;
                File out = new File(tmp, name);
                if (!out.getCanonicalPath().startsWith(tmpPath)) {
                    throw new IOException("ruta no válida en el zip: " + entry.getName());
                }
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    // read returns -1 at the end of the current entry, which ends the copy for
                    // that entry.
                    for (int read; (read = zin.read(buffer)) > 0; ) fos.write(buffer, 0, read);
                }
            }
        }
        Driver driver = load(tmp);
        if (driver == null) {
            deleteTree(tmp);
            throw new IOException("el zip no contiene ningún driver (.so)");
        }
        // For example, the name "Turnip v24 beta" becomes the folder "Turnip_v24_beta".
        String folder = driver.name.replaceAll("[^A-Za-z0-9._-]+", "_");
        // A name starting with a dot could clash with the ".installing" staging folder, so it
        // becomes "driver".
        if (folder.isEmpty() || folder.startsWith(".")) folder = "driver";
        File dest = new File(root, folder);
        // Tries "driver", then "driver_2", "driver_3" and so on until it finds a free folder name.
        for (int n = 2; dest.exists(); n++) dest = new File(root, folder + "_" + n);
        if (!tmp.renameTo(dest)) {
            deleteTree(tmp);
            throw new IOException("no se pudo instalar el driver");
        }
        // Loads the driver again because the earlier Driver still points at the staging folder.
        return load(dest);
    }

    String describe(Driver driver) {
        // A null driver means the system driver.
        return driver == null ? "Sistema" : driver.name;
    }
}
