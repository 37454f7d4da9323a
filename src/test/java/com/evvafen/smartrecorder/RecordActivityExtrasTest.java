/*
 * Drives the recording screen from the shared fixture with clicks, synthetic touch events and the
 * latest ShadowDialog. touch sends one MotionEvent at height 100; tap is a down and an up at the
 * same point; swipe is a down and a move across the tutorial's flipper. assertPage checks both
 * flippers, the instruction text and the close button for a page, and readToTheEnd walks forward
 * through it. The tests check that night-mode taps save the right stretches, that each tutorial
 * shows once and again on request, that participant ids are not given twice, and how notes are
 * saved.
 */
package com.evvafen.smartrecorder;

import static com.evvafen.smartrecorder.SessionActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

/** The recording screen's night mode, tutorial, participants and notes. */
public class RecordActivityExtrasTest extends RecordingScreen {
    /**
     * Indexed by tutorial page: pages 0 to 3 are the day tutorial and 4 to 6 the night tutorial.
     */
    private static final int[] INSTRUCTIONS = {R.string.instr_0, R.string.instr_1, R.string.instr_2,
            R.string.instr_3, R.string.instr_4, R.string.instr_5, R.string.instr_6};

    @Test
    public void nightModeGoesBlackAndItsTapsSaveTheLastLengthsPinnedAtTheTap() throws IOException {
        // With the night tutorial marked as seen, the night button goes straight into night mode
        // instead of opening the tutorial.
        preferences().edit().putBoolean("first_time_night_tutorial", false).commit();
        // 3.5 seconds of audio are heard first, enough for the 3000 ms recording asserted at the
        // end.
        Host.idleFor(3500);
        screen.findViewById(R.id.night_button).performClick();
        View full = screen.findViewById(R.id.fullView);
        assertEquals(Color.BLACK, ((ColorDrawable) full.getBackground()).getColor());
        for (int id : new int[] {R.id.sv, R.id.lenght1_button, R.id.rec_button, R.id.stop_button, R.id.timer}) {
            assertEquals(View.INVISIBLE, screen.findViewById(id).getVisibility());
        }

        tap(full);
        // The count of samples heard at the first tap, used at the end to check where the shorter
        // recording stops.
        int tapped = heard.get();
        Host.idleFor(1000);
        // This burst of four taps, after the single tap above, is what produces the 3000 ms
        // recording; the single tap produces the 1000 ms one.
        for (int i = 0; i < 4; i++) {
            tap(full);
        }
        Host.idleFor(1000);

        // A press held for a second leaves night mode, as the white background and visible stop
        // button then show.
        touch(full, MotionEvent.ACTION_DOWN, 100);
        Host.idleFor(1000);
        touch(full, MotionEvent.ACTION_UP, 100);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.stop_button).getVisibility());
        assertEquals(Color.WHITE, ((ColorDrawable) full.getBackground()).getColor());
        screen.findViewById(R.id.night_button).performClick();
        // Back pressed just after night mode is entered again must still leave the day controls
        // showing.
        screen.onBackPressed();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.stop_button).getVisibility());

        stopWithoutKeeping();
        File[] night = recordings("NIGHT MODE");
        // Sorting by length puts the 1000 ms recording, the one from the single tap, at index 0.
        Arrays.sort(night, Comparator.comparingLong(RecordingScreen::length));
        assertEquals(2, night.length);
        assertEquals(1000, length(night[0]));
        assertEquals(3000, length(night[1]));
        assertSnippet(night[1], 3 * RATE);
        short[] one = samples(night[0]);
        assertConsecutive(one);
        // it ends at the tap, give or take the microphone's last read, not a second after it
        short late = (short) (one[one.length - 1] - tapped);
        // The last sample may fall up to a quarter second before the tap or up to 0.9 seconds
        // after it.
        assertTrue(late > -RATE / 4 && late < RATE * 9 / 10);
    }

    @Test
    public void tutorialShowsTheDayPagesThenTheNightPagesOnceAndOnRequest() {
        // With first_time set, confirming the participants dialog opens the day tutorial.
        preferences().edit().putBoolean("first_time", true).commit();
        screen.findViewById(R.id.users).performClick();
        click(R.id.dialogButtonOk);
        Dialog tutorial = ShadowDialog.getLatestDialog();
        assertPage(tutorial, 0);
        swipe(tutorial, true);
        assertPage(tutorial, 1);
        // Two backward swipes from page 1 end on page 0, so the flipper does not wrap below its
        // first page.
        swipe(tutorial, false);
        swipe(tutorial, false);
        assertPage(tutorial, 0);
        readToTheEnd(tutorial, 3);
        assertFalse(preferences().getBoolean("first_time", true));
        screen.findViewById(R.id.users).performClick();
        click(R.id.dialogButtonOk);
        // Once first_time is cleared, the same steps no longer show the tutorial.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        screen.findViewById(R.id.night_button).performClick();
        tutorial = ShadowDialog.getLatestDialog();
        // The night tutorial starts at page 4, and a backward swipe there stays at 4.
        assertPage(tutorial, 4);
        swipe(tutorial, false);
        assertPage(tutorial, 4);
        readToTheEnd(tutorial, 6);
        assertFalse(preferences().getBoolean("first_time_night_tutorial", true));
        screen.onBackPressed();
        screen.findViewById(R.id.night_button).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        screen.onBackPressed();

        // The info buttons reopen each tutorial at its first page, even with both flags cleared.
        screen.findViewById(R.id.header_info).performClick();
        tutorial = ShadowDialog.getLatestDialog();
        assertPage(tutorial, 0);
        readToTheEnd(tutorial, 3);
        screen.findViewById(R.id.night_info).performClick();
        assertPage(ShadowDialog.getLatestDialog(), 4);
    }

    @Test
    public void participantsStartWithMeAndAreAddedAndDeletedWithNoTagGivenTwice() throws IOException {
        // The list file holds a counter and then one id_NAME entry per participant, each ended by
        // \r. At first it has only 1_ME.
        File list = new File(folder, "_users_list.txt");
        assertEquals("1\r1_ME\r", read(list));
        screen.findViewById(R.id.users).performClick();
        ViewGroup users = ShadowDialog.getLatestDialog().findViewById(R.id.dynamicUsers);
        assertEquals(1, users.getChildCount());
        // Each row's first child shows the initials: "M" for ME, and "AB" for ANNA BELL below.
        assertEquals("M", text(((ViewGroup) users.getChildAt(0)).getChildAt(0)));

        // An empty name adds no participant.
        users = addParticipant("");
        assertEquals(1, users.getChildCount());
        users = addParticipant("anna bell");
        assertEquals("2\r1_ME\r2_ANNA BELL\r", read(list));
        assertEquals("AB", text(((ViewGroup) users.getChildAt(1)).getChildAt(0)));

        ((ViewGroup) users.getChildAt(1)).getChildAt(1).performClick();
        assertEquals("2\r1_ME\r", read(list));
        addParticipant("carl");
        // CARL gets id 3, not 2, so a deleted participant's id is never given again.
        assertEquals("3\r1_ME\r3_CARL\r", read(list));
        users = ShadowDialog.getLatestDialog().findViewById(R.id.dynamicUsers);
        ((ViewGroup) users.getChildAt(0)).getChildAt(1).performClick();
        // Deleting ME as well leaves only CARL, and the counter is still 3.
        assertEquals("3\r3_CARL\r", read(list));
    }

    @Test
    public void noteButtonSavesTheTextUnderItsTitleAndNothingWhenEmpty() throws IOException {
        // A titled note is saved as digits, an underscore and the upper-cased title, with .txt.
        note("minutes 1", "decided");
        // An empty title with empty text saves nothing. An empty title with text is saved as
        // UNTITLED.
        note("", "");
        note("", "later");
        // The participants list is also a .txt file in the folder, so it is filtered out here.
        String[] notes = folder.list((dir, name) -> name.endsWith(".txt") && !name.equals("_users_list.txt"));
        // Sorting from the first '_' ignores the leading digits, which puts "_MINUTES 1.txt"
        // before "_UNTITLED.txt".
        Arrays.sort(notes, Comparator.comparing(name -> name.substring(name.indexOf('_'))));
        assertEquals(2, notes.length);
        assertTrue(notes[0].matches("\\d+_MINUTES 1\\.txt"));
        assertEquals("decided", read(new File(folder, notes[0])));
        assertTrue(notes[1].matches("\\d+_UNTITLED\\.txt"));
        assertEquals("later", read(new File(folder, notes[1])));
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(screen);
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and the meta state is 0. Every event is sent at
        // height 100.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, 100, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 100);
        touch(view, MotionEvent.ACTION_UP, 100);
    }

    private static void swipe(Dialog tutorial, boolean forward) {
        View flip = tutorial.findViewById(R.id.viewFlipper1);
        // A forward swipe moves from x 600 to 100, right to left, which advances a page; a
        // backward one moves the other way.
        touch(flip, MotionEvent.ACTION_DOWN, forward ? 600 : 100);
        touch(flip, MotionEvent.ACTION_MOVE, forward ? 100 : 600);
    }

    private void assertPage(Dialog tutorial, int page) {
        assertTrue(tutorial.isShowing());
        assertEquals(page, ((ViewFlipper) tutorial.findViewById(R.id.viewFlipper1)).getDisplayedChild());
        assertEquals(page, ((ViewFlipper) tutorial.findViewById(R.id.viewFlipper2)).getDisplayedChild());
        assertEquals(screen.getString(INSTRUCTIONS[page]), text(tutorial, R.id.instructions_button));
        // The close button shows only on the last page of each tutorial, page 3 and page 6.
        assertEquals(page == 3 || page == 6 ? View.VISIBLE : View.GONE,
                tutorial.findViewById(R.id.close_button).getVisibility());
    }

    /** Swipes to the last page, past it once more, and closes the tutorial there. */
    private void readToTheEnd(Dialog tutorial, int last) {
        // The walk starts from whatever page is showing, so it also works when a test has already
        // swiped.
        int page = ((ViewFlipper) tutorial.findViewById(R.id.viewFlipper1)).getDisplayedChild();
        while (page < last) {
            swipe(tutorial, true);
            assertPage(tutorial, ++page);
        }
        // One more forward swipe past the last page must leave it showing.
        swipe(tutorial, true);
        assertPage(tutorial, last);
        click(R.id.close_button);
        assertFalse(tutorial.isShowing());
    }

    /** "new" in the participants dialog, the name typed, OK: the participants dialog again. */
    private ViewGroup addParticipant(String name) {
        click(R.id.dialogButtonDefault);
        typeName(name);
        click(R.id.dialogButtonOK);
        // OK reopens the participants dialog, so its list is looked up again from the latest
        // dialog.
        return ShadowDialog.getLatestDialog().findViewById(R.id.dynamicUsers);
    }

    private void note(String title, String text) {
        screen.findViewById(R.id.note).performClick();
        Dialog note = ShadowDialog.getLatestDialog();
        ((EditText) note.findViewById(R.id.title)).setText(title);
        ((EditText) note.findViewById(R.id.custom_text)).setText(text);
        click(R.id.dialogButtonOK);
    }

    private static String read(File file) throws IOException {
        // Uses the platform charset; the files compared here hold only ASCII.
        return new String(Files.readAllBytes(file.toPath()));
    }
}
