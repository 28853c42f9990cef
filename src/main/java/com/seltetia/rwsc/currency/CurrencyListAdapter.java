/*
 * Shows a list of Currency records as rows with name and symbol, giving the row at
 * selectedPosition a separate color. getView either inflates a new currency_cell with a ViewHolder
 * or reuses a recycled cell whose tag already holds one. The holder caches the three views and
 * sets the roman typeface once per inflated cell.
 */
package com.seltetia.rwsc.currency;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.seltetia.rwsc.RootController;

import java.util.ArrayList;

public class CurrencyListAdapter extends ArrayAdapter<Currency> {

    private LayoutInflater m_inflater;
    private Context m_context;
    private int m_cellLayout;
    private int cellNormalColor;
    private int cellSelectedColor;
    
    /**
     * Compared against each row's position in getView. The default NOT_SELECTED value of -1
     * matches no row, and a change only shows once rows are bound again.
     */
    public int selectedPosition = NOT_SELECTED;
    public static final int NOT_SELECTED = -1;
    
    public CurrencyListAdapter(Context context, ArrayList<Currency> items) {
    	// A null list becomes an empty array. Resource id 0 is passed because getView is
    	// overridden and never inflates through the base class.
    	super(context, 0, (items == null)? new Currency[0]:items.toArray(new Currency[items.size()]));
    	m_context = context;
        m_inflater = LayoutInflater.from(this.m_context);
        m_cellLayout = com.seltetia.rwsc.R.layout.currency_cell;
        
        this.cellNormalColor = this.m_context.getResources().getColor(com.seltetia.rwsc.R.color.currency_cell_normal);
        this.cellSelectedColor = this.m_context.getResources().getColor(com.seltetia.rwsc.R.color.currency_cell_selected);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View theCell = convertView;
        ViewHolder holder;
        
        // New cells are inflated without a parent. The ViewHolder constructor stores itself as the
        // tag that the reuse branch reads back.
        if (theCell == null) {
            theCell = this.m_inflater.inflate(this.m_cellLayout, null);
            holder = new ViewHolder(theCell);
        } else {
            holder = (ViewHolder) theCell.getTag();
        }
        
        Currency cur = this.getItem(position);
        
        holder.nameView.setText(cur.name);
        holder.symbolView.setText(cur.symbol);
        // The background is set on every bind, so a recycled cell that was selected loses its
        // highlight.
        holder.setBackground(position == this.selectedPosition ? this.cellSelectedColor:this.cellNormalColor);
        
        return theCell;
    }
    
    public final static class ViewHolder {
        TextView nameView;
        TextView symbolView;
        ViewGroup rootView;

        public ViewHolder(View root) {
        	this.nameView = (TextView) root.findViewById(com.seltetia.rwsc.R.id.currency_cell_name);
            this.symbolView = (TextView) root.findViewById(com.seltetia.rwsc.R.id.currency_cell_symbol);
            this.rootView = (ViewGroup) root.findViewById(com.seltetia.rwsc.R.id.currency_cell_root);

            this.nameView.setTypeface(RootController.fontRoman);
            this.symbolView.setTypeface(RootController.fontRoman);
            
            root.setTag(this);
        }
        
        /**
         * Both labels get the root's color so their own backgrounds never show a different shade.
         */
        public void setBackground(int color) {
        	this.rootView.setBackgroundColor(color);
        	this.nameView.setBackgroundColor(color);
        	this.symbolView.setBackgroundColor(color);
        }
    }
}
