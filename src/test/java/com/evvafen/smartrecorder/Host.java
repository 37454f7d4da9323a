package com.evvafen.smartrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * What the device does around the app, played by the tests: the start from the launcher, a
 * microphone and a display surface.
 */
final class Host {
    private Host() {
    }

    /** Starts the manifest's launcher activity through its launch intent, as Android does. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        try {
            Class<T> launcher = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(launcher, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Builds the activity that {@code from} just started, from the intent that it handed on. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent);
    }

    /**
     * The microphone: it hears samples that count up by one from 0, and takes n / rate seconds
     * to hand over n samples, as a real one does. It tells how many it has handed over.
     */
    static AtomicInteger microphone() {
        final AtomicInteger heard = new AtomicInteger();
        ShadowAudioRecord.setSourceProvider(audioRecord -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size * 1000L / audioRecord.getSampleRate());
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) heard.getAndIncrement();
                }
                return size;
            }
        });
        return heard;
    }

    /** The user grants the recording screen's permissions and presses the big start button. */
    static ActivityController<RecordActivity> startListening(SessionActivity session) {
        shadowOf(session.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        session.findViewById(R.id.start_listening_button).performClick();
        return show(next(session, RecordActivity.class));
    }

    /** Shows the recording screen, its wave drawn on a {@link Screen}. */
    static ActivityController<RecordActivity> show(ActivityController<RecordActivity> record) {
        record.create();
        RecordActivity.surfaceView.holder = new Screen(record.get());
        return record.start().postCreate(null).resume().visible().windowFocusChanged(true);
    }

    /** Lets the main thread run for a while of the app's clock, and the same of real time. */
    static void idleFor(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main thread until the background work has done what {@code done} tells. */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idleFor(20);
        }
    }

    /** Ends listening, if a test left it on, before the microphone goes. */
    static void stopMicrophone(ActivityController<RecordActivity> record) {
        if (record != null && record.get().isRecording) {
            record.get().isRecording = false;
            idleFor(1500);
        }
        ShadowAudioRecord.clearSource();
    }

    /**
     * The display's surface for MySurfaceView: a Surface that is valid, and canvases over one
     * bitmap of the wave's size, which the test can read.
     */
    static final class Screen extends ShadowSurfaceView.FakeSurfaceHolder {
        final Bitmap bitmap;
        private final Surface surface = new Surface() {
            @Override
            public boolean isValid() {
                return true;
            }
        };

        Screen(Activity activity) {
            int width = activity.getWindowManager().getDefaultDisplay().getWidth();
            bitmap = Bitmap.createBitmap(width, (int) (width * 0.4f), Bitmap.Config.ARGB_8888);
        }

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Canvas lockCanvas() {
            return new Canvas(bitmap);
        }
    }
}
