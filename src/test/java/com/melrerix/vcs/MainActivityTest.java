/*
 * Runs MainActivity end to end under Robolectric. Before each test, newProcess clears SessionLog's
 * static logcat field and writes a VCSNative.ini. The helpers start the activity, reach its views
 * by index under the content root, click with the main looper drained, and read the newest
 * dialog's message. Indices follow onCreate's order: 0 is the report button, 1 the install button
 * or the note, and 2 the driver list. The tests cover the crash dialog, a saved and copied problem
 * report, installing, choosing and removing drivers through the picker result, and the screen
 * without Adreno.
 */
package com.melrerix.vcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/**
 * Arranca la app en Robolectric. Con stubs/ primero en el PATH y LOGCAT_BUFFER puesta (ver el
 * README), el informe de la sesión actual lleva las líneas que volcó logcat.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Same folder that MainActivity.report builds, so saved reports appear in its logs subfolder.
     */
    private final File gameRoot = new File(Environment.getExternalStorageDirectory(), BuildConfig.GAME_FOLDER);

    @Before
    public void newProcess() throws Exception {
        // Cada test es un arranque nuevo de la app: logcat aún no corre en este proceso.
        Field logcat = SessionLog.class.getDeclaredField("logcat");
        logcat.setAccessible(true);
        logcat.set(null, null);
        // This ini text is later expected in the saved report under "=== VCSNative.ini ===".
        SessionLogTest.write(new File(gameRoot, "VCSNative.ini"), "[Video]\nRenderer=Vulkan\n");
    }

    static MainActivity start() {
        // setup drives the activity through its lifecycle to resumed and visible, so onCreate, and
        // any crash dialog it shows, has already run on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** La vista número `index` de la pantalla. */
    static View child(MainActivity activity, int index) {
        // The content root's first child is onCreate's LinearLayout. getChildAt gives null past
        // the last child, which withoutAdrenoNoDriversAreOffered relies on.
        return ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
    }

    static void click(View view) {
        view.performClick();
        // Idling the main looper runs the work posted by the click, such as a dialog button's
        // handler or a new dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** El único informe guardado en la carpeta del juego. */
    private String savedReport() {
        File[] reports = new File(gameRoot, "logs").listFiles();
        // Fails unless exactly one report file was saved, so each test must trigger report only
        // once.
        assertEquals(1, reports.length);
        return SessionLog.read(reports[0]);
    }

    @Test
    public void aCrashedSessionIsNoticedAndReported() throws Exception {
        // A session.log written before start stands for a previous session that logged an "F libc"
        // line. SessionLog finds it on construction, so the dialog shows that line.
        SessionLogTest.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "logs/session.log"),
                "I VCSBoot: inicio\nF libc: Fatal signal 11 (SIGSEGV)\n");
        start();
        assertEquals("F libc: Fatal signal 11 (SIGSEGV)", message());
        // The positive button calls report(true). Its summary carries "Cierre: " plus the crash
        // line, and the saved file ends with the previous session's log.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(message().contains("Cierre: F libc: Fatal signal 11 (SIGSEGV)\n"));
        assertTrue(savedReport().endsWith("(sesión anterior) ===\nI VCSBoot: inicio\nF libc: Fatal signal 11 (SIGSEGV)\n"));
    }

    @Test
    public void aProblemReportOpensTheIssueAndIsSaved() throws Exception {
        String buffer = System.getenv("LOGCAT_BUFFER");
        // LOGCAT_BUFFER names a file with the lines logcat dumps (see the class comment). Without
        // it the expected text is empty, and the final check only asserts the section header.
        String logcat = buffer == null ? "" : new String(Files.readAllBytes(Paths.get(buffer)));
        MainActivity activity = start();
        // With no previous session log there must be no crash dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        File session = new File(activity.getFilesDir(), "logs/session.log");
        // Polls up to 100 times at 50 ms, about 5 s, until session.log contains the logcat text,
        // which arrives after start returns.
        for (int i = 0; i < 100 && !SessionLog.read(session).contains(logcat); i++) Thread.sleep(50);
        click(child(activity, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Copy is pressed before Abrir Issue on the same dialog. The clipboard must then equal the
        // saved file exactly.
        click(dialog.getButton(AlertDialog.BUTTON_NEUTRAL));
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("/" + BuildConfig.ISSUES_REPO + "/issues/new", view.getData().getPath());
        String saved = savedReport();
        assertTrue(saved.contains("Driver de GPU: Sistema\n"));
        assertTrue(saved.contains("=== VCSNative.ini ===\n[Video]\nRenderer=Vulkan\n"));
        assertTrue(saved.endsWith("(sesión actual) ===\n" + logcat));
        assertEquals(saved, activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
    }

    /** Elige el zip en el selector de archivos y devuelve lo que dice el Toast. */
    private static String install(MainActivity activity, String... entries) throws Exception {
        // Presses the install button and captures the ACTION_OPEN_DOCUMENT intent for zips.
        // Answering it with RESULT_OK and a zip Uri runs onActivityResult, which shows the Toast
        // read back here.
        click(child(activity, 1));
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("application/zip", pick.getType());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(GpuDriversTest.zip(activity, entries)));
        return ShadowToast.getTextOfLatestToast();
    }

    /** La posición de la entrada con ese texto en la lista de drivers. */
    private static int position(ListView list, String text) {
        // Compares against the adapter's strings, so a driver with a description must be looked up
        // as "name\ndescription".
        for (int i = 0; i < list.getCount(); i++) if (list.getItemAtPosition(i).equals(text)) return i;
        throw new AssertionError(text);
    }

    @Test
    public void adrenoDriversInstallFromZipsAndAreChosenAndRemoved() throws Exception {
        // Hardware "qcom" makes deviceHasAdreno true, so index 1 is the install button and index 2
        // the list.
        ShadowBuild.setHardware("qcom");
        MainActivity activity = start();
        assertEquals("Driver instalado: Turnip", install(activity, "meta.json",
                "{\"name\":\"Turnip\",\"description\":\"Mesa\",\"libraryName\":\"b.so\"}", "a.so", "", "b.so", ""));
        assertEquals("Driver instalado: driver", install(activity, "libvulkan.so", ""));
        // The zip without a .so fails with its message in the Toast and adds nothing. The count of
        // 3 is Sistema, Turnip and driver.
        assertEquals("el zip no contiene ningún driver (.so)", install(activity, "leeme.txt", ""));
        ListView list = (ListView) child(activity, 2);
        assertEquals(3, list.getCount());
        assertEquals(0, position(list, "Sistema"));
        // Selects Turnip. The second start checks that this choice survives into a new activity
        // and reaches the report.
        list.performItemClick(null, position(list, "Turnip\nMesa"), 0);

        activity = start();
        list = (ListView) child(activity, 2);
        int turnip = position(list, "Turnip\nMesa");
        assertEquals(turnip, list.getCheckedItemPosition());
        click(child(activity, 0));
        assertTrue(message().contains("Driver de GPU: Turnip\n"));
        // Long-clicking Turnip removes it, leaving 2 rows with the system row checked. A fresh
        // GpuDrivers confirms no stored selection remains.
        list.getOnItemLongClickListener().onItemLongClick(list, null, turnip, 0);
        assertEquals(2, list.getCount());
        assertEquals(0, list.getCheckedItemPosition());
        assertNull(new GpuDrivers(activity).selected());
    }

    @Test
    public void withoutAdrenoNoDriversAreOffered() {
        MainActivity activity = start();
        // With no hardware or SoC set, the note takes index 1 and there is no list at index 2.
        assertEquals("Los drivers de GPU necesitan una GPU Adreno.", ((TextView) child(activity, 1)).getText());
        assertNull(child(activity, 2));
    }
}
