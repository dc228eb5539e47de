/*
 * Shows a list of MenuModel entries as rows with an icon and a title, reusing recycled rows
 * through a Holder stored in the row's tag. Clicking a row calls the click listener held by the
 * model the row shows.
 */
package nu.draranor.inbrowser.lib.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import nu.draranor.inbrowser.lib.R;
import nu.draranor.inbrowser.lib.model.MenuModel;

public class MenuAdapter extends ArrayAdapter<MenuModel> {
    private int layoutResourceId;
    private Context context;
    private List<MenuModel> data;

	public MenuAdapter(Context context, int layoutResourceId, List<MenuModel> data) {
        super(context, layoutResourceId, data);

		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		MenuModel menuModel = data.get(position);
		Holder holder;

		if (row == null) {
			// The context is cast to Activity for its inflater, so the adapter must be built with
			// an Activity context.
			LayoutInflater inflater = ((Activity) context)
                .getLayoutInflater();

			row = inflater.inflate(layoutResourceId, parent, false);
			holder = createHolder(row);
			row.setTag(holder);
		} else {
			holder = (Holder) row.getTag();
		}

		// The listener is replaced on every call, because a recycled row may now show a different
		// model than the one it was created for.
		row.setOnClickListener(createOnClickListener(menuModel));
		setDataOnHolder(holder, menuModel);

		return row;
	}

	static class Holder {
		ImageView image;
		TextView title;
    }

	private Holder createHolder(View row) {
		Holder holder = new Holder();
		holder.title = (TextView) row.findViewById(R.id.menuitemtext);
		holder.image = (ImageView) row.findViewById(R.id.imageView);

		return holder;
	}

	private void setDataOnHolder(Holder holder, final MenuModel menuModel) {
		holder.title.setText(menuModel.getTitle());
		// The icon comes from the model's drawable resource id and is looked up on each bind.
		holder.image.setImageDrawable(context.getResources().getDrawable(
                menuModel.getIconResource()));
	}

	private View.OnClickListener createOnClickListener(final MenuModel menuModel) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menuModel.getClickListerner().onClick();
			}
		};
	}
}
