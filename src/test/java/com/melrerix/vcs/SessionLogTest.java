/*
 * Tests SessionLog under Robolectric by writing logs/session.log in the app's files dir before
 * constructing it. The tests check crash-line detection and the rotation to previous_session.log,
 * how the summary fills in missing values, the trimming and size limit of the issue body, and the
 * fallback save location. game is an "LCS" path under the files dir that each test leaves absent
 * or turns into a file.
 */
package com.melrerix.vcs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionLogTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File session = new File(context.getFilesDir(), "logs/session.log");
    private final File game = new File(context.getFilesDir(), "LCS");

    /**
     * Creates missing parent folders and overwrites any existing file; MainActivityTest uses it
     * too.
     */
    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(UTF_8));
    }

    @Test
    public void theFirstCrashLineOfThePreviousSessionIsFound() throws Exception {
        // Of two crash-looking lines only the first is reported, with its surrounding spaces
        // trimmed. The constructor moves session.log to previous_session.log. An ordinary "E
        // VCSVulkan" error is not treated as a crash.
        write(session, "I VCSBoot: inicio\n  F libc: Fatal signal 11 (SIGSEGV)  \nE AndroidRuntime: FATAL EXCEPTION\n");
        SessionLog log = new SessionLog(context);
        assertTrue(log.previousSessionCrashed());
        assertEquals("F libc: Fatal signal 11 (SIGSEGV)", log.previousCrashLine());
        assertFalse(session.exists());
        assertTrue(new File(session.getParentFile(), "previous_session.log").isFile());
        write(session, "I VCSBoot: inicio\nE VCSVulkan: sin memoria\n");
        log = new SessionLog(context);
        assertFalse(log.previousSessionCrashed());
        assertNull(log.previousCrashLine());
    }

    @Test
    public void aReportOfTheSessionFillsTheGapsWithoutTheCrash() throws Exception {
        write(session, "E AndroidRuntime: FATAL EXCEPTION: main\n");
        // With null and empty inputs, the summary shows "?" for region and renderer. fromCrash
        // false leaves out any "Cierre" line, even though the log holds a FATAL EXCEPTION.
        SessionLog.Report report = new SessionLog(context).build(context, game, null, "", "Sistema", "", false);
        assertTrue(report.summary.startsWith("App: LCS 0.3.0-beta\n"));
        assertTrue(report.summary.contains("Región del disco: ?\nRenderizador: ?\nDriver de GPU: Sistema\n"));
        assertFalse(report.summary.contains("Cierre"));
        // Sin session.log en esta sesión sirve la anterior.
        assertTrue(report.fullText.endsWith("(sesión actual) ===\nE AndroidRuntime: FATAL EXCEPTION: main\n"));
        assertTrue(report.issueUrl.getQueryParameter("title").startsWith("Problema — "));
    }

    @Test
    public void theIssueBodyKeepsTheNewestRelevantLines() throws Exception {
        SessionLog log = new SessionLog(context);
        StringBuilder text = new StringBuilder();
        // Writes 400 lines, alternating "D ruido" noise with "I VCSStream" lines. The body drops
        // the noise and keeps only the newest 80 relevant lines (120 to 199) in a fenced block
        // that closes a details section.
        for (int i = 0; i < 200; i++) text.append("D ruido ").append(i).append("\nI VCSStream: línea ").append(i).append('\n');
        write(session, text.toString());
        String body = log.build(context, game, null, null, "Sistema", "", false).issueUrl.getQueryParameter("body");
        assertFalse(body.contains("ruido"));
        assertFalse(body.contains("línea 119\n"));
        assertTrue(body.contains("```\nI VCSStream: línea 120\n"));
        assertTrue(body.contains("línea 199\n```\n</details>"));

        // Lines of about 200 characters would make 80 of them too long. The body stays under 6020
        // characters and still ends with the newest line.
        write(session, text.toString().replace("línea", "x".repeat(200)));
        body = log.build(context, game, null, null, "Sistema", "", false).issueUrl.getQueryParameter("body");
        assertTrue(body.length() < 6000 + 20);
        assertTrue(body.endsWith(" 199\n```\n</details>\n"));
    }

    @Test
    public void theReportFallsBackToTheAppStorage() throws Exception {
        // A plain file where the game folder should be forces the report into
        // getExternalFilesDir(null). The body then quotes that absolute path in backticks and has
        // no "/logs/" path.
        write(game, "no es una carpeta");
        SessionLog.Report report = new SessionLog(context).build(context, game, null, null, "Sistema", "", false);
        assertEquals(context.getExternalFilesDir(null), report.file.getParentFile());
        String body = report.issueUrl.getQueryParameter("body");
        assertTrue(body.contains("`" + report.file.getAbsolutePath() + "`"));
        assertFalse(body.contains("/logs/"));
    }
}
