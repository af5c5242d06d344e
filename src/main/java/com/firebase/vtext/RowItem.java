/*
 * Immutable row data for the user grid: an image index, a title and a description.
 */
package com.firebase.vtext;

public class RowItem {
	/**
	 * An index into UsersListCustomAdapter's pics table, not a resource id.
	 */
	private int imageId;
	private String title;
	private String desc;

	public RowItem(int imageId, String title, String desc) {
		this.imageId = imageId;
		this.title = title;
		this.desc = desc;
	}

	public int getImageId() {
		return imageId;
	}

	public String getTitle() {
		return title;
	}

	public String getDesc() {
		return desc;
	}
}
