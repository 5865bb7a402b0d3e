/*
 * Shows a list of string-keyed item maps as grid cells. Each cell gets a cover decoded from the
 * path under "itemcover" and a name from "itemname", plus a check mark chosen by "itemcheck" on
 * pages 0 and 1. Built with pageId 2, it filters the caller's list in place, keeping only entries
 * whose "itemparentid" is -1. getView reuses recycled cells through a GridViewHolder kept as the
 * view tag.
 */
package dravonix.com.ycanreaderfilemanage.fileshelfadapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import dravonix.com.ycanreaderfilemanage.R;
import dravonix.com.ycanreaderfilemanage.global.Func;

public class FileShelfAdapter extends BaseAdapter {
    private Context context;
    private int pageId = 0;//页面 0 书架 1 点读笔查询列表 2 分组页面
    private List<HashMap<String, Object>> listitem = null;
    private Func func;

    public FileShelfAdapter(Context context, int pageId, List<HashMap<String, Object>> listitem) {
        this.context = context;
        this.pageId = pageId;
        this.func = new Func(context);
        this.listitem = listitem;
        // The filter changes the list object passed in (clear then addAll), so the caller's list
        // and getData both see only the kept entries. Every entry needs an "itemparentid" key, or
        // toString throws NullPointerException.
        if (pageId == 2)//分组页面不显示分组数据
        {
            List<HashMap<String, Object>> listitemtmp = new ArrayList<HashMap<String, Object>>();
            for (int i = 0; i < listitem.size(); i++) {
                HashMap<String, Object> item = listitem.get(i);
                // The value is compared as a string, so the boxed Integer -1 stored by
                // Func.newitemdata matches "-1".
                if (item.get("itemparentid").toString().equalsIgnoreCase("-1"))
                    listitemtmp.add(item);
            }
            listitem.clear();
            listitem.addAll(listitemtmp);
        }
    }

    public List<HashMap<String, Object>> getData() {
        return listitem;
    }

    @Override
    public int getCount() {
        return listitem.size();
    }

    @Override
    public HashMap<String, Object> getItem(int position) {
        return listitem.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GridViewHolder viewHolder;
        HashMap<String, Object> fileitem = getItem(position);
        if (convertView == null) {
            viewHolder = new GridViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.grid_item, null);
            viewHolder.ivtemcover = (ImageView) convertView.findViewById(R.id.iv_itemcover);
            viewHolder.ivitemcheck = (ImageView) convertView.findViewById(R.id.iv_itemcheck);
            viewHolder.tvitemname = (TextView) convertView.findViewById(R.id.tv_itemname);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GridViewHolder) convertView.getTag();
        }

        // The cover file is read and decoded on every getView call. A missing or undecodable file
        // gives null, which clears the image in a recycled cell.
        Bitmap bmp = func.getBmpFormPath(fileitem.get("itemcover").toString());
        viewHolder.ivtemcover.setImageBitmap(bmp);

        // On page 2 the check view is never touched, so it keeps whatever state the layout gives
        // it.
        if (pageId == 0 || pageId == 1) { //书架和单页界面显示勾选
            String stritemcheck = fileitem.get("itemcheck").toString();
            // A value other than -1, 0 or 1 leaves the check view as the recycled cell last set
            // it.
            if (stritemcheck.equalsIgnoreCase("-1")) {
                viewHolder.ivitemcheck.setVisibility(View.GONE);
            } else if (stritemcheck.equalsIgnoreCase("0")) {
                viewHolder.ivitemcheck.setVisibility(View.VISIBLE);
                viewHolder.ivitemcheck.setImageResource(R.mipmap.bookcheckinit);
            } else if (stritemcheck.equalsIgnoreCase("1")) {
                viewHolder.ivitemcheck.setVisibility(View.VISIBLE);
                viewHolder.ivitemcheck.setImageResource(R.mipmap.bookcheck);
            }
        }

        viewHolder.tvitemname.setText(fileitem.get("itemname").toString());

        return convertView;
    }

    public class GridViewHolder {
        public ImageView ivtemcover;
        public ImageView ivitemcheck;
        public TextView tvitemname;
    }
}
