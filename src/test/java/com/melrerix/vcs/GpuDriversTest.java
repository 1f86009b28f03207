/*
 * Tests GpuDrivers under Robolectric. Each test writes its own driver zip with zip, passes it to
 * install as a file Uri, and checks the outcome. The tests cover folder naming and suffixing, the
 * choice of library from meta.json or the first .so, refusal of paths that leave the driver
 * folder, a selection that depends on its folder existing, and Adreno detection by SoC model.
 */
package com.melrerix.vcs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class GpuDriversTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final GpuDrivers drivers = new GpuDrivers(context);

    /** Un zip con las entradas dadas (nombre, contenido, nombre, contenido…), como Uri file:. */
    static Uri zip(Context context, String... entries) throws IOException {
        File file = File.createTempFile("driver", ".zip", context.getCacheDir());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(UTF_8));
            }
        }
        return Uri.fromFile(file);
    }

    @Test
    public void installReadsMetaFlattensPathsAndKeepsTakenNames() throws Exception {
        // meta.json supplies name, libraryName, description and driverVersion. The folder is the
        // name with spaces turned into underscores, and the description becomes "Turnip (24.1)".
        // The library is found by file name even under lib/arm64/, and it ends up flat in the
        // driver directory.
        String meta = "{\"name\":\"Mesa Turnip v24\",\"libraryName\":\"libvulkan_freedreno.so\","
                + "\"description\":\"Turnip\",\"driverVersion\":\"24.1\"}";
        GpuDrivers.Driver driver = drivers.install(zip(context, "meta.json", meta,
                "a.so", "x", "lib/arm64/libvulkan_freedreno.so", "elf"));
        assertEquals("Mesa_Turnip_v24", driver.folder);
        assertEquals("Mesa Turnip v24", driver.name);
        assertEquals("Turnip (24.1)", driver.description);
        assertEquals("libvulkan_freedreno.so", driver.library);
        assertTrue(new File(driver.directory, "libvulkan_freedreno.so").isFile());
        // The same meta a second time finds "Mesa_Turnip_v24" taken, so the new folder gets "_2",
        // and both drivers stay installed.
        assertEquals("Mesa_Turnip_v24_2", drivers.install(zip(context, "meta.json", meta, "b.so", "x")).folder);
        assertEquals(2, drivers.installed().size());
    }

    @Test
    public void withoutUsableMetaAnySoServesAndTheFolderIsDriver() throws Exception {
        // The name ".." and a libraryName missing from the zip are both rejected. The folder falls
        // back to "driver" and the zip's .so ("otra.so") becomes the library. Unparsable JSON
        // behaves the same, and the taken name yields "driver_2".
        GpuDrivers.Driver wrong = drivers.install(zip(context,
                "meta.json", "{\"name\":\"..\",\"libraryName\":\"falta.so\"}", "otra.so", "elf"));
        assertEquals("driver", wrong.folder);
        assertEquals("otra.so", wrong.library);
        assertEquals("driver_2", drivers.install(zip(context, "meta.json", "{no es json", "x.so", "elf")).folder);
    }

    @Test
    public void aZipPathOutsideTheFolderIsRefused() {
        // An entry named ".." would resolve outside the driver folder. install throws with a
        // message starting "ruta no válida en el zip", and no driver is left installed.
        IOException outside = assertThrows(IOException.class, () -> drivers.install(zip(context, "..", "x")));
        assertTrue(outside.getMessage().startsWith("ruta no válida en el zip"));
        assertTrue(drivers.installed().isEmpty());
    }

    @Test
    public void theSelectionOutlivesOtherDriversButNotItsFolder() throws Exception {
        // Removing a different driver keeps a selected. Deleting a's file and then its directory
        // by hand makes selected() return null, so the stored choice is checked against the folder
        // on disk.
        GpuDrivers.Driver a = drivers.install(zip(context, "a.so", "x"));
        drivers.select(a);
        drivers.remove(drivers.install(zip(context, "b.so", "x")));
        assertEquals(a.folder, drivers.selected().folder);
        assertTrue(new File(a.directory, "a.so").delete() && a.directory.delete());
        assertNull(drivers.selected());
    }

    @Test
    public void adrenoIsFoundByTheSoc() {
        // Robolectric's default build info is not detected as Adreno; setting the SoC model to
        // "SM8550" is enough to change that.
        assertFalse(GpuDrivers.deviceHasAdreno());
        ShadowBuild.setSystemOnChipModel("SM8550");
        assertTrue(GpuDrivers.deviceHasAdreno());
    }
}
