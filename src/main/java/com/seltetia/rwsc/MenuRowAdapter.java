/*
 * Builds the side-menu list from an Android menu XML resource and draws each row. The constructor
 * runs parseXml, which turns every "item" start tag into an Item holding an id, an icon drawable
 * and a label, and adds it to the adapter. getView inflates a row only when none is recycled,
 * keeps its child views in a ViewHolder stored as the view's tag, and highlights the row whose
 * position equals selectedIndex.
 */
package com.seltetia.rwsc;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

/**
 * The view adapter for displaying rows in side menu
 */
public class MenuRowAdapter extends ArrayAdapter<MenuRowAdapter.Item> {

    /**
     * The struct representing item of the list
     */
    public static class Item {
        public String label;
        public Drawable icon;
        /**
         * Numeric resource id read from the item's "id" attribute once its "@" is removed.
         */
        public int id;
    }

    private Context m_context;
    public static final int NOT_SELECTED = -1;
    /**
     * getView compares this against each row position, so NOT_SELECTED (-1) matches no row and
     * nothing is highlighted.
     */
    public int selectedIndex = NOT_SELECTED;

    public MenuRowAdapter(Context context, int resourceId) {
        // The layout id handed to ArrayAdapter is not what rows show, because getView inflates
        // slidemenu_listitem itself.
        super(context, R.layout.menu_list_label);
        // parseXml runs before m_context is assigned, so it reads resources through getContext(),
        // which the super constructor has already set.
        parseXml(resourceId);
        m_context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A recycled view already carries its ViewHolder tag, so the lookups and typeface setup
        // run only once per inflated row.
        if (vi==null) {
            LayoutInflater inflater = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.slidemenu_listitem, null);

            ViewHolder holder = new ViewHolder();

            holder.rootView = (ViewGroup) vi.findViewById(R.id.root_cell_view);
            holder.label = (TextView)vi.findViewById(R.id.menu_list_label);
            holder.icon = (ImageView) vi.findViewById(R.id.menu_list_icon);

            holder.label.setTypeface(RootController.fontRoman);

            vi.setTag(holder);
        }
        ViewHolder holder = (ViewHolder)vi.getTag();

        // Both branches set a background because a recycled row may still show the highlight of
        // the row it held before.
        if (position == selectedIndex)
            holder.rootView.setBackgroundResource(R.color.sidemenu_cell_bg_pressed);
        else
            holder.rootView.setBackgroundResource(R.drawable.sidemenu_cell_bg);

        Item item = getItem(position);

        holder.label.setText(item.label);
        holder.icon.setImageDrawable(item.icon);

        return vi;
    }

    private class ViewHolder {
        public ViewGroup rootView;
        public TextView label;
        public ImageView icon;
    }

    private void parseXml(int resourceId) {
        // A resource id of 0 leaves the adapter empty.
        if (resourceId==0)
            return;
        try {
            XmlResourceParser xpp = getContext().getResources().getXml(resourceId);
            // Moves the parser off its initial state so the loop starts at the first real event.
            xpp.next();

            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (xpp.getName().equals("item")) {
                        String title = xpp.getAttributeValue("http://schemas.android.com/apk/res/android", "title");
                        String icon = xpp.getAttributeValue("http://schemas.android.com/apk/res/android", "icon");
                        String xpp_id = xpp.getAttributeValue("http://schemas.android.com/apk/res/android", "id");

                        Item newItem = new Item();
                        // The code expects a reference as "@" followed by a decimal id, so "@123"
                        // becomes 123; a missing id attribute throws here and ends parsing.
                        newItem.id = Integer.valueOf(xpp_id.replace("@", ""));
                        newItem.icon = getContext().getResources().getDrawable(Integer.valueOf(icon.replace("@", "")));
                        newItem.label = resourceIdToString(title);

                        add(newItem);
                    }
                }
                eventType = xpp.next();
            }
            xpp.close();
        }
        catch(Exception e)
        {
            // Any failure stops parsing, but items added before it stay in the adapter.
            e.printStackTrace();
        }
    }

    /**
     * If the text is a resource reference, resolves it to the string resource.
     */
    private String resourceIdToString(String string) {
        // A title is either literal text, returned unchanged, or an "@"-prefixed string resource
        // id.
        if (string.contains("@")) {
            String str = string.replace("@", "");
            str = "" + getContext().getResources().getString(Integer.valueOf(str));
            return str;
        }
        return string;
    }
}
