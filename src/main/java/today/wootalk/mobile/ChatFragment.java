/*
 * Runs the chat screen. It switches between the start controls and the input bar according to the
 * stored "chat_state" preference: startChat writes 1, leaveChat writes 0, and text, image, audio
 * and the media menu all require 2 and no send block. Outgoing text, image and voice messages go
 * into ChatAdapter first and are then handed to the host activity's listener or to the upload
 * services. One receiver is registered for many local broadcast actions in onCreateView and
 * unregistered in onDestroy. A recording runs from startRecording through prepareRecorder to
 * stopRecording and finishAudio. The chooser type and path survive recreation so that
 * onActivityResult can rebuild the image chooser.
 */
package today.wootalk.mobile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.pavlospt.CircleView;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;

import today.wootalk.common.Analytics;
import today.wootalk.common.AppHelper;
import today.wootalk.common.Dimensions;
import today.wootalk.common.Logger;
import today.wootalk.models.MessageModel;

public class ChatFragment extends Fragment implements TextWatcher, View.OnClickListener, ImageChooserListener {
	/**
	 * Host activity, cast in onAttach. Connecting, sending, typing notices and disconnecting all
	 * go through it.
	 */
	OnChatFragmentInteractionListener listener;
	private ImageChooserManager mediaChooser;
	/**
	 * Request code of the last chooser opened, 291 for the gallery or 294 for the camera. It is
	 * saved across recreation so initMediaChooser can rebuild the chooser with the same code.
	 */
	private int chooserType;
	/**
	 * Value returned by ImageChooserManager.choose(). It is passed to reinitialize when the
	 * chooser is rebuilt after recreation.
	 */
	private String mediaPath;
	/**
	 * Non-null only from prepareRecorder until releaseRecorder, which is also called from
	 * finishAudio and onPause.
	 */
	private MediaRecorder recorder;
	/**
	 * Bound to the main looper, so the typing timeout and the delayed audio finish run on the UI
	 * thread.
	 */
	private Handler handler;
	private Timer recordTimer;
	RecyclerView messageList;
	ScrollingLinearLayoutManager layoutManager;
	ChatAdapter adapter;
	private LinearLayout initialControl;
	LinearLayout inputBar;
	private TextView connectionState;
	ProgressBar loadingProgress;
	EditText inputBox;
	TextView newMessageHint;
	private RelativeLayout voiceInputLayout;
	CircleView recordButton;
	TextView recordTime;
	/**
	 * Path of the file being recorded. finishAudio takes it and sets it to null, so a second
	 * finish for the same recording returns early.
	 */
	private String audioPath;
	long touchDownTime;
	float touchDownX;
	float touchDownY;
	int scrollState;
	Rect recordButtonRect;
	/**
	 * While true, onTextChanged neither sends a typing notice nor schedules typingTimeout again.
	 */
	boolean textChangeSent = false;
	public boolean loadingMore = false;
	/**
	 * Set by startChat when no session cookie is stored yet; cleared by hideConnectionState.
	 */
	boolean waitingForSession = false;
	/**
	 * Cleared by showConnecting and showConnectionError. The send button does nothing while it is
	 * false.
	 */
	boolean connected = false;
	/**
	 * When true, text, image, audio and the media menu are all refused. resetChatUi sets it back
	 * to false.
	 */
	boolean sendBlocked = false;

	/**
	 * Set to 0 by resetRecordView and startRecording. stopRecording reads it to decide between
	 * sending and discarding.
	 */
	int recordSeconds = 0;

	private BroadcastReceiver chatReceiver = new ChatBroadcastReceiver(this);
	/**
	 * Posted 3000 ms after the first keystroke that sets textChangeSent.
	 */
	private Runnable typingTimeout = new ResetSendingFlagRunnable(this);

	@Override
	public void onSaveInstanceState(Bundle state) {
		// These keys must match those read back in onCreate(Bundle); the restored values let
		// initMediaChooser rebuild the chooser if the picker result arrives after the fragment was
		// recreated.
		state.putInt("chooser_type", chooserType);
		state.putString("media_path", mediaPath);

		super.onSaveInstanceState(state);
	}

	/**
	 * The handler is created before any state is restored. Only keys present in the bundle are
	 * read, so a missing key leaves chooserType at 0 and mediaPath at null.
	 */
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		setHasOptionsMenu(false);
		handler = new Handler(Looper.getMainLooper());

		if (state != null) {
			if (state.containsKey("chooser_type")) {
				chooserType = state.getInt("chooser_type");
			}
			if (state.containsKey("media_path")) {
				mediaPath = state.getString("media_path");
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_chat, container, false);

		messageList = (RecyclerView) view.findViewById(R.id.message_list);
		inputBar = (LinearLayout) view.findViewById(R.id.input_bar);
		initialControl = (LinearLayout) view.findViewById(R.id.initial_control);
		connectionState = (TextView) view.findViewById(R.id.connection_state);
		loadingProgress = (ProgressBar) view.findViewById(R.id.loading_progressbar);
		newMessageHint = (TextView) view.findViewById(R.id.new_message_hint);
		voiceInputLayout = (RelativeLayout) view.findViewById(R.id.voice_input_layout);

		ImageView leaveButton = (ImageView) view.findViewById(R.id.leave_button);
		TextView leaveTextButton = (TextView) view.findViewById(R.id.leave_text_button);
		ImageView addButton = (ImageView) view.findViewById(R.id.add_button);
		Button sendButton = (Button) view.findViewById(R.id.send_button);
		Button startButton = (Button) view.findViewById(R.id.start_button);
		Button qnaButton = (Button) view.findViewById(R.id.qna_button);

		recordButton = (CircleView) view.findViewById(R.id.record_button);
		recordTime = (TextView) view.findViewById(R.id.record_time);

		layoutManager = new ScrollingLinearLayoutManager(getActivity());
		// With stackFromEnd, rows are laid out from the bottom, so a short conversation sits
		// against the input bar.
		layoutManager.setStackFromEnd(true);
		messageList.setItemAnimator(null);
		messageList.setLayoutManager(layoutManager);

		adapter = new ChatAdapter(getActivity());
		messageList.setAdapter(adapter);

		recordButton.setOnTouchListener(new RecordTouchListener(this));
		messageList.setOnTouchListener(new TapToHideKeyboardListener(this));
		messageList.addOnScrollListener(new ChatScrollListener(this));

		newMessageHint.setOnClickListener(this);
		startButton.setOnClickListener(this);
		qnaButton.setOnClickListener(this);
		leaveButton.setOnClickListener(this);
		leaveTextButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		addButton.setOnClickListener(this);

		inputBox = (EditText) view.findViewById(R.id.input_box);
		inputBox.addTextChangedListener(this);
		inputBox.setOnFocusChangeListener(new InputFocusListener(this));

		// A positive chat_state means a chat was started before the view was rebuilt. The input
		// bar and the progress bar are shown in place of the start controls, and onStart
		// reconnects.
		if (PreferenceHelper.getDefaultPreferences().getInt("chat_state", 0) > 0) {
			initialControl.setVisibility(View.GONE);
			inputBar.setVisibility(View.VISIBLE);
			loadingProgress.setVisibility(View.VISIBLE);
		} else {
			inputBar.setVisibility(View.GONE);
			initialControl.setVisibility(View.VISIBLE);
		}

		// Every action below goes to chatReceiver and is unregistered again in onDestroy(). The action
		// strings must match the broadcasters' strings exactly.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatReceiver, new IntentFilter("message_received"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatReceiver, new IntentFilter("message_list_received"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatReceiver, new IntentFilter("is_typing_state_received"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatReceiver, new IntentFilter("stop_typing_state_stopped"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatReceiver, new IntentFilter("request_more_messages"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatReceiver, new IntentFilter("servier_registration_done"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatReceiver, new IntentFilter("ws_reconnect_start"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatReceiver, new IntentFilter("ws_connection_error"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatReceiver, new IntentFilter("intent_other_last_read"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatReceiver, new IntentFilter("intent_chat_other_left"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatReceiver, new IntentFilter("intent_request_start_chat"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatReceiver, new IntentFilter("message_send_timeout"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatReceiver, new IntentFilter("message_send_failed_clicked"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatReceiver, new IntentFilter("on_network_connected"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatReceiver, new IntentFilter("on_network_disconnected"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatReceiver, new IntentFilter("intent_close_drawer"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatReceiver, new IntentFilter("intent_show_icon_dialog"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatReceiver, new IntentFilter("intent_use_key_word"));

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatReceiver, new IntentFilter("intent_request_send_image"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatReceiver, new IntentFilter("intent_request_take_photo"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatReceiver, new IntentFilter("intent_request_send_voice"));

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatReceiver, new IntentFilter("intent_show_preload_image"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatReceiver, new IntentFilter("intent_upload_progress"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatReceiver, new IntentFilter("intent_upload_image_failed"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatReceiver, new IntentFilter("intent_upload_image_success"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatReceiver, new IntentFilter("intent_upload_audio_failed"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatReceiver, new IntentFilter("intent_upload_audio_success"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatReceiver, new IntentFilter("intent_start_photo_view"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatReceiver, new IntentFilter("intent_message_send_retry"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatReceiver, new IntentFilter("intent_close_and_reconnect"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatReceiver, new IntentFilter("error_when_get_new_wsclient"));

		return view;
	}

	/**
	 * The hint replaces "0:00" only until the first recording, because startRecording stores
	 * user_know_record as true.
	 */
	final void showVoiceInput() {
		resetRecordView();
		if (!PreferenceHelper.getDefaultPreferences().getBoolean("user_know_record", false)) {
			recordTime.setText(getString(R.string.record_hint_text));
		}
		voiceInputLayout.setVisibility(View.VISIBLE);
	}

	final void hideVoiceInput() {
		voiceInputLayout.setVisibility(View.GONE);
		resetRecordView();
	}
	
	/**
	 * Cancelling and nulling the timer stops further ticks. Clearing the button tag and restoring
	 * the grey "0:00" returns the control to its idle look.
	 */
	private void resetRecordView() {
		recordSeconds = 0;
		
		if (recordTimer != null) {
			recordTimer.cancel();
			recordTimer = null;
		}
		
		recordTime.setText("0:00");
		recordTime.setTextColor(getResources().getColor(R.color.color4));
		
		recordButton.setTag(null);
	}
	
	final void startRecording() {
		// Once this is stored, showVoiceInput no longer shows the record hint.
		PreferenceHelper.getDefaultPreferences().edit().putBoolean("user_know_record", true).apply();
		recordTime.setText("0:00");
		recordTime.setTextColor(Color.RED);
		// Cancels a timer left over from an earlier press, so two timers never tick at once.
		if (recordTimer != null) {
			recordTimer.cancel();
		}
		recordTimer = new Timer();
		recordSeconds = 0;
		
		// If the recorder fails to start, prepareRecorder calls stopRecording(true). That runs
		// resetRecordView, which nulls recordTimer, hence the null check before scheduling.
		prepareRecorder();
		recordButton.animate().scaleX(0.75f).scaleY(0.75f).setDuration(200).start();
		// The first tick comes after 1000 ms, so a press released after 0.8 s leaves recordSeconds
		// at 0 and stopRecording drops the recording instead of sending it. A recorder that failed
		// to start has already stopped the recording and its timer.
		if (recordTimer != null) {
			recordTimer.scheduleAtFixedRate(new RecordTimerTask(this), 1000, 1000);
		}
	}
	
	/**
	 * The seconds are read before resetRecordView zeroes them. For example, a release after 2.4 s
	 * finds 2 and sends the recording. A release after 0.8 s finds 0: with send true the hint
	 * comes back, and with send false the timer shows a grey "0:00"; both paths then discard the
	 * file through finishAudio(false).
	 */
	void stopRecording(boolean send) {
		int seconds = this.recordSeconds;
		resetRecordView();
		recordButton.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start();
		
		if (seconds > 0 && send) {
			// Below API level 21 the finish is posted to the main handler 500 ms later through
			// FinishAudioRunnable. From 21 up, finishAudio(true) runs at once.
			if (Build.VERSION.SDK_INT < 21) {
				handler.postDelayed(new FinishAudioRunnable(this), 500);
			} else {
				finishAudio(true);
			}
		} else {
			if (send) {
				recordTime.setText(getString(R.string.record_hint_text));
			} else {
				recordTime.setText("0:00");
				recordTime.setTextColor(getResources().getColor(R.color.color4));
			}
			finishAudio(false);
		}
	}

	/**
	 * A non-null audioPath means an earlier recorder may still hold the microphone, so it is
	 * released before a new one is built.
	 */
	private void prepareRecorder() {
		if (audioPath != null) {
			releaseRecorder();
		}
		// Files go in a "wootalkaudio" folder under the app cache directory. mkdir creates only
		// this one level.
		File folder = new File(WootalkApplication.getInstance().getCacheDir(), "wootalkaudio");
		if (!folder.exists()) {
			folder.mkdir();
		}
		File destination = new File(folder, "audio-" + AppHelper.timestamp() + ".mp3");
		String path = destination.getAbsolutePath();
		// The path is registered through recordCacheTime. A discarded recording removes the entry
		// again in finishAudio through removeCacheEntry.
		PreferenceHelper.recordCacheTime(path);
		this.audioPath = path;

		recorder = new MediaRecorder();
		// MediaRecorder requires the audio source before the output format, and the format before
		// the output file and encoder. Reordering these calls makes the recorder throw.
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setOutputFile(audioPath);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

		try {
			recorder.prepare();
			recorder.start();
		} catch (IOException | RuntimeException e) {
			// A busy microphone makes start() throw.
			Logger.error(this, "prepare() failed");
			releaseRecorder();
			// This failure path ends in finishAudio(false), because recordSeconds is still 0. That
			// deletes the file and its cache entry.
			stopRecording(true);
		}
	}
	
	void finishAudio(boolean send) {
		// The field is cleared before anything else, so a call that arrives later, such as the
		// delayed runnable, finds null and stops at the guard.
		String path = this.audioPath;
		this.audioPath = null;
		// Releasing stops the recorder, which finishes writing the file before it is uploaded or
		// deleted.
		releaseRecorder();
		
		// Sending needs a recording, chat_state 2 and no send block; the same check guards images,
		// the media menu and text. A recording already stopped has no path.
		if (path == null || PreferenceHelper.getDefaultPreferences().getInt("chat_state", 0) != 2 || sendBlocked) {
			return;
		}
		
		if (send) {
			MessageModel message = new MessageModel();
			message.sender = 1;
			message.type = "audio";
			message.thumbnail = path;
			message.getMsgId();

			// Measured before the row is added. It is true only when the last row is on screen,
			// and then the list scrolls smoothly at the speed from calculateSpan; otherwise it
			// jumps straight to the end.
			boolean scrollNeeded = layoutManager.findLastVisibleItemPosition() == adapter.getItemCount() - 1;
			adapter.addMessage(message);
			if (scrollNeeded) {
				layoutManager.setSpeed(calculateSpan(message));
				messageList.smoothScrollToPosition(adapter.getItemCount() - 1);
			} else {
				messageList.scrollToPosition(adapter.getItemCount() - 1);
			}
			
			// The upload gets the same message id as the row just added, so both refer to one
			// message.
			UploadAudioService.startUpload(WootalkApplication.getInstance(), path, message.getMsgId());
		} else {
			File fd = new File(path);
			if (fd.exists()) {
				fd.delete();
			}
			PreferenceHelper.removeCacheEntry(path);
		}
	}

	private void releaseRecorder() {
		if (recorder != null) {
			// The catch covers stop() failing when nothing usable was recorded; the recorder is
			// released and set to null either way.
			try {
				recorder.stop();
			} catch (Exception e) {}
			recorder.release();
			recorder = null;
		}
	}
	
	/**
	 * Releasing here stops a recording when the fragment leaves the foreground. audioPath stays
	 * set, so a later finishAudio still reaches the file. Any playing audio in the list is paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
		releaseRecorder();
		if (adapter != null) {
			adapter.pauseAudio();
		}
	}

	/**
	 * connected is cleared even when nothing is shown. The banner appears only while MainActivity
	 * is in the foreground and the view exists.
	 */
	final void showConnecting() {
		connected = false;
		if (MainActivity.isForeground && connectionState != null) {
			connectionState.setText(getString(R.string.connecting));
			connectionState.setVisibility(View.VISIBLE);
		}
	}

	final void showConnectionError() {
		connected = false;
		connectionState.setText(getString(R.string.connection_error));
		connectionState.setVisibility(View.VISIBLE);
	}

	/**
	 * Also clears the reconnect retries and ends any wait for a session.
	 */
	final void hideConnectionState() {
		listener.clearRetries();
		waitingForSession = false;
		if (connectionState != null) {
			connectionState.setVisibility(View.GONE);
		}
	}

	final void pickImage() {
		// 291 and 294 are also the request codes matched in onActivityResult(int, int, Intent); keep them in
		// step.
		chooserType = 291;
		mediaChooser = new ImageChooserManager(this, 291, true);
		mediaChooser.setImageChooserListener(this);
		try {
			// The returned path is kept so onSaveInstanceState can store it for initMediaChooser.
			mediaPath = mediaChooser.choose();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	final void takePhoto() {
		chooserType = 294;
		mediaChooser = new ImageChooserManager(this, 294, true);
		mediaChooser.setImageChooserListener(this);
		try {
			mediaPath = mediaChooser.choose();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Used when a picker result arrives and mediaChooser is null, as after the fragment was
	 * recreated. It rebuilds the chooser from the restored chooserType and mediaPath.
	 */
	private void initMediaChooser() {
		mediaChooser = new ImageChooserManager(this, chooserType, true);
		mediaChooser.setImageChooserListener(this);
		mediaChooser.reinitialize(mediaPath);
	}

	/**
	 * The same chat_state 2 and send-block guard as text and audio applies. The two thumbnails
	 * made by the chooser are deleted, and only the original file is previewed and uploaded.
	 */
	@Override
	public void onImageChosen(ChosenImage media) {
		if (PreferenceHelper.getDefaultPreferences().getInt("chat_state", 0) != 2 || sendBlocked) {
			return;
		}
		
		new File(media.getFileThumbnail()).delete();
		new File(media.getFileThumbnailSmall()).delete();

		MessageModel message = new MessageModel();
		message.sender = 1;
		message.type = "image";

		BitmapFactory.Options options = new BitmapFactory.Options();
		// inJustDecodeBounds reads only outWidth and outHeight, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(media.getFilePathOriginal(), options);
		message.width = options.outWidth;
		message.height = options.outHeight;
		message.thumbnail = media.getFilePathOriginal();
		message.getMsgId();

		// auto rotate image
		ExifInterface exif;
		try {
			exif = new ExifInterface(media.getFilePathOriginal());
			int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			// Only ORIENTATION_ROTATE_90 is handled; other values leave the file and the decoded
			// size as they are. For a 4000×3000 photo tagged ROTATE_90, the message gets width
			// 3000 and height 4000. The file is then overwritten with a resized copy rotated 90
			// degrees, as a JPEG at quality 100.
			switch (rotation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				message.width = options.outHeight;
				message.height = options.outWidth;
				Bitmap bitmap = AppHelper.resizeBitmap(BitmapFactory.decodeFile(media.getFilePathOriginal()), 1080);
				Matrix matrix = new Matrix();
				matrix.setRotate(90);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
				FileOutputStream out = null;
				try {
	                out = new FileOutputStream(media.getFilePathOriginal());

	                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
	            } catch (Exception e) {
	                e.printStackTrace();
	            } finally {
	                try {
	                    if (out != null) {
	                        out.close();
	                    }
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	            }
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		PreferenceHelper.recordCacheTime(media.getFilePathOriginal());
		PreferenceHelper.recordCacheTime(media.getFileThumbnail());
		PreferenceHelper.recordCacheTime(media.getFileThumbnailSmall());

		// The preview broadcast goes out before the upload starts. This fragment listens for
		// intent_show_preload_image itself, so chatReceiver receives it.
		Intent intent = new Intent("intent_show_preload_image");
		intent.putExtra("message", message);
		LocalBroadcastManager.getInstance(WootalkApplication.getInstance()).sendBroadcast(intent);

		UploadImageService.startUpload(WootalkApplication.getInstance(), media.getFilePathOriginal(), message.getMsgId());
	}

	@Override
	public void onError(String error) {}

	@Override
	public void onDestroy() {
		// Unregisters everything registered on chatReceiver in onCreateView(LayoutInflater,
		// ViewGroup, Bundle).
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(chatReceiver);
		super.onDestroy();
	}

	/**
	 * A reconnect happens only if a chat was started, a session cookie is stored and the listener
	 * reports being bound. The analytics active flag follows the same decision.
	 */
	@Override
	public void onStart() {
		super.onStart();

		SharedPreferences preferences = PreferenceHelper.getDefaultPreferences();
		int state = PreferenceHelper.getDefaultPreferences().getInt("chat_state", 0);
		String sessionKey = preferences.getString("server_cookie_session_key", null);
		if (state > 0 && sessionKey != null && listener.isBound()) {
			listener.connect();
			Analytics.setActive(true);
		} else {
			Analytics.setActive(false);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Besides hiding the banner, this clears the reconnect retries and waitingForSession.
		hideConnectionState();
	}

	void showNewMessageHint(String text) {
		newMessageHint.setText(getString(R.string.chat_other) + ": " + text);
		newMessageHint.setVisibility(View.VISIBLE);
	}

	/**
	 * In header mode 1, a non-empty keyword from the adapter is stored under keyword_key and
	 * reported, and keyword input is disabled. In any other mode a stored keyword is removed.
	 */
	final void startChat() {
		SharedPreferences preferences = PreferenceHelper.getDefaultPreferences();
		if (preferences.getInt("header_mode_key", 0) == 1) {
			String keyword = adapter.getKeywordText();
			if (keyword != null && !keyword.isEmpty()) {
				preferences.edit().putString("keyword_key", keyword).apply();
				Analytics.sendEvent(WootalkApplication.getInstance(), "chat", "key", keyword);
			}
			adapter.disableKeywordInput();
		} else {
			preferences.edit().remove("keyword_key").apply();
		}

		// Without a session cookie the connect is deferred, and waitingForSession records that a
		// start is pending.
		if (preferences.getString("server_cookie_session_key", null) != null) {
			listener.connect();
		} else {
			waitingForSession = true;
		}
		preferences.edit().putInt("chat_state", 1).apply();
		initialControl.setVisibility(View.GONE);
		inputBar.setVisibility(View.VISIBLE);
		loadingProgress.setVisibility(View.VISIBLE);
		Analytics.sendEvent(WootalkApplication.getInstance(), "chat", "start", null);
		Analytics.setActive(true);
	}

	final void showVersionDialog(){
		View dialogView = View.inflate( getActivity(), R.layout.icon_alert_view, null);
		try {
			// If the package lookup fails, the version view keeps its layout text.
			String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
			TextView versionTextView = (TextView) dialogView.findViewById(R.id.version);
			versionTextView.setText(version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		new MaterialDialog.Builder(getActivity())
				.positiveText("ok")
				.positiveColor(getResources().getColor(R.color.color1))
				.customView(dialogView, false)
				.callback(new DomainDialogCallback(this, dialogView))
				.show();
	}
	final void showKeywordAlert(){
		View dialogView = View.inflate( getActivity(), R.layout.privacy_alert, null);
		TextView alert = (TextView) dialogView.findViewById(R.id.privacy_alert_text);
		// LinkMovementMethod makes the links in the HTML text respond to taps.
		alert.setText(Html.fromHtml(getString(R.string.keyword_alert_message)));
		alert.setMovementMethod(LinkMovementMethod.getInstance());
		new MaterialDialog.Builder(getActivity())
				.title(R.string.keyword_alert_title)
				.titleColor(getResources().getColor(R.color.color1))
				.positiveText(R.string.button_ok)
				.positiveColor(getResources().getColor(R.color.color1))
				.customView(dialogView, false)
				.show();
	}

	final void showPrivacyAlert() {
		View dialogView = View.inflate( getActivity(), R.layout.privacy_alert, null);
		TextView alert = (TextView) dialogView.findViewById(R.id.privacy_alert_text);
		alert.setText(Html.fromHtml(getString(R.string.privacy_alert_text)));
		alert.setMovementMethod(LinkMovementMethod.getInstance());
		// The start button opens this dialog until has_read_privacy is true.
		// PrivacyConsentCallback handles the two buttons.
		new MaterialDialog.Builder(getActivity())
				.title(R.string.privacy_alert_title)
				.titleColor(getResources().getColor(R.color.color1))
				.positiveText(R.string.privacy_alert_agree)
				.negativeText(R.string.privacy_alert_cancle)
				.positiveColor(getResources().getColor(R.color.color1))
				.negativeColor(getResources().getColor(R.color.color6))
				.customView(dialogView, false)
				.callback(new PrivacyConsentCallback(this))
				.show();
	}

	/**
	 * Scans from the newest message back to the first one with a non-zero sender and a positive
	 * time. Its id, or null if none matches, is sent with the change-person event. Then chat_state
	 * returns to 0 and the UI is reset.
	 */
	final void leaveChat() {

		String recentMsgId = null;
		if(adapter.getMessages() != null) {
			for (int i = adapter.getMessages().size() - 1; i >= 0; i--) {
				MessageModel message = adapter.getMessages().get(i);
				if (message.sender != 0 && message.time >0) {
					recentMsgId = message.id + "";
					break;
				}
			}
		}

		Analytics.sendEvent(WootalkApplication.getInstance(), "chat", "changeperson", recentMsgId);
		listener.changePerson();

		SharedPreferences preferences = PreferenceHelper.getDefaultPreferences();
		preferences.edit().putInt("chat_state", 0).apply();
		
		if (preferences.getInt("header_mode_key", 0) == 1) {
			adapter.enableKeywordInput();
		}

		resetChatUi();
		Analytics.setActive(false);
	}

	/**
	 * Stops reconnecting before disconnecting, and clears the list. The soft keyboard is hidden,
	 * and sendBlocked is cleared so the next chat can send.
	 */
	final void resetChatUi() {
		listener.stopReconnecting();
		listener.disconnect();
		adapter.clear();

		initialControl.setVisibility(View.VISIBLE);
		inputBar.setVisibility(View.GONE);
		loadingProgress.setVisibility(View.GONE);
		hideConnectionState();

		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
		sendBlocked = false;
	}

	private void showLeaveConfirm() {
		View dialogView = View.inflate( getActivity(), R.layout.make_sure_leave_alert, null);
		TextView alert = (TextView) dialogView.findViewById(R.id.alert_message);
		alert.setText(getString( R.string.leave_make_sure_message));
		new MaterialDialog.Builder(getActivity())
				.title( R.string.leave_make_sure_title)
				.titleColor(getResources().getColor(R.color.color1))
				.positiveText( R.string.leave_alert_yes)
				.negativeText( R.string.privacy_alert_cancle)
				.neutralText( R.string.report_button_text)
				.positiveColor(getResources().getColor(R.color.color6))
				.negativeColor(getResources().getColor(R.color.color1))
				.neutralColor(getResources().getColor(R.color.color6))
				.customView(dialogView, false)
				.callback(new LeaveDialogCallback(this, dialogView))
				.autoDismiss(false)
				.show();
	}

	private void showLeaveAlert(){
		new MaterialDialog.Builder(getActivity())
				.title( R.string.leave_alert_title)
				.titleColor(getResources().getColor(R.color.color1))
				.positiveText( R.string.leave_alert_yes)
				.negativeText( R.string.privacy_alert_cancle)
				.neutralText( R.string.report_button_text)
				.positiveColor(getResources().getColor(R.color.color6))
				.negativeColor(getResources().getColor(R.color.color1))
				.neutralColor(getResources().getColor(R.color.color6))
				.content( R.string.leave_alert_message)
				.callback(new ReportDialogCallback(this))
				.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.start_button:
			if (PreferenceHelper.getDefaultPreferences().getBoolean("has_read_privacy", false)) {
				startChat();
			} else {
				showPrivacyAlert();
			}
			break;
		case R.id.qna_button: {
			Intent i = new Intent(getActivity(), HelpWebviewActivity.class);
			getActivity().startActivityForResult(i, 1200);
			break;
		}
		case R.id.new_message_hint:
			messageList.scrollToPosition(adapter.getItemCount() - 1);
			newMessageHint.setVisibility(View.GONE);
			break;
		// The try covers a null or empty message list: get(size - 1) on an empty list throws, and
		// message stays null. With a chat started, a last message whose id is over 100 gets the
		// confirm dialog, and any other case gets the plain alert. With no chat, the fragment
		// leaves at once.
		case R.id.leave_button:
		case R.id.leave_text_button: {
			int state = PreferenceHelper.getDefaultPreferences().getInt("chat_state", 0);
			MessageModel message = null;
			try {
				message = adapter.getMessages().get(adapter.getMessages().size() - 1);
			} catch (Exception e) {
				message = null;
			}
			if (state > 0 && message != null && message.id > 100) {
				showLeaveConfirm();
			} else if (state > 0) {
				showLeaveAlert();
			} else {
				leaveChat();
			}
			break;
		}
		// The add button toggles the menu: an open menu is removed, and a closed one is added only
		// under the usual send rules.
		case R.id.add_button:
			if (adapter.getMessage("item_media_menu") != null) {
				adapter.removeMessage("item_media_menu");
				return;
			}
			if (PreferenceHelper.getDefaultPreferences().getInt("chat_state", 0) == 2 && !sendBlocked) {
				adapter.addMediaMenu();
				if (layoutManager.findLastVisibleItemPosition() == adapter.getItemCount() - 1) {
					layoutManager.setSpeed(2);
					messageList.smoothScrollToPosition(adapter.getItemCount() - 1);
				} else {
					messageList.scrollToPosition(adapter.getItemCount() - 1);
				}
			}
			break;
		case R.id.send_button:
			// Sending needs an open connection as well as chat_state 2 and no send block.
			if (connected && PreferenceHelper.getDefaultPreferences().getInt("chat_state", 0) == 2 && !sendBlocked) {
				String text = inputBox.getText().toString().trim();
				if (text == null || text.isEmpty()) {
					return;
				}
				StringBuilder str = new StringBuilder(text);
				int count = 0;
				// past the tenth line break, further line breaks become spaces
				for (int i = 0; i < str.length(); i++) {
					if (str.charAt(i) == '\n' && ++count > 10) {
						str.setCharAt(i, ' ');
					}
				}
				MessageModel message2 = new MessageModel();
				message2.sender = 1;
				message2.message = str.toString();
				message2.mobile = true;
				message2.mIsUserNewCreated = true;
				message2.getMsgId();


				boolean scrollNeeded = layoutManager.findLastVisibleItemPosition() == adapter.getItemCount() - 1;
				// The row is added before sendMessage runs, so it stays in the list even when
				// sending fails. The input box is cleared only on success.
				adapter.addMessage(message2);
				if (scrollNeeded) {
					layoutManager.setSpeed(calculateSpan(message2));
					messageList.smoothScrollToPosition(adapter.getItemCount() - 1);
				} else {
					messageList.scrollToPosition(adapter.getItemCount() - 1);
				}
				boolean success = listener.sendMessage(message2);
				if (success) {
					inputBox.setText("");
				}
			}
			break;
		}
	}
	
	/**
	 * Returns the smooth-scroll speed for a new row, roughly how many lines it fills. Audio gives
	 * 2, an image with height 0 gives 4, and an image with width 0 gives 3. Otherwise an image's
	 * scaled height, capped at 1.5 times the width, is divided by 50. With screenWidth 360,
	 * constrainedWidth is 292; a 4000×3000 image gives min(438, 219) / 50 = 4, and a 1000×3000 one
	 * gives 438 / 50 = 8.
	 */
	int calculateSpan(MessageModel message) {
		int span;
		if (message.type != null && message.type.equals("audio")) {
			span = 2;
		} else if (message.type != null && message.type.equals("image")) {
			if (message.height == 0) {
				span = 4;
			} else if (message.width == 0) {
				span = 3;
			} else {
				int constrainedWidth = Dimensions.screenWidth - 68;
				span = Math.min((int)(constrainedWidth * 1.5), constrainedWidth * message.height / message.width) / 50;
			}
		} else if (message != null && message.message != null && !message.message.isEmpty()) {
			// Text is measured with the default text size. Its width is divided by the converted
			// bubble width, plus 1. For example, 1000 px against a divisor of 528 gives 1000 / 528
			// + 1 = 2. Empty or null text falls through to 1.
			Rect bounds = new Rect();
			Paint textPaint = new Paint();
			textPaint.setTextSize(WootalkApplication.getInstance().getResources().getDimension(R.dimen.default_text_size));
			textPaint.getTextBounds(message.message, 0, message.message.length(), bounds);
			int width = (int)Math.ceil(bounds.width());
			span = width / Dimensions.dpToPx(Dimensions.screenWidth - 60 - 36) + 1;
		} else {
			span = 1;
		}
		return span;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	/**
	 * Only the first non-empty change sends setTyping(true) and schedules typingTimeout 3000 ms
	 * later. Clearing the box to empty sends nothing.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (s != null && !s.toString().equals("") && !textChangeSent) {
			textChangeSent = true;
			listener.setTyping(true);
			handler.postDelayed(typingTimeout, 3000);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {}

	/**
	 * The host activity must implement OnChatFragmentInteractionListener. Otherwise attaching
	 * throws ClassCastException with the activity named in the message.
	 */
	@Override
	public void onAttach(Activity context) {
		super.onAttach(context);
		try {
			listener = (OnChatFragmentInteractionListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1201 with RESULT_OK leaves the chat.
		if (requestCode == 1201 && resultCode == Activity.RESULT_OK) {
			leaveChat();
		} else if (resultCode == Activity.RESULT_OK && (requestCode == 291
				|| requestCode == 294)) {
			// After recreation mediaChooser is null, so it is rebuilt before submit passes it the
			// picker result. The chooser's listener is this fragment.
			if (mediaChooser == null) {
				initMediaChooser();
			}
			mediaChooser.submit(requestCode, data);
		}
	}

	/**
	 * Implemented by the host activity. The fragment uses sendMessage's result to decide whether
	 * to clear the input box.
	 */
	public interface OnChatFragmentInteractionListener {
		boolean sendMessage(MessageModel message);
		boolean loadMoreMessages(int end);
		boolean setTyping(boolean typing);
		boolean isReconnecting();
		void disconnect();
		boolean isBound();
		void closeDrawer();
		void connect();
		void reconnect();
		boolean changePerson();
		void clearRetries();
		void stopReconnecting();
	}
}
