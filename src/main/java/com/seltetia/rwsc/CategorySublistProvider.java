package com.seltetia.rwsc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.seltetia.rwsc.SalaryChecker.BaseObject;

/**
 * The choices of one category row: one 50 dp row (sublist_item) per object, showing its name, or
 * "N/A" for a blank name as the category row itself does.
 */
public class CategorySublistProvider extends ArrayAdapter<BaseObject> {

    private LayoutInflater m_inflater;

    public CategorySublistProvider(Context context, BaseObject[] objects) {
        super(context, 0, objects);
        m_inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView cell = (TextView) convertView;

        if (cell == null) {
            cell = (TextView) m_inflater.inflate(R.layout.sublist_item, parent, false);
            cell.setTypeface(RootController.fontRoman);
        }

        String name = getItem(position).name;
        cell.setText(((name == null) || (name.trim().length() == 0)) ? "N/A" : name);

        return cell;
    }
}
