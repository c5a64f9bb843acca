/*
 * Shows a list of study packages in a RecyclerView. It inflates item_package_list rows and loads
 * each item's thumbnail into the row image. A click on a row's card goes through the ViewHolder to
 * the listener set by setItemClickListener, which receives the clicked view and its layout
 * position. Binding happens in the payload overload of onBindViewHolder, and the plain overload is
 * empty.
 */
package com.zalravan.hssb.student.standard.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ui.ExperienceStartActivity;
import com.zalravan.hssb.student.standard.ui.data.ExpStudyListItem;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ExpStudyListAdapter  extends RecyclerView.Adapter<ExpStudyListAdapter.ViewHolder>{
     /**
      * Looks up the row's views once and registers itself as the card's click handler, so each
      * card click reaches onClick below.
      */
     public class ViewHolder extends  RecyclerView.ViewHolder implements View.OnClickListener{

        public TextView title;
        public ImageView book;
        public CardView card;
        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.exp_package_title);
            book = itemView.findViewById(R.id.exp_package_image);
            card = itemView.findViewById(R.id.exp_package_card);
            card.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            Log.e("adapter", "click");
            // Only the card is registered here, so the else branch runs only if another view is
            // wired to this handler. Exceptions from the listener are caught and printed, so a
            // failing handler does not propagate out of the click.
            if(view.getId() == R.id.exp_package_card) {
                if(mClickListener != null) {
                    try {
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

    private ArrayList<ExpStudyListItem> list;
    private Context mContext;
    private LayoutInflater mInflater;
    public ExpStudyListAdapter(Context context, ArrayList<ExpStudyListItem> list){
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.list = list;
    }

    /**
     * Typed as the other adapter's listener interface, so the ExperienceStartActivity passed to
     * the setter has to implement ExpStudyStartAdapter.ItemClickListener.
     */
    private ExpStudyStartAdapter.ItemClickListener mClickListener;
    public void setItemClickListener(ExperienceStartActivity listener) { mClickListener = listener;}

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_package_list, parent, false);
        CommonUtil.setSizeLayout(mContext, view);
        ViewHolder holder  = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // The super call runs the empty two-argument overload, so the thumbnail download below is
        // the only binding work done for a row.
        super.onBindViewHolder(holder, position, payloads);

        String image = list.get(position).getThumbnail_url();
        CommonUtil.downloadImage(mContext, image, holder.book, R.drawable.book_thumbnail_default, false, false);

    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
