package com.evvafen.smartrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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
        write(new File(meeting, "100_1000_A_11025_.pcm"), 1024);
        write(new File(meeting, "200_1000_B_11025_.pcm"), 2048);
        write(new File(meeting, "_users_list.txt"), 10);
        File raw = new File(meeting, RecordActivity.mFileName + "42.pcm");
        write(raw, 512);
        File big = new File(files, "BIG");
        big.mkdirs();
        try (RandomAccessFile sparse = new RandomAccessFile(new File(big, "1_1_LONG_44100_.pcm"), "rw")) {
            sparse.setLength(3L << 30);
        }
        controller.pause().resume();

        LinearLayout list = session.findViewById(R.id.dynamic);
        assertEquals(4, list.getChildCount());
        assertEquals(session.getString(R.string.add_new), text(list.getChildAt(0)));
        assertEquals("BIG\n1 file - 3 GB", text(list.getChildAt(1)).trim());
        assertEquals("MEETING\n2 files - 3 kB", text(list.getChildAt(2)).trim());
        assertEquals("UNTITLED\n0 files - 0 kB", text(list.getChildAt(3)).trim());
        assertFalse(raw.exists());
        int highlight = session.getColor(R.color.app_colorA1);
        assertEquals(highlight, ((Button) list.getChildAt(3)).getCurrentTextColor());
        assertTrue(highlight != ((Button) list.getChildAt(2)).getCurrentTextColor());
    }

    static String text(android.app.Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    static String text(android.view.View view) {
        return ((TextView) view).getText().toString();
    }

    static void write(File file, int size) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }
}
