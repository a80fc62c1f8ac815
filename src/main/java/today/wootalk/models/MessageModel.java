package today.wootalk.models;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import today.wootalk.common.AppHelper;
import today.wootalk.mobile.WootalkApplication;

/**
 * One chat message as the server sends it (read and written by Gson under these field names) plus
 * the local state of the chat screen. Sender 0 is the system, 1 this user, 2 the other person and 3
 * the media-menu row. id is the server's number for the message in its chat, -1 until the server
 * has confirmed it; msg_id is the local id of a message that this user created.
 */
public class MessageModel implements Parcelable, Comparable<MessageModel> {
    /**
     * How long a sent message waits for the server's echo before it is marked failed.
     */
    public static final long SEND_TIMEOUT_MS = 10000;

    public int id = -1;
    public String msg_id;
    public int sender;
    public String message;
    public String type;
    public String status;
    public String original;
    public String deletehash;
    public long time;
    public int width;
    public int height;
    public int duration;
    public int device;
    public boolean mobile;

    // Local state only: transient keeps it out of the JSON sent to the server.
    public transient String thumbnail;
    public transient String mTmpMsgId;
    public transient boolean mIsUserNewCreated;
    public transient boolean mIsSending;
    public transient boolean mIsFailedToSend;
    public transient int mUploadImageProgress;
    private transient Handler timeoutHandler;
    private transient Runnable sendTimeout;

    public MessageModel() {
    }

    /**
     * "item_media_menu" for the media-menu row. A message without a server id gets a local id on
     * the first call, which is also kept as mTmpMsgId; once msg_id is cleared the server id is
     * returned.
     */
    public String getMsgId() {
        if (sender == 3) {
            return "item_media_menu";
        }
        if (msg_id == null && id < 0) {
            msg_id = "local-" + AppHelper.timestamp() + AppHelper.getUniqueSuffix();
        }
        if (msg_id != null) {
            mTmpMsgId = msg_id;
            return msg_id;
        }
        return String.valueOf(id);
    }

    /**
     * todayLabel for a message of today, else the date in dateFormat followed by dayLabel and the
     * short weekday name.
     */
    public String getDateStr(String dateFormat, String dayLabel, String todayLabel) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        Calendar now = Calendar.getInstance();
        if (day.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && day.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
            return todayLabel;
        }
        return new SimpleDateFormat(dateFormat, Locale.getDefault()).format(day.getTime()) + " " + dayLabel
                + day.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
    }

    /**
     * Marks the message as sending. If the server has not confirmed it within SEND_TIMEOUT_MS, it
     * is marked failed, "message_send_timeout" refreshes the list and "intent_close_and_reconnect"
     * renews the connection; a reconnect sends the messages still marked as sending again.
     */
    public void startCountSendTimeout() {
        removeHandlerCallback();
        mIsSending = true;
        timeoutHandler = new Handler(Looper.getMainLooper());
        sendTimeout = new Runnable() {
            @Override
            public void run() {
                mIsFailedToSend = true;
                LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(WootalkApplication.getInstance());
                broadcasts.sendBroadcast(new Intent("message_send_timeout"));
                broadcasts.sendBroadcast(new Intent("intent_close_and_reconnect"));
            }
        };
        timeoutHandler.postDelayed(sendTimeout, SEND_TIMEOUT_MS);
    }

    public void removeHandlerCallback() {
        mIsSending = false;
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(sendTimeout);
        }
    }

    public void requestSend() {
        Intent intent = new Intent("intent_message_send_retry");
        intent.putExtra("message_obj", this);
        LocalBroadcastManager.getInstance(WootalkApplication.getInstance()).sendBroadcast(intent);
    }

    /**
     * Confirmed messages in server order; unconfirmed ones after them.
     */
    @Override
    public int compareTo(MessageModel other) {
        if (id < 0 || other.id < 0) {
            return (id < 0 ? 1 : 0) - (other.id < 0 ? 1 : 0);
        }
        return id < other.id ? -1 : (id == other.id ? 0 : 1);
    }

    protected MessageModel(Parcel in) {
        id = in.readInt();
        msg_id = in.readString();
        sender = in.readInt();
        message = in.readString();
        type = in.readString();
        status = in.readString();
        original = in.readString();
        deletehash = in.readString();
        time = in.readLong();
        width = in.readInt();
        height = in.readInt();
        duration = in.readInt();
        device = in.readInt();
        mobile = in.readInt() != 0;
        thumbnail = in.readString();
        mTmpMsgId = in.readString();
        mIsUserNewCreated = in.readInt() != 0;
        mIsSending = in.readInt() != 0;
        mIsFailedToSend = in.readInt() != 0;
        mUploadImageProgress = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(msg_id);
        dest.writeInt(sender);
        dest.writeString(message);
        dest.writeString(type);
        dest.writeString(status);
        dest.writeString(original);
        dest.writeString(deletehash);
        dest.writeLong(time);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(duration);
        dest.writeInt(device);
        dest.writeInt(mobile ? 1 : 0);
        dest.writeString(thumbnail);
        dest.writeString(mTmpMsgId);
        dest.writeInt(mIsUserNewCreated ? 1 : 0);
        dest.writeInt(mIsSending ? 1 : 0);
        dest.writeInt(mIsFailedToSend ? 1 : 0);
        dest.writeInt(mUploadImageProgress);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MessageModel> CREATOR = new Creator<MessageModel>() {
        @Override
        public MessageModel createFromParcel(Parcel in) {
            return new MessageModel(in);
        }

        @Override
        public MessageModel[] newArray(int size) {
            return new MessageModel[size];
        }
    };
}
