/*
 * Lists recording-session folders kept under the app's internal files directory as buttons, keeps
 * one folder as the default session, and opens the record or playback screen for a chosen folder.
 * The default session's path is stored in the default shared preferences under "listening_path".
 * fillWithButtons rebuilds the whole list from disk on create, on resume after a pause, and after
 * a rename or delete. The new-session, session, rename, delete and options dialogs change folders
 * or preferences and then rebuild the list or navigate away. Recording only starts once microphone
 * and storage permissions are granted; a path requested while they were missing is retried from
 * the permission callback.
 */
package com.evvafen.smartrecorder;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionActivity extends Activity {
    private int THRESH_ASK_FOR_MONEY = 4;
    /**
     * Added to the stored "next_ask_for_rate" when the user declines the rate prompt: with a
     * threshold of 1, declining moves the next prompt to 4 recorded sessions.
     */
    private static final int THRESH_ASK_FOR_RATE = 3;

    /**
     * Position among the drawn session buttons, taken from the clicked button's id, so it indexes
     * nameList rather than the sorted list array.
     */
    protected int current_session;
    protected int current_file_index;
    /**
     * nameList, fileList and indexList run in parallel: entry k describes the k-th drawn session,
     * and indexList holds that session's position in the sorted list array.
     */
    public ArrayList<String> nameList = new ArrayList<String>();
    public ArrayList<File> fileList = new ArrayList<File>();
    public ArrayList<Integer> indexList = new ArrayList<Integer>();
    public ArrayList<Long> durationList = new ArrayList<Long>();
    /**
     * Durations in seconds filled by initializeLengths; the options seek bars store an index into
     * this list, not a duration.
     */
    public ArrayList<Integer> lengthList = new ArrayList<Integer>();
    public ArrayList<Integer> qualityList = new ArrayList<Integer>();
    protected String sessionName;
    protected File newNameFile;
    private Button titleButton;

    private int ask_for_pay_count;

    private int next_ask_for_rate;
    private int next_ask_for_money;
    private boolean rated;
    private boolean payed;

    /**
     * Set by onPause, and by every fillWithButtons call, so that onResume rebuilds the list.
     */
    private boolean redraw_buttons;

    /**
     * Absolute path of the default session folder, mirrored in preferences; fillWithButtons
     * highlights the drawn folder whose path equals it exactly.
     */
    private String listening_path;
    /**
     * Remembers the path given to ToListening so that onRequestPermissionsResult can retry it
     * after the system prompt.
     */
    private String listening_path_before_permissions;

    // quality
    protected int quality;
    /**
     * Default durations in seconds; each appears in lengthList, at index 1, 4 and 7, so
     * getProgressIndex finds them.
     */
    public static final int DEFAULT_LENGTH1 = 10;
    public static final int DEFAULT_LENGTH2 = 30;
    public static final int DEFAULT_LENGTH3 = 300;
    /**
     * One of the three values the quality button cycles through, and the value restored by the
     * options dialog's default button.
     */
    public static final int DEFAULT_QUALITY = 22050;

    // layout
    private DisplayMetrics displaymetrics;
    /**
     * Screen density used to turn dp into pixels with +0.5 rounding; at density 1.5, 5dp gives
     * (int)(7.5 + 0.5) = 8 px.
     */
    private float scale;
    private int padding_5dp;
    private int padding_10dp;
    private int padding_20dp;
    private int padding_30dp;
    private int padding_40dp;
    private long total_size;
    private static final String TAG = "com.example.inappbilling";
    static final String ITEM_SKU = "ads_off";
    private String noAdsSKU = "purchase_";
    private String devPayload = "ads_off_purchase";

    /**
     * Static so other classes can read it after onCreate has set it from getStatusBarHeight.
     */
    public static int titleBarHeight;

    public LinearLayout dynamiclayout;

    private TextView start_listening_text;

    private int file_count;
    private Typeface font;
    private Typeface font_bold;

    private Typeface font_header;

    private boolean create_default_buttons;
    private boolean found_listening_path;
    private Handler handler;
    private Runnable r;
    private long delayMillis;
    /**
     * Assigned in onCreate; logEventFirebase depends on it.
     */
    public static FirebaseAnalytics mFirebaseAnalytics;

    private int record_sessions_count;

    private String pay_amount;

    private boolean free_app_version;

    private SeekBar seekBar0;
    private SeekBar seekBar1;
    private SeekBar seekBar2;
    private Button timeButton0;
    private Button timeButton1;
    private Button timeButton2;
    private Button timeButton3;
    private SeekBar seekBar3;
    private Button qualityButton;
    private Button defaultButton;
    private Button okButton;
    private boolean dont_animate = false;
    private LinearLayout start_listening_layout;

    private Button dollar_button_1;
    private Button dollar_button_2;
    private Button dollar_button_3;
    private Button dollar_button_4;
    private Button dollar_button_5;
    private Button reason1;
    private Button reason2;
    private Button reason3;
    private Bundle ownedItems;

    public static final int last_day = 900;

    private ImageButton other_apps;

    private  LayoutAnimationController controller;

    private ScrollView scrollView;

    public static boolean show_ads;
    private ImageButton adsButton;


    // popup windows
    public static String mainPathString;
    /**
     * Folder of the session a dialog is acting on; it is reassigned by each dialog action before
     * use.
     */
    protected File folderFile;
    private File mfile;
    /**
     * Directory listing of mainPathString, sorted by name; indexList and setDefButton index into
     * this array, so it must match the current listing whenever they are used.
     */
    private File[] list;
    private File[] childfile;
    private Dialog dialog;
    private Dialog dialogRename;
    protected boolean nameSet;

    // declare buttons
    private Button header;
    private Button options;
    private ImageButton start_listening_button;
    private Button addButton;
    private Dialog dialogDelete;
    private EditText input;

    private Animation slide_down;
    private Animation slide_up_up;
    private Animation slide_up;
    /**
     * Loop index shared as a field: fillWithButtons sets it and setSessionText reads list[i]
     * through it, so setSessionText is only valid inside that loop.
     */
    private int i;
    private int ind_k;
    private View mDecorView;
    private WindowManager.LayoutParams params;
    private InputFilter inputFilter;
    public ServiceConnection mServiceConn;


    @Override
    public void onCreate(Bundle icicle) {
        // Order matters here: the display metrics must be filled before fillWithButtons sizes its
        // buttons from them.
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_session);

        // layout
        displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        scale = getResources().getDisplayMetrics().density;
        padding_5dp = (int) (5 * scale + 0.5f);
        padding_10dp = (int) (10 * scale + 0.5f);
        padding_20dp = (int) (20 * scale + 0.5f);
        padding_30dp = (int) (30 * scale + 0.5f);
        padding_40dp = (int) (40 * scale + 0.5f);

        titleBarHeight = getStatusBarHeight();

        free_app_version = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("free_app_version", false);

        // Session folders are the direct children of this internal files directory.
        mainPathString = getApplicationContext().getFilesDir().getAbsolutePath();

        // Used when nothing is stored yet; if no drawn folder matches this path, fillWithButtons
        // replaces it with the first drawn session.
        listening_path = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("listening_path", mainPathString + getString(R.string.untitled).toUpperCase());

        handler = new Handler();

        font_bold = Typeface.createFromAsset(getAssets(), "Comfortaa-Bold.ttf");
        font = Typeface.createFromAsset(getAssets(), "Comfortaa-Regular.ttf");
        font_header = Typeface.createFromAsset(getAssets(), "Cinzel-Regular.otf");

        slide_down = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
        slide_up = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
        slide_up_up = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_up);

        dynamiclayout = findViewById(R.id.dynamic);

        // True only until the first list build: it is cleared and persisted right after, so the
        // default session is created at most on the first launch.
        create_default_buttons = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("create_default_buttons", true);
        fillWithButtons();

        // lengthList must be filled before the options dialog sets its seek bar ranges.
        initializeLengths();
        create_default_buttons = false;
        SharedPreferences.Editor mEditor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
        mEditor.putBoolean("create_default_buttons", false);
        mEditor.commit();

        // The filter is only used by the text dialogs, so creating it after the first list build
        // is enough.
        setCharFilter();

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

    }


    /**
     * Logs an event with an empty parameter bundle; onCreate must have run first because the
     * analytics instance is only set there.
     */
    public static void logEventFirebase(String log_type){
        // log event
        Bundle params = new Bundle();
        mFirebaseAnalytics.logEvent(log_type, params);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only request code 1001, reading the response extras; a RESULT_OK whose purchase
        // data fails to parse as JSON shows "Purchase Failed" instead of the thank-you toast.
        if (requestCode == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String productId = jo.getString("productId");

                    Toast.makeText(this, "Thank you! :)", Toast.LENGTH_LONG).show();

                }
                catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), "Purchase Failed", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Persists "ads" as false and hides the ads button; adsButton has to be assigned first, which
     * fillWithButtons does.
     */
    private void removeAds() {
        SharedPreferences.Editor mEditor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
        mEditor.putBoolean("ads", false);

        mEditor.commit();

        show_ads = false;
        adsButton.setVisibility(View.GONE);
    }


    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reads the platform's "status_bar_height" dimension in pixels, or returns 0 when the resource
     * id is not found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Builds a filter that drops every character that is not a letter, digit or space, so typed
     * names can never contain '.' or '-', characters that make fillWithButtons skip a folder.
     * Typing "A-B.C" yields "ABC".
     */
    private void setCharFilter() {
        inputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                       int dstart, int dend) {
                boolean keepOriginal = true;
                StringBuilder sb = new StringBuilder(end - start);
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (isCharAllowed(c))
                        sb.append(c);
                    else
                        keepOriginal = false;
                }
                // Returning null tells the framework to accept the source unchanged; a filtered
                // copy is only returned when a character was dropped.
                if (keepOriginal)
                    return null;
                else {
                    // Spanned input keeps its spans on the filtered text; plain input gets the
                    // StringBuilder back.
                    if (source instanceof Spanned) {
                        SpannableString sp = new SpannableString(sb);
                        TextUtils.copySpansFrom((Spanned) source, start, sb.length(), null, sp, 0);
                        return sp;
                    } else {
                        return sb;
                    }
                }
            }

            private boolean isCharAllowed(char c) {
                return Character.isLetterOrDigit(c) || Character.isSpaceChar(c);
            }
        };
    }

    private void timebomb() {
    }

    /**
     * fillWithButtons itself sets redraw_buttons, so the first resume after onCreate rebuilds the
     * list again, and every later resume after a pause does too.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (redraw_buttons) {
            fillWithButtons();
            redraw_buttons = false;
        }
    }

    public void onClickAdsButton(View v) {
    }

    /**
     * Opens the developer's store page through an ACTION_VIEW intent.
     */
    public void onClickOtherApps(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")));

    }

    /**
     * Reads the "ads" preference, defaulting to false.
     */
    private void setAds() {
        show_ads = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("ads", false);
    }

    private void getPurchasedItems() {
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        // Marks the list for a rebuild on resume, so folders changed while away, for example by
        // the record screen, are re-read.
        redraw_buttons = true;
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Plays the entry animations each time the window gains focus. Dialog buttons set
        // dont_animate before dismissing, so returning from such a dialog does not replay them.
        if (hasFocus && !dont_animate) {
            findViewById(R.id.header_text).startAnimation(slide_down);
            findViewById(R.id.options_button).startAnimation(slide_up_up);
            findViewById(R.id.other_apps_button).startAnimation(slide_up);
            findViewById(R.id.ads).startAnimation(slide_up);

            findViewById(R.id.start_listening_layout).startAnimation(slide_down);

            controller = AnimationUtils.loadLayoutAnimation(this, R.anim.list_layout_controller);

            dynamiclayout.setLayoutAnimation(controller);
            dynamiclayout.startLayoutAnimation();
        }
        // The flag covers only one focus change, in either direction, and is cleared here.
        if (dont_animate) {
            dont_animate = false;
        }
    }


    private void fillWithButtons() {
        // Button creation
        header = findViewById(R.id.header_text);
        options = findViewById(R.id.options_button);

        start_listening_button = findViewById(R.id.start_listening_button);
        // The start button is a square whose side is one fifth of the screen height: 384 px on a
        // 1920 px tall screen.
        start_listening_button.getLayoutParams().height = displaymetrics.heightPixels / 5;
        start_listening_button.getLayoutParams().width = displaymetrics.heightPixels / 5;
        start_listening_button.setVisibility(View.VISIBLE);

        start_listening_layout = findViewById(R.id.start_listening_layout);

        start_listening_text = findViewById(R.id.start_listening_text);
        start_listening_text.setTypeface(font);

        // Clearing the parallel lists and child views makes repeated calls rebuild the list rather
        // than append to it.
        nameList.clear();
        fileList.clear();
        indexList.clear();
        dynamiclayout.removeAllViews();

        scrollView = findViewById(R.id.scrollview);
        scrollView.setScrollbarFadingEnabled(false);

        scrollView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.app_colorG0));

        adsButton = findViewById(R.id.ads);

        BitmapDrawable adDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.ads);

        // The ads button is a quarter of the screen height wide, and its height keeps the bitmap's
        // aspect ratio: 1920 px gives a width of 480, and a 200x100 bitmap gives a height of 480 *
        // 100 / 200 = 240.
        adsButton.getLayoutParams().width = (int) (displaymetrics.heightPixels/4f);
        adsButton.getLayoutParams().height = (int) (displaymetrics.heightPixels/4f * adDrawable.getBitmap().getHeight() / adDrawable.getBitmap().getWidth());

        // find all the sessions
        mfile = new File(mainPathString);

        // This first listing is only used to decide whether the default session must be created.
        list = mfile.listFiles();

        redraw_buttons = true;

        // The default folder is created only on first launch, and only when the directory is
        // unreadable or empty; any exception is printed and the build continues.
        if (create_default_buttons) {
            try {
                if (list == null) {
                    createDefaultSessions();
                }
                else {
                    if (list.length == 0) {
                        createDefaultSessions();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // create add_new button
        addButton = new Button(this);

        addButton.setText(R.string.add_new);
        addButton.setTypeface(font_bold);
        addButton.setPadding(0, padding_30dp, 0, padding_30dp);
        addButton.setBackgroundColor(Color.TRANSPARENT);
        addButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        // set the OnClickListener
        addButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayNewSessionPopup();
            }
        });

        dynamiclayout.addView(addButton);

        // find all the sessions
        mfile = new File(mainPathString);

        // The directory is listed again so that a folder just made by createDefaultSessions is
        // included.
        list = mfile.listFiles();

        sortByName();

        // Reset before drawing; only setDefButton sets it, either on a path match or from the
        // fallback below.
        found_listening_path = false;

        // DRAW SESSIONS
        if (list != null) {
            int dynamic_index = 0;
            for (i = 0; i < list.length; i++) {
                // Entries whose name contains '.', '-' or the given prefixes are skipped, so plain
                // files with extensions never appear as sessions.
                if (!(list[i].getName().contains("COM.RECORDER") || list[i].getName().contains("com.recorder") ||
                        list[i].getName().contains(".") || list[i].getName().contains("-"))) {

                    nameList.add(list[i].getName());
                    fileList.add(list[i]);
                    // Position in the sorted list, which can differ from the drawn position when
                    // skipped entries sort earlier.
                    indexList.add(i);

                    addButton = new Button(this);

                    total_size = 0;

                    // calculate size
                    file_count = 0;

                    // Counts the files and total bytes of a session. Files whose name contains
                    // RecordActivity.mFileName are deleted during this scan, and names containing
                    // "_users_list" are left out of both the count and the size.
                    childfile = list[i].listFiles();

                    if (childfile != null) {
                        if (childfile.length > 0) {
                            for (File file : childfile) {
                                if (file.getName().contains(RecordActivity.mFileName)) {
                                    file.delete();
                                }
                                else {
                                    if (!file.getName().contains("_users_list")) {
                                        total_size += file.length();
                                        file_count++;
                                    }
                                }
                            }
                        }
                    }

                    // Must come after the size scan, because it reads file_count, total_size and
                    // the shared index i.
                    String text = setSessionText();

                    addButton.setAllCaps(false);
                    addButton.setLineSpacing(0f, 1f);
                    addButton.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
                    addButton.setTypeface(font);
                    addButton.setBackgroundColor(Color.TRANSPARENT);
                    // The drawn position becomes the view id, which the click handler turns back
                    // into a nameList index through current_session.
                    addButton.setId(dynamic_index);
                    addButton.setMinimumHeight(0);
                    addButton.setPadding(0, 0, 0,0);
                    addButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

                    // set the OnClickListener
                    addButton.setOnClickListener(new Button.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            current_session = v.getId();
                            displaySessionPopup();
                        }
                    });

                    // Exact string match with the stored path; setDefButton re-persists it and
                    // sets found_listening_path, and the button is drawn bold in the accent color.
                    if (list[i].getPath().equals(listening_path)) {
                        setDefButton(i);
                        addButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.app_colorA1));
                        addButton.setTypeface(font_bold);
                    }

                    dynamiclayout.addView(addButton);
                    dynamic_index++;
                }
            }
        }

        // Writes each child's id to the log under the "audio" tag.
        for (int y = 0; y < dynamiclayout.getChildCount(); y++) {
            Log.d("audio", Integer.toString(dynamiclayout.getChildAt(y).getId()));
        }

        // Only the add button exists, so the start label asks the user to add a session.
        if (dynamiclayout.getChildCount() == 1) {
            start_listening_text.setText(getString(R.string.start_listening2) + "\n(" + getString(R.string.add_new) + ")");
        }

        // When no drawn session matched listening_path, the first drawn session becomes the
        // default and the list is rebuilt once. The second pass stops recursing because that
        // session's path now equals listening_path.
        if (dynamiclayout.getChildCount() > 1) {
            if (!found_listening_path) {
                // indexList.get(0) is the list position of the first drawn folder, not 0: for the
                // sorted listing ["A.txt", "B", "C"] it is 1, so "B" becomes the default.
                setDefButton(indexList.get(0));
                fillWithButtons();
            }
        }
    }

    /**
     * Builds the HTML label of session list[i]: the name, then a smaller grey line with the file
     * count and readable size. The three branches differ only in the singular or plural word and
     * in using a fixed zero size. For example, 2 files totalling 3072 bytes show "2" with the
     * plural word and "3" with the k-prefixed unit.
     */
    private String setSessionText() {
        String text;
        if (file_count == 0) {
            text = list[i].getName()
                    + "<br> <small> <font color='"
                    + Integer.toString(ContextCompat.getColor(getApplicationContext(), R.color.app_colorG2))
                    + "'>0 " + getString(R.string.files) + " - </font><font color='"
                    + Integer.toString(ContextCompat.getColor(getApplicationContext(), R.color.app_colorG2))
                    + "'>" + readableFileSize(0) + "</font></small> <br>";
        }
        else if (file_count == 1) {
            text = list[i].getName()
                    + "<br> <small> <font color='"
                    + Integer.toString(ContextCompat.getColor(getApplicationContext(), R.color.app_colorG2))
                    + "'>" + file_count + " " + getString(R.string.file) + " - </font><font color='"
                    + Integer.toString(ContextCompat.getColor(getApplicationContext(), R.color.app_colorG2))
                    + "'>" + readableFileSize(total_size) + "</font></small> <br>";
        }
        else {
            text = list[i].getName() + "<br> <small> <font color='"
                    + Integer.toString(ContextCompat.getColor(getApplicationContext(), R.color.app_colorG2)) + "'>"
                    + file_count + " " + getString(R.string.files) + " - </font><font color='"
                    + Integer.toString(ContextCompat.getColor(getApplicationContext(), R.color.app_colorG2))
                    + "'>" + readableFileSize(total_size) + "</font></small> <br>";
        }
        return text;
    }

    /**
     * Sorts list in place by String.compareTo on names, which is case-sensitive, so "B" sorts
     * before "a". A null array, or one with fewer than two entries, is left alone.
     */
    public void sortByName() {
        if (list != null) {
            if (list.length > 1) {
                // sort files
                Arrays.sort(list, new Comparator<File>() {
                    public int compare(File object1, File object2) {
                        return object1.getName().compareTo(object2.getName());
                    }
                });
            }
        }
    }

    /**
     * index is a position in the list array, not in nameList. Makes that folder the default: sets
     * sessionName and the start label, and stores its path in the field and in preferences. Does
     * nothing when list is null or empty.
     */
    private void setDefButton(int index) {
        if (list != null) {
            if (list.length > 0) {
                found_listening_path = true;
                sessionName = list[index].getName();

                start_listening_text.setText(getString(R.string.start_listening2) + "\n(" + sessionName + ")");

                listening_path = list[index].getPath();

                SharedPreferences.Editor mEditor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                mEditor.putString("listening_path", listening_path);
                mEditor.commit();
            }
        }
    }

    /**
     * Opens the quality and duration options dialog.
     */
    public void openOptions(View v) {
        displayOptionsDialog();
    }

    /**
     * With no drawn sessions (only the add button) or no stored path, asks for a new session name;
     * otherwise starts recording in the default folder, using the sessionName that setDefButton
     * left.
     */
    public void startListeningDefault(View v) {
        if (dynamiclayout.getChildCount() == 1 || listening_path == null) {
            displayNewSessionPopup();
        }
        else {
            ToListening(listening_path);
        }
    }

    /**
     * Creates a folder named after the upper-cased "untitled" string and makes it the stored
     * default, so the next list build highlights it.
     */
    private void createDefaultSessions() {

        sessionName = getString(R.string.untitled).toUpperCase();
        folderFile = new File(mainPathString, sessionName);
        folderFile.mkdirs();

        //IMPORTANT
        listening_path = folderFile.getPath();

        SharedPreferences.Editor mEditor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
        mEditor.putString("listening_path", listening_path);
        mEditor.commit();
    }

    /**
     * The path is stored before the permission check because a missing permission triggers an
     * asynchronous request; onRequestPermissionsResult then calls this method again with the
     * stored path.
     */
    public void ToListening(String path) {
        listening_path_before_permissions = path;

        // Nothing is saved or started while permissions are pending or the path is null.
        if (checkAndRequestPermissions() && path != null) {

            listening_path = path;

            SharedPreferences.Editor mEditor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
            mEditor.putString("listening_path", listening_path);
            mEditor.commit();

            // The extras "path" and "sessionName" are read by the record screen; sessionName must
            // already be set by the caller.
            Intent mIntent = new Intent(getApplicationContext(), RecordActivity.class);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            mIntent.putExtra("path", path);
            mIntent.putExtra("sessionName", sessionName);//MANdatory

            startActivity(mIntent);
        }
    }

    /**
     * Requests only the missing permissions, under request code 0, which
     * onRequestPermissionsResult handles. Returns true only when both were already granted; a
     * request always returns false, even if the user grants it afterwards.
     */
    private boolean checkAndRequestPermissions() {

        boolean isAllGranted = true;

        int permissionSTORAGE = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionMIC = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (permissionMIC != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
        }
        if (permissionSTORAGE != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 0);
            isAllGranted = false;
        }
        return isAllGranted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 0:
                // Only the first result is checked, and RECORD_AUDIO is added first. If both are
                // missing and the user grants the microphone but denies storage, the retry through
                // ToListening finds storage still missing and requests it again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ToListening(listening_path_before_permissions);
                }
                else {
                    Toast.makeText(this, "Missing Permissions!", Toast.LENGTH_SHORT).show();
                }
                return;
        }
    }

    /**
     * Asks for a new session name, creates that folder and starts recording in it. The name passes
     * through upper-casing, then the character filter.
     */
    public void displayNewSessionPopup() {
        // Show the main options
        dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_insert_text);

        Button dialogButton = dialog.findViewById(R.id.dialogButtonOK);

        input = dialog.findViewById(R.id.track_name);
        input.setFilters(new InputFilter[] {new InputFilter.AllCaps(), inputFilter});

        input.setHint(" ");

        dialogButton.setText(R.string.start_listening);
        dialogButton.setTypeface(font);

        Button textButton = dialog.findViewById(R.id.text_button);
        textButton.setText(R.string.insert_name);
        textButton.setTypeface(font);

        dialogButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only names leave the dialog open; an accepted name is used
                // without trimming, and mkdirs is harmless when the folder already exists.
                if (!input.getText().toString().isEmpty() && input.getText().toString().trim().length() > 0) {
                    sessionName = input.getText().toString();
                    folderFile = new File(mainPathString, input.getText().toString());
                    folderFile.mkdirs();
                    dialog.dismiss();
                    ToListening(folderFile.getPath());
                }
            }
        });

        // Opens the soft keyboard together with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /* OPTIONS SECTION' DIALOGS */

    public void displaySessionPopup() {
        // Show the main options
        if (dialog == null || !dialog.isShowing()) {
            // Built only when no dialog is showing, so a second tap while a dialog is open does
            // nothing.
            dialog = new Dialog(this);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_session);

            Button textButton = dialog.findViewById(R.id.text_button);
            // current_session comes from the clicked button's id and indexes nameList.
            textButton.setText(nameList.get(current_session));
            textButton.setEnabled(false);
            textButton.setTypeface(font);

            Button startButton = dialog.findViewById(R.id.listening_button);

            // set the custom dialog components - text, image and button
            input = dialog.findViewById(R.id.track_name);

            startButton.setText(R.string.start_listening);
            startButton.setTypeface(font);

            startButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mkdirs recreates the folder if it vanished before recording starts.
                    sessionName = nameList.get(current_session);
                    folderFile = new File(mainPathString, nameList.get(current_session));
                    folderFile.mkdirs();

                    dialog.dismiss();
                    ToListening(folderFile.getPath());
                }
            });

            Button tracksButton = dialog.findViewById(R.id.traks_button);

            // set the custom dialog components - text, image and button
            input = dialog.findViewById(R.id.track_name);

            tracksButton.setText(R.string.your_recs);
            tracksButton.setTypeface(font);

            // Opens the playback screen for this session without changing the default listening
            // path.
            tracksButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    folderFile = new File(mainPathString, nameList.get(current_session));

                    sessionName = nameList.get(current_session);

                    Intent mIntent = new Intent(getApplicationContext(), PlayActivity.class);
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    mIntent.putExtra("path", folderFile.getPath());//MANdatory
                    mIntent.putExtra("sessionName", sessionName);//MANdatory

                    startActivity(mIntent);
                    dialog.dismiss();
                }
            });

            Button editButton = dialog.findViewById(R.id.edit_button);

            // set the custom dialog components - text, image and button
            editButton.setText(R.string.rename_session);
            editButton.setTypeface(font);

            editButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set before dismissing so that regaining focus does not replay the entry
                    // animations.
                    dont_animate = true;
                    dialog.dismiss();
                    renameDialog();
                }
            });

            Button deleteButton = dialog.findViewById(R.id.delete_button);

            // set the custom dialog components - text, image and button
            input = dialog.findViewById(R.id.track_name);

            deleteButton.setText(R.string.delete_session);
            deleteButton.setTypeface(font);

            deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dont_animate = true;
                    dialog.dismiss();
                    deleteDialog();
                }
            });

            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dialog.show();
        }
    }

    /**
     * Confirms, then deletes the current session. Each file directly inside the folder is deleted
     * first, because File.delete fails on a non-empty directory; nested directories are not
     * descended into.
     */
    protected void deleteDialog() {
        dialogDelete = new Dialog(this);

        dialogDelete.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogDelete.setContentView(R.layout.custom_confirm);

        Button textButton = dialogDelete.findViewById(R.id.text_button);

        textButton.setText(str(R.string.delete) + " " + nameList.get(current_session) + "?");
        textButton.setTypeface(font);

        Button YESButton = dialogDelete.findViewById(R.id.dialogButtonYes);
        YESButton.setTypeface(font);
        YESButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                folderFile = new File(mainPathString, nameList.get(current_session));
                list = folderFile.listFiles();
                if (list != null) {
                    for (int i = 0; i < list.length; i++) {
                        list[i].getAbsoluteFile().delete();
                    }
                }
                folderFile.delete();

                // The rebuild re-lists the directory and, if no drawn folder matches
                // listening_path, makes the first drawn one the default.
                setDefButton(0);

                fillWithButtons();
                dialogDelete.dismiss();
            }
        });

        Button NOButton = dialogDelete.findViewById(R.id.dialogButtonNo);
        NOButton.setTypeface(font);

        NOButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling keeps the screen as it is without replaying animations; confirming
                // does not set the flag, so the rebuilt list animates.
                dont_animate = true;
                dialogDelete.dismiss();
            }
        });

        dialogDelete.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialogDelete.show();
    }

    /**
     * Renames the current session's folder to the filtered, upper-cased input and makes it the
     * default. An empty input just closes the dialog.
     */
    protected void renameDialog() {
        dialogRename = new Dialog(this);

        dialogRename.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogRename.setContentView(R.layout.custom_insert_text);

        Button textButton = dialogRename.findViewById(R.id.text_button);
        textButton.setText(R.string.insert_new_name);
        textButton.setTypeface(font);

        Button dialogButton = dialogRename.findViewById(R.id.dialogButtonOK);
        dialogButton.setTypeface(font);

        input = dialogRename.findViewById(R.id.track_name);
        input.setFilters(new InputFilter[] {new InputFilter.AllCaps(), inputFilter});
        input.setHint("");
        input.setTypeface(font);

        dialogButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!input.getText().toString().isEmpty()) {

                    folderFile = new File(mainPathString, nameList.get(current_session));
                    newNameFile = new File(mainPathString, input.getText().toString());
                    folderFile.renameTo(newNameFile);
                    // The renamed file is written into list at the session's list position so
                    // setDefButton stores the new path: renaming "WORK" to "JOBS" makes
                    // listening_path end in "JOBS", and the rebuild, which re-sorts, highlights
                    // it.
                    list[indexList.get(current_session)] = newNameFile;

                    setDefButton(indexList.get(current_session));
                    fillWithButtons();
                }
                dialogRename.dismiss();
            }
        });

        dialogRename.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialogRename.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialogRename.show();
    }

    /**
     * Shows the stored quality and three durations and saves them only when OK is pressed; leaving
     * the dialog any other way discards the seek bar changes.
     */
    public void displayOptionsDialog() {

        // Show the options
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_options);

        titleButton = dialog.findViewById(R.id.title_button);

        titleButton.setText(R.string.set_quality_duration);
        titleButton.setTypeface(font);
        titleButton.setEnabled(false);

        qualityButton = dialog.findViewById(R.id.quality_button);
        timeButton1 = dialog.findViewById(R.id.time_button1);
        timeButton1.setTypeface(font);
        timeButton2 = dialog.findViewById(R.id.time_button2);
        timeButton2.setTypeface(font);
        timeButton3 = dialog.findViewById(R.id.time_button3);
        timeButton3.setTypeface(font);

        quality = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("quality", DEFAULT_QUALITY);
        // Only the three known values get a label; any other stored value keeps the layout's text,
        // and clicks cannot change it.
        if (quality == 11025) {
            qualityButton.setText(R.string.low_quality);
        }
        else if (quality == 22050) {
            qualityButton.setText(R.string.good_quality);
        }
        else if (quality == 44100) {
            qualityButton.setText(R.string.high_quality);
        }
        qualityButton.setTypeface(font);
        qualityButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click cycles 11025 → 22050 → 44100 → 11025.
                if (quality == 11025) {
                    quality = 22050;
                    qualityButton.setText(R.string.good_quality);
                }
                else if (quality == 22050) {
                    quality = 44100;
                    qualityButton.setText(R.string.high_quality);
                }
                else if (quality == 44100) {
                    quality = 11025;
                    qualityButton.setText(R.string.low_quality);
                }
            }
        });

        seekBar1 = dialog.findViewById(R.id.seekBar1);
        seekBar1.getProgressDrawable().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.app_colorA2), android.graphics.PorterDuff.Mode.SRC_IN);
        seekBar1.getThumb().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.app_colorA2), android.graphics.PorterDuff.Mode.SRC_IN);
        // The range runs from 0 to 10, one step per lengthList entry, so progress is always a
        // valid index; this relies on initializeLengths having run.
        seekBar1.setMax(lengthList.size() - 1);
        seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                timeButton1.setText(convertLength(progress));
            }
        });

        seekBar2 = dialog.findViewById(R.id.seekBar2);
        seekBar2.setMax(lengthList.size() - 1);
        seekBar2.getProgressDrawable().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.app_colorA2), android.graphics.PorterDuff.Mode.SRC_IN);
        seekBar2.getThumb().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.app_colorA2), android.graphics.PorterDuff.Mode.SRC_IN);

        seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                timeButton2.setText(convertLength(progress));
            }
        });

        seekBar3 = dialog.findViewById(R.id.seekBar3);
        seekBar3.setMax(lengthList.size() - 1);
        seekBar3.getProgressDrawable().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.app_colorA2), android.graphics.PorterDuff.Mode.SRC_IN);
        seekBar3.getThumb().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.app_colorA2), android.graphics.PorterDuff.Mode.SRC_IN);

        seekBar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                timeButton3.setText(convertLength(progress));
            }
        });


        // Stored durations are turned back into indexes; a stored value not in lengthList shows as
        // index 0.
        seekBar1.setProgress(getProgressIndex(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("length1", DEFAULT_LENGTH1)));
        seekBar2.setProgress(getProgressIndex(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("length2", DEFAULT_LENGTH2)));
        seekBar3.setProgress(getProgressIndex(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("length3", DEFAULT_LENGTH3)));

        // The labels are set directly because setProgress does not call the listener when the
        // progress stays the same, as with a stored 5 seconds at index 0.
        timeButton1.setText(convertLength(seekBar1.getProgress()));
        timeButton2.setText(convertLength(seekBar2.getProgress()));
        timeButton3.setText(convertLength(seekBar3.getProgress()));

        defaultButton = dialog.findViewById(R.id.dialogButtonDefault);
        defaultButton.setTypeface(font);

        defaultButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the defaults in the dialog only; nothing is saved until OK.
                quality = DEFAULT_QUALITY;
                qualityButton.setText(R.string.good_quality);

                seekBar1.setProgress(getProgressIndex(DEFAULT_LENGTH1));
                seekBar2.setProgress(getProgressIndex(DEFAULT_LENGTH2));
                seekBar3.setProgress(getProgressIndex(DEFAULT_LENGTH3));
            }
        });

        okButton = dialog.findViewById(R.id.dialogButtonOk);
        okButton.setTypeface(font);

        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor mEditor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                // Progress indexes are turned back into seconds before saving, so the preferences
                // hold durations: progress 4 stores 30.
                mEditor.putInt("length1", lengthList.get(seekBar1.getProgress()));
                mEditor.putInt("length2", lengthList.get(seekBar2.getProgress()));
                mEditor.putInt("length3", lengthList.get(seekBar3.getProgress()));
                mEditor.putInt("quality", quality);

                mEditor.commit();
                dialog.dismiss();
            }
        });

        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
    }

    /**
     * Linear search for a duration in lengthList starting at index 1; a match returns its index
     * and anything else returns 0. For example 30 gives 4, 300 gives 7, and 45 gives 0.
     */
    protected int getProgressIndex(int length) {
        int index = 0;
        for (int k = 1; k < lengthList.size(); k++) {
            if (length == lengthList.get(k)) {
                index = k;
                break;
            }
        }
        return index;
    }

    /**
     * Durations in seconds, in ascending order; the seek bars and getProgressIndex depend on both
     * the order and the count of 11.
     */
    private void initializeLengths() {
        lengthList.clear();

        lengthList.add(5);
        lengthList.add(10);
        lengthList.add(15);
        lengthList.add(20);
        lengthList.add(30);
        lengthList.add(60);
        lengthList.add(120);
        lengthList.add(300);
        lengthList.add(600);//10 mins
        lengthList.add(900);
        lengthList.add(1800);

    }

    /**
     * Values under 60 show as seconds, others as whole minutes by integer division: index 6 holds
     * 120 and shows "2" with the minutes string.
     */
    public String convertLength(int index) {
        String time;
        if (lengthList.get(index) < 60) {
            time = Integer.toString(lengthList.get(index)) + " " + str(R.string.seconds);
        }
        else {
            time = Integer.toString(lengthList.get(index) / 60) + " " + str(R.string.minutes);
        }
        return time;
    }

    /**
     * Resolves a string resource id against the current resources.
     */
    public String str(int res_id) {
        return getResources().getString(res_id);
    }

    @Override
    public void onBackPressed() {
        // Back does not finish directly; askForRate either shows the rate prompt or finishes.
        askForRate();
    }

    /**
     * Shows a non-cancellable rate prompt once the stored "record_sessions_count" reaches
     * "next_ask_for_rate" (default 1) and "rated" is false; otherwise it finishes. The count is
     * only read here. With a count of 1 and a threshold of 1 the prompt shows, and declining moves
     * the threshold to 4.
     */
    private void askForRate() {
        // count the times we ran the recorder
        record_sessions_count = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("record_sessions_count", 0);

        next_ask_for_rate = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("next_ask_for_rate", 1);

        rated = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("rated", false);

        if (record_sessions_count >= next_ask_for_rate && !rated) {
            dialog = new Dialog(this);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_rate);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            Button YESButton = dialog.findViewById(R.id.dialogButtonYes);
            YESButton.setTypeface(font);

            YESButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String appPackageName = getPackageName();
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    }
                    catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                    SharedPreferences.Editor mEditor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                    mEditor.putBoolean("rated", true);
                    mEditor.commit();
                    dialog.dismiss();
                }
            });

            Button NOButton = dialog.findViewById(R.id.dialogButtonNo);
            NOButton.setTypeface(font);

            NOButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Declining raises the threshold and closes the activity.
                    SharedPreferences.Editor mEditor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                    mEditor.putInt("next_ask_for_rate", next_ask_for_rate + THRESH_ASK_FOR_RATE);

                    mEditor.commit();
                    dialog.dismiss();
                    finish();
                }
            });

            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dialog.show();
        }

        else {
            finish();
        }

    }

    /**
     * Reads the pay counters and flag into fields, then increments the stored "ask_for_pay_count"
     * by one on each call and commits it.
     */
    private void askForMoney() {
        ask_for_pay_count = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("ask_for_pay_count", 0);

        next_ask_for_money = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("next_ask_for_money", 1);

        payed = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("payed", false);

        if (ask_for_pay_count >= next_ask_for_money && !payed) {
        }
        ask_for_pay_count += 1;
        SharedPreferences.Editor mEditor1 = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
        mEditor1.putInt("ask_for_pay_count", ask_for_pay_count);
        mEditor1.commit();
    }

    /**
     * Returns the five amount buttons to transparent backgrounds.
     */
    private void unfocusButtons() {
        dollar_button_1.setBackgroundColor(Color.TRANSPARENT);
        dollar_button_2.setBackgroundColor(Color.TRANSPARENT);
        dollar_button_3.setBackgroundColor(Color.TRANSPARENT);
        dollar_button_4.setBackgroundColor(Color.TRANSPARENT);
        dollar_button_5.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Returns the three reason buttons to transparent backgrounds.
     */
    private void unfocusButtons2() {
        reason1.setBackgroundColor(Color.TRANSPARENT);
        reason2.setBackgroundColor(Color.TRANSPARENT);
        reason3.setBackgroundColor(Color.TRANSPARENT);
    }

    /* FACTORY FOR BYTE CALCULATIONS */
    public String readableFileSize(long size) {
        // Zero or negative sizes return the fixed string "0 kB" without using the resource units.
        if (size <= 0) {
            return "0 kB";
        }
        String[] units = new String[]{str(R.string.byte_final), "k" + str(R.string.byte_final), "M" + str(R.string.byte_final), "G" + str(R.string.byte_final), "T" + str(R.string.byte_final)};
        // digitGroups is the integer part of the base-1024 logarithm and picks the unit: 1536
        // bytes gives 1.06, so 1, and 1536 / 1024 formats as "1.5" with the k-prefixed unit;
        // 5,000,000 bytes gives 2 and "4.8" with the M-prefixed unit.
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }


}
