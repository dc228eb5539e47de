/*
 * Binds downloaded files and folders, held as FileModel entries, to selectable RecyclerView rows,
 * tracking one selected row by adapter position. A click moves the selection and calls
 * onItemClick, a long click calls onItemLongClick, and the row's overflow button calls
 * submenuButtonOnClick; all three go to the single ClickListener set through
 * setOnItemClickListener. onBindViewHolder reapplies the selected state on every bind, and that is
 * how the old row loses its highlight when a click notifies it.
 */
package nu.draranor.inbrowser.lib.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import nu.draranor.inbrowser.lib.R;
import nu.draranor.inbrowser.lib.model.FileModel;

public class DownloadsListAdapter extends RecyclerView.Adapter<DownloadsListAdapter.ViewHolder> {
    private List<FileModel> downloadedFiles;
    /**
     * Each instance has its own listener. It must be set before the first click.
     */
    private ClickListener clickListener;
    private Context mContext;
    /**
     * -1 means no row is selected; onClick sets it, and onBindViewHolder compares each bound
     * position with it.
     */
    private int selected_position = -1;

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView title;
        ImageView image;
        TextView subTitle;
        TextView itemSize;
        LinearLayout roundButtonBackground;
        RelativeLayout itemHolder;
        ImageButton submenuButton;

        public ViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);

            title   = view.findViewById(R.id.fileitemtext);
            image   = view.findViewById(R.id.imageView);
            subTitle = view.findViewById(R.id.fileitemdatetext);
            itemSize = view.findViewById(R.id.fileitemsizetext);
            roundButtonBackground = view.findViewById(R.id.roundButtonBackground);
            submenuButton = view.findViewById(R.id.downloadsOverflowButton);
            itemHolder = view.findViewById(R.id.filebrowser_listitem_holder);
        }

        @Override
        public void onClick(View v) {
            // Rebinds the row selected before, which clears it, stores the adapter position of the
            // clicked row and marks the view as selected before notifying the listener.
            if (selected_position >= 0) notifyItemChanged(selected_position);
            // E.g. with row 2 selected, clicking row 5 queues a rebind of row 2 and sets
            // selected_position to 5; that rebind then finds 2 != 5 and clears row 2.
            selected_position = getAdapterPosition();
            v.setSelected(true);
            clickListener.onItemClick(selected_position, v);
        }

        @Override
        public boolean onLongClick(View v) {
            // Returns false, so the long click is reported as not consumed; the position can be
            // NO_POSITION (-1) for a row being removed.
            clickListener.onItemLongClick(getAdapterPosition(), v);
            return false;
        }
    }

    public DownloadsListAdapter(List<FileModel> data, Context context) {
        downloadedFiles = data;
        mContext = context;
    }

    @Override
    public DownloadsListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.filebrowser_listitem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        FileModel item = downloadedFiles.get(position);
        holder.itemView.setSelected(position == selected_position);

        // Only items that are not downloading get their title, size, date, icon and button
        // background bound; for a downloading item only the selected state above is set.
        if (!item.isDownloading()) {
            holder.title.setText(item.getName());
            // Folders are recognised by their ic_folder icon and show no size; other items show
            // the size's toString() followed by ", ".
            if (item.getIconResource() == R.drawable.ic_folder) {
                holder.itemSize.setText("");
            } else {
                holder.itemSize.setText(item.getSize().toString() + ", ");
            }
            holder.subTitle.setText(item.getDate());
            holder.image.setImageDrawable(ContextCompat.getDrawable(mContext, item.getIconResource()));

            // setBackground exists only from API 16 (Jelly Bean), so older releases use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                holder.roundButtonBackground.setBackgroundDrawable(ContextCompat.getDrawable(mContext, item.getButtonResource()));
            } else {
                holder.roundButtonBackground.setBackground(ContextCompat.getDrawable(mContext, item.getButtonResource()));
            }

            // findViewById gives null when the row has no overflow button; the listener reports
            // the position captured at bind time, not getAdapterPosition().
            if (holder.submenuButton != null) {
                holder.submenuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickListener.submenuButtonOnClick(position, v);
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return downloadedFiles.size();
    }

    public void setOnItemClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface ClickListener {
        void onItemClick(int position, View v);
        void onItemLongClick(int position, View v);
        void submenuButtonOnClick(int position, View v);
    }
}
