/*
 * Shows each country's name in a sublist_item text row, inflating the row and setting the roman
 * font only when the list offers no row to reuse.
 */
package com.seltetia.rwsc.marketupdates;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.seltetia.rwsc.Office.Country;
import com.seltetia.rwsc.R;
import com.seltetia.rwsc.RootController;

/**
 * The country choices of the market updates screen, one row (the category sublist row) per
 * country showing its name.
 */
public class CountryListAdapter extends ArrayAdapter<Country> {

    private LayoutInflater m_inflater;

    public CountryListAdapter(Context context, Country[] countries) {
        // Resource 0 is passed because getView inflates its own rows and never calls the base
        // getView.
        super(context, 0, countries);
        m_inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView cell = (TextView) convertView;

        if (cell == null) {
            cell = (TextView) m_inflater.inflate(R.layout.sublist_item, parent, false);
            cell.setTypeface(RootController.fontRoman);
        }

        // The name is shown as it is, so a blank name stays blank, unlike in the category rows.
        cell.setText(getItem(position).name);

        return cell;
    }
}
