/*
 * Reads the session folder and its title from the starting intent, then builds the list once in
 * onCreate. fillWithButtons keeps only file names that match RECORDING, sorts them by the end time
 * in each name, and adds one button per recording, labelled with its name and length. A tap
 * cancels the task held in playTask and starts a new PlayAudio. That task streams the tapped file
 * to an AudioTrack on a background thread, at the rate taken from the file name, swapping each
 * sample's byte order on the way. path must be set before fillWithButtons runs, because both
 * listing and playback resolve files against it.
 */
package com.evvafen.smartrecorder;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lists the recordings of one session folder as buttons, newest first, and plays the one tapped.
 * Started with the extras path (the session folder) and sessionName.
 */
public class PlayActivity extends Activity {
    /**
     * RecordActivity names its recordings <end ms>_<length ms>_<NAME>_<rate>_<tags>.pcm. Its raw
     * temporary files, the notes and the users list do not match.
     */
    private static final Pattern RECORDING = Pattern.compile("(\\d+)_(\\d+)_([^_]*)_(\\d+)_[\\d-]*\\.pcm");

    /**
     * The folder from the "path" extra. Both the listing and every played file are resolved
     * against it.
     */
    private String path;
    private Typeface font;
    private Typeface font_bold;
    private LinearLayout dynamiclayout;
    /**
     * The task started by the latest tap, or null before the first tap. Only this one is cancelled
     * when another button is tapped.
     */
    private PlayAudio playTask;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_play);

        // font_bold is used for the header and font for every list button.
        font_bold = Typeface.createFromAsset(getAssets(), "Comfortaa-Bold.ttf");
        font = Typeface.createFromAsset(getAssets(), "Comfortaa-Regular.ttf");

        // This has to be read before fillWithButtons at the end of onCreate, which lists this
        // folder.
        path = getIntent().getStringExtra("path");

        Button header = findViewById(R.id.header_text);
        header.setText(getIntent().getStringExtra("sessionName"));
        header.setTypeface(font_bold);

        dynamiclayout = findViewById(R.id.dynamic);
        fillWithButtons();
    }

    private void fillWithButtons() {
        // The Matchers are kept rather than the names, so the sort, the label and the click can
        // read the groups without matching again. Each one kept has already matched, so its group
        // calls are valid.
        ArrayList<Matcher> recordings = new ArrayList<Matcher>();
        // listFiles gives null when path is not a readable directory. In that case the list stays
        // empty and no buttons are added.
        File[] list = new File(path).listFiles();
        if (list != null) {
            for (File file : list) {
                Matcher recording = RECORDING.matcher(file.getName());
                // matches() needs the whole name to fit. "1700000050000_NOTE.txt" is skipped.
                // "1700000000000_3000_INTERVIEW_22050_1-.pcm" is kept with end 1700000000000,
                // length 3000, name INTERVIEW and rate 22050.
                if (recording.matches()) {
                    recordings.add(recording);
                }
            }
        }
        // newest first, by the end time that starts each name
        Collections.sort(recordings, new Comparator<Matcher>() {
            public int compare(Matcher object1, Matcher object2) {
                // Comparing object2 before object1 gives descending order, and Long.compare cannot
                // overflow as a subtraction could. For example, 1700000090000 is placed before
                // 1700000000000.
                return Long.compare(Long.parseLong(object2.group(1)), Long.parseLong(object1.group(1)));
            }
        });

        for (final Matcher recording : recordings) {
            Button button = new Button(this);
            button.setAllCaps(false);
            // The length in the name is in milliseconds and is truncated to whole seconds. 3000
            // becomes 3 and is shown as seconds; 90000 becomes 90 and is shown as 2 minutes.
            button.setText(recording.group(3) + "\n" + convertLength((int) (Long.parseLong(recording.group(2)) / 1000)));
            button.setTypeface(font);
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // a new tap stops the recording that is playing
                    if (playTask != null) {
                        // cancel(false) does not interrupt the thread. The old task stops only
                        // when its loop next checks isCancelled, after the chunk it is writing.
                        playTask.cancel(false);
                    }
                    // group() is the full matched file name. Group 4 gives the rate the samples
                    // were written at, so playback uses the rate stored in the name.
                    playTask = new PlayAudio(new File(path, recording.group()), Integer.parseInt(recording.group(4)));
                    playTask.execute();
                }
            });
            dynamiclayout.addView(button);
        }
    }

    /**
     * Lengths under a minute are shown in seconds, longer ones in rounded minutes, as on the
     * recording screen.
     */
    private String convertLength(int length) {
        // For example, 59 gives 59 seconds, 60 gives 1 minute, 89 gives 1.48, rounded to 1, and 90
        // gives 1.5, rounded to 2.
        if (length < 60)
            return length + " " + getString(R.string.seconds);
        return Math.round(length / 60f) + " " + getString(R.string.minutes);
    }

    /**
     * Plays one file. The file and rate are fixed when the task is built and read only on the
     * background thread.
     */
    private class PlayAudio extends AsyncTask<Void, Void, Void> {
        private final File file;
        private final int rate;

        PlayAudio(File file, int rate) {
            this.file = file;
            this.rate = rate;
        }

        protected Void doInBackground(Void... v) {
            // The same size serves as the track's buffer and as the read chunk, so each write fits
            // what the track was given.
            int bufferSize = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
            byte[] buffer = new byte[bufferSize];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                track.play();
                // The loop is driven by the file's length, so it reads exactly that many bytes. If
                // the file is shorter, readFully throws EOFException, which is caught as an
                // IOException below.
                long remaining = file.length();
                while (remaining > 0 && !isCancelled()) {
                    // The minimum with buffer.length keeps count within an int, so the cast does
                    // not truncate.
                    int count = (int) Math.min(buffer.length, remaining);
                    in.readFully(buffer, 0, count);
                    remaining -= count;
                    // The file holds big-endian samples (DataOutputStream.writeShort); AudioTrack
                    // takes 16-bit PCM little-endian, so the two bytes of each sample are swapped.
                    for (int i = 0; i + 1 < count; i += 2) {
                        byte high = buffer[i];
                        buffer[i] = buffer[i + 1];
                        buffer[i + 1] = high;
                    }
                    // Subtracting count % 2 writes whole 16-bit samples only, so a trailing odd
                    // byte is never written.
                    track.write(buffer, 0, count - count % 2);
                }
            } catch (IOException e) {
                // A read error ends the loop early. The track is still stopped and released just
                // below.
                Log.e("audio", e.toString());
            }
            // This runs after a normal end, a cancel or an IOException alike, releasing the
            // track's resources.
            track.stop();
            track.release();
            return null;
        }
    }
}
