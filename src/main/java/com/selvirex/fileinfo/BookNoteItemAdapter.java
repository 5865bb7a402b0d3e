/*
 * Binds note records, each a map, to rows built from one layout resource for an Android list view.
 * mFrom holds map keys and mTo holds the matching TextView ids, paired by index. getView inflates
 * a new row for each call and walks mTo, treating slot 0 as the time, 1 as the page, 2 as a type
 * code, 3 as the noted text and 4 as the user's note. Type codes and the empty-note placeholder
 * are turned into text through the context's string resources, so the context given to the
 * constructor must still be usable while rows are built.
 */
package com.selvirex.fileinfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selvirex.R;

import java.util.List;
import java.util.Map;

/**
 * 笔记适配器
 */

public class BookNoteItemAdapter extends BaseAdapter
{

    private String[] mFrom;
    private int[] mTo;
    private Context mcontext = null;

    private List<Map<String, Object>> mapData;
    private int nresource;
    private LayoutInflater layoutInflater;

    public BookNoteItemAdapter(Context context, List<Map<String, Object>> data,
                               int resource, String[] from, int[] to)
    {
        mcontext = context;
        mapData = data;
        nresource = resource;
        mFrom = from;
        mTo = to;
        layoutInflater = (LayoutInflater) mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount()
    {
        return mapData.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mapData.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // No row is recycled from convertView; each call inflates a fresh one, so no text or color
        // set for an earlier position carries over.
        View view = layoutInflater.inflate(nresource, parent, false);

        // Every key in mFrom that is used must exist in the record's map, because toString is
        // called on the value found for it.
        for (int index = 0; index < mTo.length; index++)
        {
            if (index == 0)
            {
                TextView booknotetime = (TextView) view.findViewById(mTo[index]);
                String strbooknotetime = mapData.get(position).get(mFrom[index]).toString();
                if (strbooknotetime != null && !strbooknotetime.equals(""))
                {
                    booknotetime.setText(strbooknotetime);
                }

            }
            else if (index == 1)
            {
                TextView booknotepage = (TextView) view.findViewById(mTo[index]);
                String strbooknotepage = mapData.get(position).get(mFrom[index]).toString();
                if (strbooknotepage != null && !strbooknotepage.equals(""))
                {
                    booknotepage.setText(strbooknotepage);
                }
            }
            else if (index == 2)
            {
                TextView booknotecontent = (TextView) view.findViewById(mTo[index]);
                String strbooknotetype = mapData.get(position).get(mFrom[index]).toString();
                if (strbooknotetype != null && !strbooknotetype.equals(""))
                {
                    // Only the codes "9" and "10" map to a label, which is the type prefix joined
                    // to the highlight or underline string. Any other non-empty code blanks the
                    // field.
                    if (strbooknotetype.equals("9"))
                    {
                        booknotecontent.setText(mcontext.getResources().getString(R.string.type)
                                + mcontext.getResources().getString(R.string.highlight));
                    }
                    else if (strbooknotetype.equals("10"))
                    {
                        booknotecontent.setText(mcontext.getResources().getString(R.string.type)
                                + mcontext.getResources().getString(R.string.underline));
                    }
                    else
                    {
                        booknotecontent.setText("");
                    }
                }
            }
            else if (index == 3)
            {
                TextView booknotecontent = (TextView) view.findViewById(mTo[index]);
                String strbooknotecontent = mapData.get(position).get(mFrom[index]).toString();

                // The noted text is always shown, indented by four spaces, even when it is empty.
                booknotecontent.setText("    " + strbooknotecontent);
            }
            else if (index == 4)
            {
                TextView booknotenote = (TextView) view.findViewById(mTo[index]);
                String strbooknotenote = mapData.get(position).get(mFrom[index]).toString();

                // A non-empty note is indented by two spaces. An empty note gets the placeholder
                // string in 0x99ff0000, an ARGB value for red at partial opacity. The color is set
                // only in this branch, which is enough because each row is newly inflated.
                if (strbooknotenote != null && !strbooknotenote.equals(""))
                {
                    booknotenote.setText("  " + strbooknotenote);
                }
                else
                {
                    booknotenote.setTextColor(0x99ff0000);
                    booknotenote.setText(mcontext.getResources().getString(R.string.nobooknotedata));
                }
            }
        }

        return view;
    }


}
