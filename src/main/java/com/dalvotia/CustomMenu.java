package com.dalvotia;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils.TruncateAt;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

// CustomMenu class
public class CustomMenu {
	
    public interface OnMenuItemSelectedListener {
        void MenuItemSelectedEvent(CustomMenuItem selection);
    }
        
    // member variables
    private OnMenuItemSelectedListener mListener = null;
    private Context mContext = null;
    private LayoutInflater mLayoutInflater = null;
    private PopupWindow mPopupWindow = null;
    private boolean mIsShowing = false; //true if currently visible
    private Drawable mMenuBackground;
    private boolean mHideOnSelect = true;
    private int mRows = 0;
    
    private int mItemsPerLineInPortraitOrientation = 3;
    private int mItemsPerLineInLandscapeOrientation = 6;
    
    // array list of menu items:
    private ArrayList<CustomMenuItem> mMenuItems;

    public CustomMenu(Context context, OnMenuItemSelectedListener listener, LayoutInflater lo) {

        mListener = listener;       
        mMenuItems = new ArrayList<CustomMenuItem>();     
        mContext = context;        
        mLayoutInflater = lo;   
        
    }

    /** @return the background Drawable */
    public Drawable getMenuBackground() { return mMenuBackground; }
    /** Sets the background drawable for the menu.  This must be set *before* calling show() the first time
     * otherwise the default (black) background will be used */
    public void setMenuBackground(Drawable menuBackground) { mMenuBackground = menuBackground; }   
   
    public boolean isShowing() {
    	return mIsShowing;
    }
    
    /** Sets whether the menu should close immediately on selection.  Default is true.
     * If this is false you must hide the menu using the hide() method */
    public void setHideOnSelect(boolean doHideOnSelect) {
    	mHideOnSelect = doHideOnSelect;
    }
    
    /** Sets the number of menu items to show per line in portrait orientation.
     * Also see:
     * setItemsPerLineInLandscapeOrientation() */
    public void setItemsPerLineInPortraitOrientation(int count) {
    	mItemsPerLineInPortraitOrientation = count; 
    }
    
    /** Sets the number of menu items to show per line in landscape orientation.
     * Also see:
     * setItemsPerLineInPortraitOrientation() */
    public void setItemsPerLineInLandscapeOrientation(int count) {
    	mItemsPerLineInLandscapeOrientation = count;
    }

    /** Sets the list of menu items.  The list may not be changed while the menu is displayed. */    
    public synchronized void setMenuItems(ArrayList<CustomMenuItem> items) throws Exception {
    	// The list is kept by reference, not copied, and show() reads it only when it builds a new
    	// popup.
    	if (mIsShowing) throw new Exception("Menu list may not be modified while menu is displayed.");
        mMenuItems = items;
    }

   @SuppressWarnings("deprecation")
    public synchronized void show(View v) {

        boolean isLandscape = false;

        int itemCount = mMenuItems.size();
        
        if (itemCount < 1) return; //menu must have valid items

        mIsShowing = true; // flag that we're showing the menu
        
        // The popup is built only when none exists. While one exists, show() rebuilds nothing, so
        // new items, background or orientation apply only after hide() or an outside touch clears
        // mPopupWindow.
        if (mPopupWindow == null) { 	
        	
        	// get the display dimensions (used for display width and height):
			Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();

			// check & set orientation:
			if (display.getWidth() > display.getHeight())
				isLandscape = true;

			View mView = mLayoutInflater.inflate(R.layout.custom_menu, null);
            
            // set the menu's background:
            if (getMenuBackground() !=null) {
        	    mView.setBackgroundDrawable(getMenuBackground());
            } else mView.setBackgroundColor(0xFF000000); //default is opaque black
                  
            // construct and set the popup:
            mPopupWindow = new PopupWindow(mView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, false);
            mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
            mPopupWindow.setWidth(display.getWidth());
            mPopupWindow.setBackgroundDrawable(new BitmapDrawable()); //remove the default background for the popup window
            mPopupWindow.setOutsideTouchable(true); 
            // what to do when the user touches outside of the popup (close it)
            mPopupWindow.setTouchInterceptor(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {

                	boolean consumeEvent = false;

                	// ACTION_OUTSIDE arrives because of setOutsideTouchable(true). This clears the
                	// same state as hide(), so the next show() builds a fresh popup.
                	if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                		CustomMenu.this.mPopupWindow.dismiss();
                		CustomMenu.this.mPopupWindow = null;
                		mIsShowing = false;
                		consumeEvent = true;
                	}

                	return consumeEvent;
                }
            });
            // The popup is shown before its rows are added. Rows go straight into the already
            // attached mView.
            mPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
     
            int divisor = mItemsPerLineInPortraitOrientation;
            if (isLandscape)
            	divisor = mItemsPerLineInLandscapeOrientation;
            
            // Rows are the ceiling of itemCount / divisor: 7 items at 3 per line gives 7 / 3 = 2
            // with remainder 1, so 3 rows. The per-line counts must be at least 1, because zero
            // reaches the division below.
            if (itemCount < divisor) {
            	mRows = 1;
            } else {
            	mRows = itemCount / divisor;
            	if (itemCount % divisor != 0) mRows++;      
            }

            LinearLayout menu_layout = (LinearLayout)mView.findViewById(R.id.custom_menu_layout);
            // This clears whatever the inflated layout holds, so only generated rows remain.
            menu_layout.removeAllViews();
            
            for (int i = 0; i < mRows; i++) {
            	
            	LinearLayout row = new LinearLayout(mContext);
            	row.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
                row.setOrientation(LinearLayout.HORIZONTAL);

            	for (int j = 0; j < divisor; j++) {
            	    // The last row can be short. Empty slots are skipped, not padded, so with 7
            	    // items at 3 per line the single item in the third row takes the whole row
            	    // width.
            	    if (i * divisor + j < itemCount) {
            	    	
            	    	final CustomMenuItem cmi = mMenuItems.get(i * divisor + j);
            	    	
        	    		LinearLayout  itemLayout = new LinearLayout(mContext);
            	    	
        	    		// A width of 0 with weight 1 shares the row width equally among the items
        	    		// actually added to that row.
        	    		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 1);
        	    		lp.gravity = Gravity.CENTER;            	    		
            	    	itemLayout.setLayoutParams(lp);
            	    	itemLayout.setGravity(Gravity.CENTER);
            	    	
                        // select the background for the item:         
                        if (cmi.getBackground() != null) {
                        	itemLayout.setBackgroundDrawable(cmi.getBackground());
                        } else itemLayout.setBackgroundResource(R.drawable.menu_background);

                        itemLayout.setPadding(convertDPStoPixel(mContext, 4), convertDPStoPixel(mContext, 4), 
                                convertDPStoPixel(mContext, 4), convertDPStoPixel(mContext, 4));
                        itemLayout.setOrientation(LinearLayout.VERTICAL);
                        itemLayout.setClickable(true);
                        itemLayout.setOnClickListener(new OnClickListener() {
                            // The listener runs before hide(), so it still sees isShowing() as
                            // true.
                            public void onClick(View v) {
                     
                                // tell the listener that this item was selected:
                                mListener.MenuItemSelectedEvent(cmi);
                                // hide the menu:
                                if (mHideOnSelect) hide();

                            }
                        });                     
                        row.addView(itemLayout);
                        
                        ImageView iv = new ImageView(mContext);
                        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                		lp1.gravity = Gravity.CENTER;            	    		
                        iv.setLayoutParams(lp1);
                        iv.setImageResource(cmi.getImageResourceId());                 
                        iv.setPadding(0, convertDPStoPixel(mContext, 4), 0, convertDPStoPixel(mContext, 4));
                        itemLayout.addView(iv);
                        
                        TextView tv = new TextView(mContext);
            		    LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            		    tv.setLayoutParams(lp2);
            		    tv.setGravity(Gravity.CENTER);            		    
                        tv.setText(cmi.getCaption());
                        tv.setEllipsize(TruncateAt.END);
                        // -1 means "not set" for both text color and typeface. A color whose int
                        // value is -1 (opaque white, 0xFFFFFFFF) therefore falls back to black.
                        if (cmi.getTextColor() != -1) {
                		    tv.setTextColor(cmi.getTextColor());
                        } else tv.setTextColor(Color.BLACK);
                        if (cmi.getTypeFace() != -1) {
                		    // The style int, for example Typeface.BOLD, is applied with a null
                		    // family, so only the style of the default typeface changes.
                		    tv.setTypeface(null, cmi.getTypeFace());
                        } else tv.setTypeface(null, Typeface.BOLD);
                		tv.setTextSize(14);
            		    itemLayout.addView(tv);
            	    }
            	}  
            	
            	menu_layout.addView(row); //add this row to the menu layout
            }

        }

    }
    
    private int convertDPStoPixel(Context mContext, int dps) {

        // convert the dps to pixels:
        final float scale = mContext.getResources().getDisplayMetrics().density;

        // Adding 0.5 before truncating rounds to the nearest pixel. 4 dp at density 1.5 gives 6.5,
        // which becomes 6; at density 2.625 it gives 11.0, which becomes 11.
        return (int) (dps * scale + 0.5f);
    }

    /** Hides the menu (also known as dismissing the menu) */
    public synchronized void hide() {
    	// Calling this with nothing shown only clears the flag.
    	mIsShowing = false;
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }   	
    }


}
