/*
 * Binds a list of RowItems to grid cells by position. getView reuses or inflates a griditem view,
 * sets its icon from the item's image index and sets its title. Counts, items and ids all come
 * straight from the list order.
 */
package com.firebase.vtext;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class UsersListCustomAdapter extends BaseAdapter {

	private Context context;
	private List<RowItem> rowItems;
	private static final int[] pics = {R.drawable.avater1, R.drawable.avater2, R.drawable.avater3, R.drawable.avater4, R.drawable.avater5, R.drawable.avatar6};

	public UsersListCustomAdapter(Context context, List<RowItem> rowItems) {
		this.context = context;
		this.rowItems = rowItems;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View gridView = convertView;
		// A recycled convertView is rebound as it is; only when none is offered is a new cell
		// inflated, with no parent.
		if (gridView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			gridView = inflater.inflate(R.layout.griditem, null);
		}

		// picture ids 0..5 are the avatars, anything else the silhouette
		RowItem item = rowItems.get(position);
		int pid = item.getImageId();
		ImageView icon = (ImageView) gridView.findViewById(R.id.icon);
		// For example, pid 2 shows avater3, while pid 6 or -1 shows the silhouette.
		icon.setImageResource(pid >= 0 && pid < pics.length ? pics[pid] : R.drawable.silhouette);

		TextView title = (TextView) gridView.findViewById(R.id.title);
		title.setText(item.getTitle());
		// The description is not displayed; it is kept as the title view's tag for code that reads
		// it later.
		title.setTag(item.getDesc());

		return gridView;
	}

	@Override
	public int getCount() {
		return rowItems.size();
	}

	@Override
	public Object getItem(int position) {
		return rowItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so a row's id changes when rows before it are inserted or removed.
		return position;
	}
}
