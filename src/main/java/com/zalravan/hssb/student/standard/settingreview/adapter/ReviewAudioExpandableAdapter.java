/*
 * Feeds an ExpandableListView with review audio entries as groups and each entry's unit list as
 * children. Each group shows a series title with a volume number or range, and each child shows
 * its unit code. The adapter keeps two separate marks. The playing position, set through
 * setSelectChilePos, shows an icon, runs a frame animation and recolors the text. The bluetooth
 * position, set through the select methods, shows an overlay layout. Each setter stores its
 * indices and calls notifyDataSetChanged so the list redraws. getGroupView copies each group's
 * expanded flag into its model object, and isExpandGroup reads it back.
 */
package com.zalravan.hssb.student.standard.settingreview.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.db.DatabaseData.ReviewStudyAudio;
import com.zalravan.hssb.student.standard.db.DatabaseData.ReviewStudyAudioUnit;
import com.zalravan.hssb.student.standard.ui.base.BaseActivity;
import com.zalravan.hssb.student.standard.util.CommonUtil;

import java.util.ArrayList;

public class ReviewAudioExpandableAdapter extends BaseExpandableListAdapter {
    private Context mContext;
    /**
     * The list is held by reference, so changes the caller makes to it appear only after
     * notifyDataSetChanged.
     */
    private ArrayList<ReviewStudyAudio> mReviewList;
    public ReviewAudioExpandableAdapter(Context context,ArrayList<ReviewStudyAudio> reviewlist){
        mContext = context;
        mReviewList = reviewlist;
    }
    @Override
    public int getGroupCount() {
        return mReviewList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mReviewList.get(groupPosition).mUnitList.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mReviewList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mReviewList.get(groupPosition).mUnitList.get(childPosition);
    }

    /**
     * Positions double as ids and hasStableIds returns false, so an id names a slot, not a
     * particular entry.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }


    /**
     * Playing mark; -1 in both means no row is marked, since list positions are never negative.
     */
    private int selectChilePos = -1;
    private int selectGroupPos = -1;
    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        // A reused row can carry marks from another position, so every branch below sets the icon,
        // animation, color and overlay state instead of only touching the selected row.
        if (convertView ==  null) {
            convertView = getChildGenericView();
        }
        ImageView imageView = (ImageView)convertView.findViewById(R.id.review_cur_play);
        // The cast needs the image in the child layout to be an AnimationDrawable; any other
        // drawable throws ClassCastException here.
        AnimationDrawable frameAnimation = (AnimationDrawable) imageView
                .getDrawable();

        ReviewStudyAudioUnit r = mReviewList.get(groupPosition).mUnitList.get(childPosition);
        TextView view = (TextView)convertView.findViewById(R.id.review_child_title);
        String string = r.mStudyUnitCode;
        view.setText(string);
        view.setTypeface(BaseActivity.mTypeface, Typeface.NORMAL);

        LinearLayout ivIcon = (LinearLayout)convertView.findViewById(R.id.review_child_icon_layout);
        LinearLayout bg = (LinearLayout)convertView.findViewById(R.id.review_expan_child_bg);
        // Both indices must match, so a stored pair of (1, 2) marks only the third child of the
        // second group.
        if (groupPosition ==  selectGroupPos && childPosition == selectChilePos) {
            ivIcon.setVisibility(View.VISIBLE);

            frameAnimation.start();
            view.setTextColor(mContext.getResources().getColor(R.color.color1));
            view.setSelected(true);
        } else {
            ivIcon.setVisibility(View.INVISIBLE);
            frameAnimation.stop();
            view.setTextColor(Color.parseColor("#333333"));

            view.setSelected(false);
        }

        LinearLayout select_effect_layout = (LinearLayout)convertView.findViewById(R.id.select_effect_layout);
        // After selectBlueToothGroup the stored child index is -1, so no child matches and only
        // the group header shows the overlay.
        if (bluetoothGroupIndex == groupPosition && bluetoothChildIndex ==  childPosition) {
            select_effect_layout.setVisibility(View.VISIBLE);
        } else {
            select_effect_layout.setVisibility(View.GONE);
        }

        return convertView;
    }
    /**
     * Stores the playing position and redraws the whole list; passing -1 clears the mark.
     */
    public void setSelectChilePos(int groupindex,int index){
        selectGroupPos = groupindex;
        selectChilePos = index;
        notifyDataSetChanged();
        return;
    }

    public  View getChildGenericView() {
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate( R.layout.layout_review_expand_child, null );
        // screenLayout packs several fields into bits; masking keeps only the size class, so both
        // large and extra-large screens get the size adjustment. It runs only when a row is
        // inflated, not when one is reused.
        int size = mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (size >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            CommonUtil.setSizeLayout(mContext,view);
        }
        return view;
    }
    public  View getParentGenericView() {
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate( R.layout.layout_review_expand_parent, null );
        int size = mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (size >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            CommonUtil.setSizeLayout(mContext,view);
        }
        return view;
    }
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        if (convertView ==  null) {
            convertView = getParentGenericView();
        }
        TextView view = (TextView)convertView.findViewById(R.id.review_parents_title);
        ReviewStudyAudio r = mReviewList.get(groupPosition);
        String string = "";
        // With equal start and last, one volume is shown from mRealBookNo; otherwise a range is
        // shown, e.g. start 3 and last 5 give the series name, then "3~5" and 권.
        if(r.mBookConstitutionStart == r.mBookConstitutionLast){
            string = r.mSeriesName+" "+r.mRealBookNo+"권";
        }
        else
        {
            string = r.mSeriesName+" "+r.mBookConstitutionStart+"~"+r.mBookConstitutionLast+"권";
        }
        view.setText(string);
        view.setTypeface(BaseActivity.mTypeface, Typeface.NORMAL);

        ImageView arrow = (ImageView)convertView.findViewById(R.id.review_parents_arrow);
        if (isExpanded) {
            arrow.setImageResource(R.drawable.btn_setting_arrow_up_n);
        } else {
            arrow.setImageResource(R.drawable.btn_setting_arrow_down_n);
        }
        // Records the state the list view passed in, so isExpandGroup reports what was last drawn
        // for this group.
        ReviewStudyAudio t = mReviewList.get(groupPosition);
        t.isExpand = isExpanded;

        LinearLayout select_effect_layout = (LinearLayout)convertView.findViewById(R.id.select_effect_layout);
        // A child index of -1 means the bluetooth mark is on the group header itself rather than
        // on a child.
        if (bluetoothGroupIndex == groupPosition && bluetoothChildIndex == -1) {
            select_effect_layout.setVisibility(View.VISIBLE);
        } else {
            select_effect_layout.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        ReviewStudyAudioUnit unit = mReviewList.get(groupPosition).mUnitList.get(childPosition);
        // A unit can be tapped only once its review time has reached its use time; equal values
        // count as reached.
        if (unit.mReviewTime >= unit.mUseTime){
            return true;
        }else {
            return false;
        }
    }
    private int bluetoothGroupIndex = -1;
    private int bluetoothChildIndex = -1;
    /**
     * Marks a group header and clears any child mark by setting the child index to -1.
     */
    public void selectBlueToothGroup(int groupIndex) {
        bluetoothGroupIndex = groupIndex;
        bluetoothChildIndex = -1;

        notifyDataSetChanged();

    }
    public void selectBlueToothChild(int groupIndex, int childIndex) {
        bluetoothGroupIndex = groupIndex;
        bluetoothChildIndex = childIndex;

        notifyDataSetChanged();

    }
    public int getBluetoothGroupIndex() {
        return bluetoothGroupIndex;
    }
    public int getBluetoothChildIndex() {
        return bluetoothChildIndex;
    }

    /**
     * Returns the flag last saved by getGroupView, so it is only current for groups that have been
     * drawn.
     */
    public boolean isExpandGroup(int groupPosition){
        ReviewStudyAudio t = mReviewList.get(groupPosition);

        return t.isExpand;
    }
}
