/*
 * Turns local broadcasts from the socket service, the upload services and UI pieces into changes
 * on one ChatFragment: connection banners, list inserts and scrolling, upload state on message
 * models, and the start of media pickers and activities. onReceive dispatches on the intent action
 * string. Many branches first read the "chat_state" preference and fragment.sendBlocked to decide
 * whether the chat can still take input. Scroll decisions sample the last visible position before
 * the adapter changes, so each such branch reads the position, then mutates, then scrolls. Flags
 * such as loadingMore, connected and waitingForSession live on the fragment and are shared with
 * its other callbacks.
 */
package today.wootalk.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import today.wootalk.common.Analytics;
import today.wootalk.common.AppHelper;
import today.wootalk.common.Dimensions;
import today.wootalk.common.Logger;
import today.wootalk.models.MessageModel;

/**
 * Holds no state of its own beyond the fragment. Most branches dereference the fragment's adapter,
 * layout manager and views with no null check, so those must exist before broadcasts arrive.
 */
class ChatBroadcastReceiver extends BroadcastReceiver {
    final ChatFragment fragment;

    ChatBroadcastReceiver(ChatFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Actions not listed match no case and are ignored.
        switch (intent.getAction()) {
            case "ws_reconnect_start": {
                this.fragment.showConnecting();
            }
            break;
            case "ws_connection_error": {
                this.fragment.showConnectionError();
            }
            break;
            case "message_send_failed_clicked": {
                CharSequence[] options = new CharSequence[]{this.fragment.getString(R.string.message_send_falied_option_1),
                        this.fragment.getString(R.string.message_send_failed_option_2)};
                // Only the id is kept; FailedMessageOptionListener looks the message up again when
                // an option is picked, so it sees the list as it is at that moment.
                final String messageId = intent.getExtras().getString("messageId");
                // Item index 0 resends the message and index 1 removes it, as
                // FailedMessageOptionListener maps them.
                new MaterialDialog.Builder(
                        this.fragment.getActivity()).title(R.string.message_send_failed_title).titleColor(
                        this.fragment.getResources().getColor(R.color.color1)).items(options).itemsCallback(
                        new FailedMessageOptionListener(this, messageId)).show();
            }
            break;
            case "servier_registration_done": {
                // Connects after registration when chat_state is above 0 or the fragment asked to
                // wait for a session. Clearing waitingForSession means the next registration
                // connects only if chat_state is above 0. The Analytics active flag follows the
                // same test.
                if (PreferenceHelper.getDefaultPreferences().getInt("chat_state",
                        0) > 0 || this.fragment.waitingForSession) {
                    this.fragment.waitingForSession = false;
                    this.fragment.listener.connect();
                    Analytics.setActive(true);
                } else {
                    Analytics.setActive(false);
                }
            }
            break;
            case "on_network_connected": {
                // The banner is hidden on any network return, but a reconnect happens only when
                // chat_state is above 0.
                this.fragment.hideConnectionState();
                if (PreferenceHelper.getDefaultPreferences().getInt("chat_state",
                        0) > 0) {
                    this.fragment.listener.connect();
                }
            }
            break;
            case "message_received": {
                this.fragment.hideConnectionState();
                this.fragment.connected = true;
                // Sampled before the insert, so it is true only when the last item was already
                // visible, e.g. last visible 9 with 10 items.
                boolean needScroll =
                        this.fragment.layoutManager.findLastVisibleItemPosition() == this.fragment.adapter.getItemCount() - 1;

                this.fragment.adapter.isMarkerPending();

                MessageModel message = intent.getParcelableExtra("message_obj");
                // With "stop_typing" set, the message goes through replaceMessage instead of being
                // appended.
                if (intent.getBooleanExtra("stop_typing", false)) {
                    this.fragment.adapter.replaceMessage(message);
                } else {
                    this.fragment.adapter.addMessage(message);
                }

                // Not at the bottom with sender 2 shows the hint, and only if the list is still
                // short of its end after the insert. Not at the bottom with sender 1 does nothing.
                // Sender 0, or being at the bottom with any sender but 1, gives an animated scroll
                // whose speed comes from calculateSpan. At the bottom with sender 1 there is no
                // scroll.
                if (!needScroll && message.sender != 0) {
                    if (message.sender == 2 && this.fragment.layoutManager.findLastVisibleItemPosition() <
                            this.fragment.adapter.getItemCount() - 1) {
                        this.fragment.showNewMessageHint(message.message);
                    }
                } else if (message.sender != 1) {
                    this.fragment.layoutManager.setSpeed(
                            this.fragment.calculateSpan(message));
                    this.fragment.messageList.smoothScrollToPosition(this.fragment.adapter.getItemCount() - 1);
                }

                // Any incoming message ends the loading spinner.
                this.fragment.loadingProgress.setVisibility(View.GONE);
            }
            break;
            case "message_list_received": {
                this.fragment.hideConnectionState();
                this.fragment.connected = true;
                // Cleared when the anchor view cannot be measured, which turns off the
                // position-restoring scroll for a load-more page.
                boolean measureOk = true;
                ArrayList<MessageModel> messages
                        = intent.getParcelableArrayListExtra("message_array_obj");
                int lastVisibleBefore = this.fragment.layoutManager.findLastVisibleItemPosition();
                int offset = 0;
                // findViewByPosition returns null when no view is laid out at that position, for
                // example -1 on an empty list. The exception this causes on the next lines is
                // caught and sets measureOk to false.
                View lastVisibleView = this.fragment.layoutManager.findViewByPosition(lastVisibleBefore);

                try {
                    final int[] location = new int[2];
                    lastVisibleView.getLocationOnScreen(location);
                    // offset is the distance from the anchor's top to the screen bottom, less the
                    // input bar. For example, screen 1920, view top 1500 and bar 120 give 300. A
                    // load-more page later puts the anchor at list height minus offset from the
                    // top, so a 1600 px list gives 1300.
                    offset = Dimensions.screenHeight - location[1] - this.fragment.inputBar.getHeight();
                } catch (Exception e) {
                    measureOk = false;
                }

                // Read before addMessages so the size growth can shift the anchor index.
                int oldSize = this.fragment.adapter.getMessages().size();
                this.fragment.adapter.addMessages(messages);

                // loadingMore is set from loadMoreMessages(). False means this list is not a
                // load-more page: jump to the end and re-request every message still marked as
                // sending.
                if (!this.fragment.loadingMore) {
                    this.fragment.messageList.scrollToPosition(this.fragment.adapter.getItemCount() - 1);

                    Logger.log("ChatFragment", "try send all unsended msgs");
                    for (MessageModel m : this.fragment.adapter.getMessages()) {
                        if (m.mIsSending) {
                            m.requestSend();
                        }
                    }

                } else if (measureOk) {
                    // The index shifts by the number of inserted messages. For example, last
                    // visible 3 plus 20 older messages gives 23.
                    this.fragment.layoutManager.scrollToPositionWithOffset(
                            (lastVisibleBefore + this.fragment.adapter.getMessages().size() - oldSize),
                            this.fragment.messageList.getHeight() - offset);
                }

                // Reset after every list, so a list that arrives with no prior request is treated
                // as a full list.
                this.fragment.loadingMore = false;
                this.fragment.loadingProgress.setVisibility(View.GONE);
            }
            break;
            case "is_typing_state_received": {
                // Sampled before showTyping adds the typing row, so it reflects whether the user
                // was at the end.
                boolean needScroll = this.fragment.layoutManager.findLastVisibleItemPosition() ==
                        this.fragment.adapter.getItemCount() - 1;
                this.fragment.adapter.showTyping();
                if (needScroll) {
                    // A fixed speed of 1 is used here; calculateSpan needs a message, and the
                    // typing row has none.
                    this.fragment.layoutManager.setSpeed(1);
                    this.fragment.messageList.smoothScrollToPosition(this.fragment.adapter.getItemCount() - 1);
                }
            }
            break;
            case "stop_typing_state_stopped": {
                // Defaults to true when the extra is absent; TypingStopRunnable always sends true.
                boolean isRefresh = intent.getBooleanExtra("typing_status_refuresh", true);
                this.fragment.adapter.setTyping(isRefresh);
            }
            break;
            case "request_more_messages": {
                Analytics.sendEvent(WootalkApplication.getInstance(), "chat", "load_more", null);
                // -1 marks a missing extra. Any negative offset skips the request and leaves
                // loadingMore unchanged.
                int offset = intent.getIntExtra("load_more_offset_key", -1);
                if (offset >= 0) {
                    boolean result = this.fragment.listener.loadMoreMessages(offset);
                    // loadingMore takes the listener's result. When the request is refused, the
                    // next list is handled as a full list: jump to the end and resend pending
                    // messages.
                    this.fragment.loadingMore = result;
                }
            }
            break;
            case "intent_other_last_read": {
                // Defaults to 0 when the extra is absent.
                long otherLastRead = intent.getLongExtra("key_other_last_read", 0);
                this.fragment.adapter.setReadTime(otherLastRead);
            }
            break;
            case "intent_chat_other_left": {
                // Once set, the upload, preload and media-request branches below return or do
                // nothing.
                this.fragment.sendBlocked = true;
                this.fragment.adapter.setTyping(true);
            }
            break;
            case "intent_request_start_chat": {
                // A start is attempted only when chat_state is 0. Until has_read_privacy is true,
                // the privacy alert is shown instead. The drawer closes in every case.
                if (PreferenceHelper.getDefaultPreferences().getInt("chat_state",
                        0) == 0) {
                    boolean hasReadPrivacy = PreferenceHelper.getDefaultPreferences().getBoolean("has_read_privacy", false);
                    if (hasReadPrivacy) {
                        this.fragment.startChat();
                    } else {
                        this.fragment.showPrivacyAlert();
                    }
                }
                if (this.fragment.listener != null) {
                    this.fragment.listener.closeDrawer();
                }
            }
            break;
            case "error_when_get_new_wsclient": {
                // Restarts RegistrationIntentService, shows a connection-error toast and resets
                // the chat UI.
                this.fragment.getActivity().startService(new Intent(this.fragment.getActivity(), RegistrationIntentService.class));
                AppHelper.showToast(this.fragment.getActivity(), this.fragment.getString(R.string.connection_error));
                this.fragment.resetChatUi();
            }
            break;
            case "message_send_timeout": {
                // Returns quietly when the adapter is not yet created; otherwise the whole list is
                // redrawn.
                if (this.fragment.adapter == null) {
                    return;
                }
                this.fragment.adapter.refresh();
            }
            break;
            case "intent_upload_image_failed":
            case "intent_upload_audio_failed": {
                // Upload results are applied only when chat_state is 2 and sendBlocked is clear.
                if (PreferenceHelper.getDefaultPreferences().getInt("chat_state",
                        0) != 2
                        || this.fragment.sendBlocked) {
                    return;
                }
                final String messageId = intent.getStringExtra("msg_id");
                if (messageId == null) {
                    return;
                }
                int index = this.fragment.adapter.indexOf(messageId);
                // An upload of an earlier chat has no message in this list.
                if (index < 0) {
                    return;
                }
                this.fragment.adapter.getMessages().get(index).mIsFailedToSend = true;
                // The item is refreshed at index + 1, one past its place in getMessages(); upload
                // progress uses the same shift.
                this.fragment.adapter.refreshItem(index + 1);
            }
            break;
            case "intent_upload_image_success": {
                if (PreferenceHelper.getDefaultPreferences().getInt("chat_state",
                        0) != 2
                        || this.fragment.sendBlocked) {
                    return;
                }
                final String messageId = intent.getStringExtra("msg_id");
                // newMessage is the model that ImageUploadCallback builds from the upload
                // response.
                final MessageModel newMessage = intent.getParcelableExtra("newMessage");
                if (messageId == null || newMessage == null) {
                    return;
                }
                final MessageModel m = this.fragment.adapter.getMessage(messageId);
                if (m == null) {
                    return;
                }
                // Fields are copied onto the model already in the list, so its place and id stay.
                // deletehash becomes non-null, and FailedMessageOptionListener reads that as
                // "already uploaded" and resends without a new upload.
                m.deletehash = newMessage.deletehash;
                m.message = newMessage.message;
                m.width = newMessage.width;
                m.height = newMessage.height;
                m.sender = 1;
                // Sender 1 and the send timeout are set only after the fields are filled.
                m.startCountSendTimeout();
            }
            break;
            case "intent_upload_audio_success": {
                if (PreferenceHelper.getDefaultPreferences().getInt("chat_state",
                        0) != 2
                        || this.fragment.sendBlocked) {
                    return;
                }
                final String messageId = intent.getStringExtra("msg_id");
                final MessageModel newMessage = intent.getParcelableExtra("newMessage");
                if (messageId == null || newMessage == null) {
                    return;
                }
                final MessageModel m = this.fragment.adapter.getMessage(messageId);
                if (m == null) {
                    return;
                }
                // Setting original marks the audio as uploaded for the retry test in
                // FailedMessageOptionListener.
                m.original = newMessage.message;
                m.message = newMessage.message;
                m.sender = 1;
                m.startCountSendTimeout();
                Logger.log("ChatFragment", "INTENT_UPLOAD_AUDIO_SUCCESS");
            }
            break;
            case "intent_upload_progress": {
                final String messageId = intent.getStringExtra("msg_id");
                final int progress = intent.getIntExtra("progress", 0);
                // 0 is also the default for a missing extra, so a zero progress update is dropped
                // too.
                if (messageId == null || progress == 0) {
                    return;
                }
                int index = this.fragment.adapter.indexOf(messageId);
                if (index < 0) {
                    return;
                }
                MessageModel m = this.fragment.adapter.getMessages().get(index);
                m.mUploadImageProgress = progress;
                this.fragment.adapter.refreshItem(index + 1);
            }
            break;
            case "intent_show_preload_image": {
                if (PreferenceHelper.getDefaultPreferences().getInt("chat_state",
                        0) != 2
                        || this.fragment.sendBlocked) {
                    return;
                }
                final MessageModel message = intent.getParcelableExtra("message");
                // Sampled before the add, like the other scroll checks.
                boolean needScroll = this.fragment.layoutManager.findLastVisibleItemPosition() ==
                        this.fragment.adapter.getItemCount() - 1;
                this.fragment.adapter.addMessage(message);
                // Both branches end at the last item; the scroll is animated only when the user
                // was already at the bottom.
                if (needScroll) {
                    this.fragment.layoutManager.setSpeed(
                            this.fragment.calculateSpan(message));
                    this.fragment.messageList.smoothScrollToPosition(this.fragment.adapter.getItemCount() - 1);
                } else {
                    this.fragment.messageList.scrollToPosition(this.fragment.adapter.getItemCount() - 1);
                }
            }
            break;
            case "intent_request_send_voice": {
                // Voice input, photo and image picking are all allowed only in chat_state 2 with
                // sendBlocked clear.
                if (PreferenceHelper.getDefaultPreferences().getInt("chat_state",
                        0) == 2
                        && !this.fragment.sendBlocked) {
                    // hide keyboard
                    InputMethodManager imm = (InputMethodManager) this.fragment.getActivity().getSystemService
                            (Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(this.fragment.inputBox.getWindowToken(), 0);

                    this.fragment.showVoiceInput();
                }
            }
            break;
            case "intent_request_take_photo": {
                if (PreferenceHelper.getDefaultPreferences().getInt("chat_state",
                        0) == 2
                        && !this.fragment.sendBlocked) {
                    this.fragment.takePhoto();
                }
            }
            break;
            case "intent_request_send_image": {
                if (PreferenceHelper.getDefaultPreferences().getInt("chat_state",
                        0) == 2
                        && !this.fragment.sendBlocked) {
                    this.fragment.pickImage();
                }
            }
            break;
            case "intent_use_key_word": {
                this.fragment.listener.closeDrawer();
                // With chat_state above 0, keyword mode is not entered and showKeywordAlert
                // appears instead. Otherwise the keyword header is shown if the adapter exists.
                if (PreferenceHelper.getDefaultPreferences().getInt("chat_state",
                        0) > 0) {
                    this.fragment.showKeywordAlert();
                } else if (this.fragment.adapter != null) {
                    Analytics.sendEvent(WootalkApplication.getInstance(), "chat", "enterKeyMode", null);
                    this.fragment.adapter.showKeywordHeader();
                }

            }
            break;
            case "intent_close_drawer": {
                this.fragment.listener.closeDrawer();
            }
            break;
            case "intent_show_icon_dialog": {
                this.fragment.showVersionDialog();
            }
            break;
            case "intent_message_send_retry": {
                Logger.log("ChatFragment", "INTENT_MESSAGE_SEND_RETRY");
                final MessageModel message = intent.getParcelableExtra("message_obj");
                // The intent's model is passed straight to the listener; the adapter is not
                // touched.
                this.fragment.listener.sendMessage(message);
            }
            break;
            case "intent_close_and_reconnect": {
                if (this.fragment.listener != null) {
                    // Skips when a reconnect is already in progress, so a disconnect and reconnect
                    // are never stacked on it.
                    if (!this.fragment.listener.isReconnecting()) {
                        this.fragment.listener.disconnect();
                        this.fragment.listener.reconnect();
                    }
                }
            }
            break;
            case "intent_start_photo_view": {
                final String target = intent.getStringExtra("target_link");
                final List<MessageModel> messages = this.fragment.adapter.getMessages();
                final ArrayList<String> imageMessages = new ArrayList<String>();
                for (MessageModel m : messages) {
                    // original is preferred over thumbnail. Entries not of type "image", or with
                    // neither link, are skipped.
                    final String link = m.original == null ? m.thumbnail : m.original;
                    if (m.type == null || !"image".equals(m.type) || link == null) {
                        continue;
                    }
                    imageMessages.add(link);
                }

                // Nothing opens when no image links exist. The target link is passed as it came,
                // whether or not it is in the list.
                if (imageMessages.size() == 0) {
                    return;
                }

                Intent photoViewIntent = new Intent(this.fragment.getActivity(), PhotoViewActivity.class);
                photoViewIntent.putExtra("target_link", target);
                photoViewIntent.putExtra("all_links", imageMessages);
                this.fragment.startActivity(photoViewIntent);
            }
            break;
        }
    }
}
