/*
 * A layout slot that holds at most one RoleView in its inner content group and drives its own
 * visuals during a drag. While the slot is empty, over() fades a highlight background in to half
 * opacity, and out() or hideOverBG() fades it back out. drop() or put() moves the dragged view
 * into the content group and shows the color bar, and dropComplete() then finishes the fade and
 * hides the root background. release() reverses this by returning the held RoleView to its preview
 * look and showing the root background again. drop(), put(), over() and out() act only while the
 * content group is empty.
 */
package com.seltetia.rwsc.salarycheckertablet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltetia.rwsc.R;
import com.seltetia.rwsc.RootControllerTablet;

public class DropContainer extends RelativeLayout
{
	private View m_background = null;
	private View m_root_background = null;
	private ViewGroup m_container = null;
	private View m_colorBar = null;
	private TextView m_hint = null;
	/**
	 * Holds the last color passed to setColor() so that getColor() can return it, since the bar
	 * view keeps it only as a background.
	 */
	private int    m_colorBarColor = 0;
	public DropContainer(Context context)
	{
		super(context);
		init();
	}

	public DropContainer(Context context,AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	public DropContainer(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Runs from every constructor: it inflates the layout into this view and caches the child
	 * views, so these fields are set once construction ends.
	 */
	private void init()
	{
		LayoutInflater.from(getContext()).inflate(R.layout.drop_container, this, true);
		m_root_background = this.findViewById(R.id.drop_container_root_bg);
		m_background = this.findViewById(R.id.drop_container_bg);
		m_container = (ViewGroup)findViewById(R.id.drop_container_content);
		m_colorBar = this.findViewById(R.id.color_bar);
		m_hint = (TextView)this.findViewById(R.id.container_hint);
		m_hint.setTypeface(RootControllerTablet.fontRoman);
	}
	
	public int getColor()
	{
		return m_colorBarColor;
	}
	public void setColor(int color)
	{
		m_colorBarColor = color;
		m_colorBar.setBackgroundColor(color);
	}
	
	/**
	 * Does nothing when the slot is empty. Otherwise the held child is cast to RoleView, detached
	 * and reset to preview with no delete button, and the slot shows its empty background and
	 * hides the color bar.
	 */
	public void release()
	{
		if ( m_container.getChildCount() > 0 )
		{
			RoleView rv = (RoleView)m_container.getChildAt(0);
			m_container.removeView(rv);
			rv.showPreview();
			rv.hideDeleteBtn();
		 		
			m_root_background.setVisibility(View.VISIBLE);	
			m_colorBar.setVisibility(View.INVISIBLE);
		}
	}
	
	public RoleView getView()
	{
		if ( m_container.getChildCount() == 0 )
			return null;
		return (RoleView)m_container.getChildAt(0);
	}
	
	/**
	 * drop() and put() differ only in that put() also hides the root background at once, while
	 * drop() leaves that to dropComplete().
	 */
	public void drop(View v)
	{
		if ( this.canRetainDroppable() )
		{
			// A view can have only one parent, so it is detached from the old one first;
			// removeViewInLayout does this without requesting a new layout pass.
			if ( v.getParent() != null )
				((ViewGroup)v.getParent()).removeViewInLayout(v);
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			m_container.addView(v, lp);
			
			m_colorBar.setVisibility(View.VISIBLE);
		}
	}
	
	public void put(View v)
	{
		if ( this.canRetainDroppable() )
		{
			if ( v.getParent() != null )
				((ViewGroup)v.getParent()).removeViewInLayout(v);
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			m_container.addView(v, lp);
			
			m_colorBar.setVisibility(View.VISIBLE);
			m_root_background.setVisibility(View.GONE);
		}
	}
	
	public void dropComplete()
	{
		this.hideOverBG();
		// This runs after hideOverBG(), which shows the root background, so the slot ends with
		// that background hidden.
		m_root_background.setVisibility(View.GONE);
	}
	
	/**
	 * Fades the highlight from 0.5 to 0 over 300 ms, and the listener then marks it INVISIBLE. The
	 * root background is shown at once, before the fade ends.
	 */
	public void hideOverBG()
	{
		m_background.setVisibility(View.VISIBLE);
		AlphaAnimation anim = new AlphaAnimation(0.5f, 0.0f);
		anim.setDuration(300);
		anim.setFillAfter(true);
		
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation)
			{
				m_background.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation)
			{}
			
			@Override
			public void onAnimationStart(Animation animation)
			{}
		});
		
		m_background.startAnimation(anim);
		
		m_root_background.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Fades the highlight in to half opacity, and fillAfter holds it there until hideOverBG()
	 * fades it out.
	 */
	public void over()
	{
		if ( this.canRetainDroppable() )
		{
			m_background.setVisibility(View.VISIBLE);
			AlphaAnimation anim = new AlphaAnimation(0.0f, 0.5f);
			anim.setDuration(300);
			anim.setFillAfter(true);
			m_background.startAnimation(anim);
		}
	}
	
	public void out()
	{
		if ( this.canRetainDroppable() )
			this.hideOverBG();  
	}
	
	/**
	 * A slot is free only when its content group has no children, so an occupied slot ignores
	 * drops and hover effects.
	 */
	public boolean canRetainDroppable()
	{
		return m_container.getChildCount() == 0;
	}
}
