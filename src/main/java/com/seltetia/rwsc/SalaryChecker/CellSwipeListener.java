/*
 * A touch listener for one list cell that tells a delegate when the cell is swiped left or right
 * by more than 50 pixels. It records x on press, clears the background once the finger has moved
 * more than 10 pixels, and decides what happened on release or cancel. A non-null view tag marks
 * an expanded cell: it gets no highlight on press, and its short taps are consumed.
 */
package com.seltetia.rwsc.SalaryChecker;

import android.view.MotionEvent;
import android.view.View;

import com.seltetia.rwsc.R;

public class CellSwipeListener implements View.OnTouchListener
{
    private CellSwipeListenerDelegate m_delegate;
    private int m_position;
    private final int m_minSwipeSize = 50;
    private int m_currentx = 0;
    private int m_initialx = 0;
    
    public CellSwipeListener(CellSwipeListenerDelegate delegate, int position)
    {
        m_delegate = delegate;
        m_position = position;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        // Updated on every event, so on release it holds the position where the finger lifted.
        m_currentx = (int)event.getX();
        if(event.getAction() == MotionEvent.ACTION_DOWN)
        {
            m_initialx = m_currentx;
        
            if(view.getTag() == null)
                view.setBackgroundResource(R.drawable.category_cell_bg);
        }
        
        if(event.getAction() == MotionEvent.ACTION_MOVE && Math.abs(m_currentx - m_initialx) > 10)
        {
            view.setBackgroundResource(0);
        }
        
        if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            if(Math.abs(m_currentx - m_initialx) > m_minSwipeSize)
            {
                if(m_delegate != null)
                {
                    // The sign of the movement sets the direction: pressed at x 200 and released
                    // at 120 is 80 pixels to the left, past the 50-pixel limit, so cellSwipedLeft
                    // runs.
                    if(m_initialx - m_currentx > 0)
                    {
                        m_delegate.cellSwipedLeft(view, m_position);
                        return true;
                    }
                    else
                    {
                        m_delegate.cellSwipedRight(view, m_position);
                        return true;
                    }
                }
                
                return false;
            }
            else
            {
                // Returning true for an expanded cell consumes the tap, so the view's own click
                // handling does not run; a collapsed cell returns false and lets it run.
                boolean isExpanded = view.getTag() != null;
                if(isExpanded)
                    return true;
                else
                    return false;
            }
        }
        
        return false;
    }
    
    public interface CellSwipeListenerDelegate
    {
        void cellSwipedRight(View view, int position);
        void cellSwipedLeft(View view, int position);
    }
}
