/*
 * Opens BackupRestoreData's dialog on a bare activity and taps it like a user. The positive
 * button's toast names the archive in the external files folder, and the negative button brings
 * deleted files back from it. The first list item stops the dialog from appearing again. Every
 * step waits for its toast before the next begins, so each step sees the previous one finished.
 */
package com.norteno;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ru.lanneria.radio.AppHost;
import ru.lanneria.radio.HostRunner;

/**
 * An example of the backup dialog in a host program: archive the app's data folder, restore
 * it, and "don't show again".
 */
@RunWith(HostRunner.class)
public class BackupRestoreDataTest {

    @Test
    public void archivesAndRestoresTheDataFolderThenStaysHidden() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The host's part: the data folder the dialog names exists, with a file in a folder of it
        // and one directly in it.
        File dataFolder = new File("/data/data/" + host.getPackageName());
        File prefs = new File(dataFolder, "shared_prefs/settings.xml");
        File top = new File(dataFolder, "top.txt");
        byte[] content = "<map />".getBytes(StandardCharsets.UTF_8);
        prefs.getParentFile().mkdirs();
        Files.write(prefs.toPath(), content);
        Files.write(top.toPath(), content);
        try {
            File zip = new File(host.getExternalFilesDir(null), "data.zip");
            // Only the toast is checked here; the restore below proves the archive holds both
            // files.
            assertEquals("Готово. Архив: " + zip, clickAndAwaitToast(host, AlertDialog.BUTTON_POSITIVE));

            // With both files gone, the byte checks after the restore can pass only if the restore
            // wrote them again.
            prefs.delete();
            top.delete();
            clickAndAwaitToast(host, AlertDialog.BUTTON_NEGATIVE);
            assertArrayEquals(content, Files.readAllBytes(prefs.toPath()));
            assertArrayEquals(content, Files.readAllBytes(top.toPath()));

            BackupRestoreData.dialog(host);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ListView items = dialog.getListView();
            items.performItemClick(items.getChildAt(0), 0, 0);
            dialog.cancel();
            BackupRestoreData.dialog(host);
            // The latest dialog is still the earlier object, so this call built no new one.
            assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            // Only what this test made, and folders once empty.
            top.delete();
            // delete fails on a folder that still holds files, so the walk up to the root removes
            // only the folders this test left empty.
            for (File f = prefs; f != null; f = f.getParentFile()) {
                f.delete();
            }
        }
    }

    /** Opens the dialog, taps a button and waits for the task's closing toast. */
    private static String clickAndAwaitToast(Activity host, int button) {
        // Cleared first so a toast from an earlier step cannot end the wait at once.
        ShadowToast.reset();
        BackupRestoreData.dialog(host);
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        AppHost.idleUntil(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }
}
