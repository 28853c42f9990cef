/*
 * Shows and edits one Detail of the book request as a form row: plain details get an EditText, and
 * expandable ones get a label plus an arrow that opens a RequestSublist of details.subitems. Typed
 * text reaches Detail.value when the field loses focus, and a sublist pick reaches it on item
 * click; the controller reads those values by reference. toggleList animates
 * RequestSublist.customHeight with CountDownTimers and rotates the arrow, and onMeasure turns that
 * height into the row's own height, so each tick's requestLayout grows or shrinks the row.
 * setDetails must run before updateField, and for expandable details only once the cell sits in a
 * LinearLayout inside a ScrollView.
 */
package com.seltetia.rwsc.RequestBook;

import android.content.Context;
import android.graphics.Matrix;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.seltetia.rwsc.BookRequestSublistAdapter;
import com.seltetia.rwsc.R;
import com.seltetia.rwsc.RootController;
import com.seltetia.rwsc.popup.Detail;

public class RequestBookDetailCell extends RelativeLayout{

	/**
	 * Shared with the controller's RequestBookDetails; edits here change that object directly.
	 */
	private Detail m_details;
	private EditText m_editValView;
	private TextView m_nameView;
	private ImageView m_rightIconView;
	private RequestSublist m_sublist;
	private Context m_context;
	private ViewGroup m_content;

	public RequestBookDetailCell(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		m_context = context;
		init();

	}

	public RequestBookDetailCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_context = context;
		init();
	}

	public RequestBookDetailCell(Context context) {
		super(context);
		m_context = context;
		init();
	}
	
	/**
	 * Every constructor ends here, so the child views exist before setDetails or updateField use
	 * them.
	 */
	private void init() {
		LayoutInflater inflater = LayoutInflater.from(m_context);
		inflater.inflate(R.layout.request_book_detail_cell, this);

		m_nameView = (TextView) findViewById(R.id.detail_name);
		m_rightIconView = (ImageView) findViewById(R.id.drop_down_icon);
		m_editValView = (EditText) findViewById(R.id.detail_edit_value);
		m_sublist = (RequestSublist) findViewById(R.id.details_values_list);
		m_content = (ViewGroup) findViewById(R.id.detail_top_row_content);
		
		
		
		m_editValView.setOnKeyListener(new OnKeyListener() {			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				
				boolean result = false;
				boolean inputViewKey = false;
				boolean enterPressKey = false;
				// On an editor action code or a key-down of the return key, hide the keyboard
				if (keyCode == EditorInfo.IME_ACTION_DONE || keyCode == EditorInfo.IME_ACTION_NEXT  || keyCode == EditorInfo.IME_ACTION_SEARCH) {
					inputViewKey = true;
				} else {
					inputViewKey = false;
				}
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER )) {
					enterPressKey = true;
				} else {
					enterPressKey = false;
				}
				
				// Shift+Enter passes through; any other match drops focus, hides the soft keyboard
				// and returns true, so the key is consumed and no newline reaches the field.
				if ((inputViewKey || enterPressKey) && !event.isShiftPressed()) {
					m_editValView.clearFocus();

					InputMethodManager imm = null;
					if (m_context != null) {
						imm = (InputMethodManager)m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
					}
					
					if (imm != null && m_editValView != null) {
						imm.hideSoftInputFromWindow(m_editValView.getWindowToken(), 0);
					}
					result = true;
				} else {
					result = false;
				}
				return result;
			}
		});
		
		m_editValView.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The hint shows the field name only while the field is not focused.
				if (!hasFocus) {
					m_editValView.setHint(m_details.name);
					// On leaving the field the text is trimmed and an empty result is stored as
					// null, e.g. "  Leeds " becomes "Leeds" and "   " becomes null, which also
					// empties the field below.
					m_details.value = m_editValView.getText().toString().trim();
					if (m_details.value == null || m_details.value.length()==0) {
						m_details.value = null;
					}
					m_editValView.setText(m_details.value);
				} else {
					m_editValView.setHint("");
				}
			}
		});
		
		m_editValView.setTypeface(RootController.fontRoman);
		m_nameView.setTypeface(RootController.fontRoman);
	}

	/**
	 * Redraws from the current Detail without touching listeners, so setDetails must have run
	 * first; expandable cells show the chosen value or, if there is none, the name.
	 */
	public void updateField() {
		if (m_details.expandable) {
			if (m_details.value==null) {
				m_nameView.setText(m_details.name);
			} else {
				m_nameView.setText(m_details.value);
			}
			m_nameView.setVisibility(View.VISIBLE);
			m_editValView.setVisibility(View.GONE);
			m_rightIconView.setVisibility(View.VISIBLE);
		} else {
			m_content.setOnClickListener(null);
			m_editValView.setVisibility(View.VISIBLE);
			m_rightIconView.setVisibility(View.GONE);
			m_nameView.setVisibility(View.GONE);
		}
		m_editValView.setHint(m_details.name);
		m_editValView.setText(m_details.value);
	}
	
	/**
	 * Flips details.isExpanded at the start, then animates the sublist height between 0 and
	 * newHeight over 300 ms through customHeight, which onMeasure adds to the row height.
	 */
	private void toggleList(final ListView sublist, final Detail details) {
		final LinearLayout parent = (LinearLayout) this.getParent();
		// 175dp becomes 350px at density 2.0.
		final int newHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 175, m_context.getResources().getDisplayMetrics());
		
		if (details.isExpanded) {
			details.isExpanded = false;
			CountDownTimer timer =  new CountDownTimer(300, 1) {
			     public void onTick(long millisUntilFinished) {
			    	 // Collapse easing: height = (1 - sin²(f·π/2))·newHeight, with f the elapsed
			    	 // fraction; with 150 ms left and newHeight 350, f = 0.5, sin² = 0.5 and
			    	 // height = 175.
			    	 double interpolator = (300-millisUntilFinished) / 300.0;
			    	  interpolator *= (Math.PI/2);
			    	  interpolator = Math.sin(interpolator);
			    	  interpolator = 1.0 - interpolator*interpolator;
			    	  int height = (int) (interpolator*newHeight);
			    	  m_sublist.customHeight = height;
			    	  m_sublist.requestLayout();
			     }

			     public void onFinish() {
			    	 // The last tick may stop short of zero remaining, so the final height is set
			    	 // exactly here.
			    	 m_sublist.customHeight = 0;
			    	 m_sublist.requestLayout();
			     }
			  }.start();
			// The arrow's turn is the matrix angle plus the animation angle: here 0° + (180°→0°)
			// ends at 0°, while the expand branch uses 180° + (180°→0°) and ends at 180°;
			// setFillAfter holds the last frame.
			m_rightIconView.clearAnimation();
			Matrix m = new Matrix();
			m_rightIconView.setScaleType(ImageView.ScaleType.MATRIX);
			m.postRotate(0.f, (float) m_rightIconView.getMeasuredWidth() / 2, (float) m_rightIconView.getMeasuredHeight() / 2);
			m_rightIconView.setImageMatrix(m);
			RotateAnimation md = new RotateAnimation(180.f, 0.f, (float) m_rightIconView.getMeasuredWidth() / 2, (float) m_rightIconView.getMeasuredHeight() / 2);
			md.setInterpolator(new LinearInterpolator());
			md.setDuration(300);
			md.setFillAfter(true);
			m_rightIconView.startAnimation(md);
		} else {
			Matrix m = new Matrix();
			m_rightIconView.setScaleType(ImageView.ScaleType.MATRIX);
			m.postRotate(180.f, (float) m_rightIconView.getMeasuredWidth() / 2, (float) m_rightIconView.getMeasuredHeight() / 2);
			m_rightIconView.setImageMatrix(m);
			RotateAnimation rm = new RotateAnimation(180.f, 0.f, (float) m_rightIconView.getMeasuredWidth() / 2, (float) m_rightIconView.getMeasuredHeight() / 2);
			rm.setInterpolator(new LinearInterpolator());
			rm.setDuration(300);
			rm.setFillAfter(true);
			m_rightIconView.startAnimation(rm);
			details.isExpanded = true;
			// The adapter is built once, from details.subitems, on the first expansion and reused
			// afterwards.
			if (sublist.getAdapter() == null) {
				BookRequestSublistAdapter adapter = new BookRequestSublistAdapter(sublist.getContext(), details.subitems);
				sublist.setAdapter(adapter);
			} 
			CountDownTimer timer = new CountDownTimer(300, 1) {
			     public void onTick(long millisUntilFinished) {
			    	 double interpolator = (300-millisUntilFinished) / 300.0;
			    	  interpolator *= (Math.PI/2);
			    	  interpolator = Math.sin(interpolator);
			    	  // Expand easing is the mirror: sin²(f·π/2)·newHeight, e.g. 175 at the
			    	  // midpoint for newHeight 350.
			    	  interpolator = interpolator*interpolator;
			    	  int height = (int) (interpolator*newHeight);
			    	  m_sublist.customHeight = height;
			    	  m_sublist.requestLayout();
			     }

			     public void onFinish() {
			    	 m_sublist.customHeight = newHeight;
			    	 m_sublist.requestLayout();
			        int[] viewLocation = new int[2];
			        // Requires this cell's parent LinearLayout to sit directly in a ScrollView;
			        // any other layout fails the cast.
			        ScrollView sview = (ScrollView) parent.getParent();
			        sview.getLocationOnScreen(viewLocation);
		    		int mListViewHeight = sview.getMeasuredHeight();
		    		
		    		int[] sublistloc = new int[2];
		    		((ViewGroup) sublist.getParent()).getLocationOnScreen(sublistloc);
		    		int sublistHeight = ((ViewGroup) sublist.getParent()).getMeasuredHeight();
			    		   		
		    		// Scroll so the expanded list is fully visible
		    		int listEndY = viewLocation[1] + mListViewHeight;
		    		int listSubEndY = sublistloc[1] + sublistHeight;
		    		if (listEndY < listSubEndY) {
		    			// Example: a scroll view bottom at y=1000 and a sublist container bottom
		    			// at 1080 give a scroll of 80 + 10 = 90 px, leaving a small margin.
		    			int diff = listSubEndY - listEndY;
		    			diff = diff + 10;
		    			sview.smoothScrollBy(0, diff);
		    		}
			     }
			  }.start();			
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Row height is 60 plus the animated sublist height, e.g. 410 when fully open with
		// newHeight 350; a collapsed row measures 60.
		int h = m_sublist.customHeight + 60;
		super.onMeasure(widthMeasureSpec, h);
	}

	/**
	 * Stores the Detail by reference and wires the row to it. The layout follows expandable, and
	 * for expandable details this cell must already be in a LinearLayout inside a ScrollView.
	 */
	public void setDetails(Detail details) {
		m_details = details;
		m_nameView = (TextView) findViewById(R.id.detail_name);
	
		m_nameView.setText(m_details.name);
		m_editValView.setHint(m_details.name);
		m_sublist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> parent,
					View view, int position, long id) {
				// Items are Strings; picking one stores it, shows it as the label and collapses
				// the list, since toggleList then sees isExpanded as true.
				String value = (String) m_sublist.getAdapter().getItem(position);
				m_details.value = value;
				if (m_details.value==null) {
					m_nameView.setText(m_details.name);
				} else {
					m_nameView.setText(m_details.value);
				}
				toggleList(m_sublist, m_details);
			}
		});
		
		if (m_details.expandable) {
			final ScrollView parent = (ScrollView) ((LinearLayout)this.getParent()).getParent();
			// Keep the enclosing scroll view from stealing touches while the sublist is touched
			m_sublist.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returns false so the sublist still receives the touch and scrolls with it.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						parent.setEnabled(false);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						parent.setEnabled(true);
					}
					return false;
				}
			});
			m_content.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleList(m_sublist, m_details);
				}
			});
			if (m_details.value==null) {
				m_nameView.setText(m_details.name);
			} else {
				m_nameView.setText(m_details.value);
			}
			m_nameView.setVisibility(View.VISIBLE);
			m_editValView.setVisibility(View.GONE);
			m_rightIconView.setVisibility(View.VISIBLE);
		} else {
			m_content.setOnClickListener(null);
			m_editValView.setVisibility(View.VISIBLE);
			m_rightIconView.setVisibility(View.GONE);
			m_nameView.setVisibility(View.GONE);
		}
		
		// Runs for both kinds, so a text cell starts with the stored value and a null value leaves
		// it empty.
		m_editValView.setText(m_details.value);
	}
	
	@Override
	public void clearFocus() {
		if (m_editValView.hasFocus()) {
			m_editValView.clearFocus();
		}
	}
	
	public Detail getDetails() {
		return m_details;
	}
	

}
