/*
 * Launches the app, writes two recordings, a note and two raw files into the UNTITLED session
 * folder, and opens the tracks screen through the session dialog. It then checks that only the two
 * recordings are listed, newest first, with their labels. After tapping the older recording, it
 * collects everything ShadowAudioTrack receives until the file's 40000 bytes have arrived. Finally
 * it checks the rate, mono channel, 16-bit encoding and little-endian byte order. record writes
 * the same big-endian layout that PlayActivity swaps.
 */
package com.evvafen.smartrecorder;

import static com.evvafen.smartrecorder.SessionActivityTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.media.AudioFormat;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {

    @Test
    public void listsTheRecordingsNewestFirstAndPlaysTheTappedOneLittleEndianAtItsRate() throws IOException {
        SessionActivity session = Host.<SessionActivity>launch().get();
        File folder = new File(session.getFilesDir(), "UNTITLED");
        // 20000 samples make 40000 bytes, the amount waited for below. The 3000 in the name is
        // shown as 3 seconds.
        record(new File(folder, "1700000000000_3000_INTERVIEW_22050_1-.pcm"), 20000);
        // Its end time is later, so it is listed first. 90000 ms is 90 seconds, which rounds to 2
        // minutes.
        record(new File(folder, "1700000090000_90000_MEETING_11025_.pcm"), 10);
        record(new File(folder, "1700000050000_NOTE.txt"), 10);
        // Files under the raw temporary names must not appear in the list, which has only the two
        // recordings.
        record(new File(folder, RecordActivity.mFileName + "42.pcm"), 10);
        record(new File(folder, RecordActivity.mFileNameStd + "42.pcm"), 10);

        ((LinearLayout) session.findViewById(R.id.dynamic)).getChildAt(1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.traks_button).performClick();
        PlayActivity play = Host.next(session, PlayActivity.class).setup().get();
        assertEquals("UNTITLED", text(play, R.id.header_text));
        LinearLayout list = play.findViewById(R.id.dynamic);
        assertEquals(2, list.getChildCount());
        assertEquals("MEETING\n2 " + play.getString(R.string.minutes), text(list.getChildAt(0)));
        assertEquals("INTERVIEW\n3 " + play.getString(R.string.seconds), text(list.getChildAt(1)));

        ByteArrayOutputStream played = new ByteArrayOutputStream();
        AudioFormat[] format = new AudioFormat[1];
        // This listener may run on the playback thread. Locking on played keeps the main thread's
        // size check and the appends consistent.
        ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, audioData, audioFormat) -> {
            synchronized (played) {
                played.writeBytes(audioData);
                format[0] = audioFormat;
            }
        };
        ShadowAudioTrack.addAudioDataListener(speaker);
        try {
            // After sorting, child 1 is INTERVIEW, the file recorded at 22050.
            list.getChildAt(1).performClick();
            Host.waitFor(() -> {
                synchronized (played) {
                    return played.size() == 40000;
                }
            });
        } finally {
            // Removing the listener in finally keeps later tests from receiving writes, even when
            // the wait times out.
            ShadowAudioTrack.removeAudioDataListener(speaker);
        }
        assertEquals(22050, format[0].getSampleRate());
        assertEquals(AudioFormat.CHANNEL_OUT_MONO, format[0].getChannelMask());
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, format[0].getEncoding());
        byte[] expected = new byte[40000];
        // The expected bytes are little-endian, low byte first. Sample 40 is 280, that is 0x0118,
        // so its bytes are 0x18, 0x01. Past 32767, i * 7 keeps only its low 16 bits here, just as
        // writeShort does.
        for (int i = 0; i < 20000; i++) {
            expected[2 * i] = (byte) (i * 7);
            expected[2 * i + 1] = (byte) ((i * 7) >> 8);
        }
        assertArrayEquals(expected, played.toByteArray());
    }

    /** Samples 0, 7, 14 ... as RecordActivity writes them: 16-bit big-endian. */
    private static void record(File file, int samples) throws IOException {
        // writeShort writes the high byte first, the order PlayActivity has to swap.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < samples; i++) {
                out.writeShort(i * 7);
            }
        }
    }
}
