/*
 * Backs a RecyclerView chat screen with an ordered list of messages plus three synthetic rows: a
 * header at position 0, message rows at position index + 1, and an optional typing row at the end.
 * Incoming messages go through insertMessage, which reconciles locally generated keys with server
 * ids through the indexByMsgId map and returns whether a row was added. The callers then pick the
 * matching notify call. The header switches between a logo mode and a keyword-entry mode saved in
 * shared preferences. Voice messages share one MediaPlayer whose progress is redrawn by a task
 * that onBindViewHolder reposts every 250 ms.
 */
package today.wootalk.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import today.wootalk.common.Analytics;
import today.wootalk.common.Dimensions;
import today.wootalk.common.Logger;
import today.wootalk.common.MaskView;
import today.wootalk.common.RoundedCornerTransform;
import today.wootalk.common.Utility;
import today.wootalk.models.MessageModel;

/**
 * The adapter is its own click, long-click, editor-action and keyword-link listener, so the view
 * holders and spans it creates all route back to the switch statements below.
 */
public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, View.OnLongClickListener, TextView.OnEditorActionListener, LinkSpan.LinkClickListener {

    /**
     * Indexed by MessageModel.device in onBindViewHolder for the other party's rows, so valid
     * device values are 1 to 3 (0 hides the label). Built at class load through
     * WootalkApplication.getInstance(), so the application instance must exist before this class
     * is first touched.
     */
    private static final String[] senderDeviceNames = new String[]{
            WootalkApplication.getInstance().getString(R.string.sender_device_0),
            WootalkApplication.getInstance().getString(R.string.sender_device_1),
            WootalkApplication.getInstance().getString(R.string.sender_device_2),
            WootalkApplication.getInstance().getString(R.string.sender_device_3)
    };
    /**
     * Smallest non-negative server id seen since the last clear, or null. The row whose id equals
     * it, when that id is above 0, shows the load-more button.
     */
    private Integer oldestId;
    /**
     * Server-reported read time, compared against own message times in updateReadMarker.
     */
    private long readTime;
    /**
     * Time of the newest own message at or before readTime. 0 means no read marker is shown.
     */
    private long readMarkerTime;
    private boolean typing = false;
    /**
     * Set by setTyping when the typing indicator goes away, and cleared by any refresh that runs
     * updateReadMarker.
     */
    private boolean markerPending = false;
    private View headerView;
    /**
     * Created lazily by playAudio and reused for every clip. It is set back to null only when
     * preparing a clip fails.
     */
    MediaPlayer mediaPlayer;
    /**
     * True from prepareAsync onward. While it is true, a tap on the playing clip does not call
     * start and the row shows the pause icon.
     */
    boolean audioLoading;
    /**
     * Key of the voice message that currently owns the player. null means no clip is selected.
     */
    String playingMsgId = null;
    Handler progressHandler = new Handler();
    private ChatAdapter.AudioProgressTask progressTask = new ChatAdapter.AudioProgressTask();
    /**
     * Playback percentage, 0 to 100, for playingMsgId. It is reset to 0 when a different clip is
     * chosen and only ever raised by AudioProgressTask.
     */
    int playProgress = 0;

    private List<MessageModel> messages = new ArrayList<>();
    /**
     * Maps each message key to its index in messages. It must be rebuilt whenever an element is
     * removed or the list is sorted, because every later index shifts.
     */
    private Map<String, Integer> indexByMsgId = new HashMap<>();
    /**
     * Earliest message time per formatted date string. The row whose time equals this value shows
     * the date label, which gives one label per day.
     */
    private Map<String, Long> firstTimeByDate = new HashMap<>();
    private String dateFormat = WootalkApplication.getInstance().getString(R.string.date_format);
    private String dayLabel = WootalkApplication.getInstance().getString(R.string.day);
    private String todayLabel = WootalkApplication.getInstance().getString(R.string.today_str);

    private Activity activity;
    private int bubbleMaxWidth;

    /**
     * Local file path of an image, keyed by its temporary message key. Once the message has been
     * sent, its row keeps drawing the local file instead of downloading it again.
     */
    private Map<String, String> localImagePaths;

    public ChatAdapter(Activity activity) {
        this.activity = activity;
        // Image bubbles are half of the screen width left after a 68 dp margin. For example, a
        // 1080 px screen at 3x density gives (1080 - 204) / 2 = 438 px.
        bubbleMaxWidth = (Dimensions.screenWidth - Dimensions.dpToPx(68)) / 2;
        localImagePaths = new HashMap<>();
    }

    /**
     * Appends or merges one message. When a new row was appended, it is inserted at adapter
     * position index + 1 to skip the header. Otherwise it redraws both the message's row and the
     * row above it.
     */
    public void addMessage(MessageModel message) {
        InsertResult result = insertMessage(message);
        if(result.inserted){
            insertItem(result.position + 1);
        } else {
            refreshItem(result.position);
            refreshItem(result.position + 1);
        }
    }

    public void replaceMessage(MessageModel message) {

        // A shown typing row becomes the new message's row.
        boolean typingShown = typing;
        typing = false;
        InsertResult result = insertMessage(message);
        if(result.inserted && !typingShown){
            insertItem(result.position + 1);
        } else {
            refreshItem(result.position + 1);
        }
    }

    /**
     * Merges a batch, then sorts and reindexes once, so a batch may arrive in any order. Single
     * inserts through addMessage only append and do not sort.
     */
    public void addMessages(ArrayList<MessageModel> messages) {
        for (MessageModel message : messages) {
            insertMessage(message);
        }
        rebuildIndex();
        refresh();
    }

    /**
     * Removal shifts every later index down by one, so the whole map is rebuilt from getMsgId
     * before the full redraw. An unknown key does nothing.
     */
    public void removeMessage(String msgId) {
        if(indexByMsgId.containsKey(msgId)){
            int index = indexByMsgId.get(msgId);
            messages.remove(index);

            // reindex
            indexByMsgId.clear();
            for (int i = 0; i < messages.size(); i++) {
                indexByMsgId.put(messages.get(i).getMsgId(), i);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Returns null when the key is not indexed.
     */
    public MessageModel getMessage(String msgId){
        MessageModel message = null;
        if(indexByMsgId.containsKey(msgId)){
            int index = indexByMsgId.get(msgId);
            message = messages.get(index);
        }
        return message;
    }

    public int indexOf(String msgId) {
        if(indexByMsgId.containsKey(msgId)){
            return indexByMsgId.get(msgId);
        }
        return -1;
    }

    /**
     * Orders messages by MessageModel's natural ordering, then replaces the index map so keys
     * point at the sorted positions.
     */
    private void rebuildIndex() {
        Collections.sort(messages);

        indexByMsgId = new HashMap<>();
        for (int i = 0; i < messages.size(); i++) {
            indexByMsgId.put(messages.get(i).getMsgId(), i);
        }
    }

    /**
     * Reconciles a message with the list, using two keys: tmpMsgId (the key getMsgId gave before
     * any change) and msgId (the key after msg_id is cleared, for messages that carry a server
     * id). It returns the list index and whether a new element was appended. It never sorts, so
     * new entries always go to the end.
     */
    private InsertResult insertMessage(MessageModel messageModel) {
        // Runs on every insert of a user-created message, including re-inserts of one already
        // listed.
        if (messageModel.mIsUserNewCreated) {
            messageModel.startCountSendTimeout();
        }

        // Messages without a time (0) never set a day's first time, so they never carry a date
        // label.
        if (messageModel.time != 0) {
            String dateStr = messageModel.getDateStr(dateFormat, dayLabel, todayLabel);
            if (! firstTimeByDate.containsKey(dateStr) || messageModel.time < firstTimeByDate.get(dateStr)) {
                firstTimeByDate.put(dateStr, messageModel.time);
            }
        }

        if (messageModel.id >= 0 && (oldestId == null || messageModel.id < oldestId)) {
            oldestId = messageModel.id;
        }

        String tmpMsgId = messageModel.getMsgId();

        String msgId;
        // When a server id is present, msg_id is cleared so that getMsgId builds the key again.
        // tmpMsgId still holds the key from before, which lets a local copy be found under its old
        // key.
        if (messageModel.id >= 0) {
            messageModel.msg_id = null;
            msgId = messageModel.getMsgId();
        } else {
            msgId = tmpMsgId;
        }

        // Case 1: neither key is known, so the message is appended and its index is the old list
        // size.
        if(!indexByMsgId.containsKey(msgId) && !indexByMsgId.containsKey(tmpMsgId)){
            // 1. no existing message with the same msgId
            Logger.log(this, "no existing message with the same msgId: " + messageModel.message);

            int index = messages.size();
            indexByMsgId.put(msgId, index);
            messages.add(messageModel);

            return new InsertResult(index, true);
        } else {
            if(messageModel.id >= 0){
                // 2. about to take in a message with real msgId
                if(indexByMsgId.containsKey(msgId)){
                    // 2.1. already got a message with real msgId
                    Logger.log(this, "list already contains message with real msg_id: " + messageModel.message);

                    // The already listed copy is kept and only has its handler callback removed;
                    // the incoming model is discarded.
                    messages.get(indexByMsgId.get(msgId)).removeHandlerCallback();

                    // Both a server-keyed copy and a separate local copy exist. The local one is
                    // dropped, so the indexes are rebuilt before the server copy's index is read
                    // below.
                    if(!msgId.equals(tmpMsgId) && indexByMsgId.containsKey(tmpMsgId)){
                        // 2.1.1 list already got a other message with local generated tmpMsgId
                        Logger.log(this, "list also contains message with local msg_id: " + messageModel.message);

                        int index = indexByMsgId.get(tmpMsgId);

                        messages.get(index).removeHandlerCallback();
                        messages.remove(index);

                        // reindex
                        indexByMsgId.clear();
                        for (int i = 0; i < messages.size(); i++) {
                            indexByMsgId.put(messages.get(i).getMsgId(), i);
                        }
                    }

                    // 2.1.2 don't take in a message if the same message already on the list
                    int index = indexByMsgId.get(msgId);
                    // inserted is false, so callers redraw rather than insert. The index is read
                    // after any reindex above.
                    return new InsertResult(index, false);
                } else {
                    // 2.2. hasn't got message with real msgId yet
                    if(indexByMsgId.containsKey(tmpMsgId)){
                        // 2.2.1 didn't get real msg_id for unsent message, replace with real one
                        Logger.log(this, "list contains message with same local msg_id: " + messageModel.message);

                        // Case 2.2.1: the server version of a locally created message replaces it
                        // at the same index. The map entry is moved from the local key to the
                        // server key, so the row keeps its place in the list.
                        messages.get(indexByMsgId.get(tmpMsgId)).removeHandlerCallback();

                        int index = indexByMsgId.remove(tmpMsgId);
                        indexByMsgId.put(msgId, index);
                        messages.set(index, messageModel);

                        return new InsertResult(index, false);
                    } else {
                        // 2.2.2 should not happen
                        Logger.log(this, "should not be in this state: " + messageModel.message);

                        // Appended like case 1, but reported as not inserted, so addMessage
                        // redraws instead of notifying an insertion.
                        int index = messages.size();
                        indexByMsgId.put(msgId, index);
                        messages.add(messageModel);

                        return new InsertResult(index, false);
                    }
                }
            } else {
                // 3. should be a unsent message created by user
                Logger.log(this, "new message is unsend: " + messageModel.message);

                // A local-only message whose key is already listed keeps the existing entry; the
                // incoming model is not stored.
                int index = indexByMsgId.get(tmpMsgId);

                return new InsertResult(index, false);
            }
        }
    }

    /**
     * Result of insertMessage. position is a list index (the row is position + 1), and inserted is
     * true only when case 1 appended a new element.
     */
    private static class InsertResult {
        public int position;
        public boolean inserted;

        public InsertResult(int position, boolean inserted) {
            this.position = position;
            this.inserted = inserted;
        }
    }

    /**
     * Any existing menu entry under the key item_media_menu is removed first, then a sender-3
     * message is appended. Sender 3 maps to view type 5 in getItemViewType. The getMsgId return
     * value is discarded.
     */
    public void addMediaMenu() {
        removeMessage("item_media_menu");
        MessageModel mediaMenuMessage = new MessageModel();
        mediaMenuMessage.sender = 3;
        mediaMenuMessage.message = "";
        mediaMenuMessage.getMsgId();
        insertMessage(mediaMenuMessage);
        refresh();
    }

    /**
     * Resets messages, indexes, day markers, typing and read state. Audio fields and markerPending
     * are left as they are.
     */
    public void clear() {
        messages.clear();
        indexByMsgId.clear();
        firstTimeByDate.clear();
        typing = false;
        oldestId = null;
        readTime = 0;
        readMarkerTime = 0;

        refresh();
    }

    public void showTyping() {
        typing = true;

        refresh();
    }

    /**
     * Hides the typing row whatever the argument is; showTyping is the only method here that sets
     * it. markerPending is set after refresh because refresh runs updateReadMarker, which clears
     * the flag.
     */
    public void setTyping(boolean typing) {
        boolean wasTyping = this.typing;

        this.typing = false;
        refresh();

        if (!typing && wasTyping) {
            markerPending = true;
        }
    }

    public void setReadTime(long readTime) {
        this.readTime = readTime;

        refresh();
    }

    /**
     * Walks backwards and stops at the newest own message (sender 1) with a non-zero time at or
     * before readTime. For example, with own messages at times 100, 200 and 300 and readTime 250,
     * the marker becomes 200. If nothing matches, the previous marker stays.
     */
    private void updateReadMarker() {
        markerPending = false;

        if (readTime > 0) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (messages.get(i).sender == 1 && messages.get(i).time > 0 && readTime >= messages.get(i).time) {
                    readMarkerTime = messages.get(i).time;
                    break;
                }
            }
        }
    }

    /**
     * All three notify helpers recompute the read marker first, so rows bound afterwards see the
     * current readMarkerTime.
     */
    public void refresh() {
        updateReadMarker();
        notifyDataSetChanged();
    }

    public void refreshItem(int index) {
        updateReadMarker();
        notifyItemChanged(index);
    }

    public void insertItem(int index) {
        updateReadMarker();
        notifyItemInserted(index);
    }

    public boolean isMarkerPending() {
        return markerPending;
    }

    /**
     * Does nothing unless a clip is actually playing. The refresh swaps the row back to the play
     * icon.
     */
    public void pauseAudio() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            refresh();
        }
    }

    /**
     * Prepares the clip asynchronously and sets audioLoading. If setDataSource throws, the player
     * is released and every audio field is reset, so the next tap on any clip starts over with a
     * new player.
     */
    private void playAudio(final String audioPath) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(audioPath);
            audioLoading = true;
            mediaPlayer.prepareAsync();

            mediaPlayer.setOnPreparedListener(new PlayerPreparedListener(this));
            mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(this));
        } catch (IOException e) {
            Logger.error(this, "unable to play audio"+audioPath);
            e.printStackTrace();

            mediaPlayer.stop();
            mediaPlayer.release();

            mediaPlayer = null;
            audioLoading = false;
            playingMsgId = null;
            playProgress = 0;
            refresh();
        }
    }

    /**
     * Every tappable view in the list and header reports here, and each case is chosen by view id.
     * Most cases only send a local broadcast for the screen to handle.
     */
    @Override
    public void onClick(View source) {
        LocalBroadcastManager localBroadcastManager;
        switch (source.getId()) {
            case R.id.keyword_cancel:
                Analytics.sendEvent(WootalkApplication.getInstance(), "chat", "exitKeyMode", null);

                exitKeywordMode();
                break;
            case R.id.app_icon:
                Intent useKeywordIntent = new Intent("intent_use_key_word");

                localBroadcastManager = LocalBroadcastManager.getInstance(WootalkApplication.getInstance());
                localBroadcastManager.sendBroadcast(useKeywordIntent);
                break;
            case R.id.load_more_button:
                Intent loadMoreIntent = new Intent("request_more_messages");
                // The tag is the message id set in onBindViewHolder on the oldest row, sent as the
                // offset for loading older messages.
                loadMoreIntent.putExtra("load_more_offset_key", (int) source.getTag());

                localBroadcastManager = LocalBroadcastManager.getInstance(WootalkApplication.getInstance());
                localBroadcastManager.sendBroadcast(loadMoreIntent);
                break;
            case R.id.audio_content:
                MessageModel message = (MessageModel)source.getTag();
                if (message == null || message.getMsgId() == null) {
                    return;
                }

                // A tap on a different clip restarts playback from 0. A tap on the current clip
                // toggles pause and resume, and resume is ignored while the clip is still
                // preparing.
                if (! message.getMsgId().equals(playingMsgId)) {
                    playingMsgId = message.getMsgId();
                    playProgress = 0;
                    playAudio(message.original);
                } else if (message.getMsgId().equals(playingMsgId)) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    } else if (!audioLoading) {
                        mediaPlayer.start();
                    }
                }

                refresh();
                break;
            case R.id.image_content:
                String imageLinkTarget = (String)source.getTag();
                if(imageLinkTarget == null || imageLinkTarget.isEmpty()){
                    break;
                }

                Intent imageIntent = new Intent("intent_start_photo_view");
                imageIntent.putExtra("target_link", imageLinkTarget);

                localBroadcastManager = LocalBroadcastManager.getInstance(WootalkApplication.getInstance());
                localBroadcastManager.sendBroadcast(imageIntent);
                break;
            case R.id.failed_action_btn:
                Intent failedRetryIntent = new Intent("message_send_failed_clicked");

                // View.findViewById matches the view's own id, so this reads the tag of the tapped
                // button itself, which is the message key set in onBindViewHolder.
                String extraData = (String) source.findViewById(R.id.failed_action_btn).getTag();
                failedRetryIntent.putExtra("messageId", extraData);

                localBroadcastManager = LocalBroadcastManager.getInstance(WootalkApplication.getInstance());
                localBroadcastManager.sendBroadcast(failedRetryIntent);
                break;
            case R.id.send_photo_message:
                // Each media choice first removes the menu row, then asks the screen to start that
                // media flow.
                removeMessage("item_media_menu");
                LocalBroadcastManager.getInstance(WootalkApplication.getInstance()).sendBroadcast(new Intent("intent_request_send_image"));
                break;
            case R.id.send_photo_message_by_camera:
                removeMessage("item_media_menu");
                LocalBroadcastManager.getInstance(WootalkApplication.getInstance()).sendBroadcast(new Intent("intent_request_take_photo"));
                break;
            case R.id.send_voice_message:
                removeMessage("item_media_menu");
                LocalBroadcastManager.getInstance(WootalkApplication.getInstance()).sendBroadcast(new Intent("intent_request_send_voice"));
                break;
            default:
                break;
        }
    }

    /**
     * Switches the header back to the logo and drops the saved keyword preference.
     */
    private void exitKeywordMode() {
        showLogoHeader();
        PreferenceHelper.getDefaultPreferences().edit().remove("keyword_key").apply();
    }

    /**
     * Saves keyword mode as header_mode_key 1, fills the keyword list as tappable spans, and sets
     * the input's enabled state from chat_state: any value above 0 locks the input.
     */
    public void showKeywordHeader() {
        final SharedPreferences prefs = PreferenceHelper.getDefaultPreferences();
        prefs.edit().putInt("header_mode_key", 1).apply();

        int chatState = prefs.getInt("chat_state", 0);

        if (headerView != null) {
            headerView.findViewById(R.id.logo_wrap).setVisibility(View.GONE);
            headerView.findViewById(R.id.keyword_wrap).setVisibility(View.VISIBLE);

        /* prepare to show keywords */
            String[] keywords;
            // A saved JSON string array takes priority; an absent or empty value falls back to the
            // keywords_array resource.
            String keywordsJson = prefs.getString("keyword_hint_list_key", null);
            if (keywordsJson == null || keywordsJson.isEmpty()) {
                keywords = WootalkApplication.getInstance().getResources().getStringArray(R.array.keywords_array);
            } else {
                keywords = ApiHelper.getGson().fromJson(keywordsJson, String[].class);
            }
        /* end preparing */

        /* build keyword links */
            String keywordsPlain = "";
            // Each keyword is followed by three spaces, so the offsets below advance by keyword
            // length plus 3.
            for (String keyword : keywords) {
                keywordsPlain += keyword + "   ";
            }

            SpannableString keywordsBuilder = new SpannableString(keywordsPlain);

            int offset = 0;
            // Worked case: keywords "ab" and "cde" give the text "ab   cde   ", with spans [0,2)
            // and [5,8). An empty keyword produces no span but still advances the offset by 3.
            for (String keyword : keywords) {
                int position = offset + keyword.length();
                if (offset < position) {
                    keywordsBuilder.setSpan(new LinkSpan(keyword, this), offset, position, 0);
                }
                offset += keyword.length() + 3;
            }

            TextView keywordListTextView = (TextView)headerView.findViewById(R.id.keyword_list);
            // Keeps the tapped keyword from being highlighted. LinkMovementMethod is what delivers
            // taps to the LinkSpan objects.
            keywordListTextView.setHighlightColor(Color.TRANSPARENT);
            keywordListTextView.setMovementMethod(LinkMovementMethod.getInstance());
            keywordListTextView.setText(keywordsBuilder, TextView.BufferType.SPANNABLE);
        /* end building*/
        }

        EditText keywordEditText = (EditText)headerView.findViewById(R.id.keyword_input);
        keywordEditText.setOnEditorActionListener(this);

        if (chatState > 0) {
            disableKeywordInput();
        } else {
            enableKeywordInput();
        }
    }

    /**
     * Saves logo mode, clears the keyword input and hides the soft keyboard from whichever view
     * has focus. The view changes only happen once the header has been created.
     */
    public void showLogoHeader() {
        PreferenceHelper.getDefaultPreferences().edit().putInt("header_mode_key", 0).apply();

        if (headerView != null) {
            headerView.findViewById(R.id.keyword_wrap).setVisibility(View.GONE);
            headerView.findViewById(R.id.logo_wrap).setVisibility(View.VISIBLE);

            ((EditText)headerView.findViewById(R.id.keyword_input)).setText("");

            View focusView = activity.getCurrentFocus();
            if (focusView != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
            }
        }
    }

    /**
     * Hides the cancel button and makes the keyword input neither editable nor focusable.
     */
    public void disableKeywordInput() {

        if (headerView != null) {
            headerView.findViewById(R.id.keyword_cancel).setVisibility(View.GONE);

            EditText keywordInput = (EditText)headerView.findViewById(R.id.keyword_input);
            keywordInput.setEnabled(false);
            keywordInput.setFocusable(false);
        }
    }

    /**
     * Undoes disableKeywordInput; setFocusableInTouchMode is needed so the field can take focus
     * from a touch again.
     */
    public void enableKeywordInput() {

        if (headerView != null) {
            headerView.findViewById(R.id.keyword_cancel).setVisibility(View.VISIBLE);

            EditText keywordInput = (EditText)headerView.findViewById(R.id.keyword_input);
            keywordInput.setFocusable(true);
            keywordInput.setEnabled(true);
            keywordInput.setFocusableInTouchMode(true);
        }
    }

    /**
     * Returns null until onCreateViewHolder has built the header.
     */
    public String getKeywordText() {
        if (headerView != null) {
            return ((EditText)headerView.findViewById(R.id.keyword_input)).getText().toString();
        }
        return null;
    }

    /**
     * Holder for the media menu row. All three buttons report to the adapter's onClick.
     */
    public static class MediaMenuHolder extends RecyclerView.ViewHolder{
        public View itemView;
        public TextView photoButton;
        public TextView voiceButton;
        public TextView cameraButton;

        public MediaMenuHolder(View itemView, View.OnClickListener listener){
            super(itemView);
            this.itemView = itemView;
            this.photoButton = (TextView)itemView.findViewById(R.id.send_photo_message);
            this.voiceButton = (TextView)itemView.findViewById(R.id.send_voice_message);
            this.cameraButton = (TextView)itemView.findViewById(R.id.send_photo_message_by_camera);

            photoButton.setOnClickListener(listener);
            voiceButton.setOnClickListener(listener);
            cameraButton.setOnClickListener(listener);
        }
    }

    /**
     * Shared by the header, system, typing and fallback rows. appIcon is set only when the layout
     * contains that view.
     */
    public static class SystemHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public TextView textContent;
        public FrameLayout keywordCancel;
        public ImageView appIcon;
        public EditText keywordInput;

        public SystemHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.textContent = (TextView)itemView.findViewById(R.id.text_content);
            this.keywordCancel = (FrameLayout)itemView.findViewById(R.id.keyword_cancel);
            this.keywordInput = (EditText)itemView.findViewById(R.id.keyword_input);

            View appIcon = itemView.findViewById(R.id.app_icon);
            if (appIcon != null) {
                this.appIcon = (ImageView) appIcon;
            }

        }
    }

    /**
     * Holder for own and others' message rows. It wires long-press copying on the text and click
     * handling on the audio and image areas.
     */
    public static class MessageHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public TextView textContent;
        public ImageView imageContent;
        public TextView messageTime;
        public TextView sentStatus;
        public TextView messageDate;
        public FrameLayout loadMoreFrame;
        public TextView loadMoreButton;
        public ImageView failedButton;
        public MaskView progressMask;
        public MaskView imageProgressMask;
        public RelativeLayout audioContent;
        public ImageView audioStatusIcon;

        public MessageHolder(View itemView, View.OnLongClickListener longClickListener, View.OnClickListener onClickListener) {
            super(itemView);
            this.itemView = itemView;
            this.textContent = (TextView)itemView.findViewById(R.id.text_content);
            this.imageContent = (ImageView)itemView.findViewById(R.id.image_content);
            this.messageTime = (TextView)itemView.findViewById(R.id.message_time);
            this.sentStatus = (TextView)itemView.findViewById(R.id.is_sent);
            this.messageDate = (TextView)itemView.findViewById(R.id.message_date);
            this.loadMoreButton = (TextView)itemView.findViewById(R.id.load_more_button);
            this.loadMoreFrame = (FrameLayout)itemView.findViewById(R.id.load_more_button_frame);
            this.failedButton = (ImageView)itemView.findViewById(R.id.failed_action_btn);
            this.progressMask = (MaskView)itemView.findViewById(R.id.progress_mask);
            this.imageProgressMask = (MaskView)itemView.findViewById(R.id.image_progress_mask);
            textContent.setOnLongClickListener(longClickListener);
            audioContent = (RelativeLayout)itemView.findViewById(R.id.audio_content);
            audioContent.setOnClickListener(onClickListener);
            audioStatusIcon = (ImageView)itemView.findViewById(R.id.audio_status_icon);

            // MaskView direction 1 is used for the image upload mask. The audio mask keeps its
            // default.
            imageProgressMask.setDirection(1);
            imageContent.setOnClickListener(onClickListener);
        }
    }

    /**
     * Returns the live list, so changes made through it bypass indexByMsgId.
     */
    public List<MessageModel> getMessages() {
        return messages;
    }

    /**
     * Builds a plain transcript of own (sender 1) and others' (sender 2) messages, each prefixed
     * with a localized speaker label. System and menu entries are skipped.
     */
    public String[] getMessageLines() {
        List<String> messageStrings = new ArrayList<>();
        String mine = WootalkApplication.getInstance().getString(R.string.me);
        String other = WootalkApplication.getInstance().getString(R.string.chat_other);

        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).sender == 1) {
                messageStrings.add(mine + ": " + messages.get(i).message);
            } else if (messages.get(i).sender == 2) {
                messageStrings.add(other + ": " + messages.get(i).message);
            }
        }

        String[] result = new String[messageStrings.size()];
        messageStrings.toArray(result);

        return result;
    }

    /**
     * The text's tag holds the raw message text set in onBindViewHolder. A long press on text is
     * always consumed, even when there is nothing to copy.
     */
    @Override
    public boolean onLongClick(View view) {
        boolean handled = false;
        switch (view.getId()) {
            case R.id.text_content:
                final String text = (String)view.getTag();
                final Context context = WootalkApplication.getInstance();
                if (text != null && ! text.isEmpty()) {
                    Utility.copyText(context, text, context.getString(R.string.message_copy_success));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled;
    }

    /**
     * Redraws the playing clip's row. Binding that row while playing reposts this task after 250
     * ms, which forms a redraw loop that stops once the player is no longer playing.
     */
    private class AudioProgressTask implements  Runnable {
        @Override
        public void run() {
            if (mediaPlayer == null || ! mediaPlayer.isPlaying() || playingMsgId == null) {
                return;
            }

            // Integer percentage; for example, 3000 ms into a 12000 ms clip gives 25. It only
            // raises playProgress, so the mask never moves backwards.
            int progress = mediaPlayer.getCurrentPosition() * 100 / mediaPlayer.getDuration();
            int index = indexOf(playingMsgId);
            if (index >= 0) {
                if (progress > playProgress) {
                    playProgress = progress;
                }

                notifyItemChanged(index + 1);
            }
        }
    }

    /**
     * The Done key in the keyword field asks the screen to start a chat.
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            Intent intent = new Intent("intent_request_start_chat");
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(WootalkApplication.getInstance());
            localBroadcastManager.sendBroadcast(intent);

            handled = true;
        }

        return handled;
    }

    /**
     * Fills the input with the tapped keyword, but only while chat_state is 0, which matches the
     * state where the input is enabled.
     */
    @Override
    public void onLinkClick(String keyword) {
        SharedPreferences prefs = PreferenceHelper.getDefaultPreferences();
        int chatState = prefs.getInt("chat_state", 0);


        if (headerView != null && chatState == 0) {
            EditText keywordInput = (EditText)headerView.findViewById(R.id.keyword_input);
            keywordInput.setText(keyword);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder newViewHolder;

        switch (viewType) {
            case 0:
                View sysMsgView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_system_message, parent, false);
                newViewHolder = new SystemHolder(sysMsgView);
                break;
            case 1:
                View meMsgView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_message_self, parent, false);
                newViewHolder = new MessageHolder(meMsgView, this, this);
                break;
            case 2:
                View othersMsgView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_message_others, parent, false);
                newViewHolder = new MessageHolder(othersMsgView, this, this);
                break;
            case 3:
                View typingView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_typing, parent, false);
                newViewHolder = new SystemHolder(typingView);
                break;
            case 4:
                headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_header, parent, false);

                View headerFrame = headerView.findViewById(R.id.header_frame);
                // The header fills the screen height minus 76 dp, so an empty chat shows the
                // header across the whole list.
                int height = Dimensions.screenHeight - Dimensions.dpToPx(76);
                headerFrame.getLayoutParams().height = height;

                SharedPreferences prefs = PreferenceHelper.getDefaultPreferences();

                // Restores whichever header mode was last saved.
                if(prefs.getInt("header_mode_key", 0) == 1){
                    showKeywordHeader();
                } else {
                    showLogoHeader();
                }
                newViewHolder = new SystemHolder(headerView);
                break;
            case 5:
                View mediaMenuView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media_menu, parent, false);
                newViewHolder = new MediaMenuHolder(mediaMenuView, this);
                break;
            default:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_message_others, parent, false);
                newViewHolder = new SystemHolder(view);
                break;
        }
        return newViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Typing (3) and media menu (5) rows have static layouts and need no binding.
        if (getItemViewType(position) == 3) {

        } else if (getItemViewType(position) == 5) {

        } else if (getItemViewType(position) == 0) {
            SystemHolder viewHolder = (SystemHolder)holder;

            // Recolors key spans, turns the other spans into font tags and strips images before
            // URL-decoding and rendering as HTML. A null message renders as empty text.
            String message = (messages.get(position - 1).message == null) ? ("") : (messages.get(position - 1).message.replaceAll("span class='key'", "font color='#ff0951'").replaceAll("span", "font").replaceAll("<img.+?>", ""));
            try {
                message = URLDecoder.decode(message, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            viewHolder.textContent.setText(Html.fromHtml(message));

            viewHolder.textContent.setMovementMethod(LinkMovementMethod.getInstance());

            // The first message in the list gets the first-item background and 18 dp top padding;
            // every other system row uses 8 dp.
            if(position - 1 == 0){
                viewHolder.itemView.setBackgroundResource(R.drawable.item_bg_first);
                viewHolder.itemView.setPadding(Dimensions.dpToPx(16), Dimensions.dpToPx(18), Dimensions.dpToPx(16), Dimensions.dpToPx(8));
            } else {
                viewHolder.itemView.setBackgroundResource(R.color.whiteAlpha20);
                viewHolder.itemView.setPadding(Dimensions.dpToPx(16), Dimensions.dpToPx(8), Dimensions.dpToPx(16), Dimensions.dpToPx(8));
            }
        } else if (getItemViewType(position) == 4){
            SystemHolder viewHolder = (SystemHolder)holder;
            viewHolder.appIcon.setOnClickListener(this);
            viewHolder.keywordCancel.setOnClickListener(this);
        } else {
            MessageHolder viewHolder = (MessageHolder)holder;

            // The message is at list index position - 1 because row 0 is the header. Masks and the
            // image tag are reset first because recycled holders keep old state.
            MessageModel message = messages.get(position - 1);
            viewHolder.progressMask.setVisibility(View.GONE);
            viewHolder.imageProgressMask.setVisibility(View.GONE);
            viewHolder.imageContent.setTag(null);

            // A time of 0 marks a message that has not been confirmed yet. It is drawn dimmed,
            // with no time, and with no playable audio tag.
            if (message.time == 0) {
                if(message.type != null && message.type.equals("audio")) {
                    viewHolder.imageContent.setVisibility(View.GONE);
                    viewHolder.textContent.setVisibility(View.GONE);
                    viewHolder.audioContent.setVisibility(View.VISIBLE);
                    viewHolder.progressMask.setVisibility(View.GONE);
                    viewHolder.audioContent.setAlpha(0.66f);
                    viewHolder.audioContent.setTag(null);
                    viewHolder.audioStatusIcon.setImageResource(R.drawable.play);
                } else if (message.type != null && message.type.equals("image")) {
                    viewHolder.imageContent.setVisibility(View.VISIBLE);
                    viewHolder.textContent.setVisibility(View.GONE);
                    viewHolder.audioContent.setVisibility(View.GONE);

                    String imageUrl = (message.thumbnail == null) ? (message.original) : (message.thumbnail);
                    int height;
                    int width;

                    // Width is fixed and height follows the aspect ratio, capped at 1.5 times the
                    // width. For example, with a 300 px bubble and a 400x1000 image, 300*1000/400
                    // = 750, which is capped at 450. Missing sizes give a square.
                    if (message.width > 0 && message.height > 0) {
                        width = bubbleMaxWidth;
                        height = Math.min((int)(width * 1.5), bubbleMaxWidth * message.height / message.width);
                    } else {
                        width = bubbleMaxWidth;
                        height = bubbleMaxWidth;
                    }

                    viewHolder.imageContent.getLayoutParams().width = width;
                    viewHolder.imageContent.getLayoutParams().height = height;

                    if(message.mTmpMsgId != null) {
                        localImagePaths.put(message.mTmpMsgId, imageUrl);
                    }

                    File placeholderFile = new File(imageUrl);
                    Picasso.with(activity.getApplicationContext()).load(placeholderFile).resize(width, height).centerCrop().noFade().transform(new RoundedCornerTransform(Dimensions.dpToPx(16), 0)).into(viewHolder.imageContent);

                    // No progress or a failed send covers the whole image (100). Otherwise the
                    // covered part is what remains; for example, 30 percent uploaded leaves 70.
                    if(message.mUploadImageProgress == 0 || message.mIsFailedToSend){
                        viewHolder.imageProgressMask.getLayoutParams().width = width;
                        viewHolder.imageProgressMask.getLayoutParams().height = height;
                        viewHolder.imageProgressMask.setVisibility(View.VISIBLE);
                        viewHolder.imageProgressMask.setProgress(100);
                    }else if (message.mUploadImageProgress > 0) {
                        viewHolder.imageProgressMask.getLayoutParams().width = width;
                        viewHolder.imageProgressMask.getLayoutParams().height = height;
                        viewHolder.imageProgressMask.setProgress(100 - message.mUploadImageProgress);
                        viewHolder.imageProgressMask.setVisibility(View.VISIBLE);
                    }
                } else {
                    viewHolder.imageContent.setVisibility(View.GONE);
                    viewHolder.audioContent.setVisibility(View.GONE);
                    viewHolder.textContent.setVisibility(View.VISIBLE);
                    viewHolder.textContent.setText(message.message);
                    viewHolder.textContent.setAlpha(0.66f);
                }

                viewHolder.messageTime.setText("");
            } else {
                if(message.type != null && message.type.equals("audio")) {
                    viewHolder.imageContent.setVisibility(View.GONE);
                    viewHolder.textContent.setVisibility(View.GONE);
                    viewHolder.audioContent.setVisibility(View.VISIBLE);
                    // The message is stored as the tag so onClick can tell which clip was tapped.
                    viewHolder.audioContent.setTag(message);

                    int playIcon = (message.sender == 1) ? (R.drawable.play) : (R.drawable.play_black);
                    int stopIcon = (message.sender == 1) ? (R.drawable.pause) : (R.drawable.pause_black);

                    // Only the selected clip shows the progress mask. While it loads or plays, the
                    // row shows the pause icon and reschedules AudioProgressTask, with
                    // removeCallbacks first so only one run is pending.
                    if(message.getMsgId().equals(playingMsgId)) {
                        viewHolder.progressMask.setVisibility(View.VISIBLE);
                        viewHolder.progressMask.setProgress(playProgress);
                        if(audioLoading || (mediaPlayer != null && mediaPlayer.isPlaying())) {
                            viewHolder.audioStatusIcon.setImageResource(stopIcon);
                            progressHandler.removeCallbacks(progressTask);
                            progressHandler.postDelayed(progressTask, 250);
                        } else {
                            viewHolder.audioStatusIcon.setImageResource(playIcon);
                        }
                    } else {
                        viewHolder.progressMask.setVisibility(View.GONE);
                        viewHolder.audioStatusIcon.setImageResource(playIcon);
                    }
                } else if (message.type != null && message.type.equals("image")) {
                    viewHolder.imageContent.setVisibility(View.VISIBLE);
                    viewHolder.textContent.setVisibility(View.GONE);
                    viewHolder.audioContent.setVisibility(View.GONE);

                    int height;
                    int width;

                    if(message.width > 0 && message.height > 0) {
                        width = bubbleMaxWidth;
                        height = Math.min((int)(width * 1.5), bubbleMaxWidth * message.height / message.width);
                    } else {
                        width = bubbleMaxWidth;
                        height = bubbleMaxWidth;
                    }

                    viewHolder.imageContent.getLayoutParams().width = width;
                    viewHolder.imageContent.getLayoutParams().height = height;

                    String imageUrl = (message.thumbnail == null) ? (message.original) : (message.thumbnail);

                    // Tapping opens the original when there is one, and the thumbnail otherwise.
                    String originalLinkTarget = (message.original == null) ? (message.thumbnail) : (message.original);

                    viewHolder.imageContent.setTag(originalLinkTarget);

                    if(localImagePaths.containsKey(message.mTmpMsgId)){
                        String filePath = localImagePaths.get(message.mTmpMsgId);

                        File placeholderFile = new File(filePath);
                        Picasso.with(activity.getApplicationContext()).load(placeholderFile).resize(width, height).centerCrop().noFade().transform(new RoundedCornerTransform(Dimensions.dpToPx(16), 0)).into(viewHolder.imageContent);
                    } else {
                        Picasso.with(activity.getApplicationContext()).load(imageUrl).resize(width, height).centerCrop().noFade().transform(new RoundedCornerTransform(Dimensions.dpToPx(16), 0)).into(viewHolder.imageContent);
                    }
                } else {
                    viewHolder.imageContent.setVisibility(View.GONE);
                    viewHolder.audioContent.setVisibility(View.GONE);
                    viewHolder.textContent.setVisibility(View.VISIBLE);

                    // Links are added only for http or https URLs that match this pattern, on top
                    // of the HTML rendering with newlines turned into breaks.
                    Pattern pattern = Pattern.compile("https?:\\/\\/[-a-zA-Z0-9@:%_\\+.~#?&=]{2,256}\\.[a-z]{2,63}(\\/[/-a-zA-Z0-9@:%_\\+.~#?&=;]*)?", Pattern.CASE_INSENSITIVE);

                    String messageText = message.message == null ? "" : message.message;
                    viewHolder.textContent.setText(Html.fromHtml(messageText.replace("\n", "<br>")));
                    Linkify.addLinks(viewHolder.textContent, pattern, "http");

                    viewHolder.textContent.setMovementMethod(LinkMovementMethod.getInstance());
                }

                viewHolder.messageTime.setVisibility(View.VISIBLE);
                viewHolder.messageTime.setText(Utility.formatTime(message.time, "HH:mm"));
                viewHolder.textContent.setTag(message.message);

                String dateStr = message.getDateStr(dateFormat, dayLabel, todayLabel);
                Long firstTime = firstTimeByDate.get(dateStr);
                // Only the earliest message of its day (per firstTimeByDate) shows the date label.
                if (firstTime != null && message.time == firstTime) {
                    viewHolder.messageDate.setText(dateStr);
                    viewHolder.messageDate.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.messageDate.setVisibility(View.GONE);
                }

                // Own rows show the read label on the message at readMarkerTime, and the sent
                // label on the last row when a marker exists. The last-row case cannot apply while
                // the typing row is showing, because that row is last.
                if (getItemViewType(position) == 1) {
                    viewHolder.textContent.setAlpha(1f);
                    viewHolder.audioContent.setAlpha(1f);
                    if (readMarkerTime != 0l && readMarkerTime == message.time && ! message.mIsFailedToSend) {
                        viewHolder.sentStatus.setText(activity.getString(R.string.message_sent));
                        viewHolder.sentStatus.setVisibility(View.VISIBLE);
                    } else if (readMarkerTime != 0l && position == getItemCount() - 1 && ! message.mIsFailedToSend) {
                        viewHolder.sentStatus.setText(activity.getString(R.string.message_out));
                        viewHolder.sentStatus.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.sentStatus.setVisibility(View.GONE);
                    }
                } else if (getItemViewType(position) == 2) {
                    // Device 0 hides the label; other values index senderDeviceNames.
                    if (message.device == 0) {
                        viewHolder.sentStatus.setVisibility(View.GONE);
                    } else {
                        viewHolder.sentStatus.setText(senderDeviceNames[message.device]);
                        viewHolder.sentStatus.setVisibility(View.VISIBLE);
                    }
                }
            }

            // A failed own message swaps the time and status for a retry button tagged with its
            // key. A message that has not failed clears the button's listener, because holders are
            // recycled.
            if (getItemViewType(position) == 1) {
                if (message.mIsFailedToSend) {
                    viewHolder.messageTime.setVisibility(View.GONE);

                    viewHolder.failedButton.setVisibility(View.VISIBLE);
                    viewHolder.failedButton.setTag(message.getMsgId());
                    viewHolder.failedButton.setOnClickListener(this);
                    viewHolder.sentStatus.setVisibility(View.GONE);
                } else {
                    viewHolder.messageTime.setVisibility(View.VISIBLE);

                    viewHolder.failedButton.setVisibility(View.GONE);
                    viewHolder.failedButton.setOnClickListener(null);
                }
            }

            // Only the row holding the oldest server id, and only when that id is positive, offers
            // loading older messages.
            if(message.id > 0 && oldestId.intValue() == message.id) {
                viewHolder.loadMoreFrame.setVisibility(View.VISIBLE);
                viewHolder.loadMoreButton.setText(String.format(WootalkApplication.getInstance().getString(R.string.load_more_text), Integer.toString(message.id)));
                viewHolder.loadMoreButton.setOnClickListener(this);
                viewHolder.loadMoreButton.setTag(message.id);
            } else {
                viewHolder.loadMoreFrame.setVisibility(View.GONE);
                viewHolder.loadMoreButton.setOnClickListener(null);
            }
        }
    }

    @Override
    public int getItemCount() {
        // One header row, plus one row per message, plus the typing row when it is shown.
        return (messages == null ? 0 : messages.size()) + (typing ? 1 : 0) + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // 4: header, 3: typing, 0: system, 1: own, 5: media menu, 2: others
        if (position == 0) {
            return 4;
        } else if (typing && position == getItemCount() - 1) {
            return 3;
        } else {
            // Any sender value other than 0, 1 or 3 is drawn as the other party.
            MessageModel message = messages.get(position - 1);
            return message.sender == 0 ? 0 : message.sender == 1 ? 1 : message.sender == 3 ? 5 : 2;
        }
    }
}
