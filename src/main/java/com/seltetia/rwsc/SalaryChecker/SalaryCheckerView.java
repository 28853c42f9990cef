/*
 * Builds a vertical list of category rows inside a pull-to-refresh scroll container, and runs the
 * step-by-step picking of one value per category. Tapping a row opens an inline sublist of choices
 * from the delegate. Picking a choice stores it, clears every later row and opens the next row;
 * once the last row has a value and its sublist has collapsed, the delegate hears that the
 * selection is complete. A filled row can be swiped left to show a clear button, while a
 * full-screen overlay catches taps elsewhere and swipes the row back. The class also shows a
 * result footer and a share form, each brought into view by an eased scroll to the bottom. Its
 * methods share a small amount of state: the open sublist with its category, the one swiped row, a
 * completion flag and the scroll offset recorded for the share form.
 */
package com.seltetia.rwsc.SalaryChecker;

import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltetia.rwsc.Application;
import com.seltetia.rwsc.CategorySublistProvider;
import com.seltetia.rwsc.DecreaseAnimation;
import com.seltetia.rwsc.ExpandAnimation;
import com.seltetia.rwsc.R;
import com.seltetia.rwsc.RootController;
import com.seltetia.rwsc.SwipeAnimation;
import com.seltetia.rwsc.pulltorefresh.PullToRefresh;

import java.util.ArrayList;

public class SalaryCheckerView implements CellSwipeListener.CellSwipeListenerDelegate{
    
    /**
     * Result codes of expandList: OK means a sublist began to open with animation, Fail means
     * nothing was opened, and Single means the row had exactly one choice and it was picked
     * automatically.
     */
    private static final int ExpandResultOK = 1;
    private static final int ExpandResultFail = 2;

    private static final int ExpandResultSingle = 3;
    
    /**
     * The host supplies the categories once, in the constructor, and the choices for each row
     * position on demand. It is told about completion, partial clears, refreshes and share
     * requests.
     */
    public static interface SalaryCheckerViewDelegate {
        public Category[] getCategories(SalaryCheckerView view);
        public ArrayList<BaseObject> objectsForPosition(int position);
        public void listCompleteSelection(SalaryCheckerView view);
        public void listPartlyCleared(SalaryCheckerView view, int fromPosition);
        public void listRefresh(SalaryCheckerView view);
        public void needToShareText(SalaryCheckerView view, String text);
    }
    
    /**
     * Tag value set on a row view while it is swiped left; swipeLeft and swipeRight read it to
     * tell whether the view is currently swiped.
     */
    private static final String kItemSwiped = "ItemSwiped";

    /**
     * m_categories and m_cells are parallel arrays indexed by row position. Cells start as null
     * and are inflated lazily and cached by getCellView.
     */
    private Category[] m_categories = null;
    private View[] m_cells = null;
    private Context m_context = null;
    private View m_view = null;
    /**
     * A touch-catching layer made visible while a row is swiped left and hidden again by
     * swipeRight.
     */
    private View m_overlay = null;
    
    private SalaryCheckerViewDelegate m_delegate;
    
    /**
     * Scroll offset recorded when the share form's scroll-in finishes. hideShareForm sets it to
     * -1, and the scroll listener reacts only while it is above 0.
     */
    private int mShareScrollY = 0;
    /**
     * Non-null while an animated share-form collapse is running, so a second hide request does not
     * start another timer.
     */
    private CountDownTimer mHideTimer = null;
      
    /**
     * Set together with m_openedSublist in expandList and cleared together in decreaseList, so
     * both are null or both are non-null.
     */
    private Category m_lastOpenedCat = null;
    
    private LayoutInflater m_inflater = null;
    
    private PullToRefresh m_listview = null;
    
    /**
     * The single row currently swiped left, or null; swipeLeft swipes any previous one back first.
     */
    private View m_lastSwipedView = null;
    private ViewGroup m_openedSublist = null;
    
    private RelativeLayout mShareForm = null;
    
    /**
     * Starts as 20 dp and is converted to pixels in the constructor; at a display density of 2.0
     * it becomes 40 px.
     */
    private int mHideThreshold = 20;
    
    /**
     * Tracks whether the share text field has focus; while it does, hideShareForm only dismisses
     * the keyboard.
     */
    private boolean mShareFocus = false;
    
    /**
     * Stays true only after a pick in the last row, because the clearing loop in
     * cellAtPositionSelectValue resets it whenever any later row exists. checkCompletnes reads it
     * and then resets it.
     */
    private boolean m_needToUpdate = false;
    
    public SalaryCheckerView(Context context, SalaryCheckerViewDelegate delegate) {
        
        // Uses the context argument, because m_context is not assigned until the next line.
        mHideThreshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mHideThreshold, context.getResources().getDisplayMetrics());
        
        m_context = context;
        m_delegate = delegate;
        m_inflater = LayoutInflater.from(m_context);
        
        // All view building happens only when a delegate is given; without one, m_view stays null
        // and getView returns null.
        if (m_delegate != null) {
            m_categories = m_delegate.getCategories(this);
            // All entries are null here; the loop below fills them through getCellView.
            m_cells = new View[m_categories.length];
            
            m_view = m_inflater.inflate(R.layout.selection_list, null);
            m_listview = (PullToRefresh) m_view.findViewById(R.id.category_list);
            // Needs m_listview, so it must come after the lookup above.
            setupRefreshList();
            
            mShareForm = (RelativeLayout) m_view.findViewById(R.id.share_form);
            
            // Rows are added in category order, so a row's child index in the container matches
            // its position in both arrays.
            LinearLayout rowsContainer = (LinearLayout) m_listview.findViewById(R.id.rows_container);
            for (int i = 0; i < m_categories.length; i++) {
                rowsContainer.addView(getCellView(i));
            }
            
            
            m_overlay = m_view.findViewById(R.id.selectionoverlay);
            // With no swiped row, the overlay hides itself and lets the touch through. Otherwise a
            // touch inside the clear button is passed on (returns false) so the button can take
            // it, and any other touch swipes the row back and is consumed.
            m_overlay.setOnTouchListener(new View.OnTouchListener() {
                
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    
                    boolean handled = false;
                    
                    float x = event.getX();
                    float y = event.getY();
                    
                    if (m_lastSwipedView == null) {
                        
                        m_overlay.setVisibility(View.GONE);
                        handled = false;
                        
                    } else {
                        
                        // Check touch location
                        // Get clear button size and location
                        ImageButton clear = (ImageButton) ((View) m_lastSwipedView.getParent()).findViewById(R.id.category_list_item_clear);
                        
                        if (clear == null) {
                            handled = true; //No button found... prevent default handling
                            
                        } else {
                            int width = clear.getMeasuredWidth();
                            int height = clear.getMeasuredHeight();
                            
                            int[] clearLocation = new int[] {0,0};
                            clear.getLocationOnScreen(clearLocation);
                            
                            int[] overlayLocation = new int[] {0,0};
                            m_overlay.getLocationOnScreen(overlayLocation);
                            
                            // Event coordinates are relative to the overlay; adding the overlay's
                            // screen origin makes them comparable with the button's screen
                            // location. Overlay at (0,100) and touch (50,30) give (50,130), which
                            // is inside for a button spanning x 20–120 and y 110–160. The
                            // comparisons are strict, so edge pixels count as outside.
                            overlayLocation[0] += x;
                            overlayLocation[1] += y;
                            
                            boolean fitX = ((overlayLocation[0] > clearLocation[0]) && (overlayLocation[0] < clearLocation[0] + width));
                            boolean fitY = ((overlayLocation[1] > clearLocation[1]) && (overlayLocation[1] < clearLocation[1] + height));
                            
                            if ((fitX && fitY)) {
                                
                                handled = false;
                                
                            }else {
                                swipeRight(m_lastSwipedView);
                                handled = true;
                            }
                        }
                    }
                    
                    return handled;
                }
            });
            
            // Any scroll swipes the open row back. It also hides the share form once the user has
            // scrolled up more than the threshold from the recorded offset: with mShareScrollY 800
            // and a threshold of 40, a scroll position of 750 gives 50 > 40 and the form is
            // hidden.
            m_listview.setScrollViewListener(new PullToRefresh.ScrollViewListener() {
                
                @Override
                public void onScrollChanged(PullToRefresh scrollView, int x, int y, int oldx, int oldy) {
                    
                    if (m_lastSwipedView != null) {
                        swipeRight(m_lastSwipedView);
                    }
                    
                    // mShareScrollY > 0 excludes -1 (form hidden) and 0 (offset not yet recorded
                    // or list at the top).
                    if (mShareForm != null && mShareForm.getChildCount() > 0 && m_listview != null && mShareScrollY > 0 && ((mShareScrollY - m_listview.getScrollY()) > mHideThreshold)) {
                        
                        //Scrolled back far enough... hide form
                        hideShareForm(true);
                    }
                }
            });
            
            // onUpdateStart closes any swiped row and open sublist, updateBackground wipes every
            // category value, and updateUI redraws every row from those values and then notifies
            // the delegate.
            m_listview.setOnUpdateTask(new PullToRefresh.OnUpdateTask() {
                
                @Override
                public void updateUI() {

                    int count = m_categories.length;
                    
                    for (int i = 0; i < count; i++) {
                        View cell = m_cells[i];
                        Category category = m_categories[i];
                        
                        prepareCellForCategory(cell, category, i);
                    }
                    
                    if (m_delegate != null) {
                        m_delegate.listRefresh(SalaryCheckerView.this);
                    }
                }
                
                @Override
                public void updateBackground() {
                    // Only the data is reset here; no views are touched, and the rows are redrawn
                    // in updateUI.
                    for (Category category : m_categories) {
                        category.setValue(null);
                    }
                }

                @Override
                public void onUpdateStart() {
                    
                    if (m_lastSwipedView != null) {
                        swipeRight(m_lastSwipedView);
                    }
                    
                    if (m_openedSublist != null) {
                        // Collapses with animation; checkCompletnes then runs when the collapse
                        // ends.
                        decreaseList(false, null);
                    }
                }
            });
        }
    }
    
    public void scrollToTop() {
        
        if (m_listview != null) {
            m_listview.scrollTo(0, 0);
        }
    }

    
    /**
     * Opens the first category, in order, whose getState() returns CategoryCleared, and only that one. Every row
     * up to and including it is re-rendered first.
     */
    public void expandLastUnselectView() {
    
        // getCellView returns the cached row. Each row is redrawn in order until the first cleared
        // category; rows after it are not redrawn. expandList may still refuse to open it, for
        // example when an earlier category has no value, and if that category is the one already
        // open it collapses instead.
        int j = m_categories.length;
        for (int i = 0; i < j; i++) {
            View cellView = getCellView(i);
            Category cat = m_categories[i];
            prepareCellForCategory(cellView, cat, i);
            
            if (cat.getState() == Category.CategoryCleared) {
                expandList(getCellView(i), i, null);
                break;
            }
        }
    }
    
    /**
     * Clears every value and redraws all rows, then swipes back any swiped row. If a sublist is
     * open and belongs to the first category, it stays open and its adapter is replaced with the
     * delegate's current choices for row 0. Any other open sublist is collapsed.
     */
    public void forceClearList() {
        
        int count = m_categories.length;
        
        for (int i = 0; i < count; i++) {
            View cell = m_cells[i];
            Category category = m_categories[i];
            
            category.setValue(null);
            prepareCellForCategory(cell, category, i);
        }
        
        if (m_lastSwipedView != null) {
            swipeRight(m_lastSwipedView);
        }
        
        if (m_openedSublist != null) {
            
            if (m_categories[0] == m_lastOpenedCat) {
                fillSublist(getCellView(0), 0);
            } else {
                decreaseList(false, null);
            }
        }
    }
    
    /**
     * Called once the automatic scroll down to a new footer has finished.
     */
    public interface FooterAnimationListener{
        public void animationComplete();
    }
    
    /**
     * With a footer, it replaces the results container's content, fades the footer in, fades the
     * bottom tooltip out and scrolls the footer into view. With null, it empties the container and
     * fades the tooltip back in if a footer was removed. Both paths end by hiding the share form
     * with animation.
     */
    public void setFooter(final View footer, final FooterAnimationListener listener) {
         
        ViewGroup container = (ViewGroup) m_view.findViewById(R.id.results_container);
        boolean wasFooter = false;
        
        if (container.getChildCount() > 0) {
            wasFooter = true;
            // removeAllViewsInLayout does not request a layout itself; the null branch below
            // requests one explicitly.
            container.removeAllViewsInLayout();
        }
        
        if (footer != null) {
            
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The footer is sized to one full viewport of the scroll view. The measured height can
            // be stale before layout, so the posted runnable sets it again.
            lp.height = m_listview.getMeasuredHeight();
            
            container.addView(footer, lp);
            
            AlphaAnimation rootAnim = new AlphaAnimation(0f, 1f);
            rootAnim.setDuration(500);
            rootAnim.setFillAfter(true);
            
            container.startAnimation(rootAnim);

            final View tooltip = m_view.findViewById(R.id.list_bottom_tooltip);
            if (tooltip.getVisibility() == View.VISIBLE) {
                
                AlphaAnimation animation = new AlphaAnimation(1f, 0f);
                animation.setDuration(500);
                animation.setFillAfter(true);
                animation.setAnimationListener(new AnimationListener() {
                    
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                    
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // INVISIBLE keeps the tooltip's space in the layout, unlike GONE.
                        tooltip.setVisibility(View.INVISIBLE);
                    }
                });
                
                tooltip.startAnimation(animation);
            }
            
            // Posting defers the resize and scroll until the current layout pass has run, so the
            // measured heights include the new footer.
            m_listview.post(new Runnable() {
                
                @Override
                public void run() {
                    
                    ViewGroup.LayoutParams lp = footer.getLayoutParams();
                    lp.height = m_listview.getMeasuredHeight();
                    footer.requestLayout();
                    footer.getParent().requestLayout();
                    
                    if (listener != null) {
                        
                        // Child 0 is the scroll content, so scrollSize is the largest scroll
                        // offset. Content 2000 and viewport 800 give 1200; from a current scroll
                        // of 300, scrollAmount is 900.
                        int totalHeight = m_listview.getChildAt(0).getHeight();
                        final int scrollSize = totalHeight - m_listview.getMeasuredHeight();
                        final int curScroll = m_listview.getScrollY();
                        
                        final double scrollAmount = scrollSize - curScroll;
                        
                        new CountDownTimer(500, 1) {
                            
                            @Override
                            public void onTick(long millisUntilFinished) {
                                
                                // Progress p = elapsed / 500 is eased as sin²(p·π/2), which starts
                                // and ends slowly. At 250 ms, sin(π/4)² = 0.5, so 450 of the 900
                                // px have been scrolled.
                                long elapsedTime = 500 - millisUntilFinished;
                                double sin = Math.sin((elapsedTime / 500.0) * Math.PI / 2.0);
                                
                                int scroll =  (int) (sin * sin * scrollAmount);
                                
                                m_listview.scrollTo(0, curScroll + scroll);
                                
                            }
                            
                            @Override
                            public void onFinish() {
                                listener.animationComplete();
                            }
                        }.start();
                    }
                }
            });
            
        } else {
            
            container.requestLayout();
            container.getParent().requestLayout();
            
            // The tooltip comes back only if a footer was actually removed, not on repeated calls
            // with null.
            if (wasFooter) {
                final View tooltip = m_view.findViewById(R.id.list_bottom_tooltip);
                tooltip.setVisibility(View.VISIBLE);
                
                AlphaAnimation animation = new AlphaAnimation(0f, 1f);
                animation.setDuration(600);
                animation.setFillAfter(true);
                
                tooltip.startAnimation(animation);
            }
        }
        
        // If the share field has focus, this call only hides the keyboard and leaves the form in
        // place.
        hideShareForm(true);
    }

    public View getView() {
        return m_view;
    }
    
    /**
     * Returns the cached row, or inflates and wires one the first time. Returns null when the
     * position is past the end or the category is null. The clear button calls cellDidClear, row
     * touches go to a CellSwipeListener, sublist items pick a value, and a row tap opens the
     * sublist.
     */
    private View getCellView(final int position) {
        
        View cellView = null;
        
        if (position < m_cells.length) {
            cellView = m_cells[position];
            final Category category = m_categories[position];

            if (cellView == null && category != null) {
                LayoutInflater inflater = LayoutInflater.from(m_context);
                cellView = inflater.inflate(R.layout.category_list_item, null);
                final View rowView = cellView; 
                RelativeLayout row = (RelativeLayout) rowView.findViewById(R.id.doSomething1);
                
                ImageView icon = (ImageView) row.findViewById(R.id.category_list_item_icon);
                icon.setImageDrawable(m_context.getResources().getDrawable(category.iconID));
                
                TextView rowName = (TextView) row.findViewById(R.id.category_list_item_name);
                rowName.setText(category.name);
                
                // Draws text and sublist height; the name colour set there is overwritten just
                // below.
                prepareCellForCategory(cellView, category, position);
                
                // This colour test is stricter than the one in prepareCellForCategory: the name is
                // white only when every earlier category has a value, and position 0 always
                // qualifies.
                boolean filledBefore = true;
                for (int i = 0; i < position; i++) {
                    Category curCat = m_categories[i];
                    if (curCat.getValue() == null) {
                        filledBefore = false;
                    }
                }
                
                if (filledBefore) {
                    rowName.setTextColor(Color.WHITE);
                } else {
                    rowName.setTextColor(rowName.getResources().getColor(R.color.category_list_color));
                }
                
                ImageButton clear = (ImageButton) rowView.findViewById(R.id.category_list_item_clear);
                clear.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        cellDidClear(rowView, category, position);
                    }
                });
                
                // The listener gets this view as its delegate plus the row position, and reports
                // back through cellSwipedLeft and cellSwipedRight.
                row.setOnTouchListener(new CellSwipeListener(this, position));
                
                ViewGroup block = (ViewGroup) rowView.findViewById(R.id.sublist_block);
                ListView list = (ListView) block.findViewById(R.id.sublist);

                // Without a sublist in the layout, no sublist, item or row-tap handlers are
                // installed, so the row cannot be opened by tapping.
                if (list != null) {
                    
                    //Prevent the outer list from scrolling while the sublist is touched
                    list.setOnTouchListener(new View.OnTouchListener() {
                        
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            
                            // Disabling the outer scroll view while a finger is down lets the
                            // inner ListView scroll on its own; lifting the finger enables it
                            // again.
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                m_listview.setEnabled(false);
                            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                m_listview.setEnabled(true);
                            }
                            
                            return false;
                        }
                    });
                    
                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int subposition, long id) {
                            
                            // In this class, sublist adapters are always CategorySublistProvider
                            // instances, created in fillSublist or expandList.
                            CategorySublistProvider provider = (CategorySublistProvider) parent.getAdapter();
                            
                            BaseObject object = provider.getItem(subposition);
                            cellAtPositionSelectValue(position, object);
                        }
                    });
                    
                    row.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            
                            ListView list = (ListView) rowView.findViewById(R.id.sublist);
                            ListAdapter adapter = list.getAdapter();


                            // A null adapter means the row was never filled or was released by
                            // decreaseList, so expanding refills it. With exactly one or zero
                            // choices, a tap does nothing.
                            if ((adapter == null) || (adapter.getCount() > 1)) {
                                
                                expandList(rowView, position, null);
                            }
                        }
                    });
                }
                
                // Caching here means later calls and the position-indexed arrays refer to this
                // same view.
                m_cells[position] = cellView;
            }
        }
        
        return cellView;
    }
    
    /**
     * Stores the picked value, then clears and redraws every later row, because an earlier pick
     * changes which later choices are valid. It then collapses the current sublist and opens the
     * next row. For the last row it only collapses, and checkCompletnes runs when that collapse
     * ends.
     */
    private void cellAtPositionSelectValue(int position, BaseObject object) {
        
        Category cat = m_categories[position];
        cat.setValue(object);
        
        prepareCellForCategory(m_cells[position], cat, position);

        // Trace with 5 rows: a pick at position 2 runs the loop for rows 3 and 4, leaving the flag
        // false; a pick at position 4 skips the loop and leaves it true.
        m_needToUpdate = true;
        
        int last = m_categories.length;
        for (int i = position + 1; i < last; i++) {

            Category targetCat = m_categories[i];
            targetCat.setValue(null);
            
            prepareCellForCategory(m_cells[i], targetCat, i);
            
            m_needToUpdate = false;
        }
        
        boolean lastCell = (position == (m_cells.length - 1));
        
        if (!lastCell) {
            
            // The collapse clears m_openedSublist right away, so the decreaseList call inside
            // expandList finds nothing open. If the next row has a single choice, expandList picks
            // it through this method again, so a run of single-choice rows fills in one call
            // chain.
            decreaseList(false, null);
            
            int nextPos = position + 1;
            expandList(getCellView(nextPos), nextPos, null);
            
        } else {
            
            decreaseList(true, null);
        }
    }
    
    /**
     * Opens only when the cell has a sublist block and list, and when the row is first or every
     * earlier category has a value. Tapping the open row collapses it. Otherwise any other sublist
     * is collapsed and this one is filled from the delegate. A single choice is picked at once;
     * anything else animates the block open.
     */
    private int expandList(View cellView, final int position, final AnimationListener listener) {
        
        int result = ExpandResultOK;
        
        if (cellView == null) {
            result = ExpandResultFail;
        } else {
            
            final ViewGroup listBlock = (ViewGroup) cellView.findViewById(R.id.sublist_block);
            
            if (listBlock == null) {
                result = ExpandResultFail;
            } else {
                
                ListView list = (ListView) cellView.findViewById(R.id.sublist);
                
                if (list == null) {
                    result = ExpandResultFail;
                } else {
                    
                    boolean fillBefore = true;
                    
                    for (int i = 0; i < position; i++) {
                        Category cat = m_categories[i];
                        if (cat.getValue() == null) {
                            fillBefore = false;
                        }
                    }
                    
                    if (fillBefore || (position == 0)) {
                        
                        if (list.getAdapter() == null) {
                            list.setAdapter(new CategorySublistProvider(m_context, new BaseObject[0]));
                        }
                        
                        Category cat = m_categories[position];
                        // This toggle check only works because m_lastOpenedCat and the expanded
                        // flag are set together below and cleared together in decreaseList.
                        if ((cat == m_lastOpenedCat) && (cat.expanded == true)) {
                            
                            // Dont expand selected list, collapse it
                            decreaseList(false, null);
                            result = ExpandResultFail;
                            
                        } else {
                            
                            decreaseList(false, null);
                         
                            
                            //Fill adapter with values
                            fillSublist(cellView, position);

                            // Zero choices fall through to the else branch, where cellHeight is 0
                            // and the row is marked open with zero height.
                            if (list.getAdapter().getCount() == 1) {
                                
                                BaseObject value = (BaseObject) list.getAdapter().getItem(0);
                                cellAtPositionSelectValue(position, value);
                                
                                result = ExpandResultSingle;
                                
                            } else {
                                
                                cat.expanded = true;
                                
                                // Height is 50 dp per choice, capped at the viewport minus two 60
                                // dp rows. At density 2, eight choices give 800 px; with a 1000 px
                                // viewport the cap is 1000 - 240 = 760, so 760 is used. Three
                                // choices give 300 px.
                                int bigCellHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, cellView.getContext().getResources().getDisplayMetrics());
                                int cellHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50 * list.getAdapter().getCount(), cellView.getContext().getResources().getDisplayMetrics());
                                
                                int listHeight = m_listview.getMeasuredHeight() - bigCellHeight * 2;
                                
                                int height = (cellHeight <= listHeight) ? cellHeight : listHeight;
                                // This value is stored in a static field, and
                                // prepareCellForCategory reads it for any expanded row on redraw,
                                // so a redraw restores the most recently computed height.
                                ExpandAnimation.height = height;
                                ExpandAnimation animation = new ExpandAnimation(listBlock, 300);
                            
                                
                                animation.setAnimationListener(new AnimationListener() {
                                    
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                        
                                    }
                                    
                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                        
                                    }
                                    
                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                                                                
                                        // After opening, if the next row's bottom lies below the
                                        // viewport's bottom, the list scrolls by the difference so
                                        // the next row is fully visible. A next-row bottom of 1300
                                        // and a list bottom of 1200 give a 100 px scroll.
                                        if (position + 1 < m_cells.length) {
                                        
                                            View nextCell = m_cells[position + 1];
                                            int[] loc1 = new int[] {0, 0};
                                            nextCell.getLocationOnScreen(loc1);
                                            
                                            int bottom1 = loc1[1] + nextCell.getMeasuredHeight();
                                            
                                            int[] loc2 = new int[] {0, 0};
                                            m_listview.getLocationOnScreen(loc2);
                                            
                                            int bottom2 = loc2[1] + m_listview.getMeasuredHeight();
                                            
                                            if (bottom1 > bottom2) {
                                                m_listview.smoothScrollBy(0, bottom1 - bottom2);
                                            }
                                        }
                                    }
                                });
                                
                                listBlock.startAnimation(animation);
                                
                                // Opening a sublist also swipes back any swiped row, so the two
                                // states are not shown together.
                                if (m_lastSwipedView != null) {
                                    swipeRight(m_lastSwipedView);
                                }
                                
                                m_openedSublist = listBlock;
                                m_lastOpenedCat = cat;
                            }
                        }
                    } else {
                        result = ExpandResultFail;
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * Starts a collapse animation on the open block but clears the open-state fields right away,
     * so code running straight after sees nothing open. When the animation ends, the adapter is
     * released (which lets a later row tap expand again) and completeness is checked.
     */
    private void decreaseList(final boolean allSelected, final AnimationListener listener) {
        if (m_openedSublist != null) {
            
            DecreaseAnimation animation = new DecreaseAnimation(m_openedSublist, 300);
            
            final ListView listview = (ListView) m_openedSublist.findViewById(R.id.sublist);
            
            animation.setAnimationListener(new AnimationListener() {
                
                @Override
                public void onAnimationStart(Animation animation) {
                    if (listener != null) {
                        listener.onAnimationStart(animation);
                    }
                }
                
                @Override
                public void onAnimationRepeat(Animation animation) {
                    
                    if (listener != null) {
                        listener.onAnimationRepeat(animation);
                    }
                }
                
                @Override
                public void onAnimationEnd(Animation animation) {
                    
                    //Release the adapter
                    listview.setAdapter(null);
                    
                    if (listener != null) {
                        listener.onAnimationEnd(animation);
                    }
                    
                    checkCompletnes();
                }
            });
            
            m_openedSublist.startAnimation(animation);
            
        
            m_openedSublist = null;
            // Safe to dereference, because m_lastOpenedCat is non-null whenever m_openedSublist is
            // non-null.
            m_lastOpenedCat.expanded = false;
            m_lastOpenedCat = null;
        }
    }
    
    /**
     * Notifies the delegate only when every category has a value and the flag set by a last-row
     * pick is still true. The flag is reset on every call, so a collapse from a clear or a toggle
     * does not report completion.
     */
    private void checkCompletnes() {
        
        boolean allSelected = true;
        
        int last = m_categories.length;
        for (int i = 0; i < last; i++) {
            Category cat = m_categories[i];
         
            if (cat.getValue() == null) {
                allSelected = false;
                break;
            }
        }
        
        if (allSelected && m_delegate != null && m_needToUpdate) {
            m_delegate.listCompleteSelection(this);
        }
        
        m_needToUpdate = false;
    }
    
    /**
     * A filled category shows its name small with the value beside it and leaves the large name
     * empty; otherwise only the large name is shown. The sublist block is set without animation to
     * the shared expand height if the category is marked expanded, and to 0 otherwise.
     */
    private void prepareCellForCategory(View cellView, Category cat, int position) {
        
        TextView rowName = (TextView) cellView.findViewById(R.id.category_list_item_name);
        rowName.setTypeface(RootController.fontBold);
        TextView smallName = (TextView) cellView.findViewById(R.id.category_list_item_name_small);
        smallName.setTypeface(RootController.fontRoman);
        
        TextView smallValue = (TextView) cellView.findViewById(R.id.category_list_item_value);
        smallValue.setTypeface(RootController.fontBold);
        
        if (cat.getState() == Category.CategoryFilled) {
            
            smallName.setText(cat.name);
            
            BaseObject object = cat.getValue();
            // A filled state with no value object shows an empty value.
            smallValue.setText((object == null) ? "" : object.name);
            
            rowName.setText("");
            
            if ((position > 0) &&
                (m_categories[position-1] != null) &&
                (m_categories[position - 1].getValue() != null) && (cat.getValue() != null)) {
                
                boolean isNA = false;
                BaseObject prevObj = m_categories[position-1].getValue();
                BaseObject curObj = cat.getValue();
                
                // "N/A" is shown when this value's name is blank, or when it matches the previous
                // row's value name after trimming. For example, a previous "Berlin" and a current
                // " Berlin " give N/A.
                if ((curObj.name == null) || (curObj.name.trim().length() == 0)) {
                    isNA = true;
                }
                
                // curObj.name is known to be non-null here, because isNA would be true otherwise.
                boolean isPrev = !isNA && prevObj.name != null && curObj.name.trim().equals(prevObj.name.trim());
                
                if (isNA || isPrev) {
                    smallValue.setText("N/A");
                }
            }
            
        } else {
            smallName.setText("");
            smallValue.setText("");
            
            rowName.setText(cat.name);
        }
        
        boolean filledBefore = false;
        
        // Here the name is white when the row is first, or when the previous category's getState()
        // is CategoryFilled.
        if (position == 0) {
            
            filledBefore = true;
            
        } else if (position > 0) {
            
            Category prev = m_categories[position - 1];
            
            if (prev.getState() == Category.CategoryFilled) {
                filledBefore = true;
            }
        }
        
        if (filledBefore) {
            rowName.setTextColor(Color.WHITE);
        } else {
            
            rowName.setTextColor(rowName.getResources().getColor(R.color.category_list_color));
        }


        ViewGroup viewGroup = (ViewGroup) cellView.findViewById(R.id.sublist_block);
        
        int height = 0;
        
        if (cat.expanded == true) {
            height = ExpandAnimation.height;
        }
        
        viewGroup.getLayoutParams().height = height;
        viewGroup.requestLayout();
    }
    
    /**
     * Always installs a new adapter built from the delegate's choices for this position. A null
     * list or no delegate gives an empty adapter.
     */
    private void fillSublist(View cell, int position) {
        
        if (cell != null) {
            ListView list = (ListView) cell.findViewById(R.id.sublist);
            
            if (list != null) {
                
                ArrayList<BaseObject> objects = new ArrayList<BaseObject>();
                
                if (m_delegate != null) {
                    objects = m_delegate.objectsForPosition(position);
                }
                
                BaseObject[] baseObjects;
                
                if (objects != null) {
                    baseObjects = objects.toArray(new BaseObject[objects.size()]);
                } else {
                    baseObjects = new BaseObject[0];
                }
                
                list.setAdapter(new CategorySublistProvider(m_context, baseObjects));
            }
        }
    }
    
    /**
     * Sets the pull-to-refresh header content and keeps its text and icon in step with the
     * gesture. Past the trigger point it shows the release text and the rotate-up animation;
     * otherwise it shows the pull text and rotate-down. After an update it resets the text, hides
     * the spinner and shows the icon again.
     */
    private void setupRefreshList() {
        
        m_listview.setContentView(R.layout.pull_to_refresh);
        m_listview.setOnHeaderViewChangedListener(new PullToRefresh.OnHeaderViewChangedListener() {
            
            @Override
            public void onViewUpdating(View v) {
            }
            
            @Override
            public void onViewUpdateFinish(View v) {
                
                TextView tv = (TextView) v.findViewById(R.id.refresh_text);
                ImageView img = (ImageView) v.findViewById(R.id.refresh_icon);
                ProgressBar pb = (ProgressBar) v.findViewById(R.id.refresh_loading);
                
                tv.setText(R.string.refresh_pull_down);
                
                pb.setVisibility(View.INVISIBLE);
                tv.setVisibility(View.VISIBLE);
                img.setVisibility(View.VISIBLE);
            }
            
            @Override
            public void onViewChanged(View v, boolean canUpdate) {
                
                Animation anim;
                
                TextView tv = (TextView) v.findViewById(R.id.refresh_text);
                ImageView img = (ImageView) v.findViewById(R.id.refresh_icon);
                
                tv.setTypeface(RootController.fontRoman);
                
                if (canUpdate) {
                    anim = AnimationUtils.loadAnimation(m_context, R.anim.rotate_up);
                    tv.setText(R.string.refresh_release);
                } else {
                    tv.setText(R.string.refresh_pull_down);
                    anim = AnimationUtils.loadAnimation(m_context, R.anim.rotate_down);
                }
                
                img.startAnimation(anim);
            }
        });
    }
    
    /**
     * Wipes the value of this row and every row after it, redraws them, swipes the row back and
     * collapses any open sublist. The delegate then gets the position the clearing started from.
     */
    private void cellDidClear(View rowView, Category cat, int position) {
        
        RelativeLayout row = (RelativeLayout) rowView.findViewById(R.id.doSomething1);
        
     
        cat.setValue(null);
        
        prepareCellForCategory(rowView, cat, position);
        
        swipeRight(row);
        
        //Clear this row and all rows below
        int last = m_categories.length;
        for (int i = position; i < last; i++) {
            
            Category targetCat = m_categories[i];
            targetCat.setValue(null);
            
            prepareCellForCategory(m_cells[i], targetCat, i);
        }
        
        decreaseList(false, null);
        
        if (m_delegate != null) {
            m_delegate.listPartlyCleared(this, position);
        }
    }
    
    /**
     * m_lastSwipedView is cleared on every call. The reset animation, the tag removal and hiding
     * the overlay happen only for a view tagged as swiped.
     */
    private void swipeRight(View view) {
        
        m_lastSwipedView = null;
        
        String tag = (String) view.getTag();
        
        if ((tag != null) && tag.equals(kItemSwiped)) {
            view.setTag(null);
            
            view.setBackgroundResource(0);
            
            TextView tv = (TextView) view.findViewById(R.id.category_list_item_name);
            tv.setTextColor(view.getResources().getColor(R.color.category_list_color));
            
            // The last argument differs from the one in swipeLeft and selects the opposite swipe
            // motion.
            SwipeAnimation animation = new SwipeAnimation(view, 250, 1);
            view.startAnimation(animation);
            
            m_overlay.setVisibility(View.GONE);
        }
    }
    
    /**
     * Acts only on a view not yet swiped. Any other swiped row is swiped back first, so at most
     * one row is swiped at a time. The view is then tagged, recorded and the overlay shown.
     */
    private void swipeLeft(View view) {
        
        String tag = (String) view.getTag();
        
        if (((tag == null) || !tag.equals(kItemSwiped)) && (m_lastSwipedView != view)) {
            
            if (m_lastSwipedView != null) {
                swipeRight(m_lastSwipedView);
            }
            
            view.setBackgroundResource(0);
            
            TextView tv = (TextView) view.findViewById(R.id.category_list_item_name);
            tv.setTextColor(view.getResources().getColor(R.color.category_list_color));
            
            SwipeAnimation animation = new SwipeAnimation(view, 250, 0);
          
            view.startAnimation(animation);
            view.setTag(kItemSwiped);
            
            m_lastSwipedView = view;
            
            m_overlay.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public void cellSwipedLeft(View cell, final int position) {
        
        ListView list = (ListView) m_cells[position].findViewById(R.id.sublist);
        ListAdapter adapter = list.getAdapter();
        
        // The same rule as a row tap: rows with 0 or 1 choices cannot be swiped. A swipe also
        // needs the category's getState() to be CategoryFilled.
        if ((adapter == null) || (adapter.getCount() > 1)) {
            
            Category cat = m_categories[position];
            
            if (cat.getState() == Category.CategoryFilled) {
                swipeLeft(cell);
            }
        }
    }
    
    @Override
    public void cellSwipedRight(View cell, int position) {
        
        Category cat = m_categories[position];
        
        if (cat.getState() == Category.CategoryFilled) {
            swipeRight(cell);
        }
    }
    
    /**
     * Inflates a fresh form each call after removing the old one, and wires the text field and
     * share button. After layout, it scrolls to the bottom over 500 ms with the same sin² easing
     * as the footer. The final offset is stored in mShareScrollY, which enables scroll-to-hide.
     */
    public void showShareForm() {
        
        if (mShareForm != null && m_context != null && m_listview != null) {
            mShareForm.removeAllViews();
            
            LayoutInflater inflater = LayoutInflater.from(m_context);
            inflater.inflate(R.layout.share_form, mShareForm, true);
            
            final EditText text = (EditText) mShareForm.findViewById(R.id.share_form_text);
            
            if (text != null) {
                
                text.setTypeface(RootController.fontRoman);
                
                //Prevent list scrolling
                text.setOnTouchListener(new View.OnTouchListener() {
                    
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            m_listview.setEnabled(false);
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            m_listview.setEnabled(true);
                        }
                        
                        return false;
                    }
                });
                
                final String hint = text.getHint().toString();

                text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        
                        mShareFocus = hasFocus;
                        
                        // The hint is cleared while the field has focus and restored from the
                        // value captured when the form was built.
                        text.setHint(hasFocus ? null : hint);
                    }
                });
            }
            
            TextView button = (TextView) mShareForm.findViewById(R.id.share_form_button);
            
            if (button != null) {
                
                button.setTypeface(RootController.fontBold);
                button.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        
                        if (m_delegate != null) {
                            // Sends the current text, or an empty string when no text is
                            // available.
                            m_delegate.needToShareText(SalaryCheckerView.this, (text != null && text.getText() != null) ? text.getText().toString() : "");
                        }
                    }
                });
            }
            
            m_listview.post(new Runnable() {
                
                @Override
                public void run() {
                    
                    int totalHeight = m_listview.getChildAt(0).getHeight();
                    final int scrollSize = totalHeight - m_listview.getMeasuredHeight();
                    final int curScroll = m_listview.getScrollY();
                    
                    final double scrollAmount = scrollSize - curScroll;
                    
                    // Ticks every 25 ms, unlike the footer scroll's 1 ms interval; the easing is
                    // the same.
                    new CountDownTimer(500, 25) {
                        
                        @Override
                        public void onTick(long millisUntilFinished) {
                            
                            long elapsedTime = 500 - millisUntilFinished;
                            double sin = Math.sin((elapsedTime / 500.0) * Math.PI / 2.0);
                            
                            int scroll =  (int) (sin * sin * scrollAmount);
                            
                            m_listview.scrollTo(0, curScroll + scroll);
                            
                        }
                        
                        @Override
                        public void onFinish() {
                            
                            mShareScrollY = m_listview.getScrollY();
                        }
                    }.start();
                }
            });
        }
    }
    
    /**
     * Works in two steps when the text field has focus: the first call only hides the keyboard and
     * clears the focus flag. Otherwise mShareScrollY becomes -1, which stops the scroll listener.
     * The form is then emptied at once, or shrunk with animation if no shrink is already running.
     */
    public void hideShareForm(boolean animated) {
        
        if (mShareFocus) {
            mShareFocus = false;
            Application.hideKeyboard(mShareForm);
        } else {
            mShareScrollY = -1;
            
            mShareFocus = false;
            if (mShareForm != null) {
                
                if (!animated) {
                    mShareForm.removeAllViews();
                } else if (mHideTimer == null) {
                    
                    final int height = mShareForm.getMeasuredHeight();
                    
                    mHideTimer = new CountDownTimer(250, 10) {
                        
                        @Override
                        public void onTick(long millisUntilFinished) {
                            
                            ViewGroup.LayoutParams params = mShareForm.getLayoutParams();
                            // The height shrinks linearly with the time left: a 300 px form with
                            // 125 ms of 250 remaining is 150 px tall.
                            params.height = (int) Math.ceil((millisUntilFinished / 250.0) * height);
                            mShareForm.setLayoutParams(params);
                        }
                        
                        @Override
                        public void onFinish() {
                            // After the content is removed, the height goes back to WRAP_CONTENT
                            // so the next showShareForm sizes to its content, and clearing the
                            // timer allows another animated hide.
                            mShareForm.removeAllViews();
                            ViewGroup.LayoutParams params = mShareForm.getLayoutParams();
                            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            mShareForm.setLayoutParams(params);
                            mHideTimer = null;
                        }
                    };
                    
                    mHideTimer.start();
                }
            }
        }
    }
}
