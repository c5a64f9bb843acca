/*
 * Shows one related app as a list row with an icon, a name, an install status and a
 * launch-or-install button. setItemInfo stores a copy of the given ItemInfo and fills every view
 * from it. The icon comes from the installed package when the system knows it, and from a bundled
 * default when it does not. Only the button area is wired to this row's onClick, which passes the
 * tapped view to the OnAppItemClickListener when one is set.
 */
package com.zalravan.hssb.student.standard.ui.data;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.Log4jHelper;

import org.apache.log4j.Logger;

public class FamilyAppListItem extends RelativeLayout implements View.OnClickListener {
	private Context mContext = null;
	
    private ImageView mAppIcon = null;
    private ImageView mAppLaunch = null;
    private TextView mAppName = null;
    private TextView mAppStatus = null;
    private TextView mAppLaunchText = null;
    private RelativeLayout mTodayStudyLayout = null;
    private LinearLayout mWhiteDimmedLayout = null;
    private LinearLayout mSelectEffectLayout = null;
    private LinearLayout mTouchEffectLayout = null;
    private LinearLayout mDownloadLayout = null;
    
    private ItemInfo mItemInfo = null;

    /**
     * Receives the tapped download/launch button view, not the whole row.
     */
    public interface OnAppItemClickListener {
    	public void onItemClick(View view);
    }

    public OnAppItemClickListener mItemClickListener = null;
	
    /**
     * All fields are Strings or booleans, so the shallow copy from clone() shares nothing mutable
     * with its source.
     */
    public static class ItemInfo implements Cloneable {
    	public String mAppPackage = "";
        public String mAppName = "";
        public boolean mInstall = false;
        public boolean mIsSelect = false;
        public boolean mIsPress = false;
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
				// Because ItemInfo implements Cloneable, super.clone() does not throw here, and
				// the null return below is not reached in practice.
				e.printStackTrace();
			}
			return null;
		}
    }
	
	private static final String TAG = "[StudyBookSelectListItem]";
    private Logger mLogger = Log4jHelper.getLogger(getClass().getSimpleName());

    public FamilyAppListItem(Context context) {
    	super(context);
    	mContext = context;
    	initLayout(context);
    }
    
    public FamilyAppListItem(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	mContext = context;
    	initLayout(context);
    }

   
    private void initLayout(Context context) {
    	LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// With attachToRoot true, inflate returns this row itself, so rootView is the row holding
    	// the inflated children.
    	View rootView = inflater.inflate(R.layout.layout_family_app_list_item, this, true);
    	
    	mAppIcon = (ImageView)findViewById(R.id.app_icon);
    	mAppLaunch = (ImageView)findViewById(R.id.app_launch);
    	mAppName = (TextView)findViewById(R.id.app_name);
    	mAppStatus = (TextView)findViewById(R.id.app_status);
    	mAppLaunchText = (TextView)findViewById(R.id.app_launch_text);
    	mDownloadLayout = (LinearLayout)findViewById(R.id.download_button_layout);
    	mTodayStudyLayout = (RelativeLayout)findViewById(R.id.today_study_layout);
    	mSelectEffectLayout = (LinearLayout)findViewById(R.id.select_effect_layout);
    	mTouchEffectLayout = (LinearLayout)findViewById(R.id.touch_effect_layout);
    	mWhiteDimmedLayout = (LinearLayout)findViewById(R.id.white_dimmed_layout);
    	
    	// Applies the font to the whole inflated tree in one pass.
    	CommonUtil.setGlobalFont(context, rootView);
    	
    	// Only the button area gets a listener, so taps elsewhere on the row do not reach onClick.
    	mDownloadLayout.setOnClickListener(this);
    }
    
    public void setOnItemClickListener(OnAppItemClickListener clickListener)
    {
    	mItemClickListener = clickListener;
    }

    public void setItemInfo(ItemInfo itemInfo)
    {
    	// Keeps a private copy, so later edits to the caller's ItemInfo do not change this row
    	// until setItemInfo runs again.
    	mItemInfo = (ItemInfo) itemInfo.clone();
    	
    	try 
    	{
			// Looks the package up by name. A package that is not installed throws
			// NameNotFoundException, and the catch then shows the default icon.
			ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(mItemInfo.mAppPackage,
			          PackageManager.GET_META_DATA);
			mAppIcon.setImageDrawable(appInfo.loadIcon(mContext.getPackageManager()));
			
		} 
    	catch (PackageManager.NameNotFoundException e) 
    	{
    		mAppIcon.setImageDrawable(getResources().getDrawable(R.drawable.appicon_def));
			e.printStackTrace();
		}
    	
    	mAppName.setText(mItemInfo.mAppName);

		// mInstall sets all three button views together: installed gives the installed text, the
		// launch label and the start icon, and not installed gives the install text and icon.
		if(mItemInfo.mInstall)
		{
			mAppStatus.setText(mContext.getString(R.string.string_app_installed));
			mAppLaunchText.setText(mContext.getString(R.string.string_app_launch));
			mAppLaunch.setImageDrawable(getResources().getDrawable(R.drawable.family_icon_start));
		}
		else
		{
			mAppStatus.setText(mContext.getString(R.string.string_app_not_installed));
			mAppLaunchText.setText(mContext.getString(R.string.string_app_install));
			mAppLaunch.setImageDrawable(getResources().getDrawable(R.drawable.family_icon_install));
		}
		
    	// INVISIBLE hides the selection effect but keeps its space, so the row layout does not
    	// shift when selection changes.
    	mSelectEffectLayout.setVisibility(mItemInfo.mIsSelect ? View.VISIBLE : View.INVISIBLE);
    	// These two overlays are fixed on every bind and do not depend on any ItemInfo field.
    	mTodayStudyLayout.setVisibility(View.VISIBLE);
		mWhiteDimmedLayout.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) 
    {
		// Without a listener the tap is ignored.
		if(mItemClickListener != null)
		{
			mItemClickListener.onItemClick(v);
		}
	}
    
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		// Adds no handling of its own and returns whatever the RelativeLayout default does.
		return super.onTouchEvent(event);
	}
}
