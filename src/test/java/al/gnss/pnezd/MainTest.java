/*
 * Drives the Main activity under Robolectric through the document picker flow. Open request 10
 * converts the picked CSV on a worker, and save request 11 copies the result file to the chosen
 * document. Tests reach into Main's views and fields directly and hand picker results to
 * onActivityResult. They then pump the main looper until the open button is enabled again, the
 * sign that the worker has posted back. Changing direction or a failed conversion must drop the
 * result, while recreation must keep it.
 */
package al.gnss.pnezd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RadioButton;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    static final String POINTS = "P1,4580000.123,420000.456,102.5,pus\nP2,4581000,421000,99,mur\n";
    /**
     * Each test gets fresh files, which the rule deletes afterwards.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * JUnit builds a new instance for each test, so each test starts from a freshly set-up
     * activity. The controller is kept so that a test can recreate it.
     */
    ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
    Main main = controller.get();

    /**
     * Writes the text as UTF-8 to a new temporary file and returns it for use as a picked
     * document.
     */
    File file(String text) throws Exception {
        File document = folder.newFile();
        Files.write(document.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return document;
    }

    /**
     * Hands a picked document to Main as the picker would, and waits for the worker to post back.
     */
    void pick(int request, File document) throws Exception {
        main.onActivityResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        settle();
    }

    void settle() throws Exception {
        // Polls for up to about ten seconds, 1000 rounds of 10 ms, idling the main looper each
        // round so that the worker's posted result runs. It depends on open being disabled as soon
        // as a conversion starts; if open is still enabled, the loop ends at once.
        for (int i = 0; i < 1000 && !main.open.isEnabled(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    String status() { return main.status.getText().toString(); }

    @Test public void startsFromTheLauncher() {
        // The app's launcher entry must resolve to Main.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("al.gnss.pnezd");
        assertEquals(Main.class.getName(), launch.getComponent().getClassName());
        main = Robolectric.buildActivity(Main.class, launch).setup().get();
        String[] names = {"KRGJSH2010 → UTM34N", "UTM34N → KRGJSH2010", "KRGJSH2010 → ALB86",
            "ALB86 → KRGJSH2010", "UTM34N → ALB86", "ALB86 → UTM34N"};
        // There is one radio button per direction, in this order, and pair() gives the checked
        // index, which starts at the first.
        assertEquals(names.length, main.direction.getChildCount());
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], ((RadioButton) main.direction.getChildAt(i)).getText().toString());
        assertEquals(0, main.pair());
        // Nothing has been converted yet, so save stays disabled.
        assertFalse(main.save.isEnabled());
        // The first child of body shows the application icon.
        ImageView logo = (ImageView) main.body.getChildAt(0);
        assertEquals(main.getApplicationInfo().icon, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertEquals("Toolset PNEZD", main.getTitle().toString());
    }

    @Test public void opensAndConverts() throws Exception {
        main.open.performClick();
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        // Request code 10 marks the open picker; save uses 11 below.
        assertEquals(10, started.requestCode);
        pick(10, file(POINTS));
        assertEquals("2 pika të konvertuara. Zgjidh ku do të ruhet CSV-ja.", status());
        assertTrue(main.save.isEnabled());
        // The suggested name follows the target system of the default direction.
        assertEquals("pika_UTM34N.csv", main.filename);
    }

    @Test public void savesTheConvertedFile() throws Exception {
        pick(10, file(POINTS));
        main.save.performClick();
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.getAction());
        assertEquals(11, started.requestCode);
        assertEquals("pika_UTM34N.csv", started.intent.getStringExtra(Intent.EXTRA_TITLE));
        // The existing document is longer than the output, so only truncation leaves it exact.
        File target = file("x".repeat(4096));
        pick(11, target);
        assertEquals("U ruajt CSV-ja me 2 pika.", status());
        // The saved document must equal the ready file byte for byte.
        assertArrayEquals(Files.readAllBytes(main.ready.toPath()), Files.readAllBytes(target.toPath()));
    }

    @Test public void directionChangeDropsTheResult() throws Exception {
        pick(10, file(POINTS));
        File ready = main.ready;
        // Choosing another direction must delete the converted file and disable save, because that
        // result belongs to the old direction.
        main.direction.check(main.direction.getChildAt(2).getId());
        assertFalse(ready.exists());
        assertFalse(main.save.isEnabled());
    }

    @Test public void recreationKeepsTheResult() throws Exception {
        main.direction.check(main.direction.getChildAt(1).getId());
        pick(10, file(POINTS));
        File ready = main.ready;
        // Direction, result file and save state all survive recreation.
        main = controller.recreate().get();
        assertEquals(1, main.pair());
        assertEquals(ready, main.ready);
        assertTrue(ready.isFile());
        assertTrue(main.save.isEnabled());
        // A FIFO holds the conversion open until the screen has been recreated.
        File fifo = new File(folder.getRoot(), "fifo");
        // This needs a host with mkfifo. Reading a FIFO blocks until a writer opens it, which
        // keeps the conversion running through the recreation below.
        new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
        main.onActivityResult(10, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(fifo)));
        main = controller.recreate().get();
        // The new instance sees the conversion still in progress and keeps open disabled.
        assertFalse(main.open.isEnabled());
        // Writing the points unblocks the reader. settle then waits on the new instance, which
        // shows that the result reaches the recreated screen.
        Files.write(fifo.toPath(), POINTS.getBytes(StandardCharsets.UTF_8));
        settle();
        assertEquals("2 pika të konvertuara. Zgjidh ku do të ruhet CSV-ja.", status());
        assertTrue(main.ready.isFile());
        assertTrue(main.save.isEnabled());
    }

    @Test public void badInputAndCancelledPicker() throws Exception {
        pick(10, file(POINTS));
        // A cancelled picker with no data leaves the earlier result and save untouched.
        main.onActivityResult(10, Activity.RESULT_CANCELED, null);
        assertEquals("2 pika të konvertuara. Zgjidh ku do të ruhet CSV-ja.", status());
        assertTrue(main.save.isEnabled());
        pick(10, file("P1,4580000,420000,0,a\nP2,4580000,420000,0\n"));
        // The second row has four fields, so the conversion fails and the earlier result is no
        // longer offered for saving.
        assertEquals("Veprimi dështoi. Rekordi 2 ka 4 fusha. Priten 5.", status());
        assertFalse(main.save.isEnabled());
    }
}
