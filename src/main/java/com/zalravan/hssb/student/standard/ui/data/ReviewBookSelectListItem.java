/*
 * Shows one review book as an expandable row: a header with thumbnail, name, completion icon and
 * arrow, with a horizontal strip of units built in code below it. setItemInfo binds a copied
 * ItemInfo, shows or hides the strip from mIsExpanded and feeds the unit list to the strip's
 * adapter. Taps on the header report CLICK_TYPE_BOOK with index 0, and taps on a unit report
 * CLICK_TYPE_UNIT with its position. Both go through the one OnItemClickListener set on the row.
 */
package com.zalravan.hssb.student.standard.ui.data;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ui.adapter.ReviewStudyUnitListAdapter;
import com.zalravan.hssb.student.standard.ui.control.HorizontalListView;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.Log4jHelper;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class ReviewBookSelectListItem extends LinearLayout implements AdapterView.OnItemClickListener, View.OnClickListener {
	private Context mContext = null;
	
	private LinearLayout mMainLayout = null;
    private ImageView mThumbnail = null;
    private TextView mBookName = null;
    private ImageView mStudyCompleteIcon = null;
    private ImageView mArrowIcon = null;
    
    private HorizontalListView mUnitListView = null;
    private ReviewStudyUnitListAdapter mUnitListAdapter = null;

    /**
     * Tells the listener whether the header or a unit was tapped.
     */
    public enum ItemClickType {
    	CLICK_TYPE_BOOK,
    	CLICK_TYPE_UNIT,
    }
    
    public interface OnItemClickListener
    {
    	public void onItemClick(View view, ItemClickType itemClickType, int index);		// index : 단원 인덱스
    }
    
    public OnItemClickListener mItemClickListener = null;
	
	private ItemInfo mItemInfo = null;

	
    /**
     * clone() is shallow, so a copy shares the same mUnitList object with its source, and later
     * changes to that list show in the bound row.
     */
    public static class ItemInfo implements Cloneable {
    	public String mThumbnail = "";                    //섬네일 이미지 주소
        public String mBookName = "";
        public boolean mIsAllStudied = false;
        public boolean mIsExpanded = false;
        public ArrayList<ReviewStudyUnitListItem.ItemInfo> mUnitList = new ArrayList<ReviewStudyUnitListItem.ItemInfo>();
        
        public ItemInfo(){
        	
        }
        
		@Override
		public Object clone() {
			try 
			{
				return super.clone();
			} 
			catch (CloneNotSupportedException e) 
			{
				e.printStackTrace();
				return null;
			}
		}
    }
    
    private static final String TAG = "[ReviewBookSelectListItem]";
    private Logger mLogger = Log4jHelper.getLogger(getClass().getSimpleName());

    public ReviewBookSelectListItem(Context context) {
    	super(context);
    	mContext = context;
    	
    	initLayout(context);
	}

    public ReviewBookSelectListItem(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	mContext = context;
    	
    	initLayout(context);
    }

    public void setOnItemClickListener(OnItemClickListener clickListener)
    {
    	mItemClickListener = clickListener;
    }
    
    /**
     * Passes the given ListView straight on to the unit strip.
     */
    public void setDisListView(ListView listView) {
    	mUnitListView.setDisListView(listView);
    }
    
    private void initLayout(Context context) {
    	LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View rootView = inflater.inflate(R.layout.layout_review_book_select_item, this, true);
    	
    	mMainLayout = (LinearLayout)findViewById(R.id.main_layout);
    	mThumbnail = (ImageView)findViewById(R.id.thumbnail);
    	mBookName = (TextView)findViewById(R.id.book_name);
    	mStudyCompleteIcon = (ImageView)findViewById(R.id.study_complete_icon);
    	mArrowIcon = (ImageView)findViewById(R.id.arrow_icon);
    	
    	CommonUtil.setGlobalFont(context, rootView);
    	
	    // 단원 리스트
	    this.setOrientation(LinearLayout.VERTICAL);
	    
	    // The orientation was set to vertical just above, so this strip, added last with addView,
	    // stacks below the inflated header. It fills the row's width, and its height is the
	    // dimen_80 resource.
	    mUnitListView = new HorizontalListView(mContext);
	    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
	    									   this.getResources().getDimensionPixelSize(R.dimen.dimen_80));
	    mUnitListView.setLayoutParams(params);
	    mUnitListView.setBackgroundColor(Color.WHITE);
	    mUnitListView.setAlwaysDrawnWithCacheEnabled(true);
	    mUnitListView.setAnimationCacheEnabled(true);
	    mUnitListView.setFocusable(false);
	    mUnitListView.setFocusableInTouchMode(true);
	    mUnitListView.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE | ViewGroup.PERSISTENT_SCROLLING_CACHE);
	    // The strip draws with the pressed and selected state of this row rather than its own.
	    mUnitListView.setDuplicateParentStateEnabled(true);
	    // Unit taps come back to this row's onItemClick, which turns them into CLICK_TYPE_UNIT
	    // events.
	    mUnitListView.setOnItemClickListener(this);
	    mUnitListView.setClickable(true);
	    
	    // 아답터 설정
	    mUnitListAdapter = new ReviewStudyUnitListAdapter(mContext);
	    // The adapter is created once here and reused on every later bind.
	    mUnitListView.setAdapter(mUnitListAdapter);
	    
	    this.addView(mUnitListView);
	    
	    // Only the header layout reports book taps, so taps on the unit strip are never taken as
	    // CLICK_TYPE_BOOK.
	    mMainLayout.setOnClickListener(this);
    }
    
    public void setItemInfo(ItemInfo itemInfo)
    {
    	// Compares against the previous binding before it is replaced below. On the first bind
    	// mItemInfo is null, so the image always loads then.
    	if(mItemInfo == null || !mItemInfo.mThumbnail.equals(itemInfo.mThumbnail))
    	{
    		// Clears the old bitmap before the new load starts.
    		mThumbnail.setImageBitmap(null);
    		CommonUtil.downloadImage(mContext, itemInfo.mThumbnail, mThumbnail, R.drawable.book_thumbnail_default, false, false);
    	}
    	// Stores a shallow copy, so scalar fields are detached from the caller but the unit list
    	// is not.
    	mItemInfo = (ItemInfo) itemInfo.clone();
    	
    	mBookName.setText(mItemInfo.mBookName);
    	mStudyCompleteIcon.setVisibility(mItemInfo.mIsAllStudied ? View.VISIBLE : View.INVISIBLE);
    	// The arrow image and the strip visibility both follow mIsExpanded, so they always change
    	// together.
    	mArrowIcon.setImageResource(mItemInfo.mIsExpanded ? R.drawable.icon_arrow_right : R.drawable.icon_arrow_down);
    	// GONE lets a collapsed row take no space for the strip.
    	mUnitListView.setVisibility(mItemInfo.mIsExpanded ? View.VISIBLE : View.GONE);
        
    	// Resets the strip to its first unit on each bind, so it does not keep the scroll position
    	// left from an earlier binding.
    	mUnitListView.scrollTo(0, 0);
 	   	// Re-attaches the same adapter, then hands it this book's units and notifies it so the
 	   	// strip rebuilds its items.
 	   	mUnitListView.setAdapter(mUnitListAdapter);
 	   	mUnitListAdapter.setItemInfoList(mItemInfo.mUnitList);
 	   	mUnitListAdapter.notifyDataSetChanged();
    }
    
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		event.getAction();
		
		return super.onTouchEvent(event);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// position is the tapped unit's index within mUnitList, and it is passed on unchanged. A
		// listener must already be set.
		mItemClickListener.onItemClick(view, ItemClickType.CLICK_TYPE_UNIT, position);
	}

	@Override
	public void onClick(View v) 
	{
		// Book taps always report index 0, because no unit is involved.
		mItemClickListener.onItemClick(v, ItemClickType.CLICK_TYPE_BOOK, 0);
	}
}
