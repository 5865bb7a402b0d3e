/*
 * Binds a list of item maps to the rows of an import list and reuses recycled rows through a
 * ViewHolder kept in each row's tag. getView reads itemname and itemType from every item, and
 * reads itemlen and itemcheck from files only.
 */
package dravonix.com.ycanreaderfilemanage.importfile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvirex.func.SelviRex;

import java.util.HashMap;
import java.util.List;

import dravonix.com.ycanreaderfilemanage.R;

/**
 * 导入文件列表：文件夹（itemType为-1）显示文件夹图标，文件显示大小与勾选状态。
 * itemcheck "0"未选中，"1"选中，"-1"已导入不能选择
 */
public class ImportFileListAdapter extends BaseAdapter {
	private Context context;
	private List<HashMap<String, Object>> itemlist;
	private SelviRex selvirex;

	public ImportFileListAdapter(Context context, List<HashMap<String, Object>> itemlist) {
		this.context = context;
		this.itemlist = itemlist;
		this.selvirex = new SelviRex(context);
	}

	public void setItemlist(List<HashMap<String, Object>> itemlist) {
		// Only replaces the list; the rows change after the caller calls notifyDataSetChanged.
		this.itemlist = itemlist;
	}

	@Override
	public int getCount() {
		return itemlist.size();
	}

	@Override
	public HashMap<String, Object> getItem(int position) {
		return itemlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Inflating against the parent with attachToRoot set to false keeps the row's layout
		// parameters and leaves attaching the row to the list.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.importfilelistitem, parent, false);
			viewHolder.ivfilecover = (ImageView) convertView.findViewById(R.id.iv_filecover);
			viewHolder.tvfilename = (TextView) convertView.findViewById(R.id.tv_filename);
			viewHolder.tvfilesize = (TextView) convertView.findViewById(R.id.tv_filesize);
			viewHolder.ivcheck = (ImageView) convertView.findViewById(R.id.iv_check);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		HashMap<String, Object> item = getItem(position);
		// Each key read here must be present, because toString on a missing value throws
		// NullPointerException.
		viewHolder.tvfilename.setText(item.get("itemname").toString());
		if (item.get("itemType").toString().equals("-1")) {
			viewHolder.ivfilecover.setImageResource(R.mipmap.folder);
			// Both branches set the visibility of every view, because a recycled row may still
			// show a folder's or a file's state.
			viewHolder.tvfilesize.setVisibility(View.GONE);
			viewHolder.ivcheck.setVisibility(View.GONE);
		} else {
			viewHolder.ivfilecover.setImageResource(R.mipmap.bookshelfsearchitem);
			viewHolder.tvfilesize.setVisibility(View.VISIBLE);
			// itemlen holds the byte count as text and must parse as a long.
			viewHolder.tvfilesize.setText(selvirex.formatFileSize(Long.parseLong(item.get("itemlen").toString())));
			String stritemcheck = item.get("itemcheck").toString();
			if (stritemcheck.equals("-1")) {
				viewHolder.ivcheck.setVisibility(View.GONE);
			} else {
				viewHolder.ivcheck.setVisibility(View.VISIBLE);
				// Any value other than "1" or "-1" shows the unchecked image.
				viewHolder.ivcheck.setImageResource(stritemcheck.equals("1") ? R.mipmap.bookcheck : R.mipmap.bookcheckinit);
			}
		}
		return convertView;
	}

	public class ViewHolder {
		public ImageView ivfilecover;
		public TextView tvfilename;
		public TextView tvfilesize;
		public ImageView ivcheck;
	}
}
