/*
 * Feeds an ExpandableListView with review books as groups and each book's unit list as children.
 * Each child row shows its volume number and unit code, and every child can be tapped. The adapter
 * keeps two marks at once. The playing position, set by setSelectChilePos, shows an icon, starts a
 * frame animation and recolors the text. The bluetooth position shows an overlay on either a group
 * header or a single child. Each setter saves its indices and calls notifyDataSetChanged to
 * redraw. getGroupView saves each group's expanded state into its model, and isExpandGroup returns
 * it.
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
import com.zalravan.hssb.student.standard.db.DatabaseData.ReviewStudyBook;
import com.zalravan.hssb.student.standard.db.DatabaseData.ReviewStudyBookUnit;
import com.zalravan.hssb.student.standard.ui.base.BaseActivity;
import com.zalravan.hssb.student.standard.util.CommonUtil;

import java.util.ArrayList;

public class ReviewExpandabelAdapter extends BaseExpandableListAdapter {
    private Context mContext;
    /**
     * Held by reference, so edits the caller makes to the list appear only after
     * notifyDataSetChanged.
     */
    private ArrayList<ReviewStudyBook> mReviewList;
    public ReviewExpandabelAdapter(Context context, ArrayList<ReviewStudyBook> reviewlist){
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
     * Positions double as ids and hasStableIds is false, so an id names a slot, not a particular
     * book or unit.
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

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
    /**
     * -1 for both means no row is marked as playing; getSelectGroupIndex and getSelectChildIndex
     * return these raw values, including -1.
     */
    private int selectChilePos = -1;
    private int selectGroupPos = -1;

    /**
     * Stores the playing position and redraws the whole list; passing -1 clears it.
     */
    public void setSelectChilePos(int groupindex,int index){
        selectGroupPos = groupindex;
        selectChilePos = index;
        notifyDataSetChanged();
        return;
    }
    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        // A reused row may carry marks from another position, so both highlight blocks below set
        // every state in both branches.
        if (convertView ==  null) {
            convertView = getChildGenericView();
        }
        ImageView imageView = (ImageView)convertView.findViewById(R.id.review_cur_play);
        // Requires the image in the child layout to be an AnimationDrawable, otherwise the cast
        // throws ClassCastException.
        AnimationDrawable frameAnimation = (AnimationDrawable) imageView
                .getDrawable();


        TextView view = (TextView)convertView.findViewById(R.id.review_child_title);
        ReviewStudyBookUnit unit = mReviewList.get(groupPosition).mUnitList.get(childPosition);
        // For example, volume 2 with unit code U1 produces "2권 - U1".
        String btnString = unit.mRealBookNo + "권" + " - " + unit.mStudyUnitCode;
        view.setText(btnString);
        view.setTypeface(BaseActivity.mTypeface, Typeface.NORMAL);

        LinearLayout ivIcon = (LinearLayout)convertView.findViewById(R.id.review_child_icon_layout);
        LinearLayout bg = (LinearLayout)convertView.findViewById(R.id.review_expan_child_bg);
        // Both indices must match, so the same child index in another group stays unmarked.
        if (groupPosition ==  selectGroupPos && childPosition == selectChilePos) {
            ivIcon.setVisibility(View.VISIBLE);

            int color = mContext.getResources().getColor(R.color.color_review_expand_child_sel);

            view.setTextColor(mContext.getResources().getColor(R.color.color1));
            frameAnimation.start();
            view.setSelected(true);
        } else {
            ivIcon.setVisibility(View.INVISIBLE);
            view.setTextColor(Color.parseColor("#333333"));
            frameAnimation.stop();
            view.setSelected(false);
        }

        LinearLayout select_effect_layout = (LinearLayout)convertView.findViewById(R.id.select_effect_layout);
        // After selectBlueToothGroup the child index is -1, so no child matches and only the
        // header shows the overlay.
        if (bluetoothGroupIndex == groupPosition && bluetoothChildIndex ==  childPosition) {
            select_effect_layout.setVisibility(View.VISIBLE);
        } else {
            select_effect_layout.setVisibility(View.GONE);
        }

        return convertView;
    }

    public  View getChildGenericView() {
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate( R.layout.layout_review_expand_child, null );
        // Masking keeps the size class from the packed screenLayout bits, so large and extra-large
        // screens get the size adjustment. It is applied only when a row is inflated, not when one
        // is reused.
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
        ReviewStudyBook r = mReviewList.get(groupPosition);
        String string = "";
        // A single-volume book shows mRealBookNo; a set shows its range, e.g. start 1 and last 4
        // give the series name, then "1~4" and 권.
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

        // Saves the state passed in by the list view so isExpandGroup can answer from the model
        // without asking the view.
        ReviewStudyBook t = mReviewList.get(groupPosition);
        t.isExpand = isExpanded;

        LinearLayout select_effect_layout = (LinearLayout)convertView.findViewById(R.id.select_effect_layout);
        if (bluetoothGroupIndex == groupPosition && bluetoothChildIndex == -1) {
            select_effect_layout.setVisibility(View.VISIBLE);
        } else {
            select_effect_layout.setVisibility(View.GONE);
        }

        return convertView;
    }
    private int bluetoothGroupIndex = -1;
    private int bluetoothChildIndex = -1;
    /**
     * Points the overlay at a group header; -1 is the child index that getGroupView checks for.
     */
    public void selectBlueToothGroup(int groupIndex) {
        bluetoothGroupIndex = groupIndex;
        bluetoothChildIndex = -1;

        notifyDataSetChanged();

    }
    /**
     * Points the overlay at one child; the header loses the overlay because the child index is no
     * longer -1.
     */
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

    public int getSelectGroupIndex(){
        return selectGroupPos;
    }
    public int getSelectChildIndex(){
        return selectChilePos;
    }

    /**
     * Returns the flag last saved by getGroupView, so it is only current for groups that have been
     * drawn.
     */
    public boolean isExpandGroup(int groupPosition){
        ReviewStudyBook t = mReviewList.get(groupPosition);;

        return t.isExpand;
    }
}
