/*
 * Parses a path with android.net.Uri and finds the first segment naming a CategoryType, ignoring
 * case. The segment after it, read as an integer, becomes the category id. Query parameters are
 * read from the same Uri.
 */
package com.galdetix.util;

import android.net.Uri;

import java.util.List;

/**
 * A navigator path such as "/cameras/12?timeout=10": the segment naming a category and the id
 * after it, plus query parameters.
 */
public class C4Uri {

	public enum CategoryType {
		Cameras
	}

	private final Uri mUri;
	private CategoryType mCategory;
	private int mCategoryId = -1;

	public C4Uri(String path) {
		// A null path is parsed as an empty one, which gives no category and id -1.
		mUri = Uri.parse(path == null ? "" : path);
		List<String> segments = mUri.getPathSegments();
		// The loop stops at the first match. "/home/Cameras" gives Cameras with id -1, since no
		// segment follows it.
		for (int i = 0; i < segments.size() && mCategory == null; i++) {
			for (CategoryType type : CategoryType.values()) {
				if (type.name().equalsIgnoreCase(segments.get(i))) {
					mCategory = type;
					if (i + 1 < segments.size()) {
						// A following segment that is not a number leaves the id at -1.
						mCategoryId = IntegerUtil.parseInt(segments.get(i + 1), -1);
					}
				}
			}
		}
	}

	public String getLocation() {
		return mUri.getPath();
	}

	/**
	 * Null when no segment names a category.
	 */
	public CategoryType getCategory() {
		return mCategory;
	}

	/**
	 * -1 when there is none.
	 */
	public int getCategoryId() {
		return mCategoryId;
	}

	public String getQueryParameter(String name) {
		return mUri.getQueryParameter(name);
	}
}
