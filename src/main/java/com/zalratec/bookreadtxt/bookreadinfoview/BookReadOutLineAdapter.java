/*
 * Adapts outline entries, each a map, to rows in a ListView. Only the first key/view pair is
 * filled in: the title has its § markers removed, long titles are shortened, and the left padding
 * shows the nesting depth.
 */
package com.zalratec.bookreadtxt.bookreadinfoview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class BookReadOutLineAdapter extends BaseAdapter {

	private List<Map<String, Object>> mData;
	private int mResource;
	private String[] mFrom;
	private int[] mTo;
	private LayoutInflater mLayoutInflater;
	private Context context = null;
	private int mCurOutLineIndex = 0;

	public BookReadOutLineAdapter(Context context,
			List<Map<String, Object>> data, int resource, String[] from,
			int[] to, int CurOutLineIndex) {
		this.context = context;
		this.mData = data;
		this.mResource = resource;
		this.mFrom = from;
		this.mTo = to;

		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCurOutLineIndex = CurOutLineIndex;
	}

	public int getCount() {
		return mData.size();
	}

	public Object getItem(int position) {
		return mData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View contentView, ViewGroup parent) {

		View view = mLayoutInflater.inflate(mResource, parent, false);
		// Depth multiplier for the left padding. It is 3 for titles containing §§§ and 2
		// otherwise, which gives 60 or 40 pixels.
		int Count = 0;
		for (int b = 0; b < mTo.length; b++) {
			TextView textView = (TextView) view.findViewById(mTo[b]);
			if (b == 0) {
				String strData = mData.get(position).get(mFrom[b]).toString();
				// 三个§表示更深一级的目录，缩进更多
				if (strData.indexOf("§§§", 0) != -1) {
					Count = 3;
				} else
					Count = 2;
				// The markers are stripped only after the depth check, because the check needs
				// them.
				strData = strData.replaceAll("§", "");
				// A title of 16 or more characters keeps its first 16 and gains "...". A
				// 20-character title shows as 19 characters, and a title of exactly 16 also gets
				// the suffix.
				if (strData.length() >= 16) {
					strData = strData.substring(0, 16);
					strData += "...";
				}
				textView.setText(strData);
			}
			if (b == 0) {
				// Only the title view is padded. Top, right and bottom padding are fixed at 30
				// whatever the depth.
				textView.setPadding(Count * 20, 30, 30, 30);
			}
		}
		return view;
	}
}
