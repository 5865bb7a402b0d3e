/*
 * Binds a book's outline entries, each a map, to rows from one layout resource, filling the
 * TextView with id mTo[i] from key mFrom[i]. The first text view is also indented by the entry's
 * depth in the outline, read from the "hasparent" and "level" keys of the same map. getView
 * inflates a new row for each position, and every key in mFrom must exist in each map.
 */
package com.selvirex.fileinfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * 书籍目录适配器
 */

public class OutLineItemAdapter extends BaseAdapter
{

    private List<Map<String, Object>> itemlist = null;
    private String[] mFrom;
    private int[] mTo;
    private Context context = null;
    private LayoutInflater layoutInflater;
    private int nresource;
    private int ncurindex = 0;

    public OutLineItemAdapter(Context context, List<Map<String, Object>> itemlist,
                              int resource, String[] from, int[] to, int ncurindex)
    {
        this.context = context;
        this.itemlist = itemlist;
        nresource = resource;
        mFrom = from;
        mTo = to;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.ncurindex = ncurindex;
    }

    @Override
    public int getCount()
    {
        return itemlist.size();
    }

    @Override
    public Object getItem(int position)
    {
        return itemlist.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent)
    {
        View view = layoutInflater.inflate(nresource, parent, false);
        Map<String,Object> item = itemlist.get(position);
        for (int index = 0; index < mTo.length; index++)
        {
            TextView textView = (TextView) view.findViewById(mTo[index]);
            // All slots get their text before the indent is applied, so slot 0 is both filled and
            // padded.
            textView.setText(itemlist.get(position).get(mFrom[index]).toString());
            if (index == 0 )
            {
                int nhasparent = 0;
                Object hasparent = item.get("hasparent");
                if (hasparent != null)
                {
                    // The flag must parse as an integer; any non-zero value counts as having a
                    // parent.
                    nhasparent = Integer.valueOf(hasparent.toString());
                }

                // Entries without a parent, or with no "hasparent" key, get a flat left padding of
                // 30 px. Child entries are pushed in by 50 px per level minus 10, so level 2 gives
                // 90. A child with no "level" key keeps the layout's padding.
                if (nhasparent == 0 )
                {
                    textView.setPadding(30,30,30,30);
                }
                else
                {
                    Object ojlevel = item.get("level");
                    if (ojlevel!=null)
                    {
                        int nlevel = Integer.valueOf(item.get("level").toString());
                        textView.setPadding(nlevel * 50-10, 30, 30, 30);
                    }
                }
            }
        }

        return view;
    }

}
