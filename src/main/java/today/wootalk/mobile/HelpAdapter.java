/*
 * Shows help entries followed by one start-button row in a RecyclerView. Entries come from two
 * string-array resources, titles and contents, paired by index in the constructor. View type 0 is
 * a help entry and type 1 is the final start row. onCreateViewHolder and onBindViewHolder both
 * switch on that type, so the holder class built for a position matches the cast made when it is
 * bound. The start button hands control back to the activity through StartButtonClickListener.
 */
package today.wootalk.mobile;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class HelpAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Read by StartButtonClickListener to finish the activity.
     */
    HelpActivity activity;
    private List<HelpItem> items;

    public HelpAdapter(HelpActivity activity) {
        this.activity = activity;
        items = new ArrayList<>();
        String [] titles = WootalkApplication.getInstance().getResources()
                .getStringArray(R.array.help_title_array);
        String [] contents = WootalkApplication.getInstance().getResources()
                .getStringArray(R.array.help_content_array);
        // The loop runs over titles, so contents needs at least as many entries as titles; any
        // extra contents are ignored.
        for (int i = 0; i< titles.length; i++) {
            items.add(new HelpItem(titles[i], contents[i]));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        switch (viewType) {
            // default falls through to case 0, so any unexpected type is built as a help entry
            // row.
            default :
            case 0 :
                vh = new HelpViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_help, parent, false));
                break;
            case 1:
                vh = new StartViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_help_start, parent, false));
                break;
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            default:
            case 0:
                HelpViewHolder helpViewHolder = (HelpViewHolder) holder;
                // Titles and contents are parsed as HTML, and the link movement method makes their
                // links tappable.
                helpViewHolder.title.setText(Html.fromHtml(items.get(position).title));
                helpViewHolder.title.setMovementMethod(LinkMovementMethod.getInstance());
                // A null or empty content hides the content view. The other branch sets VISIBLE
                // explicitly because a recycled holder may still be hidden from an earlier row.
                if (items.get(position).content == null || items.get(position).content.isEmpty()) {
                    helpViewHolder.content.setVisibility(View.GONE);
                } else {
                    helpViewHolder.content
                            .setVisibility(View.VISIBLE);
                    helpViewHolder.content
                            .setText(Html.fromHtml(items.get(position).content));
                    helpViewHolder.content.setMovementMethod(LinkMovementMethod.getInstance());
                }
                break;
            case 1:
                StartViewHolder startViewHolder = (StartViewHolder) holder;
                // A new listener object is attached each time the start row is bound.
                startViewHolder.button.setOnClickListener(new StartButtonClickListener(this));
                break;
        }


    }

    // The last row holds the start button.
    @Override
    public int getItemViewType(int position) {
        // Example: with 5 help items getItemCount() is 6, so position 5 is the start row and
        // positions 0 to 4 are entries.
        return (position == getItemCount() - 1) ? 1 : 0;
    }

    // One row per help item plus the start button row.
    @Override
    public int getItemCount() {
        return (items == null) ? 0 : items.size() + 1;
    }

    /**
     * Holds the title and the optional content text views of one help entry row.
     */
    public static class HelpViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public TextView content;

        public HelpViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.item_help_title);
            content = (TextView) itemView.findViewById(R.id.item_help_content);
        }
    }

    /**
     * Holds the button of the trailing start row.
     */
    public static class StartViewHolder extends RecyclerView.ViewHolder {

        public Button button;

        public StartViewHolder(View itemView) {
            super(itemView);
            button = (Button) itemView.findViewById(R.id.start_button);
        }
    }

}
