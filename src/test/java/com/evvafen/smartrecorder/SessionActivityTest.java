/*
 * Robolectric tests that drive the session list screen. Each test launches SessionActivity through
 * Host, often after creating session folders and files under the app's files directory, then
 * checks the list rows, the start button label, the dialogs, the permission flow, the saved
 * options, the rating prompt and the store intents. The tests share no fields: state passes
 * through the files directory, the shared preferences and ShadowDialog's latest dialog. After
 * changing folders on disk, a test calls pause().resume() before it checks the list. The small
 * helpers at the end read text off views and write zero-filled files.
 */
package com.evvafen.smartrecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class SessionActivityTest {

    @Test
    public void listsSessionsWithTheirFilesAndSizeAndMakesUntitledTheFirstDefault() throws IOException {
        ActivityController<SessionActivity> controller = Host.launch();
        SessionActivity session = controller.get();
        File files = session.getFilesDir();
        assertTrue(new File(files, "UNTITLED").isDirectory());
        assertEquals("START LISTENING\n(UNTITLED)", text(session, R.id.start_listening_text));

        File meeting = new File(files, "MEETING");
        meeting.mkdirs();
        // The two recordings hold 1024 + 2048 = 3072 bytes, which the row shows as "2 files - 3
        // kB"; the users list text file and the raw file are not counted.
        write(new File(meeting, "100_1000_A_11025_.pcm"), 1024);
        write(new File(meeting, "200_1000_B_11025_.pcm"), 2048);
        write(new File(meeting, "_users_list.txt"), 10);
        // A leftover raw recording is named RecordActivity.mFileName plus digits; after the
        // refresh the test expects it to be gone.
        File raw = new File(meeting, RecordActivity.mFileName + "42.pcm");
        write(raw, 512);
        File big = new File(files, "BIG");
        big.mkdirs();
        // setLength makes a file of 3L << 30 = 3,221,225,472 bytes without writing them, and its
        // row reads "3 GB".
        try (RandomAccessFile sparse = new RandomAccessFile(new File(big, "1_1_LONG_44100_.pcm"), "rw")) {
            sparse.setLength(3L << 30);
        }
        // The list is rebuilt only after the new folders exist, so the activity is paused and
        // resumed before the rows are read.
        controller.pause().resume();

        LinearLayout list = session.findViewById(R.id.dynamic);
        // Row 0 is the add-new button, and the sessions follow in name order: BIG, MEETING,
        // UNTITLED.
        assertEquals(4, list.getChildCount());
        assertEquals(session.getString(R.string.add_new), text(list.getChildAt(0)));
        assertEquals("BIG\n1 file - 3 GB", text(list.getChildAt(1)).trim());
        assertEquals("MEETING\n2 files - 3 kB", text(list.getChildAt(2)).trim());
        assertEquals("UNTITLED\n0 files - 0 kB", text(list.getChildAt(3)).trim());
        assertFalse(raw.exists());
        // Only the default session's row, UNTITLED here, has the highlight colour.
        int highlight = session.getColor(R.color.app_colorA1);
        assertEquals(highlight, ((Button) list.getChildAt(3)).getCurrentTextColor());
        assertTrue(highlight != ((Button) list.getChildAt(2)).getCurrentTextColor());
    }

    @Test
    public void aFileSortedBeforeTheSessionsIsPassedOverForTheDefault() throws IOException {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // The plain file A.json sorts before WORK, but the label shows WORK, so the default is the
        // first folder rather than the first entry.
        write(new File(files, "A.json"), 10);
        new File(files, "WORK").mkdirs();
        SessionActivity session = Host.<SessionActivity>launch().get();
        assertEquals("START LISTENING\n(WORK)", text(session, R.id.start_listening_text));
    }

    @Test
    public void startButtonAsksForPermissionsThenOpensTheRecordingScreenOnTheDefaultSession() {
        SessionActivity session = Host.<SessionActivity>launch().get();
        session.findViewById(R.id.start_listening_button).performClick();
        // The first click only requests both permissions, and the captured request is replayed
        // below with different grant results.
        ShadowActivity.PermissionsRequest request = shadowOf(session).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                request.requestedPermissions);
        // Activities started so far are cleared, so the null check after the denial sees only what
        // the denial caused.
        shadowOf(session).clearNextStartedActivities();

        session.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Missing Permissions!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(session).getNextStartedActivity());

        // The grant is made on the shadow application before the granted result is delivered, so
        // the activity's own check agrees with the result it receives.
        shadowOf(session.getApplication()).grantPermissions(request.requestedPermissions);
        session.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent intent = Host.next(session, RecordActivity.class).getIntent();
        assertEquals(new File(session.getFilesDir(), "UNTITLED").getPath(), intent.getStringExtra("path"));
        assertEquals("UNTITLED", intent.getStringExtra("sessionName"));
    }

    @Test
    public void startButtonWithNoSessionOpensTheNewSessionDialog() {
        ActivityController<SessionActivity> controller = Host.launch();
        SessionActivity session = controller.get();
        // UNTITLED is still empty here, so delete succeeds; after the refresh no session is left
        // and the label falls back to the add-new text.
        assertTrue(new File(session.getFilesDir(), "UNTITLED").delete());
        controller.pause().resume();
        assertEquals("START LISTENING\n(+ ADD NEW)", text(session, R.id.start_listening_text));

        session.findViewById(R.id.start_listening_button).performClick();
        assertEquals(session.getString(R.string.insert_name), text(ShadowDialog.getLatestDialog(), R.id.text_button));
    }

    @Test
    public void addNewMakesTheFolderOfAFilteredUpperCaseNameAndStartsListeningThere() {
        // Permissions are granted up front so that starting to listen goes straight to
        // RecordActivity without a request.
        SessionActivity session = granted(Host.<SessionActivity>launch().get());
        ((LinearLayout) session.findViewById(R.id.dynamic)).getChildAt(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.track_name);
        File[] before = session.getFilesDir().listFiles();

        // An empty name and a spaces-only name are both refused: the dialog stays open, and the
        // count check below shows that no folder was made.
        for (String blank : new String[] {"", "   "}) {
            name.setText(blank);
            dialog.findViewById(R.id.dialogButtonOK).performClick();
            assertTrue(dialog.isShowing());
        }
        assertEquals(before.length, session.getFilesDir().listFiles().length);

        // The name is filtered as it is typed: letters are upper-cased, the underscore and the '!'
        // are dropped and the space is kept, so "board meeting_2!" becomes "BOARD MEETING2".
        name.setText("board meeting_2!");
        assertEquals("BOARD MEETING2", name.getText().toString());
        dialog.findViewById(R.id.dialogButtonOK).performClick();
        assertFalse(dialog.isShowing());
        File folder = new File(session.getFilesDir(), "BOARD MEETING2");
        assertTrue(folder.isDirectory());
        Intent intent = Host.next(session, RecordActivity.class).getIntent();
        assertEquals(folder.getPath(), intent.getStringExtra("path"));
        assertEquals("BOARD MEETING2", intent.getStringExtra("sessionName"));
    }

    @Test
    public void sessionDialogStartsListeningThereOrOpensItsRecordings() {
        SessionActivity session = granted(Host.<SessionActivity>launch().get());
        File folder = new File(session.getFilesDir(), "UNTITLED");

        // Index 1 is the first session because row 0 is the add-new button; only UNTITLED exists
        // here.
        Dialog dialog = openSession(session, 1);
        assertEquals("UNTITLED", text(dialog, R.id.text_button));
        dialog.findViewById(R.id.traks_button).performClick();
        Intent intent = Host.next(session, PlayActivity.class).getIntent();
        assertEquals(folder.getPath(), intent.getStringExtra("path"));
        assertEquals("UNTITLED", intent.getStringExtra("sessionName"));

        // A fresh session dialog is opened for the listening button.
        openSession(session, 1).findViewById(R.id.listening_button).performClick();
        intent = Host.next(session, RecordActivity.class).getIntent();
        assertEquals(folder.getPath(), intent.getStringExtra("path"));
        assertEquals("UNTITLED", intent.getStringExtra("sessionName"));
    }

    @Test
    public void sessionDialogRenamesToTheDefaultAndDeletesAfterYes() throws IOException {
        ActivityController<SessionActivity> controller = Host.launch();
        SessionActivity session = controller.get();
        File files = session.getFilesDir();
        File notes = new File(files, "NOTES");
        notes.mkdirs();
        write(new File(notes, "1_NOTE.txt"), 3);
        write(new File(new File(files, "UNTITLED"), "1_1000_A_11025_.pcm"), 3);
        controller.pause().resume();

        // The rows are add-new, NOTES and UNTITLED, so index 2 is UNTITLED; the typed "interview"
        // is stored as INTERVIEW, the folder moves with its file, and the default moves with it.
        openSession(session, 2).findViewById(R.id.edit_button).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.track_name)).setText("interview");
        rename.findViewById(R.id.dialogButtonOK).performClick();
        assertFalse(new File(files, "UNTITLED").exists());
        assertTrue(new File(new File(files, "INTERVIEW"), "1_1000_A_11025_.pcm").exists());
        assertEquals("START LISTENING\n(INTERVIEW)", text(session, R.id.start_listening_text));
        LinearLayout list = session.findViewById(R.id.dynamic);
        // INTERVIEW now sorts before NOTES, so NOTES becomes row 2 for the delete steps below.
        assertTrue(text(list.getChildAt(1)).startsWith("INTERVIEW"));

        openSession(session, 2).findViewById(R.id.delete_button).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Delete NOTES?", text(confirm, R.id.text_button));
        // "No" leaves the folder and its file in place.
        confirm.findViewById(R.id.dialogButtonNo).performClick();
        assertTrue(new File(notes, "1_NOTE.txt").exists());

        openSession(session, 2).findViewById(R.id.delete_button).performClick();
        // "Yes" removes NOTES even though it holds a file, leaving only the add-new row and
        // INTERVIEW.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonYes).performClick();
        assertFalse(notes.exists());
        assertEquals(2, list.getChildCount());
        assertTrue(text(list.getChildAt(1)).startsWith("INTERVIEW"));
    }

    @Test
    public void optionsCycleTheQualityPickTheLengthsAndTheRecordingScreenReadsThem() {
        SessionActivity session = Host.<SessionActivity>launch().get();
        session.findViewById(R.id.options_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button quality = dialog.findViewById(R.id.quality_button);
        // Each click on the quality button moves one step along good, high, low and back to good.
        assertEquals(session.getString(R.string.good_quality), text(quality));
        quality.performClick();
        assertEquals(session.getString(R.string.high_quality), text(quality));
        quality.performClick();
        assertEquals(session.getString(R.string.low_quality), text(quality));
        quality.performClick();
        assertEquals(session.getString(R.string.good_quality), text(quality));

        // With no saved options, the three lengths are 10 seconds, 30 seconds and 5 minutes.
        assertEquals("10 seconds", text(dialog, R.id.time_button1));
        assertEquals("30 seconds", text(dialog, R.id.time_button2));
        assertEquals("5 minutes", text(dialog, R.id.time_button3));
        // Two clicks from good reach low; then the seek bars are set to 0, 6 and 10, which the
        // labels below show as 5 seconds, 2 minutes and 30 minutes.
        quality.performClick();
        quality.performClick();
        ((SeekBar) dialog.findViewById(R.id.seekBar1)).setProgress(0);
        ((SeekBar) dialog.findViewById(R.id.seekBar2)).setProgress(6);
        ((SeekBar) dialog.findViewById(R.id.seekBar3)).setProgress(10);
        assertEquals("5 seconds", text(dialog, R.id.time_button1));
        assertEquals("2 minutes", text(dialog, R.id.time_button2));
        assertEquals("30 minutes", text(dialog, R.id.time_button3));
        // OK saves the choices, so the reopened dialog shows low quality and 2 minutes.
        dialog.findViewById(R.id.dialogButtonOk).performClick();
        assertFalse(dialog.isShowing());

        session.findViewById(R.id.options_button).performClick();
        dialog = ShadowDialog.getLatestDialog();
        quality = dialog.findViewById(R.id.quality_button);
        assertEquals(session.getString(R.string.low_quality), text(quality));
        assertEquals("2 minutes", text(dialog, R.id.time_button2));
        // Default resets only what the dialog shows; the dialog is then cancelled, and the
        // recording screen below still reads the saved low quality and the 5 s, 2 min and 30 min
        // lengths, so the reset was not saved.
        dialog.findViewById(R.id.dialogButtonDefault).performClick();
        assertEquals(session.getString(R.string.good_quality), text(quality));
        assertEquals("10 seconds", text(dialog, R.id.time_button1));
        assertEquals("30 seconds", text(dialog, R.id.time_button2));
        assertEquals("5 minutes", text(dialog, R.id.time_button3));
        dialog.cancel();

        // The microphone is set up before the recording screen starts, and the finally block stops
        // it even when an assertion fails.
        Host.microphone();
        ActivityController<RecordActivity> record = Host.startListening(session);
        try {
            RecordActivity screen = record.get();
            assertEquals("5\n" + session.getString(R.string.seconds), text(screen, R.id.lenght1_button));
            assertEquals("2\n" + session.getString(R.string.minutes), text(screen, R.id.lenght2_button));
            assertEquals("30\n" + session.getString(R.string.minutes), text(screen, R.id.lenght3_button));
            // Saving low quality leaves the recording screen at 11025 samples per second.
            assertEquals(11025, RecordActivity.frequency);
        } finally {
            Host.stopMicrophone(record);
        }
    }

    @Test
    public void backAsksForARatingAfterARecordingSessionUntilRated() {
        // With no recording since launch, back finishes at once.
        ActivityController<SessionActivity> controller = Host.launch();
        SessionActivity session = controller.get();
        session.onBackPressed();
        assertTrue(session.isFinishing());

        // After one recording is started and stopped, back shows the rating dialog, and "No" lets
        // the activity finish.
        session = granted(Host.<SessionActivity>launch().get());
        Host.microphone();
        Host.stopMicrophone(Host.startListening(session));
        session.onBackPressed();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        rate.findViewById(R.id.dialogButtonNo).performClick();
        assertTrue(session.isFinishing());

        // This launch has no new recording, so back finishes and the latest dialog is not showing.
        session = Host.<SessionActivity>launch().get();
        session.onBackPressed();
        assertTrue(session.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // After three recordings, "Yes" opens the app's market page and keeps the activity open;
        // the next back then finishes without a prompt.
        session = granted(Host.<SessionActivity>launch().get());
        for (int i = 0; i < 3; i++) {
            Host.microphone();
            Host.stopMicrophone(Host.startListening(session));
        }
        session.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonYes).performClick();
        assertFalse(session.isFinishing());
        Intent store = shadowOf(session).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.evvafen.smartrecorder", store.getDataString());
        session.onBackPressed();
        assertTrue(session.isFinishing());
    }

    @Test
    public void otherAppsOpensTheStorePageAndAPurchaseResultIsThanked() throws Exception {
        SessionActivity session = Host.<SessionActivity>launch().get();
        session.findViewById(R.id.other_apps_button).performClick();
        Intent store = shadowOf(session).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/dev?id="));

        // Request code 1001 with RESULT_OK and purchase data whose JSON has a productId gives the
        // thanks toast.
        Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"ads_off\"}");
        session.onActivityResult(1001, Activity.RESULT_OK, data);
        assertEquals("Thank you! :)", ShadowToast.getTextOfLatestToast());
        // The same intent gets its purchase extra replaced with text that is not JSON, and that
        // gives the failure toast.
        session.onActivityResult(1001, Activity.RESULT_OK, data.putExtra("INAPP_PURCHASE_DATA", "not json"));
        assertEquals("Purchase Failed", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The index counts the add-new button as row 0, so sessions start at index 1.
     */
    private static Dialog openSession(SessionActivity session, int index) {
        ((LinearLayout) session.findViewById(R.id.dynamic)).getChildAt(index).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Both permissions are granted on the shadow application, so the start paths skip the request
     * dialog.
     */
    private static SessionActivity granted(SessionActivity session) {
        shadowOf(session.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return session;
    }

    static String text(Dialog dialog, int id) {
        return text(dialog.findViewById(id));
    }

    static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    /**
     * The cast works for buttons too, since Button extends TextView; any other view throws
     * ClassCastException.
     */
    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Writes size zero bytes, replacing any file already at that path.
     */
    static void write(File file, int size) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }
}
