package com.seltetia.rwsc;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Joins several adapters into one list, each section below a header row that the header adapter
 * draws from the section title. List positions count the header rows, and the sections get
 * positions relative to themselves. View types: 0 is the header; then each section has its own
 * range in order, so the first section's rows are type 1 (InnerMenu forwards only those) and
 * rows of different sections never share recycled views. Header rows are disabled.
 */
public class SeparatedListAdapter extends BaseAdapter {
	private static final int TYPE_SECTION_HEADER = 0;

	private final Map<String, ListAdapter> m_sections = new LinkedHashMap<String, ListAdapter>();
	private final ArrayAdapter<String> m_headers;

	public SeparatedListAdapter(Context context, ArrayAdapter<String> headers) {
		m_headers = headers;
	}

	/**
	 * A title already present keeps its place and its header; only its adapter is replaced.
	 */
	public void addSection(String section, ListAdapter adapter) {
		if (!m_sections.containsKey(section)) {
			m_headers.add(section);
		}
		m_sections.put(section, adapter);
	}

	/**
	 * The section title for a header row, else the section's own item.
	 */
	@Override
	public Object getItem(int position) {
		for (String section : m_sections.keySet()) {
			ListAdapter adapter = m_sections.get(section);
			int size = adapter.getCount() + 1;

			if (position == 0) {
				return section;
			}
			if (position < size) {
				return adapter.getItem(position - 1);
			}
			position -= size;
		}
		return null;
	}

	@Override
	public int getCount() {
		int total = 0;
		for (ListAdapter adapter : m_sections.values()) {
			total += adapter.getCount() + 1;
		}
		return total;
	}

	@Override
	public int getViewTypeCount() {
		int total = 1;
		for (ListAdapter adapter : m_sections.values()) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	/**
	 * Positions past the end (e.g. a list footer) give IGNORE_ITEM_VIEW_TYPE.
	 */
	@Override
	public int getItemViewType(int position) {
		int type = 1;
		for (ListAdapter adapter : m_sections.values()) {
			int size = adapter.getCount() + 1;

			if (position == 0) {
				return TYPE_SECTION_HEADER;
			}
			if (position < size) {
				return type + adapter.getItemViewType(position - 1);
			}
			position -= size;
			type += adapter.getViewTypeCount();
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionIndex = 0;
		for (ListAdapter adapter : m_sections.values()) {
			int size = adapter.getCount() + 1;

			if (position == 0) {
				return m_headers.getView(sectionIndex, convertView, parent);
			}
			if (position < size) {
				return adapter.getView(position - 1, convertView, parent);
			}
			position -= size;
			sectionIndex++;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Side-menu section headers ("Menu", "Favourites"): the title in the roman font. The layout's
	 * root must be a TextView.
	 */
	public static class HeaderRowAdapter extends ArrayAdapter<String> {

		public HeaderRowAdapter(Context context, int resource) {
			super(context, resource);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView header = (TextView) super.getView(position, convertView, parent);
			header.setTypeface(RootController.fontRoman);
			return header;
		}
	}

	/**
	 * Find Us country headers: the country name in the bold font.
	 */
	public static class OfficesHeaderAdapter extends HeaderRowAdapter {

		public OfficesHeaderAdapter(Context context, int resource) {
			super(context, resource);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView header = (TextView) super.getView(position, convertView, parent);
			header.setTypeface(RootController.fontBold);
			return header;
		}
	}
}
