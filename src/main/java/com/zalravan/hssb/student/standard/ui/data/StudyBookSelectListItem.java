/*
 * Shows one study book as a list cell: a thumbnail and a name under a stack of overlays
 * (selection, study-stopped, today, dimming, download progress, unit-count badge, press effect).
 * setItemInfo stores a copy of the given ItemInfo and sets each overlay's visibility from its
 * flags. The whole cell is its own click listener and passes taps to OnBookItemClickListener.
 * onTouchEvent paints the press overlay on the way down and clears it on release, so setItemInfo
 * must have run before the first touch, because onTouchEvent reads mItemInfo.
 */
package com.zalravan.hssb.student.standard.ui.data;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.Log4jHelper;

import org.apache.log4j.Logger;

public class StudyBookSelectListItem extends RelativeLayout implements View.OnClickListener {
	private Context mContext = null;
	
    private ImageView mThumbnail = null;
    private TextView mBookName = null;
    private LinearLayout mStudyStoppedLayout = null;
    private RelativeLayout mTodayStudyLayout = null;
    private LinearLayout mWhiteDimmedLayout = null;
    private LinearLayout mSelectEffectLayout = null;
    private LinearLayout mTouchEffectLayout = null;
    private LinearLayout mBlackDimmedLayout = null;
    
    private LinearLayout mDownloadProgressLayout = null;
    private TextView mDownloadPercent = null;		//다운로드 진행률 텍스트
    private ProgressBar mDownloadProgressBar = null;	//다운로드 진행률바
    
    private LinearLayout mStudyCountLayout = null;
    private TextView mStudyCount = null;
    
    private ItemInfo mItemInfo = null;

    public interface OnBookItemClickListener {
    	public void onItemClick(View view);
    }
	
    public OnBookItemClickListener mItemClickListener = null;
	
    /**
     * Every field is a String, int or boolean, so clone() gives a fully independent copy.
     */
    public static class ItemInfo implements Cloneable {
    	public String mThumbnail = "";                    //섬네일 이미지 주소
        public String mBookName = "";
        public String mBookNo = "";
        public int mReStudyCnt = 0;
        public boolean mIsStudyStopped = false;
        public boolean mIsTodayStudy = false;
        public boolean mIsDownloadComplete = false;
        public boolean mIsBlackDimmed = false;
        public int mStudyUnitIndex = 0;
        
        public boolean mIsDownloading = false;
        public int mDownloadPercent = 0;
        
        public int mStudyUnitCount = 0;
        public boolean mIsSelect = false;
        public boolean mIsPress = false; 
        public String Exp_BookName = "";
        public String Exp_Name = "";
        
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
			}
			return null;
		}
    }
	
	private static final String TAG = "[StudyBookSelectListItem]";
    private Logger mLogger = Log4jHelper.getLogger(getClass().getSimpleName());

    public StudyBookSelectListItem(Context context) {
    	super(context);
    	mContext = context;
    	initLayout(context);
    }
    
    public StudyBookSelectListItem(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	mContext = context;
    	initLayout(context);
    }

   
    private void initLayout(Context context) {
    	LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View rootView = inflater.inflate(R.layout.layout_study_book_select_item, this, true);
    	
    	mThumbnail = (ImageView)findViewById(R.id.thumbnail);
    	mBookName = (TextView)findViewById(R.id.book_name);
    	mStudyStoppedLayout = (LinearLayout)findViewById(R.id.study_stopped_layout);
    	mTodayStudyLayout = (RelativeLayout)findViewById(R.id.today_study_layout);
    	mSelectEffectLayout = (LinearLayout)findViewById(R.id.select_effect_layout);
    	mTouchEffectLayout = (LinearLayout)findViewById(R.id.touch_effect_layout);
    	mWhiteDimmedLayout = (LinearLayout)findViewById(R.id.white_dimmed_layout);
    	mBlackDimmedLayout = (LinearLayout)findViewById(R.id.black_dimmed_layout);
    	mDownloadProgressLayout = (LinearLayout)findViewById(R.id.download_progress_layout);
    	mDownloadPercent = (TextView)findViewById(R.id.download_percent);
    	mDownloadProgressBar = (ProgressBar)findViewById(R.id.download_progressbar);
    	mStudyCountLayout = (LinearLayout)findViewById(R.id.study_count_layout);
    	mStudyCount = (TextView)findViewById(R.id.study_count);
    	
    	CommonUtil.setGlobalFont(context, rootView);
    	
    	// The whole cell is clickable, unlike the family row where only a button is.
    	setOnClickListener(this);
    }
    
    public void setOnItemClickListener(OnBookItemClickListener onItemClickListener)
    {
    	mItemClickListener = onItemClickListener;
    }
    
    public void setItemInfo(ItemInfo itemInfo)
    {
    	// The thumbnail is loaded on first bind, or when its address changed.
    	if(mItemInfo == null || !mItemInfo.mThumbnail.equals(itemInfo.mThumbnail))
    	{
    		// Reads the new address from the argument because mItemInfo still holds the previous
    		// binding at this point.
    		CommonUtil.downloadImage(mContext, itemInfo.mThumbnail, mThumbnail, R.drawable.book_thumbnail_default, false, false);
    	}
    	// Later edits to the caller's object do not reach this cell until the next setItemInfo
    	// call.
    	mItemInfo = (ItemInfo) itemInfo.clone();
    	
		mBookName.setText(mItemInfo.mBookName);
		// These three use INVISIBLE, so hidden overlays keep their space in the RelativeLayout.
		mSelectEffectLayout.setVisibility(mItemInfo.mIsSelect ? View.VISIBLE : View.INVISIBLE);
		mStudyStoppedLayout.setVisibility(mItemInfo.mIsStudyStopped ? View.VISIBLE : View.INVISIBLE);
		mTodayStudyLayout.setVisibility(mItemInfo.mIsTodayStudy ? View.VISIBLE : View.INVISIBLE);
		// The white dimming stays over the cell until the download is complete.
		mWhiteDimmedLayout.setVisibility(mItemInfo.mIsDownloadComplete ? View.GONE : View.VISIBLE);
		mBlackDimmedLayout.setVisibility(mItemInfo.mIsBlackDimmed ? View.VISIBLE : View.GONE);
		mDownloadProgressLayout.setVisibility(mItemInfo.mIsDownloading ? View.VISIBLE : View.GONE);
		// The same integer drives both views: 45 shows "45%" and sets the bar's progress to 45.
		mDownloadPercent.setText(mItemInfo.mDownloadPercent + "%");
		mDownloadProgressBar.setProgress(mItemInfo.mDownloadPercent);
		
		// A count of 0 hides the badge. Any other count shows it, so 3 displays "3".
		mStudyCountLayout.setVisibility(mItemInfo.mStudyUnitCount == 0 ? View.GONE : View.VISIBLE);
		mStudyCount.setText(String.valueOf(mItemInfo.mStudyUnitCount));

		// Restores the press overlay from mIsPress on rebind, using the same translucent black
		// that onTouchEvent paints.
		if(mItemInfo.mIsPress)
		{
			mTouchEffectLayout.setBackgroundColor(0x66000000);

		}
		else
		{
			mTouchEffectLayout.setBackgroundColor(Color.TRANSPARENT);
		}
    }
    
    @Override
	public void onClick(View v) 
	{
    	if(mItemClickListener != null)
    	{
    		mItemClickListener.onItemClick(v);
    	}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		// Masking strips the pointer-index bits, so multi-touch events such as ACTION_POINTER_DOWN
		// compare equal to their constants.
		final int action = event.getAction() & MotionEvent.ACTION_MASK;
		
		// 다운로드 중이거나 어둡게 처리된 경우가 아닐 때만 터치 효과 처리
		if(!mItemInfo.mIsDownloading && !mItemInfo.mIsBlackDimmed)
		{
			switch (action)
			{
			// Finger down darkens the cell with the translucent black overlay.
			case MotionEvent.ACTION_DOWN:
				mTouchEffectLayout.setBackgroundColor(0x66000000);
				break;
			// Extra fingers going down or up leave the overlay as it is.
			case MotionEvent.ACTION_POINTER_DOWN:
				break;
			case MotionEvent.ACTION_POINTER_UP:
				break;
			case MotionEvent.ACTION_CANCEL:
			// Cancel falls through to the same reset as up, so a drag off the cell still clears
			// the overlay.
			case MotionEvent.ACTION_UP:
				mTouchEffectLayout.setBackgroundColor(Color.TRANSPARENT);
				break;
			}
		}
		
		// Always defers to the default handling, which lets the click set in initLayout still fire
		// after the overlay is updated.
		return super.onTouchEvent(event);
	}
}
