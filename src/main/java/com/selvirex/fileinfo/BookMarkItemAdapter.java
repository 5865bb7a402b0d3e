/*
 * Binds a list of bookmark records, each a map, to rows built from one layout resource for an
 * Android list view. The constructor fixes the data list, the layout id and two parallel arrays:
 * mFrom holds map keys and mTo holds view ids, so key mFrom[i] fills the TextView with id mTo[i].
 * getView builds and fills each row by position, so mFrom must be at least as long as mTo.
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
 * 书签适配器
 */

public class BookMarkItemAdapter extends BaseAdapter
{

    private List<Map<String, Object>> mData;
    private Context mcontext = null;

    private LayoutInflater mLayoutInflater;
    private int mResource;

    private String[] mFrom;
    private int[] mTo;


    public BookMarkItemAdapter(Context context, List<Map<String, Object>> data,
                               int resource, String[] from, int[] to)
    {
        mcontext = context;
        mData = data;
        mResource = resource;
        mFrom = from;
        mTo = to;
        mLayoutInflater = (LayoutInflater) mcontext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount()
    {
        return mData.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // convertView is not reused, so every call inflates a fresh row. attachToRoot is false so
        // that the list view adds the row itself.
        View view = mLayoutInflater.inflate(mResource, parent, false);

        // Each slot's meaning is fixed by its index: 0 is the time, 1 the page and 2 the content,
        // and any further ids in mTo are skipped. Every key must be present in the map, because
        // toString is called on the value found for it.
        for (int index = 0; index < mTo.length; index++)
        {
            if (index == 0)//标签时间
            {
                TextView bookMarkTime = (TextView) view.findViewById(mTo[index]);
                final String strbookMarkTime = mData.get(position).get(mFrom[index]).toString();
                if (strbookMarkTime != null && !strbookMarkTime.equals(""))
                {
                    bookMarkTime.setText(strbookMarkTime);
                }

            }
            else if (index == 1)//标签页数
            {
                TextView bookmarkpage = (TextView) view.findViewById(mTo[index]);

                String strbookmarkpage = mData.get(position).get(mFrom[index]).toString();
                // Keeps only the text after the first colon, so "Page:12" shows as "12"; text
                // without a colon is shown as is.
                if (strbookmarkpage.contains(":"))
                {
                    int splitindex = strbookmarkpage.indexOf(":");
                    strbookmarkpage = strbookmarkpage.substring(splitindex + 1, strbookmarkpage.length());
                }
                bookmarkpage.setText(strbookmarkpage);
            }
            else if (index == 2)//标签内容
            {
                TextView bookmarkcontent = (TextView) view.findViewById(mTo[index]);
                String strbookmarkcontent = mData.get(position).get(mFrom[index]).toString();
                // Content is indented by two spaces. An empty value, here and for the time, leaves
                // the layout's own text in place.
                if (strbookmarkcontent != null && !strbookmarkcontent.equals(""))
                {
                    bookmarkcontent.setText("  " + strbookmarkcontent);
                }
            }

        }

        return view;
    }


}
