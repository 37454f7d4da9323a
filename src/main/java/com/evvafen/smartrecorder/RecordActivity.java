package com.evvafen.smartrecorder;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Recording, drawing and dialog state all live in fields shared between the main thread and the
 * RecordAudio background task; the cut-marker arrays are replaced by cut and cutDelayed and
 * shifted by the recording loop, both while holding this instance's lock.
 */
public class RecordActivity extends Activity{

	//notification channel
	private static final String CHANNEL_ID = "meeting_notes_channel_id";

	//RECORDING VARIABLES
	public static File recordingFile;
	/**
	 * Prefix handed to File.createTempFile, which adds random digits and the .pcm suffix, so
	 * several sessions can share a folder without name clashes.
	 */
	public static String mFileName = "SnipBackRawAudio";
	/**
	 * Prefix for the temporary file that receives samples only while a standard recording is
	 * running.
	 */
	public static String mFileNameStd = "SnipBackRawAudioStd";
	public RandomAccessFile raf;
	public File newPath;
	public File pathFile;
	public DataOutputStream dos;

	//in case of cut recording
	public int start_point;
	public int end_point;

	//AUDIO STUFF
	public static int frequency;
	public static int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
	public static boolean mono = true;
	/**
	 * With 16-bit encoding each sample is two bytes, which is why byte offsets and size estimates
	 * below multiply sample counts by 2.
	 */
	public static int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	public AudioRecord audioRecord;
	public int bufferSize;

	/**
	 * Snippet lengths in seconds, read from preferences; they feed the three cut buttons and the
	 * one, two or three night-mode taps.
	 */
	private int length1, length2, length3;

	public static File sectionFile;		//if the user decides to cut a part of the rec

	public int max_value;
	public float media;
	public int giri;
	public Date data;
	public String duration;

	//filters for the EditText to accept only letters, digits and spaces
	private InputFilter inputFilter;

	//IN CASE OF SMART CUTTING
	public static Date date_start;  	//when the recording starts
	/**
	 * Smoothing pairs for the waveform low-pass filter: new = b*peak + a*old, and each pair sums
	 * to about 1, so the output stays between the old value and the new peak. In this class the
	 * recording loop uses the a_30/b_30 pair.
	 */
	public static float a_1 = 0.9512f , b_1 = 0.04877f;
	public static float a_3 = 0.8607f , b_3 = 0.1393f;
	public static float a_5 = 0.7788f , b_5 = 0.2212f;
	public static float a_10 = 0.6065f , b_10 = 0.3935f;
	public static float a_30 = 0.2231f , b_30 = 0.7769f;
	public static float a_no = 0 , b_no = 1f;
	public static String filePathString;		//where recording is saved

	//WAVE STUFF
	private long[] pin_temp;
	/**
	 * Milliseconds since time_start at which each cut ends, grown by one element per cut;
	 * TrimAudio reads entry k together with pin_length[k], nameList[k] and usersCutList[k].
	 */
	private long[] pin = {	};
	/**
	 * Length of each cut in milliseconds, parallel to pin.
	 */
	private long[] pin_length = {};
	private int[] ind_start_temp;
	/**
	 * Wave slot where each cut's highlight starts; the recording loop decrements it as the wave
	 * scrolls, so it goes negative once the start has left the screen.
	 */
	private int[] ind_start = {};
	private int[] ind_stop_temp;
	/**
	 * Wave slot where each cut's highlight ends; values of zero or less mean the whole cut has
	 * scrolled off and it is no longer drawn.
	 */
	private int[] ind_stop = {};
	private int[] ind_start_std_temp;
	/**
	 * Wave slots where standard recordings started and stopped, shifted by the recording loop just
	 * like the cut indices.
	 */
	private int[] ind_start_std = {};
	private int[] ind_stop_std_temp;
	private int[] ind_stop_std = {};
	private int wave_index_start;
	private int wave_index_stop;
	private float x_start;
	private float x_stop;

	//ANIMATION
	private float waveAnimation;
	/**
	 * Amount subtracted from waveAnimation each frame; it scales with canvas width, so at 1080 px
	 * it is 0.108 and the reveal of a new cut takes about ten frames.
	 */
	private float waveAnimationDecreaseRate;

	//session name
	private String sessionName;
	private boolean first_time ;
	private boolean first_time_night ;

	//define path for everything
	private File path;
	private int record_sessions_count;
	/**
	 * Keeps the RecordAudio loop running; convertTracks and closeActivity clear it to end the
	 * loop.
	 */
	boolean isRecording = false;
	/**
	 * Seconds covered by one wave slot, set by RecordAudio as wave_time / wave_points; cut and
	 * cutDelayed divide snippet lengths by it to find how many slots to highlight.
	 */
	public float intervalTime;
	/**
	 * One name per cut in pin order; when the full track is kept, its name is appended last and
	 * read back by TrimAudio.onPostExecute.
	 */
	public ArrayList<String> nameList = new ArrayList<>();

	public int maxSize = 50000;		//largest chunk allowed when writing file to storage
	/**
	 * Set when the user chose to keep the whole recording; TrimAudio then renames the session file
	 * instead of deleting it.
	 */
	protected boolean keep_full_track = false;
	/**
	 * A night-mode press held this long (ms) switches back to day mode.
	 */
	protected long LONG_TOUCH_DURATION = 1000L;
	/**
	 * Window in ms after the last short tap before the taps are counted as one cut; it is also
	 * subtracted from the cut time so the cut ends at the last tap.
	 */
	protected long DOUBLE_TOUCH_MAX_TIME = 1000L;
	/**
	 * Number of short taps in the current night-mode burst, capped at 3, which selects length1,
	 * length2 or length3.
	 */
	protected int touch_counter = 0;
	private long time_stop;
	protected long time_up,time_down;
	private boolean exiting = false;
	/**
	 * Marks that leaving was already handled, so onDestroy does not start a second conversion.
	 */
	public boolean back_pressed = false;
	protected boolean stop_registration;
	/**
	 * Estimated raw size, in bytes, at or above which the keep-recording prompt also shows the
	 * size.
	 */
	private long BIG_FILE_SIZE= 104857600;
	private long time_start;
	/**
	 * One-shot flag consumed by onWindowFocusChanged: when a dialog closes and the window regains
	 * focus, it suppresses the entry animations in day mode and a repeated goNightMode in night
	 * mode.
	 */
	private boolean dont_animate = false;
	protected boolean oook;
	protected boolean day_tutorial = false ;
	protected boolean night_tutorial = false;

	private long start_time_std;
	private long stop_time_std;
	public SimpleDateFormat inputFormat;
	private String nameStd;
	private boolean stop_listening_pressed;
	/**
	 * Estimated bytes of the full recording: elapsed seconds × frequency × 2 bytes per sample.
	 */
	private int estimated_size_b;
	private File recordingFileStd;
	private TrimAudio trimTask;
	RecordAudio recordTask;
	private String sectionFileName;
	
	private long now;
	protected Runnable long_touch_runnable;
	protected Runnable touch_runnable;
	protected boolean swipe_ended ;
	protected boolean isDown;
	/**
	 * Tells a dialog's dismiss listener whether the OK button already stored the name, so each
	 * popup adds exactly one name.
	 */
	protected boolean nameSet;
	private TextView timer;
	private SimpleDateFormat inputFormatTimer;
	private long time_from_beginning;
	private TextView tv;
	private float lastX;
	/**
	 * Minimum horizontal finger travel, in pixels, for a tutorial swipe to turn a page.
	 */
	private int MOVE_THRESH;
	private int width;
	private int height;
	private Animation slide_up,slide_up_up;
	private ViewFlipper flip,flip_bullets;

	//GUI
	private LinearLayout buttonList,buttonList2;
	private LinearLayout lineContainer;
	private LayoutAnimationController controller;
	private Button button1,button2,button3,stopButton,instructionsButton,headerButton,headerButtonEmpty,nightButton,nightButtonEmpty	;
	private ImageButton headerButtonInfo,nightButtonInfo;
	private ImageButton buttonRec;
	private Button buttonNote,buttonUsers;
	private Typeface font,font_bold;
	private Dialog dialog,dialogDelete;
	private boolean night_mode;
	private View mDecorView;
	private RelativeLayout fullView;
	private Button fakeStatusBar;

	//for drawing
	private Runnable runnable;
	public Handler handler;

	public LinearLayout dynamiclayout;
	private LinearLayout dynamiclayoutUsers;
	private Button userButton;
	private ImageButton deleteButton;
	private LinearLayout line;
	private EditText inputTitle,inputText,input;
	private Button closeButton,titleButton,okButton,newButton,addParticipantButton;

	//USER LISTS
	public ArrayList<String> usersList = new ArrayList<>();
	/**
	 * One participant string per cut, such as "1-3-" for tags 1 and 3, built by fillUsersCutList
	 * and kept in step with pin and nameList.
	 */
	public ArrayList<String> usersCutList = new ArrayList<>();
	/**
	 * Tags of participants toggled on in the open snippet dialog; fillUsersCutList turns them into
	 * one usersCutList entry and clears the list.
	 */
	public ArrayList<Integer> activeUsersList = new ArrayList<>();
	/**
	 * Numeric tag of each participant, parallel to usersList by index.
	 */
	public ArrayList<Integer> usersTagList = new ArrayList<>();
	/**
	 * Highest tag ever assigned; it is stored as the first line of the users file and never
	 * lowered on delete, so tags are not reused.
	 */
	private int last_user = 0;
	
	private boolean isRecordingStd = false;
	private NotificationManager notificationManger;
	private int time_text;
	

	/**
	 * Setup order matters: preferences and frequency must be read before setUpWave and
	 * startRecording, the canvas must be sized before setUpWave reads canvas_x, and the recording
	 * file must exist before RecordAudio opens it.
	 */
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// The channel must exist before iconOn, called from startRecording, posts a notification
		// on it on API 26 and later.
		setUpNotifications();
		
		//GET CUTTING TIME FROM PREFERENCES
		length1 = PreferenceManager.getDefaultSharedPreferences(getBaseContext())
				.getInt("length1", SessionActivity.DEFAULT_LENGTH1);
		length2 = PreferenceManager.getDefaultSharedPreferences(getBaseContext())
				.getInt("length2", SessionActivity.DEFAULT_LENGTH2);
		length3 = PreferenceManager.getDefaultSharedPreferences(getBaseContext())
				.getInt("length3", SessionActivity.DEFAULT_LENGTH3);

		// frequency is a static shared with the drawing setup and the recording task, so it has to
		// be set before either runs.
		frequency = PreferenceManager.getDefaultSharedPreferences(getBaseContext())
				.getInt("quality",SessionActivity.DEFAULT_QUALITY);

		//count the recording sessions: SessionActivity's rate prompt reads it
		record_sessions_count = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("record_sessions_count", 0) + 1;
		PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putInt("record_sessions_count", record_sessions_count).commit();

		//keep screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// setUpWave later replaces this Handler with a new one on the same main thread.
		handler = new Handler();

		font_bold = Typeface.createFromAsset(getAssets(),  "Comfortaa-Bold.ttf");
		font = Typeface.createFromAsset(getAssets(),  "Comfortaa-Regular.ttf");

		setRunnables();

		notificationManger = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		slide_up = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
		slide_up_up = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_up);

		buttonList = findViewById(R.id.button_list);

		//GET INFORMATION FROM LANDING ACTIVITY
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			filePathString = extras.getString("path");
			sessionName = extras.getString("sessionName");
		}

		//LAYOUT BEHIND STATUS BAR
		mDecorView = getWindow().getDecorView();
		// Content is laid out behind the status bar; createFakeStatusBar adds a view of the same
		// height to fill that strip.
		mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				|	View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);


		setContentView(R.layout.activity_rec);
		// The fake status bar and canvas size must be set before setUpWave, which derives bar
		// widths and paint gradients from canvas_x and canvas_y.
		createFakeStatusBar();
		defineCanvasSize();
		setUpWave();


		//create references to various buttons
		button1 = findViewById(R.id.lenght1_button);
		button1.setTypeface(font_bold);
		button1.setTextColor(getColor(R.color.app_colorA1));

		button2 = findViewById(R.id.lenght2_button);
		button2.setTypeface(font_bold);
		button2.setTextColor(getColor(R.color.app_colorA1));

		button3 = findViewById(R.id.lenght3_button);
		button3.setTypeface(font_bold);
		button3.setTextColor(getColor(R.color.app_colorA1));

		buttonRec = findViewById(R.id.rec_button);
		buttonRec.setBackgroundResource(R.drawable.mic_off);

		buttonNote = findViewById(R.id.note);
		buttonNote.setBackgroundResource(R.drawable.note_button);

		buttonUsers = findViewById(R.id.users);
		buttonUsers.setBackgroundResource(R.drawable.users_button);

		timer = findViewById(R.id.timer);
		timer.setTypeface(font);
		timer.setTextSize(35);
		timer.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.app_colorG2));

		headerButton = findViewById(R.id.header_text);
		headerButtonEmpty = findViewById(R.id.header_empty);
		headerButtonInfo = findViewById(R.id.header_info);
		headerButtonInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				day_tutorial = true;
				showFlipper();
			}
		});
		headerButton.setEnabled(false);
		headerButtonEmpty.setEnabled(false);

		stopButton = findViewById(R.id.stop_button);

		nightButton = findViewById(R.id.night_button);
		nightButtonInfo = findViewById(R.id.night_info);
		nightButtonEmpty = findViewById(R.id.night_empty);
		nightButtonInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				night_tutorial = true ;
				showFlipper();
				SharedPreferences.Editor editor = PreferenceManager
						.getDefaultSharedPreferences(getBaseContext()).edit();

				editor.putBoolean("first_time_night_tutorial", false);
				editor.commit();

			}
		});

		fullView = findViewById(R.id.fullView);
		fullView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// In night mode a press starts a timer; if the finger is still down when
				// long_touch_runnable fires, the screen returns to day mode.
				if(night_mode  && motionEvent.getAction() == MotionEvent.ACTION_DOWN){
					time_down = Calendar.getInstance().getTimeInMillis();
					isDown = true;
					handler.postDelayed( long_touch_runnable , LONG_TOUCH_DURATION);	//launches the long touch check
				}
				// On release, a press shorter than LONG_TOUCH_DURATION counts as a tap and
				// restarts the wait for further taps.
				if(night_mode  && motionEvent.getAction() == MotionEvent.ACTION_UP){
					isDown = false;
					time_up = Calendar.getInstance().getTimeInMillis();
					if(time_up - time_down < LONG_TOUCH_DURATION) {
						// At most 3 taps count, since only three snippet lengths exist; a fourth
						// tap still restarts the timer.
						if (touch_counter < 3)
							touch_counter++;
						// Removing the pending runnable before reposting makes the window restart
						// on every tap; e.g. two taps 400 ms apart cut length2 about one second
						// after the second tap.
						handler.removeCallbacks(touch_runnable);  //stops the cut delay
						handler.postDelayed(touch_runnable, DOUBLE_TOUCH_MAX_TIME);
					}
				}
				// Returning false leaves the event unconsumed, so ACTION_UP still arrives because
				// the layout does not consume ACTION_DOWN.
				return false;
			}
		});
		setButtonText();

		//Create file and start recording
		createRecFile();
		// The recording starts right away; the timer and cut pins are measured from time_start,
		// set just after.
		startRecording();

		// time_start is the zero point for pins, the on-screen timer and the size estimate;
		// date_start supplies the wall-clock time used in snippet file names.
		time_start = Calendar.getInstance().getTimeInMillis();
		date_start = Calendar.getInstance().getTime() ;
		// Formatting elapsed milliseconds with a UTC "HH:mm:ss" pattern shows a duration without
		// the device's time-zone offset, e.g. 3725000 ms gives "01:02:05".
		inputFormatTimer = new SimpleDateFormat("HH:mm:ss");
		inputFormatTimer.setTimeZone(TimeZone.getTimeZone("UTC"));

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		width = displaymetrics.widthPixels;
		height = displaymetrics.heightPixels;
		MOVE_THRESH = (int) (width/20f);

		setCharFilter();

		params = buttonRec.getLayoutParams();
		// Round buttons are one sixth of the screen width, e.g. 180 px on a 1080 px wide display.
		params.height = (int) (width/6f);
		params.width = params.height;
		buttonRec.setLayoutParams(params);
		button1.setLayoutParams(params);
		button2.setLayoutParams(params);
		button3.setLayoutParams(params);

		params2 = buttonNote.getLayoutParams();
		params2.height = (int) (width/6f);
		params2.width = params2.height;
		buttonNote.setLayoutParams(params2);

		params3 = buttonUsers.getLayoutParams();
		params3.height = (int) (width/6f);
		params3.width = params3.height;
		buttonUsers.setLayoutParams(params3);
		// The session's participants are stored in this file inside the session folder.
		File file = new File(filePathString, "_users_list.txt");
		fillUsersList(file);
		// With no stored participants, the first is added under the localized "me" name and the
		// participants dialog opens; its OK button then shows the tutorial on the first run.
		if(usersList.isEmpty()){
			addUser(getString(R.string.me));
			displayUsersDialog();
		}

	}

	/**
	 * Rereads the file first so last_user is the stored counter, then assigns the next tag; e.g. a
	 * stored counter of 3 gives the new participant tag 4. The list is rewritten and read back so
	 * memory matches the file.
	 */
	public void addUser(String name){
		File file = new File(filePathString, "_users_list.txt");
		fillUsersList(file);
		last_user ++;
		usersList.add(name);
		usersTagList.add(last_user);
		writeUsersList();
		fillUsersList(file);
	}

	private ViewGroup.LayoutParams params,params2,params3,params4;

// CREATES FAKE STATUS BAR FOR COLOR THEME
	private void createFakeStatusBar() {
		fakeStatusBar = findViewById(R.id.status_bar_empty);

		params = fakeStatusBar.getLayoutParams();
		params.height = SessionActivity.titleBarHeight;
		fakeStatusBar.setLayoutParams(params);
	}

	/**
	 * Fixes the drawing surface to full width and canvas_ratio of that as height, e.g. 1080 × 432
	 * px.
	 */
	private void defineCanvasSize() {
		surfaceView = findViewById(R.id.sv);
		// isItOk gates the drawing loop; onStop clears it and this or startAnimation sets it
		// again.
		surfaceView.isItOk = true;
		Display display = getWindowManager().getDefaultDisplay();
		display.getSize(displaySize);
		surfaceView.getHolder().setFixedSize(displaySize.x, (int) (displaySize.x * canvas_ratio));
		canvas_x = displaySize.x;
		canvas_y = (int) (displaySize.x * canvas_ratio);
	}

	//SET GUI
	public static MySurfaceView surfaceView;
	private Point displaySize = new Point();
	private int canvas_x,canvas_y;
	private float canvas_ratio = 0.4f;
	private Canvas c;
	public byte[] buffer;
	private int width_max = 1000;
	private float bar_width_perc ;
	public byte[] bufferShort;
	public byte[] bufferBig;
	private Paint wavePaint = new Paint(),gridPaint = new Paint(),gridPaint2 = new Paint(),textPaint = new Paint(),
	screenPaint = new Paint(), waveHighlightPaint = new Paint(), backgroundHighlightPaint = new Paint();
	public float wave_point = 0;		//actually drawn on the canvas
	public float wave_old = 0;	//the previous drawn
	private float wave_time,wave_speed;
	private float min_y;
	private int wave_points,wave_time_desired;
	private float buffer_time_unit,bar_width,max_y,shift;
	public int ind_wave_current;
	private long seek_value,stop_value;
	private float first_wave_point_time;
	private float canvas_y_drawable;	//this should be something like 0.9 when you use 0.1 space for space between the waves
	/**
	 * Delay in ms between redraws; the scroll shift per frame is this time times wave_speed.
	 */
	protected long desired_loop_time = 27;
	/**
	 * Delay in ms between pressing a cut button and its naming popup, leaving time for the
	 * highlight animation.
	 */
	private long popUpDelay = 500;

	//show tutorial
	private void showFlipper() {

		first_time = PreferenceManager.getDefaultSharedPreferences(getBaseContext())
				.getBoolean("first_time", true);
		first_time_night = PreferenceManager.getDefaultSharedPreferences(getBaseContext())
				.getBoolean("first_time_night_tutorial", true);


		// The tutorial opens on the first visit to the current mode, or when an info button set
		// day_tutorial or night_tutorial.
		if((!night_mode && first_time) || (night_mode && first_time_night) || day_tutorial || night_tutorial) {
			//pop up for recording instructions and explanation
			dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.custom_tutorial);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);

			// Automatic openings pick the page set of the current mode; the flags also drive the
			// page limits in the swipe handler.
			if(!day_tutorial && !night_tutorial){
				if(night_mode)
					night_tutorial = true;
				else
					day_tutorial = true;
			}


			instructionsButton = dialog.findViewById(R.id.instructions_button);


			Button textButton = dialog.findViewById(R.id.text_button);
			textButton.setText(R.string.tutorial);
			textButton.setTypeface(font);

			flip_bullets = dialog.findViewById(R.id.viewFlipper2);

			flip = dialog.findViewById(R.id.viewFlipper1);
			flip.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent touchevent) {
					// Only ACTION_DOWN is reported as consumed, which keeps the MOVE events coming
					// to this listener.
					boolean disregard = false;

					switch (touchevent.getAction()) {
						case MotionEvent.ACTION_DOWN: {
							lastX = touchevent.getX();
							// One swipe turns at most one page; swipe_ended blocks further turns
							// until the finger goes down again.
							swipe_ended = false ;		//total reactivation of swipe
							disregard = true;
							break;
						}
						case MotionEvent.ACTION_MOVE: {
							if(!swipe_ended) { //disregard the movements after swipe
								float currentX = touchevent.getX();
								// Handling right to left screen swap.
								if (lastX > currentX + MOVE_THRESH) {
									flip.setInAnimation(getApplicationContext(), R.anim.slide_in_left);
									flip.setOutAnimation(getApplicationContext(), R.anim.slide_out_left);
									// Day pages are children 0 to 3 and night pages 4 to 6, so a
									// forward swipe stops at the last page of the active set.
									if((day_tutorial && flip.getDisplayedChild() < 3) ||
											(night_tutorial && flip.getDisplayedChild() < 6)) {
										flip.showNext();
										flip_bullets.showNext();
										swipe_ended = true;
									}
								}
								// Handling left to right screen swap.
								if (lastX < currentX - MOVE_THRESH) {
									flip.setInAnimation(getApplicationContext(), R.anim.slide_in_right);
									flip.setOutAnimation(getApplicationContext(), R.anim.slide_out_right);
									// A backward swipe stops at the first page of the set: child 0
									// for day and child 4 for night.
									if((day_tutorial && flip.getDisplayedChild() > 0) ||
											(night_tutorial && flip.getDisplayedChild() > 4)) {
										flip.showPrevious();
										flip_bullets.showPrevious();
										swipe_ended = true;
									}
								}
								// The caption follows the page shown; the dialog becomes
								// cancelable and the close button appears only on the last page of
								// each set.
								if(flip.getDisplayedChild() == 0)
									instructionsButton.setText(R.string.instr_0);
								else if(flip.getDisplayedChild() == 1)
									instructionsButton.setText(R.string.instr_1);
								else if(flip.getDisplayedChild() == 2)
									instructionsButton.setText(R.string.instr_2);
								else if(flip.getDisplayedChild() == 3) {
									instructionsButton.setText(R.string.instr_3);
									dialog.setCancelable(true);
									dialog.setCanceledOnTouchOutside(true);
									closeButton.setVisibility(View.VISIBLE);
								}
								else if(flip.getDisplayedChild() == 4)
									instructionsButton.setText(R.string.instr_4);
								else if(flip.getDisplayedChild() == 5)
									instructionsButton.setText(R.string.instr_5);
								else if(flip.getDisplayedChild() == 6) {
									instructionsButton.setText(R.string.instr_6);
									dialog.setCancelable(true);
									dialog.setCanceledOnTouchOutside(true);
									closeButton.setVisibility(View.VISIBLE);
								}
								break;
							}
						}
					}
					return disregard;
				}
			});


			// closeButton is assigned here, after the swipe listener that shows it, which is safe
			// because no touch can arrive before the dialog is shown.
			closeButton = dialog.findViewById(R.id.close_button);
			closeButton.setTypeface(font);
			closeButton.setText(getString(R.string.ok));
			closeButton.setVisibility(View.GONE);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					SharedPreferences.Editor editor = PreferenceManager
							.getDefaultSharedPreferences(getBaseContext()).edit();
					// Marks the tutorial seen for the mode it covered, then clears both flags so
					// the next automatic check uses the preferences again.
					if(first_time && !night_mode) {
						editor.putBoolean("first_time", false);
					}
					if(first_time_night && (night_mode || night_tutorial)) {
						editor.putBoolean("first_time_night_tutorial", false);
					}
					editor.commit();
					day_tutorial = false;
					night_tutorial =false;
					// In night mode the regained focus would otherwise call goNightMode and reopen
					// the tutorial.
					if(night_mode) {
						dont_animate = true;
					}
				}
			});

			// Day content starts at page 0; the night check runs second, so in night mode or for
			// the night tutorial page 4 wins.
			if(!night_mode || day_tutorial){
				instructionsButton.setText(R.string.instr_0);
				flip.setDisplayedChild(0);
				flip_bullets.setDisplayedChild(0);
			}

			if(night_mode || night_tutorial){
				instructionsButton.setText(R.string.instr_4);
				flip.setDisplayedChild(4);
				flip_bullets.setDisplayedChild(4);
			}

			instructionsButton.setTypeface(font);

			dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
			dialog.show();


		}
	}

	/**
	 * touch_runnable turns a finished tap burst into one cut; long_touch_runnable ends night mode
	 * if the finger is still down.
	 */
	private void setRunnables() {
		touch_runnable = new Runnable() {
			@Override
			public void run() {
				// The counter is read before it is reset; cutDelayed maps 1, 2 or 3 to length1,
				// length2 or length3.
				cutDelayed(touch_counter);		//launches a delayed cut track
				touch_counter = 0;				//resets the touch counter
			}
		};
		long_touch_runnable = new Runnable() {
			@Override
			public void run() {
				// isDown is cleared on release, so a press let go before the delay does nothing
				// here.
				if(isDown)
					goDayMode();
			}
		};
	}

	/**
	 * Derives the wave geometry from the canvas size and audio buffer timing, builds the draw
	 * runnable and sets up the paints.
	 */
	private void setUpWave() {
		wave_points = 100;
		wave_time_desired = 60;		//approx in seconds- real is a multiple of buffer_time_unit
		bar_width_perc = 0.5f;
		// Depends on canvas_x, so defineCanvasSize must run first.
		waveAnimationDecreaseRate = (canvas_x/1000f/10f);


		// Time covered by one minimum-size buffer: getMinBufferSize divided by the sample rate.
		buffer_time_unit = 1f /frequency*AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
		// The window length is rounded down to whole buffer units; e.g. with a 0.07 s unit, 60 /
		// 0.07 = 857.1 → 857 × 0.07 = 59.99 s.
		wave_time = (float)(Math.floor(wave_time_desired/ buffer_time_unit)* buffer_time_unit);
		// Each of the wave_points slots is canvas_x / 100 wide and its bar fills half of that,
		// e.g. 10.8 px slots with 5.4 px bars at 1080 px.
		bar_width = ((float)canvas_x/wave_points)*bar_width_perc;
		// Pixels per millisecond at which the wave scrolls, e.g. 1080 px / 60 s → 0.018 px/ms.
		wave_speed = (canvas_x/wave_time)/1000f;	//speed in pixels/ms
		wave = new float[wave_points];
		// Floor for the vertical scale, so silence is not stretched to full height.
		min_y = 1000;

		canvas_y_drawable = 0.85f;
		shift = 0;
		handler = new Handler() ;
		runnable = new Runnable() {
			@Override
			public void run() {
				// The loop stops when the surface is not usable or in night mode, since it reposts
				// itself only inside this check.
				if(surfaceView.isItOk && !night_mode) {
					// Reposting before drawing keeps the loop alive even when the surface is not
					// yet valid and the frame is skipped.
					handler.postDelayed(this, desired_loop_time);
					if (!surfaceView.holder.getSurface().isValid())
						return;
					c = surfaceView.holder.lockCanvas();
					drawStuffOnCanvas();
					updateTimer();
					surfaceView.holder.unlockCanvasAndPost(c);
				}

			}
		};

		wavePaint.setColor(ContextCompat.getColor(getApplicationContext(), R.color.app_colorG2));
		wavePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

		waveHighlightPaint.setColor(ContextCompat.getColor(getApplicationContext(), R.color.app_colorB1));
		waveHighlightPaint.setShader(new LinearGradient(0, canvas_y /2 - canvas_y /2*canvas_y_drawable, 0,
                canvas_y /2*canvas_y_drawable + canvas_y /2,
				ContextCompat.getColor(getApplicationContext(), R.color.app_colorA1),
				ContextCompat.getColor(getApplicationContext(), R.color.app_colorB1),
				Shader.TileMode.MIRROR));
		waveHighlightPaint.setFlags(Paint.ANTI_ALIAS_FLAG);



		gridPaint.setColor(ContextCompat.getColor(getApplicationContext(), R.color.app_colorG2));
		gridPaint.setStrokeWidth(1);

		gridPaint2.setColor(ContextCompat.getColor(getApplicationContext(), R.color.app_colorG2));
		gridPaint2.setStrokeWidth(3);

		backgroundHighlightPaint.setStrokeWidth(20);

		textPaint.setTypeface(font);
		textPaint.setColor(ContextCompat.getColor(getApplicationContext(), R.color.app_colorG2));
		textPaint.setTextSize(canvas_y/20f);

		screenPaint.setColor(Color.WHITE);
		screenPaint.setAlpha(30);

	}
	/**
	 * Shows time_from_beginning, which drawStuffOnCanvas updates each frame.
	 */
	private void updateTimer() {
		timer.setText(inputFormatTimer.format(time_from_beginning));
	}

	/**
	 * Runs once per frame on the main thread: scales the wave to its tallest bar, draws the time
	 * grid, the base bars, then highlight overlays for standard recordings and cuts.
	 */
	protected void drawStuffOnCanvas() {
		c.drawColor(Color.parseColor(str(R.color.app_colorG3)));

		// The scale is the largest wave value but never below min_y, so bars are wave[i] / max_y
		// of the drawable half-height.
		max_y = min_y;
		for(int i=0;i<wave.length;i++){
			if(wave[i] > max_y)
				max_y = wave[i];
		}

		//draw temporal grid
		time_text = wave_time_desired;
		// Grid labels count seconds back from the right edge: the left edge is wave_time_desired
		// and each line to the right is 10 less.
		c.drawText( Integer.toString(time_text) ,  0 + canvas_x/100f, canvas_y*31f/32f, textPaint);
		// One vertical line per 10 s of window; for a 60 s window i runs 1 to 5, labelled 50 down
		// to 10.
		for(int i=1;i < wave_time/10f; i++){
			time_text = time_text - 10;
			c.drawLine(canvas_x / wave_time *10f * i, 0, canvas_x / wave_time *10f * i,canvas_y, gridPaint);
			c.drawText( Integer.toString(time_text) , canvas_x / wave_time *10f * i + canvas_x/100f, canvas_y*31f/32f, textPaint);
		}

		for(int i=1;i < canvas_y/8f; i++){
			c.drawLine(0,canvas_y/8f * i , canvas_x,canvas_y/8f * i, gridPaint);
		}
		c.drawLine(0,canvas_y/2f,canvas_x,canvas_y/2f,gridPaint2);

		// The wave slides left smoothly between data points; the recording loop resets shift to 0
		// each time it moves the array by a slot.
		shift = shift - desired_loop_time *wave_speed;


		//DRAW WAVE
		for(int i=0;i < wave.length ;i++){
			// Slot i spans canvas_x / wave_points; the bar starts half a bar width into the slot,
			// and its height is symmetric about the centre line.
			c.drawRect((canvas_x/(float)wave_points)*i + bar_width /2f + shift,
					canvas_y /2- canvas_y /2*canvas_y_drawable*wave[i]/max_y,
					(float)canvas_x /wave_points*i + bar_width *3f/2f + shift,
					canvas_y /2+canvas_y /2*canvas_y_drawable*wave[i]/max_y,wavePaint);
		}

		// Wall time since start, used for the timer text.
		time_from_beginning = Calendar.getInstance().getTimeInMillis() - time_start;
		first_wave_point_time = Math.max(0, time_from_beginning - wave_time * 1000);

		//DRAW WAVE HIGHLIGHTED FOR STANDARD REC
		int start_ok;
		int i;
		// Finished standard recordings are highlighted from their start, clamped to slot 0,
		// through their stop slot; those whose stop has scrolled off are skipped.
		for(int k=0;k<ind_stop_std.length;k++){
			if(ind_stop_std[k]>0) {
				start_ok = Math.max(ind_start_std[k], 0);
				for (i = start_ok; i <= ind_stop_std[k]; i++) {
					c.drawRect((canvas_x / (float) wave_points) * i + bar_width / 2f + shift,
							canvas_y / 2 - canvas_y / 2 * canvas_y_drawable * wave[i] / max_y,
							(float) canvas_x / wave_points * i + bar_width * 3f / 2f + shift,
							canvas_y / 2 + canvas_y / 2 * canvas_y_drawable * wave[i] / max_y, waveHighlightPaint);
				}
			}
		}

		// The running standard recording is highlighted from its start slot up to the slot being
		// filled now.
		if (isRecordingStd) {
			start_ok = Math.max(ind_start_std[ind_start_std.length-1],0);
			for (i = start_ok; i <= ind_wave_current; i++) {
				c.drawRect((canvas_x / (float) wave_points) * i + bar_width / 2f + shift,
						canvas_y / 2 - canvas_y / 2 * canvas_y_drawable * wave[i] / max_y,
						(float) canvas_x / wave_points * i + bar_width * 3f / 2f + shift,
						canvas_y / 2 + canvas_y / 2 * canvas_y_drawable * wave[i] / max_y,
						waveHighlightPaint);
			}
		}


		int end_point_wave;
		int begin_point_wave;

		//DRAW WAVE HIGHLIGHTED
		for(int k=0;k<ind_start.length;k++){
			if(ind_stop[k]>0) {
				// Every finished cut is drawn in full, except the newest while its reveal
				// animation is running.
				if(k != ind_start.length-1 || waveAnimation<=0) {
					begin_point_wave = Math.max(ind_start[k], 0);
					end_point_wave = ind_stop[k];
					for (i = begin_point_wave; i <= end_point_wave; i++) {
						c.drawRect((float) canvas_x / wave_points * i + bar_width / 2f + shift,
								canvas_y / 2 - canvas_y / 2 * canvas_y_drawable * wave[i] / max_y,
								(float) canvas_x / wave_points * i + bar_width * 3f / 2f + shift,
								canvas_y / 2 + canvas_y / 2 * canvas_y_drawable * wave[i] / max_y, waveHighlightPaint);
					}
				}
			}
			if(waveAnimation>0 && k == ind_start.length-1){		//draw them gradually on short snippets
				// The newest cut is revealed from its stop slot backward as waveAnimation falls
				// from 1 to 0; e.g. a 50-slot cut at 0.5 shows its last 25 slots.
				begin_point_wave = (int) Math.max(ind_stop[k] - Math.min(wave_points,(ind_stop[k] - ind_start[k]) ) * (1 - waveAnimation),0);
				end_point_wave = ind_stop[k];
				for(i=begin_point_wave;i<=end_point_wave;i++){
					c.drawRect((float)canvas_x /wave_points*i + bar_width /2f + shift,canvas_y /2- canvas_y /2*canvas_y_drawable*wave[i]/max_y,
							(float)canvas_x /wave_points*i + bar_width *3f/2f + shift,canvas_y /2+canvas_y /2*canvas_y_drawable*wave[i]/max_y,waveHighlightPaint);
				}
				waveAnimation = waveAnimation - waveAnimationDecreaseRate;
			}
		}


	}

	private float[] wave;

	//IF YOU ARE RETURING FROM THE VIEW
	@Override
	public void onResume(){
		frequency = PreferenceManager.getDefaultSharedPreferences(getBaseContext())
				.getInt("quality",SessionActivity.DEFAULT_QUALITY);
		risposto_popup = false;
		conversione_finita = false;
		if(night_mode)
			goDayMode();
		super.onResume();
		surfaceView.isItOk = true;
		// Removing before posting keeps only one copy of the draw runnable queued.
		handler.removeCallbacks(runnable);
		handler.post(runnable);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && !night_mode && !dont_animate) {
			findViewById(R.id.stop_button).startAnimation(slide_up);
			findViewById(R.id.night_layout).startAnimation(slide_up_up);
			controller = AnimationUtils.loadLayoutAnimation(this, R.anim.list_layout_controller);

			buttonList = findViewById(R.id.button_list);
			buttonList.setLayoutAnimation(controller);
			buttonList.startLayoutAnimation();

			buttonList2 = findViewById(R.id.button_list_2);
			buttonList2.setLayoutAnimation(controller);
			buttonList2.startLayoutAnimation();

			startAnimation();
		} else if (hasFocus && night_mode && !dont_animate) {
			goNightMode(getCurrentFocus());
		}

		if(dont_animate)
			dont_animate = false;
	}
	/**
	 * Resolves the session folder and creates the two temporary PCM files; on failure the user is
	 * sent back to SessionActivity.
	 */
	private void createRecFile(){
		//CREATE TEMP FILE FOR AUDIO RECORDING
		try {
			// new File(String) throws for a null path, as when no "path" extra arrived, which
			// falls back to a folder under SessionActivity.mainPathString.
			path = new File(filePathString);
		} catch (Exception e){
			try {
				path = new File(SessionActivity.mainPathString, getString(R.string.untitled).toUpperCase());
			}catch (Exception e2){
				path = new File(SessionActivity.mainPathString, "TRACKS" );
			}
		}
		// mkdirs does nothing if the folder already exists.
		path.mkdirs();

		try {
			recordingFile = File.createTempFile(mFileName, ".pcm", path);
			recordingFileStd = File.createTempFile(mFileNameStd, ".pcm", path);
		} catch (IOException e) {
			// If either temp file cannot be created, recording cannot start, so the activity
			// returns to the session list with CLEAR_TOP.
			Toast.makeText(getApplicationContext(),getString(R.string.error_create_rec_file),Toast.LENGTH_LONG).show();
			Intent mIntent = new Intent(getApplicationContext(), SessionActivity.class);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mIntent);
			finish();
		}

	}

	/**
	 * Lengths under a minute show as seconds, otherwise as rounded minutes, e.g. 90 → round(1.5) =
	 * 2 minutes and 150 → 3 minutes.
	 */
	public void setButtonText(){
		if(length1<60)
			button1.setText(length1 +"\n" + str(R.string.seconds));
		else
			button1.setText(Math.round(length1/60f) +"\n" + str(R.string.minutes));

		if(length2<60)
			button2.setText(length2 +"\n" + str(R.string.seconds));
		else
			button2.setText(Math.round(length2/60f) +"\n" + str(R.string.minutes));

		if(length3<60)
			button3.setText(length3 +"\n" + str(R.string.seconds));
		else
			button3.setText(Math.round(length3/60f) +"\n" + str(R.string.minutes));

		headerButton.setText(sessionName);
	}

	/**
	 * Shows the ongoing notification, then starts the background task that reads the microphone.
	 */
	private void startRecording(){
		iconOn();

		//execute recording
		recordTask = new RecordAudio();
		recordTask.execute();
	}
	
	/**
	 * Toggles a standard recording: starting records the current wave slot and opens the second
	 * PCM stream; stopping asks for a name via stopRecordingStd.
	 */
	public void standardRec(View v){
		if(isRecordingStd){
			stopRecordingStd();
		} else {
			// The start slot is appended now; the matching stop slot is appended when the
			// recording stops.
			ind_start_std_temp = Arrays.copyOf(ind_start_std,ind_start_std.length + 1);
			ind_start_std_temp[ind_start_std_temp.length-1] = ind_wave_current ;
			ind_start_std = ind_start_std_temp;

			start_time_std = Calendar.getInstance().getTimeInMillis();
			try {
				// Opening the same temp path again truncates or recreates it; renameFile has moved
				// the previous take to its final name.
				dosStd = new DataOutputStream( new BufferedOutputStream(new FileOutputStream(recordingFileStd)));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			buttonRec.setBackgroundResource(R.drawable.mic_on);

			// Set only after the stream is open, because RecordAudio writes to dosStd whenever
			// this flag is true.
			isRecordingStd = true;
		}

	}

	/**
	 * Asks whether to keep the full recording: YES asks for its name and converts after that popup
	 * closes; NO converts at once and the full file is deleted.
	 */
	private void askForKeepEntire(){

		dialogDelete = new Dialog(this);
		dialogDelete.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogDelete.setContentView(R.layout.custom_confirm);

		Button textButton = dialogDelete.findViewById(R.id.text_button);
		textButton.setTypeface(font);

		//texts to signal folder size
		estimated_size_b = (int) ((Calendar.getInstance().getTimeInMillis() - time_start)/1000f * frequency * 2);
		if(estimated_size_b < BIG_FILE_SIZE)
			textButton.setText(R.string.keep_rec );
		else
			textButton.setText(str(R.string.keep_rec_big) + " (" + readableFileSize(estimated_size_b) + ")");

		textButton.setEnabled(false);

		Button YESButton = dialogDelete.findViewById(R.id.dialogButtonYes);
		YESButton.setTypeface(font);
		YESButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				keep_full_track = true;
				dialogDelete.dismiss(); //dismiss popup
				// The full-track popup uses the elapsed seconds as its length; with
				// keep_full_track set, its dismiss listener starts the conversion.
				displayPopup((int)((Calendar.getInstance().getTimeInMillis() - time_start)/1000));
				dont_animate = true;

			}
		});

		Button NOButton = dialogDelete.findViewById(R.id.dialogButtonNo);
		NOButton.setTypeface(font);
		NOButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				keep_full_track = false;
				dialogDelete.dismiss(); //dismiss popup
				dont_animate = true;

				//STARTS CONVERTING
				convertTracks();
			}
		});
		dialogDelete.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		dialogDelete.show();

	}

	/**
	 * Opens the playback screen for this session folder and closes this one.
	 */
	public void goToTracks(){
		Intent mIntent = new Intent(getApplicationContext(), PlayActivity.class);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mIntent.putExtra("path", filePathString);
		mIntent.putExtra("sessionName",sessionName);
		startActivity(mIntent);
		finish();
	}
	
	@Override
	public void onBackPressed (){
		if(night_mode)
			goDayMode();
		else {
			if(isRecordingStd)		//saved as untitled, as STOP does
				stopRecordingStd_recovery();
			// Marks leaving as handled so onDestroy does not convert again, and records the stop
			// time used for the full track's file name.
			back_pressed = true;
			time_stop = Calendar.getInstance().getTimeInMillis();
			askForKeepEntire();
		}
	}

	/**
	 * Confirmation that discards the full track, starts trimming and closes the activity.
	 */
	private void askForBack(){

		dialogDelete = new Dialog(this);
		dialogDelete.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogDelete.setContentView(R.layout.custom_confirm);

		Button textButton = dialogDelete.findViewById(R.id.text_button);
		textButton.setTypeface(font);
		textButton.setText(R.string.stop_rec);
		textButton.setEnabled(false);

		Button YESButton = dialogDelete.findViewById(R.id.dialogButtonYes);
		YESButton.setTypeface(font);
		YESButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				keep_full_track = false;
				exiting = true;
				convertTracks();
				
				dialogDelete.dismiss(); //dismiss popup
				
				back_pressed = true;
				closeActivity();
			}
		});

		Button NOButton = dialogDelete.findViewById(R.id.dialogButtonNo);
		NOButton.setTypeface(font);
		NOButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogDelete.dismiss(); //dismiss popup
				dont_animate = true;
			}
		});
		dialogDelete.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		dialogDelete.show();

	}

	/**
	 * Ends the recording loop and closes the whole-session stream before finishing.
	 */
	protected void closeActivity() {
		iconOff();
		isRecording = false;
		try{
			dos.close();
		} catch (Exception e){}
		finish();
	}
	
	//several pins for every cut you make
	public synchronized void cut(int mLenght){

		// Each cut grows the parallel arrays by one; the pin is elapsed ms since start, so a cut
		// at 90 s with length 30 covers 60 to 90 s.
		pin_temp = Arrays.copyOf(pin,pin.length + 1);
		pin_temp[pin_temp.length - 1] = Calendar.getInstance().getTimeInMillis() - time_start;
		pin = pin_temp;

		pin_temp = Arrays.copyOf(pin_length,pin_length.length + 1);
		// Lengths are in seconds and stored in milliseconds.
		pin_temp[pin_temp.length-1] = mLenght*1000;
		pin_length = pin_temp;

		ind_start_temp = Arrays.copyOf(ind_start,ind_start.length + 1);
		// With intervalTime 0.6 s a 30 s cut spans floor(50) = 50 slots, so at slot 99 the
		// highlight starts at slot 49.
		ind_start_temp[ind_start_temp.length-1] = ind_wave_current - (int) Math.floor(mLenght/ intervalTime);
		ind_start = ind_start_temp;

		ind_stop_temp = Arrays.copyOf(ind_stop,ind_stop.length + 1);
		ind_stop_temp[ind_stop_temp.length-1] = ind_wave_current;
		ind_stop = ind_stop_temp;

		// Starts the reveal animation of this newest cut in drawStuffOnCanvas.
		waveAnimation = 1 ;
	}

	/**
	 * Joins the selected tags with a trailing dash, e.g. [1, 3] → "1-3-", appends it as the entry
	 * for the latest snippet and clears the selection.
	 */
	private void fillUsersCutList(){
		StringBuilder strb = new StringBuilder();
		int i;
		for(i=0;i<activeUsersList.size();i++){
			strb.append(activeUsersList.get(i).toString() + "-");
		}
		usersCutList.add(strb.toString());
		activeUsersList.clear();
	}

	//several pins for every cut you make
	public synchronized void cutDelayed(int counter){
		// A counter outside 1 to 3 leaves the length at 0.
		int mLenght = 0;
		if(counter == 1)
			mLenght = length1;
		if(counter == 2)
			mLenght = length2;
		if(counter == 3)
			mLenght = length3;
		pin_temp = Arrays.copyOf(pin,pin.length + 1);
		// The runnable fires DOUBLE_TOUCH_MAX_TIME after the last tap, so that time is taken off
		// to make the cut end at the tap.
		pin_temp[pin_temp.length - 1] = Calendar.getInstance().getTimeInMillis() - time_start - DOUBLE_TOUCH_MAX_TIME;
		pin = pin_temp;

		pin_temp = Arrays.copyOf(pin_length,pin_length.length + 1);
		pin_temp[pin_temp.length-1] = mLenght*1000;
		pin_length = pin_temp;

		ind_start_temp = Arrays.copyOf(ind_start,ind_start.length + 1);
		// The same delay is removed in slots too: with intervalTime 0.6 s it is floor(1.67) = 1
		// slot, so a 30 s cut spans current − 51 to current − 1.
		ind_start_temp[ind_start_temp.length-1] =
				ind_wave_current
				- (int) Math.floor(DOUBLE_TOUCH_MAX_TIME/1000f/intervalTime)
				- (int) Math.floor(mLenght/ intervalTime);
		ind_start = ind_start_temp;

		ind_stop_temp = Arrays.copyOf(ind_stop,ind_stop.length + 1);
		ind_stop_temp[ind_stop_temp.length-1] = ind_wave_current - (int) Math.floor(DOUBLE_TOUCH_MAX_TIME/1000f/intervalTime);
		ind_stop = ind_stop_temp;

		// Night-mode cuts get the fixed night-mode name at once, since no popup asks for one.
		nameList.add(str(R.string.night_mode));

		//update tags list
		activeUsersList.clear();
		// The selection was just cleared, so night-mode cuts carry no participant tags.
		fillUsersCutList();
	}

	/**
	 * Marks the cut immediately and asks for its name after popUpDelay.
	 */
	public void cutLenght1(View v){
		cut(length1);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				displayPopup(length1);}
		}, popUpDelay);
	}

	public void cutLenght2(View v){
		cut(length2);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				displayPopup(length2);}
		}, popUpDelay);
	}
	public void cutLenght3(View v){
		cut(length3);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				displayPopup(length3);}
		}, popUpDelay);
	}


	/**
	 * Saves a running standard recording as untitled, records the stop time and asks whether to
	 * keep the full track; the flag later sends TrimAudio to the tracks screen.
	 */
	public void stopListening(View v){
		if(isRecordingStd){
			stopRecordingStd_recovery();
		}
		time_stop = Calendar.getInstance().getTimeInMillis();
		stop_listening_pressed = true;
		askForKeepEntire();
	}
	
	/**
	 * Clearing isRecording ends the recording loop; the trim task started here reads the session
	 * file.
	 */
	private void convertTracks(){
		isRecording = false;
		iconOff();
		trimTask = new TrimAudio();
		trimTask.execute();
	}
	
	/**
	 * Leaving without back or STOP still converts the cuts, but the full track is not kept.
	 */
	@Override 
	public void onDestroy(){
		keep_full_track = false;
		if(!back_pressed && !stop_listening_pressed ) {
			convertTracks();
		}
		super.onDestroy();
	}

	public void openUsers(View view) {
		displayUsersDialog();
	}

	public void openNote(View view) {
		insertNewNote();
	}

	/**
	 * Format: the last_user counter, then one "tag_name" line per participant, each ended by '\r',
	 * e.g. "3\r1_ME\r3_ANNA\r".
	 */
	public void writeUsersList(){
		File file = new File(filePathString, "_users_list.txt");
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(last_user + "\r");
		for(int i=0;i<usersList.size();i++){
			stringBuilder.append(usersTagList.get(i) + "_" + usersList.get(i) + "\r");
		}
		writeText(file,stringBuilder.toString());
	}

	/**
	 * Rebuilds both lists from the file; a missing file is only logged and leaves the lists empty
	 * and last_user unchanged.
	 */
	private void fillUsersList(File file){
		usersList.clear();
		usersTagList.clear();
		try {
			InputStream inputStream = new FileInputStream(file);
			if ( inputStream != null ) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

				String receiveString = "";
				int index ;

				String line = bufferedReader.readLine();
				// BufferedReader.readLine treats a lone '\r' as a line end, so the '\r' separators
				// written by writeUsersList read back as lines.
				last_user = Integer.decode(line);
				while ( (receiveString = bufferedReader.readLine()) != null ) {
					// Splits at the first underscore: the tag comes before it and the name is
					// everything after.
					index = receiveString.indexOf("_");
					usersList.add(receiveString.substring(index + 1));
					usersTagList.add(Integer.decode(receiveString.substring(0, index)));
				}
				inputStream.close();
			}
		}
		catch (FileNotFoundException e) {
			Log.e("login activity", "File not found: " + e.toString());
		} catch (IOException e) {
			Log.e("login activity", "Can not read file: " + e.toString());
		}
	}

	/**
	 * Lists every participant with colored initials and a delete icon; the dialog cannot be
	 * cancelled, only closed with OK or replaced by the add or delete flows.
	 */
	public void displayUsersDialog() {
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_users);
		dialog.setCancelable(false);

		titleButton = dialog.findViewById(R.id.title_button);
		titleButton.setText(R.string.participants);
		titleButton.setTypeface(font);
		titleButton.setEnabled(false);

		okButton = dialog.findViewById(R.id.dialogButtonOk);
		okButton.setTypeface(font);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On a first run, closing the list opens the tutorial.
				first_time = PreferenceManager.getDefaultSharedPreferences(getBaseContext())
						.getBoolean("first_time", true);
				if (first_time) {
					dialog.dismiss();

					showFlipper();
				} else {
					dialog.dismiss();
				}
			}
		});

		newButton = dialog.findViewById(R.id.dialogButtonDefault);
		newButton.setTypeface(font);
		newButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dont_animate = true;
				dialog.dismiss();
				displayNewUserPopup();
			}
		});

		dynamiclayoutUsers = dialog.findViewById(R.id.dynamicUsers);
		dynamiclayoutUsers.removeAllViews();

		for (int i = 0; i < usersList.size(); i++) {
			RelativeLayout line = new RelativeLayout(this);
			RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			line.setLayoutParams(llp);
			line.setGravity(Gravity.CENTER_HORIZONTAL);

			userButton = new Button(this);
			// Initials use the "on" color for the participant's tag.
			userButton.setBackgroundResource(selectBackground(usersTagList.get(i),true));
			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp2.addRule(RelativeLayout.ALIGN_LEFT);
			lp2.addRule(RelativeLayout.CENTER_VERTICAL);
			userButton.setLayoutParams(lp2);
			// Tag and id hold the list position, which the delete listener uses as an index.
			userButton.setTag(i);
			userButton.setId(i);
			userButton.setTypeface(font);
			userButton.setText(findCaps(usersList.get(i)));
			userButton.setTextColor(Color.WHITE);

			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) userButton.getLayoutParams();
			params.height = (int)(width / 7f);
			params.width = params.height;
			params.leftMargin = 20;
			params.topMargin = 20;
			userButton.setLayoutParams(params);

			line.addView(userButton);

			deleteButton = new ImageButton(this);
			deleteButton.setImageResource(R.drawable.delete_grey);
			RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp3.addRule(RelativeLayout.CENTER_VERTICAL);
			deleteButton.setLayoutParams(lp3);
			deleteButton.setOnClickListener(deleteUserClickListener);
			deleteButton.setBackgroundColor(Color.TRANSPARENT);
			deleteButton.setTag(i);
			deleteButton.setId(i);

			ViewGroup.MarginLayoutParams params2 = (ViewGroup.MarginLayoutParams) deleteButton.getLayoutParams();
			params2.height = (int)(width / 9f);
			params2.width = params2.height;
			deleteButton.setLayoutParams(params2);
			deleteButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

			line.addView(deleteButton);

			TextView tv = new TextView(this);
			tv.setText(usersList.get(i));
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			lp.addRule(RelativeLayout.ALIGN_LEFT);
			tv.setLayoutParams(lp);
			tv.setTypeface(font);

			ViewGroup.MarginLayoutParams params3 = (ViewGroup.MarginLayoutParams) tv.getLayoutParams();
			// The name sits right of the initials: button width + left margin + 30 px, e.g. 154 +
			// 20 + 30 = 204 px at 1080 px width.
			params3.leftMargin = (params.width + params.leftMargin + 30);
			params3.rightMargin = params2.width + params2.rightMargin;

			line.addView(tv);
			dynamiclayoutUsers.addView(line);
		}

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				dont_animate = true;
			}
		});
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		dialog.show();
	}

	/**
	 * Takes the first character and the first letter or digit after a space, at most two, e.g.
	 * "ANNA MARIA" → "AM"; the string must not be empty, since charAt(0) is read first.
	 */
	private String findCaps(String s){
		StringBuilder caps = new StringBuilder();
		caps.append(s.charAt(0));
		// Stopping one short of the end keeps charAt(i + 1) in range when the name ends with a
		// space.
		for (int i=1;i<s.length()-1;i++){
			if(s.charAt(i) == ' ' && Character.isLetterOrDigit(s.charAt(i+1))){
				caps.append(s.charAt(i+1));
			}
			if(caps.length() == 2)
				break;
		}
		return caps.toString();
	}

	/**
	 * Note dialog: the title is upper-cased and filtered; the note is saved when the dialog closes
	 * by any route, not only by OK.
	 */
	public void insertNewNote(){

		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_insert_note);

		Button textButton = dialog.findViewById(R.id.text_button);
		textButton.setTypeface(font);


		Button dialogButton = dialog.findViewById(R.id.dialogButtonOK);
		dialogButton.setTypeface(font);

		Button shareButton = dialog.findViewById(R.id.dialogButtonSHARE);
		shareButton.setTypeface(font);
		shareButton.setVisibility(View.GONE);

		inputTitle = dialog.findViewById(R.id.title);
		inputTitle.setFilters(new InputFilter[] {new InputFilter.AllCaps(), inputFilter});
		inputTitle.setTypeface(font);


		inputText = dialog.findViewById(R.id.custom_text);
		inputText.setTypeface(font);

		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dont_animate = true;
				dialog.dismiss(); //dismiss popup

			}
		});

		// Saves only if the title or the text has content.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {

				if(!inputTitle.getText().toString().isEmpty() || ! inputText.getText().toString().isEmpty()) {
					//save the note in session folder
					saveNote(inputText.getText().toString(), inputTitle.getText().toString());
				}
				dont_animate = true;
			}
		});



		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		dialog.getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();

	}

	/**
	 * Writes the note as "<current time in ms>_<title>.txt" in the session folder, with the
	 * localized untitled name when the title is blank, and returns that file name.
	 */
	private String saveNote(String content, String title) {
		String t = title;
		if(title.isEmpty())
			t = getString(R.string.untitled);

		String fileName = Long.toString(Calendar.getInstance().getTimeInMillis()) + "_" + t + ".txt";
		File file = new File(filePathString,fileName );

		writeText(file,content );

		return fileName;
	}


	private View.OnClickListener deleteUserClickListener = new View.OnClickListener() {
		public void onClick(View paramView) {
				// The tag is the row's list position, so the same index removes the name and its
				// tag; the list is then rewritten and the dialog rebuilt so positions match again.
				int selected_item = (int) paramView.getTag();
				usersList.remove(selected_item);
				usersTagList.remove(selected_item);
				writeUsersList();
				dont_animate = true;
				dialog.dismiss();
				displayUsersDialog();

		}
	};

	/**
	 * Asks for a participant name; after OK the participants dialog is rebuilt to show any
	 * addition.
	 */
	public void displayNewUserPopup(){

		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_insert_text);
		dialog.setCancelable(false);

		Button textButton = dialog.findViewById(R.id.text_button);
		textButton.setTypeface(font);


		Button dialogButton = dialog.findViewById(R.id.dialogButtonOK);
		dialogButton.setTypeface(font);

		input = dialog.findViewById(R.id.track_name);
		input.setFilters(new InputFilter[] {new InputFilter.AllCaps(), inputFilter});
		input.setTypeface(font);
		input.setHint(getString(R.string.participant_name));

		addParticipantButton  = dialog.findViewById(R.id.text_button);
		addParticipantButton.setText(getString(R.string.add_new_user));
		addParticipantButton.setTypeface(font);

		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A blank name adds nobody.
				if (input.getText().toString().isEmpty()) {
					//nothing written
				} else {
					addUser(input.getText().toString());
				}

				dont_animate = true;
				dialog.dismiss(); //dismiss popup
				displayUsersDialog();
			}
		});

		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		dialog.getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();

	}

	/**
	 * Returns the largest element, or 0 for an empty list or one with no positive value.
	 */
	public int findMax (ArrayList<Integer> list){
		int max = 0;
		for(int i=0;i<list.size();i++){
			if(list.get(i) > max){
				max = list.get(i);
			}
		}
		return max;
	}
	
	/**
	 * Overwrites the file with the text in the platform default charset; any failure is only
	 * printed, and the caller is not told.
	 */
	public void writeText(File file, String text){
		FileOutputStream stream = null;
		try {
			stream =  new FileOutputStream(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try{
			try{
				stream.write(text.getBytes());
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		finally{
			try{
				stream.close();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	
	
	/**
	 * Stops and releases the microphone and closes the session stream; an exception skips the
	 * remaining steps in the try, but the notification is always removed.
	 */
	public void closeAudioFiles(){
		
		//CLOSE AUDIOFILE WRITING
		try {
			audioRecord.stop();
			audioRecord.release();
			dos.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		iconOff();
	}

	/**
	 * Closes the current standard recording: appends the stop slot, then asks for a name and
	 * participants; the file is renamed when this dialog closes.
	 */
	public void stopRecordingStd(){
		ind_stop_std_temp = Arrays.copyOf(ind_stop_std,ind_stop_std.length + 1);
		ind_stop_std_temp[ind_stop_std_temp.length-1] = ind_wave_current ;
		ind_stop_std = ind_stop_std_temp;

		stop_time_std = Calendar.getInstance().getTimeInMillis();
		buttonRec.setBackgroundResource(R.drawable.mic_off);
		isRecordingStd = false;
		nameSet = false ;

		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_insert_text);


		Button textButton = dialog.findViewById(R.id.text_button);
		textButton.setTypeface(font);

		// Length shown in seconds under a minute, otherwise rounded minutes, as in displayPopup.
		int lenght_snip = (int)((stop_time_std - start_time_std)/1000);
		if(lenght_snip < 60)
			textButton.setText(str(R.string.you_saved_the_last) + " " + lenght_snip + " " + str(R.string.seconds) + "\n" + str(R.string.insert_title) );
		else
			textButton.setText(str(R.string.you_saved_the_last) + " " + Math.round(lenght_snip/60f) + " " + str(R.string.minutes) + "\n" + str(R.string.insert_title) );



		Button dialogButton = dialog.findViewById(R.id.dialogButtonOK);
		dialogButton.setTypeface(font);

		input = dialog.findViewById(R.id.track_name);
		input.setFilters(new InputFilter[] {new InputFilter.AllCaps(), inputFilter});
		input.setTypeface(font);

		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nameStd = input.getText().toString();
				if (nameStd.isEmpty()) {
					nameStd = str(R.string.untitled);
				}

				nameSet = true;
				dialog.dismiss(); //dismiss popup
				dont_animate = true;
			}
		});

		// Dismissal by any route sets a name, records the tags and renames the take;
		// fillUsersCutList must run first because renameFile takes its last entry.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(!nameSet) {
					nameStd = input.getText().toString();
					if (nameStd.isEmpty()) {
						nameStd = str(R.string.untitled);
					}
				}
				dont_animate = true;
				fillUsersCutList();
				renameFile();
			}
		});

		fillUsersButtons();

		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		dialog.getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();

	}
	/**
	 * Closes a standard recording without a dialog, named untitled and with no tags, for use just
	 * before leaving.
	 */
	public void stopRecordingStd_recovery(){
		ind_stop_std_temp = Arrays.copyOf(ind_stop_std,ind_stop_std.length + 1);
		ind_stop_std_temp[ind_stop_std_temp.length-1] = ind_wave_current ;
		ind_stop_std = ind_stop_std_temp;

		stop_time_std = Calendar.getInstance().getTimeInMillis();
		buttonRec.setBackgroundResource(R.drawable.mic_off);
		isRecordingStd = false;
		nameStd = str(R.string.untitled);
		activeUsersList.clear();
		fillUsersCutList();
		renameFile();

	}
	/**
	 * Builds the tag-toggle grid in the current dialog, six buttons per row; each press flips that
	 * participant's tag in or out of activeUsersList.
	 */
	private void fillUsersButtons() {
		dynamiclayout = dialog.findViewById(R.id.users);
		dynamiclayout.removeAllViews();

		line = new LinearLayout(this);

		lineContainer = new LinearLayout(this);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lineContainer.setLayoutParams(llp);
		lineContainer.setGravity(Gravity.CENTER_HORIZONTAL);
		lineContainer.setOrientation(LinearLayout.VERTICAL);

		int max_users_per_line = 6;
		int margin = 5;
		// Button side is three quarters of the width split six ways minus both margins, e.g. 0.75
		// × 1080 / 6 − 10 = 125 px.
		float button_size = (0.75f*width)/max_users_per_line - 2*margin;

		activeUsersList.clear();

		// One row is created per participant, but buttons fill only the rows needed; e.g. 8
		// participants put 6 buttons in row 0 and 2 in row 1.
		for (int j=0; j < usersList.size(); j ++) {
			line = new LinearLayout(this);

			LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			line.setLayoutParams(llp2);
			line.setGravity(Gravity.CENTER_HORIZONTAL);
			line.setOrientation(LinearLayout.HORIZONTAL);

			for(int i=0;i<max_users_per_line;i++){
				if(j*max_users_per_line + i < usersList.size()) {

					int tag = i + j * max_users_per_line;
					userButton = new Button(this);
					userButton.setBackgroundResource(selectBackground(usersTagList.get(tag), false));
					// The view id is the participant's tag, which the click listener stores in
					// activeUsersList.
					userButton.setId(usersTagList.get(tag));
					userButton.setTypeface(font);

					userButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, button_size / 4);
					userButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (activeUsersList.contains(v.getId())) {
								activeUsersList.remove(activeUsersList.indexOf(v.getId()));
								v.setBackgroundResource(selectBackground(v.getId(), false));
							} else {
								activeUsersList.add(v.getId());
								v.setBackgroundResource(selectBackground(v.getId(), true));
							}
						}
					});
					userButton.setText(findCaps(usersList.get(j * max_users_per_line + i)));

					LinearLayout.LayoutParams llp3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					llp3.setMargins(margin, margin, margin, 20);
					llp3.height = (int) button_size;
					llp3.width = llp3.height;
					userButton.setLayoutParams(llp3);
					line.addView(userButton);
				}
			}
			lineContainer.addView(line);
		}
		dynamiclayout.addView(lineContainer);
	}

	private void renameFile() {
		// Standard snippets use the same "_"-separated fields as the cut snippets. The last
		// usersCutList entry is used, so fillUsersCutList must run before this, as in both
		// callers. It is taken off the list, which TrimAudio reads in step with the pins.
		sectionFileName = Long.toString(stop_time_std) + "_" + Long.toString(stop_time_std - start_time_std) + "_" + nameStd + "_" +
				Integer.toString(frequency) + "_" + usersCutList.remove(usersCutList.size() - 1);
		newPath = new File(filePathString, sectionFileName + ".pcm");
		try {
			dosStd.close();		//writes its last samples, still in the stream's buffer
		} catch (IOException e) {e.printStackTrace();}
		recordingFileStd.renameTo(newPath);
	}

	//ask the username to keep the track length
	public void displayPopup(int lenght_snip){
		// Naming popup shared by cuts and the kept full track; it appends exactly one name to
		// nameList however it closes.
		nameSet = false ;

		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_insert_text);
		
		Button textButton = dialog.findViewById(R.id.text_button);
		textButton.setTypeface(font);

		// E.g. 30 shows "30 seconds"; 90 shows round(1.5) = 2 minutes.
		if(lenght_snip < 60)
			textButton.setText(str(R.string.you_saved_the_last) + " " + lenght_snip + " " + str(R.string.seconds) + "\n" + str(R.string.insert_title) );
		else
			textButton.setText(str(R.string.you_saved_the_last) + " " + Math.round(lenght_snip/60f) + " " + str(R.string.minutes) + "\n" + str(R.string.insert_title) );

		
		Button dialogButton = dialog.findViewById(R.id.dialogButtonOK);
		dialogButton.setTypeface(font);

		input = dialog.findViewById(R.id.track_name);
		input.setFilters(new InputFilter[] {new InputFilter.AllCaps(), inputFilter});
		input.setTypeface(font);
		input.requestFocus();

		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (input.getText().toString().isEmpty()) {
					nameList.add(str(R.string.untitled));
				} else {
					nameList.add(input.getText().toString());
				}
				nameSet = true;

				dialog.dismiss(); //dismiss popup
				dont_animate = true;
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (!nameSet) {
					if (input.getText().toString().isEmpty()) {
						nameList.add(str(R.string.untitled));
					} else {
						nameList.add(input.getText().toString());
					}
				}
				// Pairs the selected participants with this snippet, keeping usersCutList in step
				// with nameList.
				fillUsersCutList();
				// For the full-track popup, conversion starts only now, after its name and tags
				// are the last list entries, which TrimAudio.onPostExecute reads.
				if(keep_full_track)
					convertTracks();
			}
		});

		fillUsersButtons();

		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		dialog.getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();

	}

	public static boolean risposto_popup;
	public static boolean conversione_finita;

	/**
	 * Maps a tag onto one of six color drawables through (tag + 5) % 6, so tag 1 gets set 0, tag 6
	 * set 5 and tag 7 wraps back to set 0; a negative remainder falls to default and returns 0.
	 */
	int selectBackground( int tag, boolean active){
		switch((tag + 5) % 6){
			case 0:
				if(active)
					return R.drawable.user_on_0;
				else
					return R.drawable.user_off_0;
			case 1:
				if(active)
					return R.drawable.user_on_1;
				else
					return R.drawable.user_off_1;
			case 2:
				if(active)
					return R.drawable.user_on_2;
				else
					return R.drawable.user_off_2;
			case 3:
				if(active)
					return R.drawable.user_on_3;
				else
					return R.drawable.user_off_3;
			case 4:
				if(active)
					return R.drawable.user_on_4;
				else
					return R.drawable.user_off_4;
			case 5:
				if(active)
					return R.drawable.user_on_5;
				else
					return R.drawable.user_off_5;
			default:
				return 0;
		}
	}

	//CUT OUT THE MARKED SNIPPETS FROM THE RECORDING
	private class TrimAudio extends AsyncTask<Void, Integer, Void> {
		// each snippet's own stream: the outer dos is the whole recording's, which
		// closeAudioFiles closes on the main thread
		private DataOutputStream dos;

		/**
		 * Copies each marked range out of the session file: for cut k the byte range is derived
		 * from pin[k] and pin_length[k], and the file is named from nameList[k] and
		 * usersCutList[k].
		 */
		protected Void doInBackground(Void... v) {

			try {
				// Opened read-only; the recording task has stopped writing by now, since
				// isRecording was cleared first.
				raf =  new RandomAccessFile(recordingFile, "r");
				inputFormat = new SimpleDateFormat("MMM dd - HH:mm");
			} catch (Exception e) {Log.e("audio",e.toString());}

			//CUT THE RECORDING IN PARTS
			for(int k=0;k<pin.length;k++){
				// A cut longer than the time recorded so far starts at 0; e.g. a 30 s cut 10 s in
				// becomes 0 to 10 s with duration 10000 ms.
				seek_value = pin[k] - pin_length[k];
				stop_value = pin[k];
				if(seek_value<0)
					seek_value=0;
				// Milliseconds become sample counts and then byte offsets at 2 bytes per sample;
				// e.g. 60000 ms at 44100 Hz → 2,646,000 samples → byte 5,292,000.
				start_point = (int) ((float)seek_value/1000*frequency)*2;
				end_point = (int) ((float)stop_value/1000*frequency)*2;
				try {
					raf.seek(0);
					raf.skipBytes(start_point);
				} catch (IOException e) {e.printStackTrace();
				}
				// Fields are end wall-clock ms, duration ms, name, sample rate and participant
				// tags, joined by '_'.
				sectionFileName = Long.toString(date_start.getTime() + pin[k]) + "_" + Long.toString(stop_value - seek_value) + "_" + nameList.get(k) + "_" +
						Integer.toString(frequency) + "_" + usersCutList.get(k);

				sectionFile = new File(filePathString,sectionFileName + ".pcm");

				try {
					dos = new DataOutputStream( new BufferedOutputStream(new FileOutputStream(sectionFile)));
				} catch (FileNotFoundException e) {e.printStackTrace();
				}
				// The range is copied in maxSize chunks plus one remainder; e.g. 2,646,000 bytes →
				// 52 full chunks and a final 46,000 bytes.
				bufferBig = new byte [maxSize];
				// Sized to the remainder so the last read stops exactly at end_point.
				bufferShort = new byte [(end_point-start_point)%maxSize];

				try {
					// Full chunks are copied while more than one chunk is left, leaving exactly
					// the remainder for bufferShort.
					while(end_point - raf.getFilePointer() > maxSize){
						raf.read(bufferBig);
						dos.write(bufferBig);
					}
				} catch (IOException e) {e.printStackTrace();}

				try {			//save last bytes
					raf.read(bufferShort);
					dos.write(bufferShort);
					dos.close();
				} catch (IOException e) {e.printStackTrace();}

			}
			try {
				raf.close();
			} catch (Exception e) {e.printStackTrace();}
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {}

		/**
		 * Runs on the main thread after all cuts are written: keeps the full file under a
		 * snippet-style name or deletes it, then leaves.
		 */
		protected void onPostExecute(Void result) {

			if(keep_full_track){
				// The full track uses the last name and tag entries, appended by its popup just
				// before conversion started.
				sectionFileName = Long.toString(time_stop) + "_" + Long.toString( time_stop - time_start) + "_" + nameList.get(nameList.size() - 1) + "_" +
						Integer.toString(frequency) + "_" + usersCutList.get(usersCutList.size() - 1);
				newPath = new File(filePathString, sectionFileName + ".pcm");
				recordingFile.renameTo(newPath);
			} else {
				//try to delete it
				try {
					recordingFile.delete();
				} catch (Exception e){}
			}
			
			// STOP leads to the tracks screen; back or leaving without STOP just finishes.
			if(stop_listening_pressed)		//actually user pressed STOP
				goToTracks();
			else
				closeActivity();

		}
		
	}
	
	/**
	 * Stream into the standard-recording temp file, opened in standardRec and closed in
	 * renameFile.
	 */
	private DataOutputStream dosStd;

	//THIS IS ACTUALLY RECORDING
	private class RecordAudio extends AsyncTask<Void, Integer, Void> {
		
		/**
		 * Reads the microphone until isRecording is cleared; for each read it writes the samples
		 * and, every intervalTime seconds, pushes a smoothed peak into the wave array.
		 */
		protected Void doInBackground(Void... params) {
			isRecording = true;
			try {
				//CREATE AUDIORECORD
				dos = new DataOutputStream( new BufferedOutputStream(new FileOutputStream(recordingFile)));
				// The local bufferSize and buffer_time_unit hide the fields of the same name.
				int bufferSize = AudioRecord.getMinBufferSize( frequency, channelConfiguration, audioEncoding);
				float buffer_time_unit = 1f / frequency *bufferSize;

				audioRecord= new AudioRecord(MediaRecorder.AudioSource.MIC,frequency,channelConfiguration,
						audioEncoding,bufferSize);
				short[] buffer = new short[bufferSize];

				audioRecord.startRecording();

				int bufferReadResult;
				int i;
				float record_time=  0;
				long time_before;
				long time_now;
				// The first points go into the last slot, so the newest value is always at the
				// right edge.
				ind_wave_current = wave_points -1;	//wave index
				float last_point_time = 0;
				int k,j,k_max;
				intervalTime = wave_time/wave_points;	//in seconds(!)

				// Peak carried across reads until the next wave point is emitted.
				float max_punto=0;
				time_before = Calendar.getInstance().getTimeInMillis();

				int progress = 0;
				
				while(isRecording){

					bufferReadResult = audioRecord.read(buffer, 0, bufferSize);

					//---------------CREATE WAVE ARRAY TO DRAW WAVE-------------------------------------------------------
					max_value = 0;
					// Only positive sample values raise the peak.
					for ( int value: buffer) {
                        if ( value > max_value) {
                        	max_value = value;
                        }
                    }
                	if(max_value > max_punto){
                		max_punto = max_value;
                	}                	
                	time_now = Calendar.getInstance().getTimeInMillis();
                	// Elapsed time comes from the wall clock, not from sample counts.
                	record_time += (time_now - time_before)/1000F ;
                	time_before = time_now;
                	// Example of the filter: old 1000 and peak 5000 give 0.7769 × 5000 + 0.2231 ×
                	// 1000 ≈ 4107.6.
                	if((record_time) >= intervalTime + last_point_time){
                		
                		//low pass filter
                		wave_point = b_30*max_punto + a_30*wave_old;
                		
                		// Number of whole slots elapsed since the last point; more than one when a
                		// read took longer than a slot.
                		k_max = (int) Math.floor((record_time - last_point_time)/ intervalTime);
                		for(k=0;k<k_max;k++){
                			// Once the array is full, every older value moves left by one and all
                			// marker indices drop by one so highlights stay on their audio.
                			if(ind_wave_current < wave_points -1){
                        		ind_wave_current ++;
                    		} else {
                    			System.arraycopy(wave,1,wave,0,wave_points-1);
                    			synchronized (RecordActivity.this) {	//cut() swaps these arrays on the main thread
                    			for(j=0;j<ind_start.length;j++){
                    				ind_stop[j] = ind_stop[j] - 1;
                    				ind_start[j] = ind_start[j] - 1;
                    			}
                				for(j=0;j<ind_start_std.length;j++){
                    				ind_start_std[j] = ind_start_std[j] - 1;
                    			}
                				for(j=0;j<ind_stop_std.length;j++){
                    				ind_stop_std[j] = ind_stop_std[j] - 1;
                    			}
                    			}
                    		}
                			// Missed slots are filled on a straight line from the old value to the
                			// new one; with k_max 2 they get the midpoint and then the new value.
                			wave[ind_wave_current] = wave_old + ((float)k+1)/k_max * (wave_point - wave_old);
                		}
                		
                		wave_old = wave_point;
            			last_point_time = record_time;
            			max_punto = 0; 
            			// The new slot has just moved the wave, so the smooth scroll offset
            			// restarts.
            			shift = 0;
            			
                		//end wave array creation
                	}

					//write buffer to a temporary PCM file
						for (i=0; i<bufferReadResult; i++) {
							// DataOutputStream.writeShort writes the high byte first, so the PCM
							// files hold big-endian 16-bit samples.
							dos.writeShort(buffer[i]);
							if(isRecordingStd)
								dosStd.writeShort(buffer[i]);
						}

					publishProgress(progress);
					progress++;
					
				}//END WHILE
			
			} catch (Throwable t) {
				Log.e("AudioRecord","Recording Failed");
			}
			return null;
		}
		
		protected void onProgressUpdate(Integer...progress ) {
		}

		/**
		 * Runs on the main thread after the loop ends, whether it was stopped or failed.
		 */
		protected void onPostExecute(Void result) {
			closeAudioFiles();
			if(isRecording) {		//the loop ended on a failure, not by convertTracks or closeActivity
				Toast.makeText(getApplicationContext(),getString(R.string.error_recording),Toast.LENGTH_LONG).show();
				closeActivity();
			}
		}
		
		protected void OnCancelled(){
			closeAudioFiles();
		}

	}
	
	/**
	 * Restarts the drawing loop, with only one copy of the runnable queued.
	 */
	public void startAnimation() {
		surfaceView.isItOk = true;
		handler.removeCallbacks(runnable);
		handler.post(runnable);

		Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.pulse);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation arg0) {

				// end animation
				if (!night_mode) {
					Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.pulse);
					anim.setAnimationListener(this);
				}
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationStart(Animation arg0) {
			}
		});
	}

	/**
	 * Night mode: full-screen immersive black view with all controls hidden and disabled; the
	 * drawing loop stops reposting once night_mode is set, and taps on fullView mark cuts.
	 */
	public void goNightMode(View view) {
		mDecorView = getWindow().getDecorView();
		mDecorView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				// Set the content to appear under the system bars so that the
				// content doesn't resize when the system bars hide and show.
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
				| View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		fullView.setBackgroundColor(Color.BLACK);
		button1.setEnabled(false);
		button2.setEnabled(false);
		button3.setEnabled(false);
		stopButton.setEnabled(false);
		headerButton.setEnabled(false);
		headerButtonEmpty.setEnabled(false);
		nightButtonEmpty.setEnabled(false);
		nightButton.setEnabled(false);
		fakeStatusBar.setEnabled(false);
		surfaceView.setVisibility(View.INVISIBLE);
		button1.setVisibility(View.INVISIBLE);
		button2.setVisibility(View.INVISIBLE);
		button3.setVisibility(View.INVISIBLE);
		buttonRec.setVisibility(View.INVISIBLE);
		stopButton.setVisibility(View.INVISIBLE);
		headerButton.setVisibility(View.INVISIBLE);
		headerButtonEmpty.setVisibility(View.INVISIBLE);
		headerButtonInfo.setVisibility(View.INVISIBLE);
		nightButtonEmpty.setVisibility(View.INVISIBLE);
		nightButtonInfo.setVisibility(View.INVISIBLE);
		nightButton.setVisibility(View.INVISIBLE);
		fakeStatusBar.setVisibility(View.INVISIBLE);
		buttonNote.setVisibility(View.INVISIBLE);
		buttonUsers.setVisibility(View.INVISIBLE);
		timer.setVisibility(View.INVISIBLE);
		night_mode = true;

		// Shows the night tutorial on its first use.
		showFlipper();
	}
	/**
	 * Restores system bars, controls and the white background, then restarts drawing through
	 * startAnimation.
	 */
	protected void goDayMode() {
		mDecorView = getWindow().getDecorView();
		mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		night_mode = false;
		button1.setEnabled(true);
		button2.setEnabled(true);
		button3.setEnabled(true);
		buttonRec.setEnabled(true);
		stopButton.setEnabled(true);
		nightButton.setEnabled(true);

		surfaceView.setVisibility(View.VISIBLE);
		button1.setVisibility(View.VISIBLE);
		button2.setVisibility(View.VISIBLE);
		button3.setVisibility(View.VISIBLE);
		buttonRec.setVisibility(View.VISIBLE);
		stopButton.setVisibility(View.VISIBLE);
		stopButton.requestLayout();
		headerButton.setVisibility(View.VISIBLE);
		headerButtonEmpty.setVisibility(View.VISIBLE);
		headerButtonInfo.setVisibility(View.VISIBLE);
		nightButtonEmpty.setVisibility(View.VISIBLE);
		nightButtonInfo.setVisibility(View.VISIBLE);
		nightButton.setVisibility(View.VISIBLE);
		fakeStatusBar.setVisibility(View.VISIBLE);
		buttonNote.setVisibility(View.VISIBLE);
		buttonUsers.setVisibility(View.VISIBLE);
		timer.setVisibility(View.VISIBLE);
		fullView.setBackgroundColor(Color.WHITE);
		startAnimation();
	}

	private void setUpNotifications() {
		// Notification channels exist only from API 26; older versions post without one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.app_name);
			String description = getString(R.string.app_name) + str(R.string.is_listening);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
			channel.setDescription(description);
			// Register the channel with the system. You can't change the importance
			// or other notification behaviors after this.
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * Posts an ongoing notification with id 0 while recording; tapping it opens this activity.
	 */
	private void iconOn(){
		Intent intent = new Intent(getApplicationContext(),RecordActivity.class);
		PendingIntent pending = PendingIntent.getActivity(getApplicationContext(),0,intent,0);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder = new Notification.Builder(getApplicationContext(), CHANNEL_ID);
		} else {
			builder = new Notification.Builder(getApplicationContext());
		}
		builder.setContentTitle(str(R.string.app_name));
		builder.setContentText(str(R.string.app_name)+ " " + str(R.string.is_listening));
		builder.setNumber(101);
		builder.setContentIntent(pending);
		builder.setSmallIcon(R.drawable.mic);
		builder.setAutoCancel(false);
		builder.setPriority(Notification.PRIORITY_DEFAULT);
		// Ongoing and not auto-cancelled, so it stays until iconOff cancels id 0.
		builder.setOngoing(true);
		Notification notification = builder.build();
		notificationManger = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManger.notify(0,notification);
	}

	private void iconOff(){
		notificationManger.cancel(0);
	}
	
	/**
	 * Scales by powers of 1024 and formats with up to one decimal, e.g. 1536 → log base 1024 ≈
	 * 1.06 → 1 → "1.5 kB"; sizes of 0 or less give "0".
	 */
	public static String readableFileSize(long size) {
		String s="";
		if(size <= 0) {s = "0";}
		String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
		int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
		if(size>0 )s = new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
		return s;
	}
	
	/**
	 * Shortcut for a string resource in the current locale.
	 */
	public String str(int res_id){
		return this.getResources().getString(res_id);
	}
	/**
	 * Filter that drops every character that is not a letter, digit or space, so typed names
	 * cannot contain the '_' that separates file-name fields.
	 */
	private void setCharFilter() {
		inputFilter = new InputFilter() {
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder sb = new StringBuilder(end - start);
        boolean keepOriginal = true;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (isCharAllowed(c))
                sb.append(c);
            else
                keepOriginal = false;
        }
        // Returning null accepts the input unchanged; otherwise the filtered text replaces it,
        // e.g. "AB_1" becomes "AB1".
        if (keepOriginal)
            return null;
        else {
            // Spans are copied so styled input keeps its styling after filtering.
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
		/**
		 * Clearing isItOk stops the draw runnable from reposting while the activity is not
		 * visible; onResume turns it back on.
		 */
		@Override
		public void onStop() {
			super.onStop();
			surfaceView.isItOk = false;
		}
	

}
