/*
 * Backs the search GridView with the list of item maps that FileSearch hands in, and draws each
 * cell in one of two modes chosen by type. In mode 0 every cell shows a fixed search icon and a
 * faint name only. In mode 1 a cell loads the item's cover from its itemcover path, shows the name
 * darker and adds a file-type label. Callers change the list or the mode through the setters and
 * then call notifyDataSetChanged so that the grid redraws.
 */
package dravonix.com.ycanreaderfilemanage.filesearch;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import dravonix.com.ycanreaderfilemanage.R;
import dravonix.com.ycanreaderfilemanage.global.Func;

//搜索结果列表
public class FileSearchAdp extends BaseAdapter {

    private Context context;
    /**
     * Held by reference, so changes the caller makes to the same list show up on the next redraw.
     */
    private List<HashMap<String, Object>> listitemsearch;
    //0 返回list中所有的项  1 返回list通过搜索关键字后的项
    private int type;

    private Func func;

    //设置响应列表的内容
    public void setsearchitemlist(List<HashMap<String, Object>> items) {

        // Stores the reference without copying it.
        this.listitemsearch = items;
    }

    //设置列表的类型
    public void setsearchitemlisttype(int type) {

        this.type = type;
    }

    //获取列表的类型
    public int getsearchitemlisttype() {

        return type;
    }

    //获取列表的内容
    public List<HashMap<String, Object>> getData() {
        return this.listitemsearch;
    }

    public FileSearchAdp(Context context,
                         List<HashMap<String, Object>> searchlist, int type) {
        this.context = context;
        this.func = new Func(context);
        this.listitemsearch = searchlist;
        this.type = type;
    }

    public int getCount() {
        return listitemsearch.size();
    }

    public HashMap<String, Object> getItem(int position) {
        return listitemsearch.get(position);
    }

    public long getItemId(int position) {
        // Every position reports id 0, so the grid cannot tell items apart by id.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        final HashMap<String, Object> fileitem = getItem(position);

        final GridViewHolder viewHolder;
        // Recycled cells reuse the holder stored in their tag, so the findViewById lookups run
        // only when a cell is first inflated.
        if (convertView == null) {
            viewHolder = new GridViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.filesearchitem, null);
            viewHolder.ivsearchfilecover = (ImageView) convertView
                    .findViewById(R.id.iv_searchfilecover);
            viewHolder.tvsearchfilename = (TextView) convertView
                    .findViewById(R.id.tv_searchfilename);
            viewHolder.tvsearchfiletype = (TextView) convertView
                    .findViewById(R.id.tv_searchfiletype);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GridViewHolder) convertView.getTag();
        }


        if (type == 0) {
            viewHolder.ivsearchfilecover.setImageResource(R.mipmap.bookshelfsearchitem);
        } else if (type == 1) {
            // The cover bitmap is decoded from its file path each time a detail-mode cell is
            // bound.
            Bitmap bmp = func.getBmpFormPath(fileitem.get("itemcover").toString());
            viewHolder.ivsearchfilecover.setImageBitmap(bmp);
        }


        if (type == 0) {
            // The alpha byte sets the shade: 0x55 is about 33% opaque black for browsing, and 0xaa
            // about 67% for detail mode.
            viewHolder.tvsearchfilename.setTextColor(0x55000000);
        } else {
            viewHolder.tvsearchfilename.setTextColor(0xaa000000);
        }
        String strsearchfilename = fileitem.get("itemname").toString();
        viewHolder.tvsearchfilename.setText(strsearchfilename);

        if (type == 0) {
            viewHolder.tvsearchfiletype.setVisibility(View.GONE);
        } else {
            viewHolder.tvsearchfiletype.setVisibility(View.VISIBLE);
            String strsearchfiletype = fileitem.get("itemType").toString();

            // Codes "0" and "1" become the localized type prefix plus "PDF" or "TXT"; any other
            // code is shown as the raw value.
            if (strsearchfiletype.equalsIgnoreCase("0")) {
                strsearchfiletype = context.getResources().getString(
                        R.string.type)
                        + "PDF";
            } else if (strsearchfiletype.equalsIgnoreCase("1")) {
                strsearchfiletype = context.getResources().getString(
                        R.string.type)
                        + "TXT";
            }
            viewHolder.tvsearchfiletype.setText(strsearchfiletype);
        }


        return convertView;
    }


    //搜索item的holder
    public class GridViewHolder {
        public ImageView ivsearchfilecover;
        public TextView tvsearchfilename;
        public TextView tvsearchfiletype;
    }

}
