/*
 * Feeds a grid with images from an array of drawable resource ids. Each cell inflates the
 * profilepic layout, or reuses a recycled view, and shows the id stored at its position. The cell
 * count equals the array length.
 */
package com.firebase.vtext;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class ProfileImageAdapter extends BaseAdapter {
	
	private Context context;
	private final int[] picValues;

	public ProfileImageAdapter(Context context, int[] picValues) {
		this.context = context;
		this.picValues = picValues;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View gridView;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Recycled cells skip inflation, but the image is still set below, so a reused view never
		// shows the previous image.
		if (convertView == null) {

			gridView = new View(context);

			// get layout from profilepic.xml
			gridView = inflater.inflate(R.layout.profilepic, null);

		} else {
			gridView = convertView;
		}

		// set image based on position, also on a recycled view
		ImageView imageView = (ImageView) gridView
				.findViewById(R.id.grid_item_image);

		int pic = picValues[position];
		imageView.setImageResource(pic);

		return gridView;
	}

	@Override
	public int getCount() {
		
		return picValues.length;
	}

	@Override
	public Object getItem(int position) {
	
		// Items and ids carry no data here, so click handlers must work from the position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		
		return 0;
	}


}
