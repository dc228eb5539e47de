/*
 * Feeds a list of downloaded files that can be split into running downloads and finished ones,
 * using null entries as section headers. setFiles rebuilds the backing list from
 * DownloadAsyncTask's running count. getItemViewType sorts each entry into header, running or
 * finished, and getView picks the matching row builder, reusing recycled rows through the holder
 * kept in each row's tag. Running and finished rows share setDataOnHolder; running rows also show
 * progress and the URL.
 */
package nu.draranor.inbrowser.lib.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nu.draranor.inbrowser.lib.R;
import nu.draranor.inbrowser.lib.async.DownloadAsyncTask;
import nu.draranor.inbrowser.lib.model.FileModel;

public class FileAdapter extends ArrayAdapter<FileModel> {
    /**
     * True when a second header separates running downloads; it changes the text of the header at
     * position 0.
     */
    private boolean mHasCurrents = false;
    /**
     * Index of the second header, or 0 when there is none.
     */
    private int mRecentsHeaderPos = 0;
    private LayoutInflater mInflater;

    public FileAdapter(Context context, List<FileModel> downloads) {
        // Starts from a new list owned by the adapter, so setFiles can clear and refill it without
        // touching the caller's list.
        super(context, 0, new ArrayList<FileModel>());
        setFiles(downloads);
        // The context must be an Activity; any other Context makes this cast throw.
        mInflater = ((Activity) context).getLayoutInflater();
    }

    public void setFiles(List<FileModel> downloads) {
        int numberOfDownloadsRunning = DownloadAsyncTask.getNumberOfDownloadsRunning();

        // Stops a refresh after each clear, add and insert; the single notifyDataSetChanged at the
        // end publishes the finished list.
        setNotifyOnChange(false);
        clear();
        // The null at index 0 is the top header.
        add(null);

        for (FileModel download : downloads) {
            add(download);
        }
        if (numberOfDownloadsRunning > 0) {
            mHasCurrents = true;
            // The second header goes right after the first N files, so the split is correct only
            // when running downloads come first in the list passed in; for example, 2 running
            // among 5 files gives [null, f0, f1, null, f2, f3, f4].
            mRecentsHeaderPos = numberOfDownloadsRunning + 1;
            insert(null, mRecentsHeaderPos);
        } else {
            mHasCurrents = false;
            mRecentsHeaderPos = 0;
        }

        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        View ret;
        // The view type picks the builder, and because recycled rows are handed back by type, it
        // also ensures the tag cast in each builder matches.
        int viewType = getItemViewType(position);
        switch (viewType) {
            case 0:
                ret = getHeaderView(position, row, parent);
                break;
            case 1:
                ret = getCurrentView(position, row, parent);
                break;
            case 2:
                ret = getRecentView(position, row, parent);
                break;
            default:
                throw new RuntimeException("Invalid view type: " + viewType);
        }
        return ret;
    }

    private View getHeaderView(int position, View row, ViewGroup parent) {
        HeaderHolder holder;
        if (row == null) {
            row = mInflater.inflate(R.layout.filebrowser_list_header, parent, false);
            holder = new HeaderHolder();
            holder.header = (TextView) row.findViewById(R.id.textHeader);
            holder.subHeader = (TextView) row.findViewById(R.id.textSubHeader);
            row.setTag(holder);
        } else {
            holder = (HeaderHolder) row.getTag();
        }

        final int header;
        final int subHeader;
        // Only the top header is present, meaning there are no files.
        if (getCount() == 1) {
            header = R.string.ibdownloads;
            subHeader = R.string.no_files_found;
        } else if (mHasCurrents && position == 0) {
            header = R.string.current_downloads;
            subHeader = R.string.press_and_hold_to_cancel_download;
        } else {
            header = R.string.ibdownloads;
            subHeader = R.string.press_and_hold_to_delete_file;
        }

        holder.header.setText(header);
        holder.subHeader.setText(subHeader);
        return row;
    }

    private View getCurrentView(int position, View row, ViewGroup parent) {
        CurrentHolder holder;
		if (row == null) {
			row = mInflater.inflate(R.layout.filebrowser_listitem_current,
					parent, false);
			holder = createCurrentHolder(row);
			row.setTag(holder);
		} else {
			holder = (CurrentHolder) row.getTag();
		}

		FileModel object = getItem(position);

		// Sets title, date, icon and button background; the subtitle is then overwritten with the
		// URL, so running rows show the URL instead of the date.
		setDataOnHolder(holder, object);

		holder.progress.setText(object.getProgressPercentage() + "%");
		holder.subTitle.setText(object.getUrl());

        return row;
    }

    private View getRecentView(int position, View row, ViewGroup parent) {
        RecentHolder holder;
        if (row == null) {
            row = mInflater.inflate(R.layout.filebrowser_listitem, parent, false);
            holder = createRecentHolder(row);
            row.setTag(holder);
        } else {
            holder = (RecentHolder) row.getTag();
        }

        FileModel object = getItem(position);

        setDataOnHolder(holder, object);

        return row;
    }

    private RecentHolder createRecentHolder(View row) {
        RecentHolder holder;
        holder = new RecentHolder();
        holder.title = (TextView) row.findViewById(R.id.fileitemtext);
        holder.image = (ImageView) row.findViewById(R.id.imageView);
        holder.subTitle = (TextView) row.findViewById(R.id.fileitemdatetext);
        holder.roundButtonBackground = (LinearLayout) row.findViewById(R.id.roundButtonBackground);
        return holder;
    }

    private CurrentHolder createCurrentHolder(View row) {
        CurrentHolder holder;
        holder = new CurrentHolder();
        holder.title = (TextView) row.findViewById(R.id.fileitemtext);
        holder.image = (ImageView) row.findViewById(R.id.imageView);
        holder.subTitle = (TextView) row.findViewById(R.id.fileitemsubtext);
        holder.roundButtonBackground = (LinearLayout) row.findViewById(R.id.roundButtonBackground);

        holder.progress = (TextView) row.findViewById(R.id.fileitemprogress);
        return holder;
    }

    /**
     * Takes a RecentHolder, so running rows, whose CurrentHolder extends it, reuse the same code.
     */
    private void setDataOnHolder(RecentHolder holder, FileModel object) {
        Resources resources = getContext().getResources();
        holder.title.setText(object.getName());
        holder.subTitle.setText(object.getDate());
        holder.image.setImageDrawable(resources.getDrawable(object.getIconResource()));
        holder.roundButtonBackground
                .setBackgroundDrawable(resources.getDrawable(object.getButtonResource()));
    }

    @Override
    public int getItemViewType(int position) {
        FileModel item = getItem(position);
        // Null entries are the section headers inserted by setFiles.
        if (item == null) {
            return 0;
        }

        if (item.isDownloading()) {
            return 1;
        }

        return 2;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the three values returned by getItemViewType; getView throws on any other
        // value.
        return 3;
    }

    static class RecentHolder {
        TextView title;
        ImageView image;
        TextView subTitle;
        LinearLayout roundButtonBackground;
    }

    static class HeaderHolder {
        TextView header;
        TextView subHeader;
    }

    /**
     * Adds the progress label; getCurrentView's cast relies on running rows always being built
     * with this holder.
     */
    static class CurrentHolder extends RecentHolder {
        TextView progress;
    }
}
