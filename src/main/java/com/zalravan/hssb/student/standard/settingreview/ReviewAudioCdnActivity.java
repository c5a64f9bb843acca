/*
 * Lists the customer's review books as groups, with their units as children, and streams a tapped
 * unit's audio from a URL built from the book and unit numbers. reviewBook and reviewUnit, set by
 * selectReviewUnit on each tap, tie that tap to the later save. saveReviewStudyResult runs before
 * the next unit is chosen and when the screen is destroyed. It inserts the unit's row on the first
 * save and updates it afterwards. mIsAudioEnd, set through the handler given to the player, turns
 * that save off until the next tap. A receiver registered in onCreate and unregistered in
 * onDestroy restarts the download agent on one event type.
 */
package com.zalravan.hssb.student.standard.settingreview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.db.DatabaseData;
import com.zalravan.hssb.student.standard.db.DatabaseUtil;
import com.zalravan.hssb.student.standard.service.DownloadServiceAgent;
import com.zalravan.hssb.student.standard.settingreview.adapter.ReviewExpandabelAdapter;
import com.zalravan.hssb.student.standard.settingreview.layout.CustomReviewCdnPlayer;
import com.zalravan.hssb.student.standard.ui.base.BaseActivity;
import com.zalravan.hssb.student.standard.ui.popup.MessageBox;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.ContentsUtil;
import com.zalravan.hssb.student.standard.util.Log;
import com.zalravan.hssb.student.standard.util.Preferences;

import java.util.ArrayList;

/**
 * The audio review that streams (settings' online review): the units studied in the last 30 days,
 * and a touched unit's audio played as the content server sends it, none of it kept among the
 * unit's content. The time listened to a unit is kept as ReviewAudioStudyActivity keeps it
 * (sbm_study_result_review), when another unit is touched or the screen closes.
 */
public class ReviewAudioCdnActivity extends BaseActivity implements ExpandableListView.OnChildClickListener
{
    private static final String TAG = "ReviewAudioCdnActivity";
    
    /**
     * Percent of the audio duration taken as a unit's review time (getTimePercent). With a
     * duration of 300 this gives 3000, against 360 for PERCENT_DEFAULT.
     */
    private final int PERCENT_LONG = 1000;
    private final int PERCENT_DEFAULT = 120;
    
    private ExpandableListView reviewListView;
    private ReviewExpandabelAdapter reviewListAdapter;
    private CustomReviewCdnPlayer mReviewPlayer;
    
    private TextView txtSeriesName;
    private TextView txtSeriesUnitName;
    
    private ArrayList<DatabaseData.ReviewStudyBook> reviewBookList;
    
    private DatabaseUtil mDatabaseUtil = null;
    
    /* the unit played, and its review figures */
    private DatabaseData.ReviewStudyAudio reviewBook = null;
    private DatabaseData.ReviewStudyAudioUnit reviewUnit = null;
    // The player lets a unit's audio go at its end (CustomReviewCdnPlayer), its time with it.
    private boolean mIsAudioEnd = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.review_audio_cdn);
        overridePendingTransition(0, 0);
        
        setTitlebarText(getString(R.string.string_settings_review_cdn_audio));
        showTitlebarCloseMenu();
        setBackKeyDoublePress(false);
        
        reviewListView = (ExpandableListView) findViewById(R.id.review_audio_cdn_listview);
        reviewListView.setOnChildClickListener(this);
        reviewListView.setGroupIndicator(null);
        reviewListView.setDivider(null);
        
        mReviewPlayer = (CustomReviewCdnPlayer) findViewById(R.id.review_audio_player);
        txtSeriesName = (TextView) findViewById(R.id.review_txt_series_name);
        txtSeriesUnitName = (TextView) findViewById(R.id.review_txt_book_no_unit_code);
        
        mDatabaseUtil = DatabaseUtil.getInstance(this);
        reviewBookList = mDatabaseUtil.selectReviewBookList(Preferences.getCustomerNo(this));
        // With no books the list never gets an adapter, so reviewListAdapter stays null and the
        // hidden list has no children to click.
        if (reviewBookList.size() > 0)
        {
            reviewListAdapter = new ReviewExpandabelAdapter(this, reviewBookList);
            reviewListView.setAdapter(reviewListAdapter);
            // Group 0 exists only because the size check above passed.
            reviewListView.expandGroup(0);
        }
        else
        {
            reviewListView.setVisibility(View.INVISIBLE);
            findViewById(R.id.list_no_data).setVisibility(View.VISIBLE);
        }
        
        // From API 34 a receiver registered at runtime must state whether it is exported;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
        {
            registerReceiver(mDownloadReceiver, new IntentFilter("com.zalravan.hssb.student.standard.service.ACTION_RECEIVE_AGENT_EVENT"), RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(mDownloadReceiver, new IntentFilter("com.zalravan.hssb.student.standard.service.ACTION_RECEIVE_AGENT_EVENT"));
        }
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Must run before mReviewPlayer.onDestroy, because the save reads the player's duration
        // and play time.
        saveReviewStudyResult();
        mReviewPlayer.onDestroy();
        // Pairs with the single registerReceiver call in onCreate.
        unregisterReceiver(mDownloadReceiver);
        overridePendingTransition(0, 0);
    }
    
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPos, int childPos, long id)
    {
        // With no network the tap is refused before anything is saved, so the current unit and its
        // figures stay as they are.
        if (!CommonUtil.isAvailableNetwork(mContext, true))
        {
            mMsgBox = new MessageBox(this, 0, getString(R.string.string_msg_can_not_connect));
            mMsgBox.setConfirmText(R.string.string_common_confirm);
            mMsgBox.show();
            return false;
        }
        // The previous unit is saved before selectReviewUnit replaces reviewBook and reviewUnit.
        // In the other order the old player times would be saved under the new unit.
        saveReviewStudyResult();
        
        DatabaseData.ReviewStudyBook book = reviewBookList.get(groupPos);
        DatabaseData.ReviewStudyBookUnit unit = book.mUnitList.get(childPos);
        // If no review figures match, reviewUnit stays null and every later save returns at once
        // until another unit matches.
        selectReviewUnit(book.mProductNo, unit.mStudyUnitCode);
        
        reviewListAdapter.setSelectChilePos(groupPos, childPos);
        txtSeriesName.setText(book.mSeriesName);
        txtSeriesUnitName.setText(unit.mRealBookNo + "권" + " - " + unit.mStudyUnitCode);
        
        // The unit's audio on the content server (ContentsUtil), the one the review downloads.
        String url = String.format(ContentsUtil.CONTENT_URL, book.mSeriesNo, book.mBookNo, book.mSeriesNo, book.mBookNo, unit.mStudyUnitNo)
                + ContentsUtil.AUDIO_POSTFIX;
        // Cleared for the new unit, or an end reached on the previous unit would block this unit's
        // saves.
        mIsAudioEnd = false;
        mReviewPlayer.setPlayer(url, mHandler);
        return false;
    }
    
    /** The unit's review figures (selectReviewStudyBookList), or none. */
    private void selectReviewUnit(int productNo, String studyUnitCode)
    {
        // Cleared first so a unit with no match leaves null, not the previously chosen unit.
        reviewBook = null;
        reviewUnit = null;
        // The list is read from the database on every tap. The loops do not stop at a match, so if
        // several entries match, the last one wins.
        for (DatabaseData.ReviewStudyAudio audio : mDatabaseUtil.selectReviewStudyBookList(Preferences.getCustomerNo(this)))
        {
            for (DatabaseData.ReviewStudyAudioUnit audioUnit : audio.mUnitList)
            {
                if (audio.mProductNo == productNo && audioUnit.mStudyUnitCode.equals(studyUnitCode))
                {
                    reviewBook = audio;
                    reviewUnit = audioUnit;
                }
            }
        }
    }
    
    // The first save inserts the unit's row, later ones update it (ReviewAudioStudyActivity's).
    private void saveReviewStudyResult()
    {
        // Nothing is saved before any unit is chosen, or once the audio has reached its end.
        if (reviewUnit == null || mIsAudioEnd)
        {
            return;
        }
        // Pausing first stops the play time read below from growing.
        if (mReviewPlayer.isPlaying())
        {
            mReviewPlayer.playerPause();
        }
        int customerNo = Preferences.getCustomerNo(this);
        // Counts each save, so each change of unit or screen close adds one use.
        reviewUnit.mUseCnt++;
        // An mAudioPlayTime of 0 marks a unit that has no row yet.
        if (reviewUnit.mAudioPlayTime == 0)
        {
            reviewUnit.mAudioPlayTime = mReviewPlayer.getDuration();
            // The multiplication comes before the division, so only the final result is truncated.
            // For example, 250 × 120 / 100 = 300.
            reviewUnit.mReviewTime = mReviewPlayer.getDuration() * getTimePercent(reviewBook.mSeriesNo) / 100;
            reviewUnit.mUseTime = (int) mReviewPlayer.getPlayTime();
            // With a duration of 0 no row is written and mAudioPlayTime stays 0. The next save
            // takes this branch again, and mUseTime is set afresh rather than added to.
            if (reviewUnit.mAudioPlayTime > 0)
            {
                mDatabaseUtil.insertReviewStudyResult(customerNo, reviewBook.mProductNo, reviewUnit.mStudyUnitCode, reviewBook.mRestudyCnt,
                        reviewUnit.mAudioPlayTime, reviewUnit.mReviewTime, reviewUnit.mUseTime, reviewUnit.mUseCnt);
            }
        }
        else
        {
            // Adds this session's play time to the stored total, which the update then writes.
            reviewUnit.mUseTime += (int) mReviewPlayer.getPlayTime();
            mDatabaseUtil.updateReviewStudyResult(customerNo, reviewBook.mProductNo, reviewUnit.mStudyUnitCode, reviewBook.mRestudyCnt,
                    reviewUnit.mUseTime, reviewUnit.mUseCnt);
        }
        // Runs only after a save has gone through, not on the early return above.
        mReviewPlayer.clearTime();
    }
    
    /** As ReviewAudioStudyActivity's: these three series get PERCENT_LONG. */
    private int getTimePercent(int seriesNo)
    {
        // These three series numbers get PERCENT_LONG; every other series gets PERCENT_DEFAULT.
        if (seriesNo == 4686 || seriesNo == 4703 || seriesNo == 4724)
        {
            return PERCENT_LONG;
        }
        return PERCENT_DEFAULT;
    }
    
    /**
     * Created as a field, so it is bound to the thread that builds the activity. It is handed to
     * the player in onChildClick.
     */
    private Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            // the end of the unit's audio (what 0, arg1 1001)
            if (msg.what == 0 && msg.arg1 == 1001)
            {
                // Only sets the flag; saves stay off until onChildClick clears it for the next
                // unit.
                mIsAudioEnd = true;
            }
        }
    };
    
    BroadcastReceiver mDownloadReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            // 컨텐츠 버전 업데이트
            if (intent.getIntExtra("event_type", 0x00) == 132)
            {
                Log.k(TAG, "CONTENTS_UPDATE");
                // Any event type other than 132 is ignored.
                DownloadServiceAgent.RequestStart(ReviewAudioCdnActivity.this);
            }
        }
    };
}
