/*
 * Adapts a list of maps to bookmark rows in a ListView. For each row, the key at mFrom[i] picks
 * the value shown in the TextView with id mTo[i], and the index i decides how that value is
 * formatted. Index 0 is shown as it is, index 1 keeps only what follows the first colon, and index
 * 2 gets a two-space indent.
 */
package com.zalratec.bookmark;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class BookMarkAdapter extends BaseAdapter {
	
	private Context mcontext = null;
	private List<Map<String,Object>>mapData;
	private int nresource;
	/**
	 * Parallel to mTo: mFrom[i] is the map key for view mTo[i], so mFrom must be at least as long
	 * as mTo. Only indexes 0 to 2 get any formatting, and later pairs are skipped by the loop.
	 */
	private String[] mFrom;
	private int[] mTo;
	private LayoutInflater layoutInflater;
	
	public BookMarkAdapter(Context con,List<Map<String,Object>>data,int resource,String[] from,int[] to){
		mcontext = con;
		mapData = data;
		nresource = resource;
		mFrom = from;
		mTo = to;
		layoutInflater= (LayoutInflater)mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	@Override
	public int getCount() {
		return mapData.size();
	}

	@Override
	public Object getItem(int position) {
		return mapData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are plain list positions, so an item's id changes when an item before it is
		// removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
			 TextView tvbookmarkpage = null;
		     TextView tvbookmarkcontent=null;
		     String strbookMarkTime = null;
		     View view = layoutInflater.inflate(nresource, parent,false);
			 // The index of each key/view pair, not the key name, chooses the formatting, so the
			 // caller must pass time, page and content in that order.
			 for(int i=0;i<mTo.length;i++){
				 if(i==0){
					 TextView tvbookmarktime = (TextView)view.findViewById(mTo[i]);
					 strbookMarkTime = mapData.get(position).get(mFrom[i]).toString();
					 // An empty time string leaves the view with whatever text the row layout
					 // gives it.
					 if(strbookMarkTime!=null&&!strbookMarkTime.equals("")){
						 tvbookmarktime.setText(strbookMarkTime);
					 }
				 }else if(i==1){
					 tvbookmarkpage = (TextView)view.findViewById(mTo[i]);
					 String strbookmarkpage = mapData.get(position).get(mFrom[i]).toString();
					 // Keeps only the part after the first colon: "p:12" becomes "12", "a:b:c"
					 // becomes "b:c", and a value with no colon is shown whole.
					 if(strbookmarkpage.contains(":")){
						 int splitindex = strbookmarkpage.indexOf(":");
						 strbookmarkpage  = strbookmarkpage.substring(splitindex+1,strbookmarkpage.length());
					 }
					 tvbookmarkpage.setText(strbookmarkpage);
				 }else if(i==2){
					 tvbookmarkcontent =(TextView)view.findViewById(mTo[i]);
					 String strbookmarkcontent  = mapData.get(position).get(mFrom[i]).toString();
					 // Empty content leaves the layout's text in place; otherwise two leading
					 // spaces indent it.
					 if(strbookmarkcontent!=null&&!strbookmarkcontent.equals("")){
						 tvbookmarkcontent.setText("  "+strbookmarkcontent);
					 }
				 }
			 }
			 return view;
	}

}
