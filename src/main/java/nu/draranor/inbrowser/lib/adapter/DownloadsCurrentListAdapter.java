/*
 * Binds a list of FileModel entries for downloads in progress to RecyclerView rows showing name,
 * URL, progress percentage and icon, and forwards long clicks to a ClickListener. The adapter
 * keeps the caller's list by reference, so the caller changes it and must notify the adapter
 * itself; onCreateViewHolder inflates each row and onBindViewHolder fills it by position.
 */
package nu.draranor.inbrowser.lib.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import nu.draranor.inbrowser.lib.R;
import nu.draranor.inbrowser.lib.model.FileModel;

public class DownloadsCurrentListAdapter extends RecyclerView.Adapter<DownloadsCurrentListAdapter.ViewHolder> {
    private List<FileModel> downloadedFiles;
    /**
     * Each instance has its own listener. It must be set before the first long click.
     */
    private ClickListener clickListener;
    private Context mContext;
    private int selected_position = -1;

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {
        TextView title;
        ImageView image;
        TextView subTitle;
        TextView progress;

        public ViewHolder(View view) {
            super(view);
            view.setOnLongClickListener(this);
            title   = view.findViewById(R.id.fileitemtext);
            image   = view.findViewById(R.id.imageView);
            subTitle = view.findViewById(R.id.fileitemsubtext);
            progress = view.findViewById(R.id.fileitemprogress);
        }

        @Override
        public boolean onLongClick(View v) {
            // getAdapterPosition() is read at click time, so it can be RecyclerView.NO_POSITION
            // (-1) for a row whose removal is not yet laid out; returning false leaves the long
            // click unconsumed.
            clickListener.onItemLongClick(getAdapterPosition(), v);
            return false;
        }
    }

    public DownloadsCurrentListAdapter(List<FileModel> data, Context context) {
        downloadedFiles = data;
        mContext = context;
    }

    @Override
    public DownloadsCurrentListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.filebrowser_listitem_current, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        FileModel item = downloadedFiles.get(position);
        Resources resources = mContext.getResources();

        holder.title.setText(item.getName());
        holder.subTitle.setText(item.getUrl());
        // Progress is shown as the raw value with a percent sign, e.g. 42 becomes "42%".
        holder.progress.setText(item.getProgressPercentage() + "%");
        // The icon is resolved from the model's drawable resource id through the context's
        // resources on every bind.
        holder.image.setImageDrawable(resources.getDrawable(item.getIconResource()));
    }

    @Override
    public int getItemCount() {
        return downloadedFiles.size();
    }

    public void setOnItemClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface ClickListener {
        void onItemLongClick(int position, View v);
    }
}
