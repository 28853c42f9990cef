/*
 * A card that shows one RoleBaseObject in one of three visual states and reports taps on its
 * delete button. attachRole() fills the name, description and salary texts. showPreview(),
 * showView() and showHighlightView() switch between the preview block, the full block, and the
 * full block with a highlight layer, and record the state that getState() returns. DropContainer
 * moves these views between slots and, on release, resets them to preview with the delete button
 * hidden. Clicks on the delete button go to the delegate when one is set.
 */
package com.seltetia.rwsc.salarycheckertablet;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltetia.rwsc.R;
import com.seltetia.rwsc.RootControllerTablet;
import com.seltetia.rwsc.SalaryChecker.RoleBaseObject;

import java.util.ArrayList;
import java.util.List;

public class RoleView extends LinearLayout implements View.OnClickListener
{
	public int   indexInParent = 0;
	public int    parentHashIndex = -1;
	public static final int  RoleViewStatePreview = 1;
	public static final int  RoleViewStateView = 2;
	public static final int  RoleViewStateHighlight = 3;
	public RoleViewDelegate delegate = null;
	private RoleBaseObject  m_role;
	/**
	 * This starts at RoleViewStatePreview, but init() does not apply that state's visibilities;
	 * the layout's own visibilities hold until a show method runs.
	 */
	private int             m_state = RoleViewStatePreview;
	public DropContainer    container = null; 

	private ImageView       m_delete_btn = null;
	private ViewGroup       m_previewBlock = null;
	private ViewGroup       m_viewBlock = null;
	private View            m_highlightBlock = null;
			
 	private TextView        m_nameViewPreview = null;
	private TextView        m_nameViewView = null;
	private TextView        m_maxYearSalary = null;
	
	private TextView        m_descViewPreview = null;
	private TextView        m_descViewView = null;
	public RoleView(Context context)
	{
		super(context);
		init();
	}

	public RoleView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	private void init()
	{
		// Lets child views draw outside this view's bounds and padding.
		this.setClipChildren(false);
		this.setClipToPadding(false);
		LayoutInflater.from(getContext()).inflate(R.layout.role_view, this, true);
		m_previewBlock = (ViewGroup)this.findViewById(R.id.preview_block);
		m_viewBlock = (ViewGroup)this.findViewById(R.id.viewed_block);
		m_highlightBlock = this.findViewById(R.id.highlight_bg);
		m_delete_btn = (ImageView)this.findViewById(R.id.delete_btn);
		m_delete_btn.setOnClickListener(this);
		
		m_nameViewPreview = (TextView)findViewById(R.id.role_name_preview);
		m_nameViewPreview.setTypeface(RootControllerTablet.fontRoman);
		
		m_nameViewView = (TextView)findViewById(R.id.role_name_view);
		m_nameViewView.setTypeface(RootControllerTablet.fontRoman);
		
		m_maxYearSalary = (TextView)findViewById(R.id.role_last_year_salary);
		m_maxYearSalary.setTypeface(RootControllerTablet.fontRoman);
		
		m_descViewPreview = (TextView)findViewById(R.id.role_desc_preview);
		m_descViewPreview.setTypeface(RootControllerTablet.fontRoman);
		m_descViewView = (TextView)findViewById(R.id.role_desc_view);
		m_descViewView.setTypeface(RootControllerTablet.fontRoman);
		
		// The delete button starts hidden, and callers reveal it with showDeleteBtn().
		hideDeleteBtn();
	}

	public RoleBaseObject getRole()
	{
		return m_role;
	}
	 
	/**
	 * Passing null clears the name and salary texts, and the description texts are left as they
	 * were.
	 */
	public void attachRole(RoleBaseObject role)
	{
		m_role = role;

		if ( m_role != null )
		{
			m_nameViewPreview.setText(role.name);
			m_nameViewView.setText(role.name);
			
			// Builds the description as a comma-joined list that skips repeated place names. For
			// example, discipline "Finance", industry "finance", city "London" and country "UK"
			// with no maxSalary give "Finance, London, UK".
			List<String> descList = new ArrayList<String>();
			
			if ( m_role.maxSalary != null )
				descList.add(m_role.maxSalary.jobType);
			
			descList.add(m_role.disciplinename);
			
			// disciplinename and city are dereferenced here, so they must be non-null. The
			// industry and the country are left out when they match them, ignoring case.
			if ( ! m_role.disciplinename.equalsIgnoreCase(m_role.industryname) )
				descList.add(m_role.industryname);
			
			descList.add(m_role.city);
			
			if ( ! m_role.city.equalsIgnoreCase(m_role.country) )
				descList.add(m_role.country);
			
			String content = TextUtils.join(", ", descList);
			
			m_descViewPreview.setText(content);
			m_descViewView.setText(content);
			
			// Without maxSalary the salary line is empty.
			if ( m_role.maxSalary != null )
			{
				content = m_role.maxSalary.year + " Salary rate: " + m_role.maxSalary.name;
				m_maxYearSalary.setText(content);
 
			}
			else
				m_maxYearSalary.setText(null);
		}
		else
		{
			m_nameViewPreview.setText(null);
			m_nameViewView.setText(null);
			m_maxYearSalary.setText(null);
 		}
	}
	
	public void showPreview()
	{
		m_state  = RoleViewStatePreview;
		m_previewBlock.setVisibility(View.VISIBLE);
		m_viewBlock.setVisibility(View.GONE); 
		m_highlightBlock.setVisibility(View.GONE);
	}
	
	public void showView()
	{
		m_state = RoleViewStateView;
		m_previewBlock.setVisibility(View.GONE);
		m_viewBlock.setVisibility(View.VISIBLE);
		m_highlightBlock.setVisibility(View.GONE);
	}
	
	/**
	 * This works like showView(), with the highlight layer also shown over the full block.
	 */
	public void showHighlightView()
	{
		m_state = RoleViewStateHighlight;
		m_previewBlock.setVisibility(View.GONE);
		m_viewBlock.setVisibility(View.VISIBLE);
		m_highlightBlock.setVisibility(View.VISIBLE);
	}
	
	public void showDeleteBtn()
	{
		m_delete_btn.setVisibility(View.VISIBLE);
	}
	
	public void hideDeleteBtn()
	{
		m_delete_btn.setVisibility(View.GONE);
	}
	
	public int getState()
	{
		return m_state;
	}

	/**
	 * Only the delete button registers this listener, so every click that reaches here is a delete
	 * tap. It is ignored when no delegate is set.
	 */
	@Override
	public void onClick(View v)
	{
		if ( delegate != null )
			delegate.roleViewDeleteTapped(this);
	}

	/**
	 * Implemented by whatever owns a RoleView, to handle taps on its delete button.
	 */
	public interface RoleViewDelegate
	{
		public void roleViewDeleteTapped(RoleView view);
	}
	
}
