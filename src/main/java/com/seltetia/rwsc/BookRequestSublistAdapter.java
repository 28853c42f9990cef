/*
 * Shows each option string in a sublist_item row: ArrayAdapter inflates or reuses the row and sets
 * its text, and getView then applies the roman font.
 */
package com.seltetia.rwsc;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * The options of one request-form field, one text row (sublist_item) each.
 */
public class BookRequestSublistAdapter extends ArrayAdapter<String> {

    public BookRequestSublistAdapter(Context context, String[] items) {
        super(context, R.layout.sublist_item, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The font is set on every call, recycled rows included, and the row layout's root must be
        // a TextView.
        TextView cell = (TextView) super.getView(position, convertView, parent);
        cell.setTypeface(RootController.fontRoman);
        return cell;
    }
}
