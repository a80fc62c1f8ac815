/*
 * Supplies the rows of the side drawer to a RecyclerView. buildItems fills the shared items list
 * with typed entries, and getItemViewType turns each type into its enum ordinal.
 * onCreateViewHolder inflates a subheader layout for ordinal 0 and an item layout for every other
 * ordinal. onBindViewHolder then sets titles, icons and switches backed by preferences. Row clicks
 * pass from the view holders to a DrawerItemClickListener built with this adapter. Turning the
 * notification switch calls buildItems again and then notifyDataSetChanged, so the number of rows
 * can change while the list is shown. sendFeedbackEmail opens a mail chooser.
 */
package today.wootalk.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class DrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Context used for Picasso loads, for starting the mail chooser and for showing toasts.
     */
    Activity activity;
    /**
     * Replaced by a new list on every buildItems call; binding and view types read rows from it by
     * position.
     */
    List<DrawerItem> items;

    /**
     * Calling buildItems here makes items non-null before the adapter is attached. The listener
     * field is already set, because field initializers run before the constructor body.
     */
    public DrawerAdapter(Activity activity) {
        this.activity = activity;

        buildItems();
    }

    /**
     * Order matters: getItemViewType returns the ordinal and onCreateViewHolder treats 0 as a
     * header, so SECTION_HEADER must stay first.
     */
    public enum DrawerItemType {
        SECTION_HEADER,
        FEEDBACK,
        NOTIFICATION_TOGGLE,
        VIBRATION_TOGGLE,
        SOUND_TOGGLE,
        LED_TOGGLE,
        FACEBOOK_PAGE,
        HELP,
        FIND_PEOPLE,
        USE_KEYWORD
    }

    /**
     * One drawer row: its type picks the layout, icon and switch behaviour, and title is the text
     * shown.
     */
    class DrawerItem {
        public DrawerItemType type;
        public String title;
        public Integer badge;

        public DrawerItem(DrawerItemType type, String title, Integer badge) {
            this.type = type;
            this.title = title;
            this.badge = badge;
        }
    }

    /**
     * Being final, the call from the constructor cannot reach a subclass override.
     * notification_enable (default true) decides whether the sound, vibration and LED rows appear.
     * With it on the list has 11 rows; with it off it has 8, and the notification switch is the
     * last row.
     */
    final void buildItems() {
        Resources resources = WootalkApplication.getInstance().getResources();
        SharedPreferences preferences = PreferenceHelper.getDefaultPreferences();

        items = new ArrayList<>();
        items.add(new DrawerItem(DrawerItemType.USE_KEYWORD, resources.getString(R.string.drawer_use_keyword), null));
        items.add(new DrawerItem(DrawerItemType.HELP, resources.getString(R.string.qna_button_text), null));
        items.add(new DrawerItem(DrawerItemType.FEEDBACK, resources.getString(R.string.drawer_feedback), null));

        items.add(new DrawerItem(DrawerItemType.SECTION_HEADER, resources.getString(R.string.drawer_fb_title), null));
        items.add(new DrawerItem(DrawerItemType.FACEBOOK_PAGE, resources.getString(R.string.drawer_facebook_page), null));
        items.add(new DrawerItem(DrawerItemType.FIND_PEOPLE, resources.getString(R.string.drawer_find_people), null));

        items.add(new DrawerItem(DrawerItemType.SECTION_HEADER, resources.getString(R.string.drawer_settings), null));
        items.add(new DrawerItem(DrawerItemType.NOTIFICATION_TOGGLE, resources.getString(R.string.drawer_notification), null));
        if(preferences.getBoolean("notification_enable", true)) {
            items.add(new DrawerItem(DrawerItemType.SOUND_TOGGLE, resources.getString(R.string.drawer_sound), null));
            items.add(new DrawerItem(DrawerItemType.VIBRATION_TOGGLE, resources.getString(R.string.drawer_vibration), null));
            items.add(new DrawerItem(DrawerItemType.LED_TOGGLE, resources.getString(R.string.drawer_led), null));
        }
    }

    /**
     * Holder for SECTION_HEADER rows; it listens for clicks on its root view.
     */
    public static class SubheaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView titleView;
        public OnItemClickListener listener;

        public SubheaderViewHolder(View view, OnItemClickListener listener) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.drawer_subheader_text);
            this.listener = listener;

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Only a view whose id is drawer_item_wrap is forwarded; a click from a view with any
            // other id is dropped.
            switch (v.getId()) {
                case R.id.drawer_item_wrap:
                    if (listener != null) {
                        listener.onItemClick(getLayoutPosition(), v);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Holder for every non-header row; onBindViewHolder shows the switch only for the toggle
     * types.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public View itemView;
        public TextView titleView;
        public ImageView iconView;
        public SwitchCompat toggleSwitch;
        public OnItemClickListener listener;

        public ItemViewHolder(View view, OnItemClickListener listener) {
            super(view);
            // RecyclerView.ViewHolder already declares itemView; this field hides it but holds the
            // same root view.
            itemView = view;
            titleView = (TextView) view.findViewById(R.id.drawer_item_text);
            iconView = (ImageView) view.findViewById(R.id.drawer_item_icon);
            toggleSwitch = (SwitchCompat) view.findViewById(R.id.drawer_item_switch);

            itemView.setOnClickListener(this);
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            // As in the header holder, only the drawer_item_wrap id is passed to the listener,
            // with the row's current layout position.
            switch (v.getId()) {
                case R.id.drawer_item_wrap:
                    if (listener != null) {
                        listener.onItemClick(getLayoutPosition(), v);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // viewType is an enum ordinal from getItemViewType; only 0 (SECTION_HEADER) gets the
        // subheader layout.
        switch (viewType) {
            case 0:
                viewHolder = new SubheaderViewHolder(
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.item_drawer_subheader, parent, false),
                        listener);
                break;
            default:
                viewHolder = new ItemViewHolder(
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.item_drawer, parent, false),
                        listener);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Stays a transparent colour for any type without a case below, so such a row loads no
        // visible icon.
        int drawableResID = R.color.transparent;
        DrawerItem item = items.get(position);

        switch (item.type) {
            case HELP:
                drawableResID = R.drawable.ic_help_outline_black;
                break;

            case FACEBOOK_PAGE:
                drawableResID = R.drawable.ic_exit_to_app;
                break;


            case FEEDBACK:
                drawableResID = R.drawable.email_outline;
                break;

            case NOTIFICATION_TOGGLE:
                drawableResID = R.drawable.comment_processing_outline;
                break;

            case FIND_PEOPLE:
                drawableResID = R.drawable.magnify;
                break;

            case USE_KEYWORD:
                drawableResID = R.drawable.key;
                break;

            case VIBRATION_TOGGLE:
                drawableResID = R.drawable.vibrate;
                break;

            case SOUND_TOGGLE:
                drawableResID = R.drawable.bell_ring_outline;
                break;

            case LED_TOGGLE:
                drawableResID = R.drawable.lightbulb_outline;
                break;

            default:
                break;
        }

        // Skipped for headers, whose holder has no icon view; the cast relies on getItemViewType
        // sending every other type to ItemViewHolder.
        if (item.type != DrawerItemType.SECTION_HEADER){
            Picasso.with(activity)
                    .load(drawableResID)
                    .placeholder(R.color.white)
                    .into(((ItemViewHolder)holder).iconView);
        }

        switch (item.type) {
            case SECTION_HEADER:
                ((SubheaderViewHolder)holder).titleView.setText(items.get(position).title);
                break;

            default:
                ItemViewHolder itemHolder = (ItemViewHolder)holder;
                itemHolder.titleView.setText(items.get(position).title);

                // The four toggle types show the switch; other rows use GONE so the switch takes
                // no space.
                if (item.type == DrawerItemType.NOTIFICATION_TOGGLE || item.type == DrawerItemType.SOUND_TOGGLE || item.type == DrawerItemType.VIBRATION_TOGGLE || item.type == DrawerItemType.LED_TOGGLE) {
                    itemHolder.toggleSwitch.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.toggleSwitch.setVisibility(View.GONE);
                }

                SharedPreferences preferences = PreferenceHelper.getDefaultPreferences();

                // Each toggle reads its own preference key, defaulting to true when unset, and
                // gets a new listener that writes the changed value back.
                if (item.type == DrawerItemType.NOTIFICATION_TOGGLE) {
                    itemHolder.toggleSwitch.setChecked(preferences.getBoolean("notification_enable", true));
                    itemHolder.toggleSwitch.setOnCheckedChangeListener(new NotificationEnableListener(this));

                } else if (item.type == DrawerItemType.SOUND_TOGGLE) {
                    itemHolder.toggleSwitch.setChecked(preferences.getBoolean("notification_use_sound", true));
                    itemHolder.toggleSwitch.setOnCheckedChangeListener(new SoundToggleListener(this));

                } else if (item.type == DrawerItemType.VIBRATION_TOGGLE) {
                    itemHolder.toggleSwitch.setChecked(preferences.getBoolean("notification_use_vibrate", true));
                    itemHolder.toggleSwitch.setOnCheckedChangeListener(new VibrateToggleListener(this));

                } else if (item.type == DrawerItemType.LED_TOGGLE) {
                    itemHolder.toggleSwitch.setChecked(preferences.getBoolean("notification_use_led", true));
                    itemHolder.toggleSwitch.setOnCheckedChangeListener(new LedSwitchListener(this));

                } else {
                    // Holders are recycled, so a non-toggle row clears any switch listener left
                    // from a toggle row it showed before.
                    itemHolder.toggleSwitch.setOnCheckedChangeListener(null);
                }
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example: SECTION_HEADER gives 0 and USE_KEYWORD gives 9.
        return items.get(position).type.ordinal();
    }

    /**
     * Builds an ACTION_SEND mail intent with a fixed recipient and a localized subject and shows a
     * chooser. If no app can handle it, a toast says so instead of the exception escaping.
     */
    void sendFeedbackEmail(String message, String device) {

        Intent mailIntent = new Intent(Intent.ACTION_SEND);
        mailIntent.setType("message/rfc822");
        mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.feedback_email_subject));

        // The body is set only when both parts are non-null. Message "Hi" and device "X" give Hi,
        // a blank line, X and a newline. Otherwise the body is empty.
        if (message != null && device != null)
            mailIntent.putExtra(Intent.EXTRA_TEXT, message + "\n\n" + device + "\n");
        else
            mailIntent.putExtra(Intent.EXTRA_TEXT, "");

        try {
            activity.startActivity(Intent.createChooser(mailIntent, "Send email..."));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, activity.getString(R.string.feedback_no_mail_app), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public int getItemCount() {
        // Returns 0 while items is null.
        return items == null ? 0 : items.size();
    }

    // define an interface which we can trigger on onItemClick calls
    public interface OnItemClickListener {
        /**
         * position is the holder's layout position at the time of the click.
         */
        void onItemClick(int position, View view);
    }

    // reference to our clickable listener
    private OnItemClickListener listener = new DrawerItemClickListener(this);
}
