package com.evvafen.smartrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The recording screen, started from the session list's start button on UNTITLED with a
 * microphone that counts, past the participants dialog of the new session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class RecordingScreen {
    static final int RATE = 11025;
    static final Pattern RECORDING = Pattern.compile("(\\d+)_(\\d+)_(.*)_" + RATE + "_(.*)\\.pcm");

    AtomicInteger heard;
    ActivityController<RecordActivity> record;
    RecordActivity screen;
    File folder;

    @Before
    public void startListening() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("quality", RATE)
                .putInt("length1", 1).putInt("length2", 2).putInt("length3", 3)
                .putBoolean("first_time", false).commit();
        SessionActivity session = Host.<SessionActivity>launch().get();
        folder = new File(session.getFilesDir(), "UNTITLED");
        heard = Host.microphone();
        record = Host.startListening(session);
        screen = record.get();
        click(R.id.dialogButtonOk);
    }

    @After
    public void stopMicrophone() {
        Host.stopMicrophone(record);
    }

    /** Clicks a button of the dialog on top, and lets the dialog's dismissal run. */
    void click(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types a name into the dialog on top. */
    static void typeName(String name) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.track_name)).setText(name);
    }

    /** STOP, then no to keeping the whole recording, until the track list opens. */
    void stopWithoutKeeping() {
        screen.findViewById(R.id.stop_button).performClick();
        click(R.id.dialogButtonNo);
        waitForTracks();
    }

    /** The participants' toggle buttons of a naming dialog: its first row. */
    static ViewGroup participants(Dialog dialog) {
        return (ViewGroup) ((ViewGroup) ((ViewGroup) dialog.findViewById(R.id.users)).getChildAt(0)).getChildAt(0);
    }

    Intent waitForTracks() {
        Host.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        return intent;
    }

    /** The temporary file of the whole recording. */
    File[] raw() {
        return folder.listFiles((dir, name) -> name.matches(RecordActivity.mFileName + "\\d+\\.pcm"));
    }

    /** The one recording of the session folder with that name. */
    File recording(String title) {
        File[] found = recordings(title);
        assertEquals(1, found.length);
        return found[0];
    }

    File[] recordings(String title) {
        return folder.listFiles((dir, file) -> RECORDING.matcher(file).matches() && file.contains("_" + title + "_"));
    }

    static Matcher name(File recording) {
        Matcher matcher = RECORDING.matcher(recording.getName());
        assertTrue(matcher.matches());
        return matcher;
    }

    static long length(File recording) {
        return Long.parseLong(name(recording).group(2));
    }

    static String tags(File recording) {
        return name(recording).group(4);
    }

    /** Consecutive samples of the microphone, as many as the snippet's length holds. */
    static void assertSnippet(File snippet, int count) throws IOException {
        short[] samples = samples(snippet);
        assertTrue(Math.abs(samples.length - count) <= 1);
        assertConsecutive(samples);
    }

    static void assertConsecutive(short[] samples) {
        for (int i = 1; i < samples.length; i++) {
            if (samples[i] != (short) (samples[i - 1] + 1)) {
                throw new AssertionError("sample " + i + " is " + samples[i] + " after " + samples[i - 1]);
            }
        }
    }

    /** The file's 16-bit big-endian samples. */
    static short[] samples(File file) throws IOException {
        short[] samples = new short[(int) (file.length() / 2)];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            for (int i = 0; i < samples.length; i++) {
                samples[i] = in.readShort();
            }
        }
        return samples;
    }
}
