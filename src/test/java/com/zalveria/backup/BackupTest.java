/*
 * Exports a backup through the document picker and restores it into a fresh install; the two tests
 * share one JSON file in the temp directory. NAME_ASCENDING makes t1 run before t2, so t2 restores
 * exactly what t1 exported. t1 adds a favourite and a playlist, turns translated lyrics off,
 * exports and parses the file; t2 starts with an empty library and restores it. answer() plays the
 * picker's part by replying to the activity's pending request with a Uri for that file.
 */
package com.zalveria.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zalveria.App;
import com.zalveria.AppHost;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Backup and restore with the database's start state: a backup exported through the picker (3201), then restored (3202) into a fresh install. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BackupTest {
    /**
     * A fixed name in the temp directory lets the file outlive t1 for t2, whose app starts with an
     * empty library.
     */
    private static final File BACKUP = new File(System.getProperty("java.io.tmpdir"), "zalveria-backup-test.json");
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void t1_exportsFavouritesPlaylistsAndSettings() throws Exception {
        host.start();
        assertTrue(host.waitForText("Hot Songs", 20_000));
        host.click("Hot Songs");
        assertTrue(host.waitForText("Moon Ferry", 20_000));
        View v = AppHost.find(host.root(), "Moon Ferry");
        while (AppHost.find(v, "Favourite") == null) v = (View) v.getParent();
        AppHost.find(v, "Favourite").performClick();
        host.run(500);
        host.activity.onBackPressed();
        host.click("Mine");
        host.click("New playlist");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        editText(dialog).setText("Road trip");
        host.click(dialog, "Confirm");
        // The summary line confirms that both the favourite and the new playlist were stored, with
        // nothing in recent.
        assertTrue(host.waitForText("1 favourites · 1 playlists · 0 recent", 5000));
        host.click("Settings");
        // Toggling Translated lyrics turns lyric_show_translation off; the export below must carry
        // false.
        host.click("Translated lyrics");
        host.click("Export backup");
        // Removing any older file means the read below can only see this export.
        BACKUP.delete();
        answer(3201);
        assertTrue(host.runUntil(() -> "Backup exported".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // Playlist 0 is of type FAVORITE and its first track links to the exported track record by
        // canonicalId; playlist 1 is the one named in the dialog.
        BackupManager.BackupPayload backup = BackupManager.parsePayload(Files.readString(BACKUP.toPath()));
        assertEquals("FAVORITE", backup.playlists.get(0).playlist.type);
        assertEquals("Moon Ferry", backup.tracks.get(0).title);
        assertEquals(backup.tracks.get(0).canonicalId, backup.playlists.get(0).tracks.get(0).canonicalId);
        assertEquals("Road trip", backup.playlists.get(1).playlist.name);
        assertEquals(false, backup.settings.get("lyric_show_translation"));
    }

    @Test
    public void t2_restoresIntoFreshInstall() throws Exception {
        // The message states the order dependence if t2 runs alone.
        assertTrue("t1 writes the backup", BACKUP.isFile());
        host.start();
        host.click("Mine");
        assertTrue(host.texts().contains("0 favourites · 0 playlists · 0 recent"));
        host.click("Settings");
        host.click("Restore backup");
        // Restoring asks for confirmation before it opens the picker.
        host.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Confirm");
        answer(3202);
        assertTrue(host.runUntil(() -> "Backup restored".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(App.instance.settings.bool("lyric_show_translation", true));
        host.activity.onBackPressed();
        assertTrue(host.waitForText("1 favourites · 1 playlists · 0 recent", 5000));
        assertTrue(host.texts().contains("Road trip"));
    }

    /** Android's part: the document picker returns the file the user chose. */
    private void answer(int requestCode) {
        // Takes the request the activity started for a result; a mismatched request code fails
        // here instead of delivering the file to the wrong handler.
        ShadowActivity.IntentForResult request = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        // RESULT_OK with the file Uri as data, as the picker returns after the user picks a file.
        shadowOf(host.activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(BACKUP)));
    }

    /**
     * Depth-first search returning the first EditText under v, or null when there is none.
     */
    private static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = editText(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }
}
