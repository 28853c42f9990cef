/*
 * Turns ShareActivity entries into share_item rows, each showing the target's name in the app's
 * roman font beside its icon.
 */
package com.seltetia.rwsc.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltetia.rwsc.R;
import com.seltetia.rwsc.RootController;

import java.util.ArrayList;

public class ShareListAdapter extends ArrayAdapter<ShareActivity> {
	private LayoutInflater m_inflater;
	
	public ShareListAdapter(Context context, ArrayList<ShareActivity> objects) {
		super(context, 0, objects);
		m_inflater = LayoutInflater.from(context);
	}
	
	/**
	 * Reuses convertView when one is given and otherwise inflates a new row without a parent;
	 * name, typeface and icon are set on every call, so a recycled row never keeps an earlier
	 * item's values.
	 */
	public View getView (int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = m_inflater.inflate(R.layout.share_item, null);
		}
		
		ShareActivity item = getItem(position);
		
		TextView nameTV = (TextView) convertView.findViewById(R.id.share_item_name);
		nameTV.setTypeface(RootController.fontRoman);
		nameTV.setText(item.name);
		
		ImageView iconIV = (ImageView) convertView.findViewById(R.id.share_item_icon);
		iconIV.setImageDrawable(item.icon);
		
		return convertView;
	}
}
