/*
 * Binds favourites to side-menu rows showing the role name, the city (with the country when it
 * differs) and a checked or unchecked image from isActive. Each row's touch overlay gets the
 * adapter as click listener and a shared touch listener. The touch listener records the row as
 * m_lastTouchedView, which onClick and the fling handler then read, so touches must reach it
 * first. Taps, leftward swipes and lifts away from a visible delete image are reported through the
 * handler delegate. A swipe marks its row so the click that follows on it is ignored.
 */
package com.seltetia.rwsc;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltetia.rwsc.database.Favourite;

import java.util.ArrayList;

public class MenuFavouritesAdapter  extends ArrayAdapter<Favourite>  implements View.OnClickListener{
	
	public static class Item {
	    public String title;
	    public String subtitle;
	    public boolean selected;
	    public Item(String t, String s, boolean sel) {
	        this.title = t;
	        this.subtitle = s;
	        this.selected = sel;
	    }
	}
	
	private Context m_context;
	private int m_cell_layout;
	
	private View m_lastTouchedView;
    private View m_lastSwipedView;
	private static class ViewHolder {
	    	public int position;
	        public TextView title;
	        public TextView subtitle;
	        public ImageView image;
	    }
	
	public MenuFavouritesAdapter(Context context, ArrayList<Favourite> favourites) {
        // The adapter is backed by a new array made from the list, so later changes to the
        // ArrayList are not seen by it.
        super(context, 0, favourites.toArray(new Favourite[favourites.size()]));
        m_context = context;
        m_cell_layout = R.layout.favourite_cell;
        // create the GestureDetector
        gestureDetector = new GestureDetector(m_context, new MyGestureDetector());
        
        // Gesture detection of views
        gestureListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
        		boolean handled = false;
        		// The overlay's parent is the row view that getView tagged with its ViewHolder.
        		m_lastTouchedView = (View)v.getParent();
        		final View deleteImg = m_lastTouchedView.findViewById(R.id.delete_image);
        		// Only a finger-up while the row's delete image is showing is handled here; it is
        		// consumed either way, so neither the gesture detector nor onClick sees it.
        		if (deleteImg.getVisibility() == View.VISIBLE && event.getAction() == MotionEvent.ACTION_UP){
        			float x = event.getX(), y = event.getY();
        			int v_loc[] = new int[2], d_loc[] = new int[2];
        			v.getLocationOnScreen(v_loc);
        			deleteImg.getLocationOnScreen(d_loc);
        			
        				// Event coordinates are relative to the overlay, so adding its screen
        				// position gives screen coordinates to test against the delete image's
        				// screen rectangle; points on the edges count as outside.
        				if (v_loc[0] + x > d_loc[0] && v_loc[0] + x < d_loc[0]+deleteImg.getMeasuredWidth() &&
        						v_loc[1] + y > d_loc[1] && v_loc[1] + y < d_loc[1]+deleteImg.getMeasuredHeight()){
        					deleteImg.performClick();
        				}
        				else {if (handler != null) handler.favouriteItemHideLast();}
        			handled = true;
        		}

        		// Other events go to the gesture detector, whose result decides whether the event
        		// is consumed.
        		if(!handled) handled = gestureDetector.onTouchEvent(event);
	        return handled;
        	}
        };
	}

	// Implement the OnClickListener callback
	@Override
	public void onClick(View v) {
		// Acts on the row recorded by the touch listener rather than on v, and skips a row that
		// was just swiped.
		final View rowView = m_lastTouchedView;
		if (rowView != null && rowView != m_lastSwipedView) {
			final ViewHolder holder = (ViewHolder) m_lastTouchedView.getTag();
			
			// Flashes the pressed colour, restoring the normal colour after 200 ms.
			rowView.setBackgroundResource(R.color.favourite_cell_pressed);
			new Handler().postDelayed(new Runnable() {
				public void run() {
					rowView.setBackgroundResource(R.color.sidemenu_cell_bg_normal);
			    }
			}, 200);

			if (handler != null && holder != null) {
				handler.favouriteItemTapped(holder.position);
			}
		}
		
		// Cleared on every click, so a swipe suppresses only the next click.
		m_lastSwipedView = null;
	} 
	
	/**
	 * Minimum leftward travel, in pixels, for a fling to count as a swipe; velocity is not
	 * checked.
	 */
	private static final int SWIPE_MIN_DISTANCE = 60;
	
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	    	
	        // Any exception while reading the events or calling the handler is swallowed, and the
	        // fling is always reported as unhandled.
	        try {
	        	// Start x minus end x: a fling from 300 to 200 travels 100 leftward and counts,
	        	// while rightward or shorter flings are ignored.
	        	if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) {
	        		if (m_lastTouchedView == null) return false;
	        		
	        		final ViewHolder holder = (ViewHolder) m_lastTouchedView.getTag();
	        		if (handler != null && holder != null) {
	    	            handler.favouriteItemSwiped(holder.position, m_lastTouchedView);
	        		}

	    	        m_lastSwipedView = m_lastTouchedView;
	        	}
		        
	        } catch (Exception e) {
	            // nothing
	        }
	        return false;
	    }
	}
	
	GestureDetector gestureDetector;
    View.OnTouchListener gestureListener;
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            rowView = inflater.inflate(m_cell_layout, null);
            // configure view holder
            ViewHolder viewHolder = new ViewHolder();

            viewHolder.title = (TextView) rowView.findViewById(R.id.favourite_title);
            viewHolder.subtitle = (TextView) rowView.findViewById(R.id.favourite_subtitle);
            viewHolder.image = (ImageView) rowView.findViewById(R.id.favourite_image);

            rowView.setTag(viewHolder);
            
            viewHolder.title.setTypeface(RootController.fontRoman);
            viewHolder.subtitle.setTypeface(RootController.fontRoman);
        }

        // Listeners are attached on every bind, not only on inflation, since rows are recycled.
        View v_touch = rowView.findViewById(R.id.fav_cell_touch_overlay);
        v_touch.setOnClickListener(this);
        v_touch.setOnTouchListener(gestureListener);
        // fill data
        ViewHolder holder = (ViewHolder) rowView.getTag();
        
        // Updated on every bind so a recycled row reports its current position to the handler.
        holder.position = position;
        
        Drawable d;
        Favourite item = getItem(position);
        holder.title.setText(item.roleName);
        StringBuilder location = new StringBuilder(item.city);
        // Case-insensitive: a city that equals its country, such as Singapore in Singapore, is
        // shown only once.
        if (!item.city.equalsIgnoreCase(item.country))
        	location.append(", ").append(item.country);
        
        holder.subtitle.setText(location.toString());
        if (item.isActive)
            d = getContext().getResources().getDrawable(R.drawable.favourites_checked);
        else
            d = getContext().getResources().getDrawable(R.drawable.favourites_unchecked);
        holder.image.setImageDrawable(d);
        

        return rowView;
    }
	
	/**
	 * May be null; every call site checks it first.
	 */
	public MenuFavouritesDelegate handler;
	
	/**
	 * favouriteItemTapped gets the tapped position, and favouriteItemSwiped gets the position and
	 * row view after a leftward swipe. favouriteItemHideLast is called when a finger lifts away
	 * from a visible delete image.
	 */
	public interface MenuFavouritesDelegate {
	    void favouriteItemTapped(int position);
	    void favouriteItemSwiped(int position, View row);
	    void favouriteItemHideLast();
	}
}
