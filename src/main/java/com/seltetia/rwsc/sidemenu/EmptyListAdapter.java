/*
 * Shows one placeholder row saying there are no favourites; it serves as the favourites section
 * when the database returns none.
 */
package com.seltetia.rwsc.sidemenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.seltetia.rwsc.R;
import com.seltetia.rwsc.RootController;

public class EmptyListAdapter extends ArrayAdapter<String> {
private int m_cell_layout;
private Context m_context;

public EmptyListAdapter(Context context)
{
	super(context, 0);
	m_context = context;
	m_cell_layout = R.layout.no_favourite_cell;
	// The single dummy item gives a count of one; its text is never displayed, because getView
	// only styles the layout's own text view.
	add("temp");
}

public View getView (int position, View row, ViewGroup parent)
{
	View rowView = row;

	if (row == null)
	{
		LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rowView = inflater.inflate(m_cell_layout, null);		
	}
	
	TextView tv = (TextView) rowView.findViewById(R.id.no_favourite_text_view);
	tv.setTypeface(RootController.fontRoman);
	
	return rowView;
}
}
