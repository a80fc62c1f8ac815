/*
 * Acts on the choice made in the failed-message dialog opened by ChatBroadcastReceiver. Item 0
 * removes the message and adds it back at the end, then either resends it directly or restarts its
 * upload, depending on its type and whether it was already uploaded. Item 1 only removes it.
 */
package today.wootalk.mobile;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import today.wootalk.models.MessageModel;

class FailedMessageOptionListener implements MaterialDialog.ListCallback {
    final ChatBroadcastReceiver receiver;
    final String messageId;

    FailedMessageOptionListener(ChatBroadcastReceiver receiver, String messageId) {
        this.receiver = receiver;
        this.messageId = messageId;
    }

    @Override
    public void onSelection(MaterialDialog materialDialog, View view, int which, CharSequence text) {
        switch (which) {
            case 0: {
                // Looked up before removeMessage drops it from the adapter. The entry is removed
                // even when the lookup returns null, and then nothing else happens.
                final MessageModel m = receiver.fragment.adapter.getMessage(messageId);
                receiver.fragment.adapter.removeMessage(messageId);
                if (m == null) {
                    return;
                }

                // A direct resend covers non-media messages, images with a deletehash and audio
                // with original set. The upload-success branches of ChatBroadcastReceiver fill
                // both of those fields.
                if (!"image".equals(m.type) && !"audio".equals(m.type)
                        || "image".equals(m.type) && m.deletehash != null
                        || "audio".equals(m.type) && m.original != null) {
                    m.mIsFailedToSend = false;
                    m.sender = 1;
                    receiver.fragment.adapter.addMessage(m);
                    receiver.fragment.listener.sendMessage(m);
                    receiver.fragment.messageList.scrollToPosition(
                            receiver.fragment.adapter.getItemCount() - 1);
                } else if ("audio".equals(m.type) && m.original == null) {
                    m.mIsFailedToSend = false;
                    boolean needScroll
                            = receiver.fragment.layoutManager.findLastVisibleItemPosition() ==
                            receiver.fragment.adapter.getItemCount() - 1;
                    receiver.fragment.adapter.addMessage(m);
                    if (needScroll) {
                        receiver.fragment.layoutManager.setSpeed(
                                receiver.fragment.calculateSpan(m));
                        receiver.fragment.messageList.smoothScrollToPosition(
                                receiver.fragment.adapter.getItemCount() - 1);
                    } else {
                        receiver.fragment.messageList.scrollToPosition(
                                receiver.fragment.adapter.getItemCount() - 1);
                    }

                    UploadAudioService.startUpload(WootalkApplication.getInstance(), m.thumbnail,
                            m.getMsgId());
                } else if ("image".equals(m.type) && m.deletehash == null) {
                    m.mIsFailedToSend = false;
                    final Intent intent = new Intent("intent_show_preload_image");
                    intent.putExtra("message", m);
                    LocalBroadcastManager.getInstance(WootalkApplication.getInstance()).sendBroadcast(intent);
                    UploadImageService.startUpload(WootalkApplication.getInstance(), m.thumbnail,
                            m.getMsgId());
                }
            }
            break;

            case 1: {
                receiver.fragment.adapter.removeMessage(messageId);
            }
            break;
        }
    }
}
