/*
 * A phone side menu that adds a compare button footer and a Favourites section read from
 * SupportDB. reloadFavourites rebuilds that section, using EmptyListAdapter and hiding the compare
 * button when there are no favourites. Tapping a favourite toggles whether it is active, and
 * swiping one fades its image out to reveal a delete icon. A new swipe, or any touch on the list,
 * fades the previously swiped cell back.
 */
package com.seltetia.rwsc.sidemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;

import com.seltetia.rwsc.MenuFavouritesAdapter;
import com.seltetia.rwsc.R;
import com.seltetia.rwsc.RootController;
import com.seltetia.rwsc.database.Favourite;
import com.seltetia.rwsc.database.SupportDB;

import java.util.ArrayList;

public class InnerMenuPhone extends InnerMenu implements MenuFavouritesAdapter.MenuFavouritesDelegate {

	private MenuFavouritesAdapter m_adapter;
	private View m_footer;
	private Button m_compareBtn;
	/**
	 * Set only when a swipe's fade-out finishes, and cleared as soon as presentLastCell starts
	 * closing the cell.
	 */
	private View m_lastSwipedCell;

	public InnerMenuPhone(Context context) {
		super(context);
	}

	public InnerMenuPhone(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InnerMenuPhone(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void init(InnerMenuDelegate delegate) {
		super.init(delegate);

		m_footer = LayoutInflater.from(getContext()).inflate(
				R.layout.compare_btn, null);
		m_compareBtn = (Button) m_footer.findViewById(R.id.compare_btn);
		m_compareBtn.setTypeface(RootController.fontRoman);

		m_compareBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				compareClicked();
			}
		});

		m_listView.addFooterView(m_footer, null, false);
		
		((BounceList)m_listView).bottomLogo = findViewById(R.id.bottom_logo);
		
		m_listView.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the list still handle the touch after an open delete icon
				// is closed.
				favouriteItemHideLast();
				return false;
			}
		
		});
	}

	// MenuFavouritesDelegate
	@Override
	public void favouriteItemHideLast() {
		if (m_lastSwipedCell != null)
			presentLastCell();
	}

	public void reloadFavourites() {
		ArrayList<Favourite> favs = new ArrayList<Favourite>();

		// Database access is serialised on the interned "lock" literal, the same object the other
		// methods here lock on.
		synchronized ("lock") {
			SupportDB db = new SupportDB(RootController.getAppContext());
			favs = db.getFavourites();
			db.close();
		}

		// With no favourites m_adapter becomes null, so the tap, swipe and delete callbacks that
		// index into it depend on a populated list.
		if (favs.size() == 0) {
			m_adapter = null;
			m_compareBtn.setVisibility(View.GONE);
			m_sectionAdapter.addSection("Favourites",
					new EmptyListAdapter(RootController.getAppContext()));
		} else {
			m_adapter = new MenuFavouritesAdapter(
					RootController.getAppContext(), favs);
			m_adapter.handler = this;
			m_sectionAdapter.addSection("Favourites", m_adapter);
			m_compareBtn.setVisibility(View.VISIBLE);
		}

		// The adapter is set again so the list picks up the changed section.
		m_listView.setAdapter(m_sectionAdapter);
	}

	public void compareClicked() {
		if (delegate != null)
			delegate.innerMenuItemClicked(InnerMenuPhone.this, m_compareBtn,
					InnerMenu.Compare);
	}

	public void deleteClicked(int position) {
		synchronized ("lock") {
			SupportDB db = new SupportDB(getContext());
			// position indexes the favourites adapter; the whole section is rebuilt right after
			// the removal.
			db.removeFavourite(m_adapter.getItem(position));
			db.close();
			reloadFavourites();
		}
	}

	public void presentLastCell() {
		if (m_lastSwipedCell != null) {
			ImageView iv = (ImageView) m_lastSwipedCell
					.findViewById(R.id.favourite_image);

			AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setFillAfter(true);
			anim.setDuration(200);

			iv.startAnimation(anim);

			final ImageView delete = (ImageView) m_lastSwipedCell
					.findViewById(R.id.delete_image);
			// Cleared before the animations start, so a second call during the 200 ms fade does
			// nothing.
			m_lastSwipedCell = null;

			AlphaAnimation anim2 = new AlphaAnimation(1.0f, 0.0f);
			anim2.setFillAfter(true);
			anim2.setDuration(200);
			anim2.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					delete.setVisibility(View.GONE);
				}
			});

			delete.startAnimation(anim2);
		}
	}

	// MenuFavouritesDelegate
	@Override
	public void favouriteItemTapped(int position) {
		// The database is written first with the flipped value, then the in-memory item is flipped
		// to match and the list is redrawn.
		Favourite item = m_adapter.getItem(position);

		synchronized ("lock") {
			SupportDB db = new SupportDB(getContext());
			db.markFavourite(item, !item.isActive);
			db.close();
		}
		
		item.isActive = !item.isActive;

		m_sectionAdapter.notifyDataSetChanged();
	}

	@Override
	public void favouriteItemSwiped(final int position, final View cell) {
		// Any previously swiped cell is closed first.
		presentLastCell();

		ImageView iv = (ImageView) cell.findViewById(R.id.favourite_image);

		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setFillAfter(true);
		anim.setDuration(200);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Until this fade ends m_lastSwipedCell is unset, so a touch in the first 200 ms
				// does not close this cell.
				m_lastSwipedCell = cell;
			}
		});

		iv.startAnimation(anim);

		final ImageView delete = (ImageView) cell
				.findViewById(R.id.delete_image);
		delete.setVisibility(View.VISIBLE);
		// The listener captures this swipe's position, which deleteClicked uses to find the
		// favourite.
		delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteClicked(position);
			}
		});

		AlphaAnimation anim2 = new AlphaAnimation(0.0f, 1.0f);
		anim2.setFillAfter(true);
		anim2.setDuration(200);

		delete.startAnimation(anim2);
	}

}
