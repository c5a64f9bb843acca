/*
 * Lists study units in a RecyclerView. Each row shows a book name, a book number, a unit name, a
 * study count badge and a cover image, and its start button forwards clicks to an
 * ItemClickListener with the row's layout position. Text sizes are chosen per row from the book
 * name length and from whether the screen is large, so long names get smaller type. All binding is
 * done in the payload overload of onBindViewHolder.
 */
package com.zalravan.hssb.student.standard.ui.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ui.data.StudyBookSelectListItem;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ExpStudyStartAdapter extends RecyclerView.Adapter<ExpStudyStartAdapter.ViewHolder>{
    public  class ViewHolder extends  RecyclerView.ViewHolder implements View.OnClickListener{

        public TextView exp_title;
        public ImageView exp_cover;
        public TextView exp_unit;
        public TextView exp_start;
        public TextView exp_package;
        public TextView exp_study_cnt;

        ViewHolder(View itemView) {
            super(itemView);
            exp_cover = itemView.findViewById(R.id.iv_exp_book_cover);
            exp_title = itemView.findViewById(R.id.exp_series_name);
            exp_unit = itemView.findViewById(R.id.exp_studyunit_name);
            exp_start = itemView.findViewById(R.id.exp_start_learn);
            exp_package = itemView.findViewById(R.id.exp_package_name);
            exp_study_cnt = itemView.findViewById(R.id.exp_badge_text);
            // Only the start button is a click target; tapping elsewhere on the row is not handled
            // by this holder.
            exp_start.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            Log.e("adapter", "click");
            if(view.getId() == R.id.exp_start_learn) {
                if(mClickListener != null) {
                    try {
                        // getLayoutPosition is the row's index in the last layout pass, which the
                        // listener uses to pick the item. Any exception the listener throws is
                        // caught and printed.
                        mClickListener.onItemClick(view, getLayoutPosition());
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }else {
                Log.e("viewholder","not event");
            }
        }
    }

    /**
     * The same list instance the caller passed to the constructor; getItemCount reads its current
     * size each time.
     */
    private ArrayList <StudyBookSelectListItem.ItemInfo > mStudyUnit = null;
    private Context mContext;
    private LayoutInflater mInflater;
    public ExpStudyStartAdapter(Context context, ArrayList<StudyBookSelectListItem.ItemInfo> unit_list){
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mStudyUnit = unit_list;
        Log.e("adapter", "new");
    }

    //click listener
    private ItemClickListener mClickListener;
    public void setItemClickListener(ItemClickListener listener){
        Log.d("ExpAdapter","click event");
        mClickListener = listener;
    }

    /**
     * Implemented by callers to react to a tapped row; ExpStudyListAdapter also stores its
     * listener as this type.
     */
    public interface ItemClickListener {
        void onItemClick(View v, int position);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_study_list, parent, false);
        CommonUtil.setSizeLayout(mContext, view);
        ViewHolder holder  = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads){
        String title = mStudyUnit.get(position).Exp_BookName;
        String no = mStudyUnit.get(position).mBookNo;
        String unit = mStudyUnit.get(position).Exp_Name;
        // The count is turned into a string because setText with an int would be taken as a string
        // resource id.
        String cnt = Integer.toString(mStudyUnit.get(position).mStudyUnitCount);

        holder.exp_unit.setText(no);
        holder.exp_title.setText(title);
        holder.exp_package.setText(unit);
        holder.exp_study_cnt.setText(cnt);


        //set image
        CommonUtil.downloadImage (mContext, mStudyUnit.get(position).mThumbnail, holder.exp_cover);

        //set text size by screen size and title length
        boolean isTablet = (mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        // The thresholds apply to the book name only, and the package size stays 27 or 14 in every
        // branch. For a 30-character name, the middle branch gives unit 19, title 17 and package
        // 14 dip on a phone, and 30, 27 and 27 on a large screen.
        if(title.length() > 36) {
            holder.exp_unit.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(isTablet ? 27 : 14));
            holder.exp_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(isTablet ? 25 : 12));
            holder.exp_package.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(isTablet ? 27 : 14));
        }else if(title.length() > 24){
            holder.exp_unit.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(isTablet ? 30 : 19));
            holder.exp_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(isTablet ? 27 : 17));
            holder.exp_package.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(isTablet ? 27 : 14));
        } else {
            holder.exp_unit.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(isTablet ? 33 : 24));
            holder.exp_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(isTablet ? 29 : 22));
            holder.exp_package.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(isTablet ? 27 : 14));
        }

    }
    /**
     * Left empty, because the payload overload above is overridden without calling super, so
     * binding does not route through here.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

    }


    @Override
    public int getItemCount() {
        return mStudyUnit.size();
    }
}
