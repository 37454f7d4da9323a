/*
 * Tests the listening recording screen from the shared fixture, fed by the Host microphone, whose
 * samples count up by one. Because of that, a file's first sample and its consecutive run show
 * exactly which stretch of listening it holds. Host.idleFor advances both real time and the main
 * looper, so the background reads and the UI move on together. The tests cover the raw file and
 * the drawn wave, the length buttons, the mic button's standard recording, STOP, Back, destruction
 * without STOP, and a failing microphone. Lengths and tags are read back from the saved file
 * names.
 */
package com.evvafen.smartrecorder;

import static com.evvafen.smartrecorder.SessionActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.List;

/** The recording screen's listening, length buttons, standard recording, STOP and Back. */
public class RecordActivityTest extends RecordingScreen {

    /**
     * Native graphics make the Screen bitmap hold real drawn pixels, which the wave check reads.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void listensIntoARawFileDrawsTheWaveAndTheTimerAndShowsTheNotification() throws IOException {
        NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        // The notification must be ongoing, so it cannot be swiped away while listening.
        assertTrue((posted.get(0).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Smart Recorder is listening", posted.get(0).extras.getString(Notification.EXTRA_TEXT));

        Host.idleFor(2000);
        assertNotEquals("00:00:00", text(screen, R.id.timer));
        File[] raw = raw();
        assertEquals(1, raw.length);
        short[] samples = samples(raw[0]);
        // More than half a second of samples, starting from the very first sample the microphone
        // gave.
        assertTrue(samples.length > RATE / 2);
        assertEquals(0, samples[0]);
        assertConsecutive(samples);

        // a bar of the wave at the right edge, between the grid lines above the middle line
        Host.Screen surface = (Host.Screen) RecordActivity.surfaceView.holder;
        int wave = screen.getColor(R.color.app_colorG2), bars = 0;
        int width = surface.bitmap.getWidth(), middle = surface.bitmap.getHeight() / 2;
        for (int x = width * 95 / 100; x < width; x++) {
            // The band runs from a quarter of the half-height above the middle down to the middle
            // line, 3 pixels in from each end, and covers the rightmost 5 percent of columns.
            for (int y = middle - middle / 4 + 3; y < middle - 3; y++) {
                if (surface.bitmap.getPixel(x, y) == wave) {
                    bars++;
                }
            }
        }
        assertTrue(bars > 0);
        // A pixel near the top left stays the white background.
        assertEquals(Color.WHITE, surface.bitmap.getPixel(width / 12, 2));

        screen.onBackPressed();
        // Answering No to keeping the recording closes the screen, and the listening notification
        // goes with it.
        click(R.id.dialogButtonNo);
        Host.waitFor(screen::isFinishing);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void lengthButtonsSaveTheLastSecondsNamedAndTaggedWhenListeningEnds() throws IOException {
        // 2.5 seconds of listening give enough history for the 2-second button used later.
        Host.idleFor(2500);
        screen.findViewById(R.id.lenght1_button).performClick();
        Host.idleFor(600);
        Dialog name = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.you_saved_the_last) + " 1 " + screen.getString(R.string.seconds) + "\n"
                + screen.getString(R.string.insert_title), text(name, R.id.text_button));
        ViewGroup users = participants(name);
        assertEquals(1, users.getChildCount());
        assertEquals("M", text(users.getChildAt(0)));
        // Choosing ME, participant 1, gives the tag "1-" checked below.
        users.getChildAt(0).performClick();
        typeName("first");
        click(R.id.dialogButtonOK);

        Host.idleFor(500);
        screen.findViewById(R.id.lenght2_button).performClick();
        Host.idleFor(600);
        // Saved with no name and no participant, so this one is UNTITLED with empty tags.
        click(R.id.dialogButtonOK);

        stopWithoutKeeping();
        // Once listening stops, the raw file is gone.
        assertEquals(0, raw().length);
        File first = recording("FIRST");
        assertEquals("1-", tags(first));
        assertEquals(1000, length(first));
        assertSnippet(first, RATE);
        File second = recording("UNTITLED");
        assertEquals("", tags(second));
        assertEquals(2000, length(second));
        assertSnippet(second, 2 * RATE);
    }

    @Test
    public void micButtonRecordsAStandardRecordingAndNamesItOnTheSecondPress() throws IOException {
        Host.idleFor(500);
        // from is the count heard right after a read has been written, so it is the first sample
        // the standard recording should hold.
        int from = betweenReads();
        screen.findViewById(R.id.rec_button).performClick();
        Host.idleFor(2000);
        int to = betweenReads();
        screen.findViewById(R.id.rec_button).performClick();
        participants(ShadowDialog.getLatestDialog()).getChildAt(0).performClick();
        typeName("std");
        click(R.id.dialogButtonOK);

        File std = recording("STD");
        assertEquals("1-", tags(std));
        assertTrue(length(std) >= 2000 && length(std) < 3000);
        short[] samples = samples(std);
        // The recording holds exactly the samples from "from" up to "to" minus 1.
        assertEquals(to - from, samples.length);
        // The cast matches the stored samples, which wrap at 16 bits.
        assertEquals((short) from, samples[0]);
        assertConsecutive(samples);

        // a snippet cut after it takes its own participants, not the standard recording's
        screen.findViewById(R.id.lenght1_button).performClick();
        Host.idleFor(600);
        click(R.id.dialogButtonOK);
        stopWithoutKeeping();
        assertEquals("", tags(recording("UNTITLED")));
    }

    @Test
    public void stopSavesAnOpenStandardRecordingKeepsTheWholeOneNamedAndOpensTheTracks() throws IOException {
        Host.idleFor(1500);
        screen.findViewById(R.id.lenght1_button).performClick();
        Host.idleFor(600);
        typeName("snip");
        click(R.id.dialogButtonOK);
        screen.findViewById(R.id.rec_button).performClick();
        Host.idleFor(1000);

        // STOP saves the open standard recording as UNTITLED before asking whether to keep the
        // whole listening.
        screen.findViewById(R.id.stop_button).performClick();
        assertTrue(length(recording("UNTITLED")) >= 1000);
        assertEquals(screen.getString(R.string.keep_rec), text(ShadowDialog.getLatestDialog(), R.id.text_button));
        click(R.id.dialogButtonYes);
        typeName("whole");
        click(R.id.dialogButtonOK);
        Intent tracks = waitForTracks();
        // The extras are the ones PlayActivity reads, path and sessionName, so the tracks screen
        // lists this folder.
        assertEquals(folder.getPath(), tracks.getStringExtra("path"));
        assertEquals("UNTITLED", tracks.getStringExtra("sessionName"));

        File whole = recording("WHOLE");
        short[] samples = samples(whole);
        // The whole recording holds every sample the microphone handed over.
        assertEquals(heard.get(), samples.length);
        assertEquals(0, samples[0]);
        assertConsecutive(samples);
        assertTrue(length(whole) > 2500);
        assertSnippet(recording("SNIP"), RATE);
        assertEquals(4, folder.list().length); // the users list, the snippet, the standard and the whole
    }

    @Test
    public void backSavesAnOpenStandardRecordingKeepsTheWholeOneNamedWithTheTimeOfBackAndCloses() throws IOException {
        Host.idleFor(500);
        screen.findViewById(R.id.rec_button).performClick();
        Host.idleFor(1000);
        // The whole recording's end time in its name must fall within a second of this moment.
        long before = System.currentTimeMillis();
        screen.onBackPressed();
        assertTrue(length(recording("UNTITLED")) >= 1000);
        click(R.id.dialogButtonYes);
        typeName("whole");
        click(R.id.dialogButtonOK);
        Host.waitFor(screen::isFinishing);

        File whole = recording("WHOLE");
        assertTrue(Math.abs(Long.parseLong(name(whole).group(1)) - before) < 1000);
        // About 1.5 seconds of listening: 500 ms before the mic press and 1000 ms after it.
        assertTrue(Math.abs(length(whole) - 1500) < 1000);
        assertEquals(heard.get(), samples(whole).length);
    }

    @Test
    public void aScreenDestroyedWithoutStopStillCutsItsSnippetsAndDeletesTheRawFile() throws IOException {
        Host.idleFor(1500);
        screen.findViewById(R.id.lenght1_button).performClick();
        Host.idleFor(600);
        click(R.id.dialogButtonOK);
        // The screen goes through pause, stop and destroy without STOP ever being pressed.
        record.pause().stop().destroy();
        // Waits on the background work until exactly one file matches the recording name pattern.
        Host.waitFor(() -> folder.list((dir, name) -> RECORDING.matcher(name).matches()).length == 1);
        assertSnippet(recording("UNTITLED"), RATE);
        Host.waitFor(() -> raw().length == 0);
    }

    @Test
    public void aMicrophoneThatFailsClosesTheScreenWithAMessage() {
        Host.idleFor(500);
        // From here on every read throws, as if the microphone had been removed.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                throw new IllegalStateException("the microphone is gone");
            }
        });
        Host.waitFor(screen::isFinishing);
        // The toast text is the error_recording string.
        assertEquals(screen.getString(R.string.error_recording), ShadowToast.getTextOfLatestToast());
    }

    /** Waits for the microphone to hand over a read, and for it to be written: it is between reads. */
    private int betweenReads() {
        // Waits for a new read to arrive, then 50 ms more so it has been written before the count
        // is returned.
        int heardBefore = heard.get();
        Host.waitFor(() -> heard.get() != heardBefore);
        Host.idleFor(50);
        return heard.get();
    }
}
