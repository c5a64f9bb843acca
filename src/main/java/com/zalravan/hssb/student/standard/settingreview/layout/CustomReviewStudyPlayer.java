package com.zalravan.hssb.student.standard.settingreview.layout;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.custom.CustomVorbisPlayer;
import com.zalravan.hssb.student.standard.data.TagEventData;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.Log;
import com.zalravan.hssb.student.standard.util.TagConverter;

import java.util.ArrayList;
import java.util.Calendar;

public class CustomReviewStudyPlayer extends LinearLayout implements View.OnClickListener, View.OnTouchListener, CustomVorbisPlayer.OnVorbisSeekCompleteListener{
	
	private Context mContext;
	
	//vorbisplayer
	private CustomVorbisPlayer mVorbisPlayer = null;
	
	//SeekBar
	private SeekBar mProgress = null;
	private ImageView btnSeekBack, btnSeekForword;
	private ImageView btnPlay;
	private ImageView btnSeekTBack, btnSeekTForword;
	private TextView curPlayTime;
	private TextView totalPlayTime;
	
	//cur position
	private int mCurPosition = 0;
	
	private String mPath;
	private String mTagPath;
	private ArrayList<Long> timeList = new ArrayList<Long>();
	private long startTime = 0L;
	private long endTime = 0L;
	
	/** TagConverter.. Special Mode*/
	private int mCurTagEventIndex = 0;
	private int mNextTagEventIndex = 0;
	private String mCurTagEventType = "";
	private int mUserVolume = 0;
	private boolean playEnd = false;
	private Handler alramHandler = null;
	
	/** user tag event data */
	private ArrayList<TagEventData> mTagEventList = null;
	
	public CustomReviewStudyPlayer(Context context) {
		super(context);
		mContext = context;
		initLayout();
	}

	public CustomReviewStudyPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initLayout();
	}
	
	/**
	 * Layout Set
	 */
	private void initLayout(){
		LayoutInflater.from(mContext).inflate(R.layout.review_audio_restudy, this, true);
		
		mProgress = (SeekBar)findViewById(R.id.audio_study_progressbar);
		mProgress.setEnabled(false);
		mProgress.setThumb(mContext.getResources().getDrawable(R.drawable.btn_setting_controller_d));
		
		btnSeekBack = (ImageView)findViewById(R.id.audio_study_seek_back_btn);
		btnSeekForword = (ImageView)findViewById(R.id.audio_study_seek_fwd_btn);
		
		btnSeekBack.setEnabled(false);
		btnSeekForword.setEnabled(false);
		
		btnSeekBack.setTag(Integer.valueOf(0));
		btnSeekForword.setTag(Integer.valueOf(1));
		
		btnPlay = (ImageView)findViewById(R.id.audio_study_play_btn);
		btnPlay.setOnClickListener(this);
		btnPlay.setEnabled(false);
		
		btnSeekTBack = (ImageView)findViewById(R.id.audio_study_seek_fast_back_btn);
		btnSeekTBack.setOnClickListener(this);
		btnSeekTForword = (ImageView)findViewById(R.id.audio_study_seek_fast_fwd_btn);
		btnSeekTForword.setOnClickListener(this);
		
		curPlayTime = (TextView)findViewById(R.id.review_cur_play_time);
		totalPlayTime = (TextView)findViewById(R.id.review_total_play_time);
		
		btnSeekTBack.setEnabled(false);
		btnSeekTForword.setEnabled(false);
	}
	
	/**
	 * setPlayer
	 * @param path
	 */
	public void setPlayer(String path, String tagPath, Handler alarmHandler) {
		clearTime();
		alramHandler = alarmHandler;
		playEnd = false;
		mPath = path;
		mTagPath = tagPath;
		
		// VorbisPlayer Prepare
		if(mVorbisPlayer != null){
			playerComplete();
		}
		
		mVorbisPlayer = new CustomVorbisPlayer(mHandler, path, true);
		
		mVorbisPlayer.setOnVorbisSeekCompleteListener(this);
		
		mCurPosition = 0;
		mProgress.setProgress(0);
		mProgress.setMax(mVorbisPlayer.getDuration());
		mProgress.setSecondaryProgress(0);
		
		btnSeekBack.setOnTouchListener(mVorbisPlayer.seekTouchListener);
		btnSeekForword.setOnTouchListener(mVorbisPlayer.seekTouchListener);
		
		curPlayTime.setText(CommonUtil.convMsecToMinSec(mCurPosition));
		totalPlayTime.setText(CommonUtil.convMsecToMinSec(mVorbisPlayer.getDuration()));
		
		// TagEvent Player
		playEnd = false;
		new TagConverter(mHandler, mTagPath).start();
		
		btnPlay.setEnabled(true);
		btnSeekBack.setEnabled(true);
		btnSeekForword.setEnabled(true);
		btnSeekTBack.setEnabled(true);
		btnSeekTForword.setEnabled(true);
		
		mHandler.sendMessageDelayed(mHandler.obtainMessage(3,2000,0), 500L);
	}	
	
	public void setReplay() {
		clearTime();
		if(mVorbisPlayer != null){
			playerComplete();
		}
		
		mVorbisPlayer = new CustomVorbisPlayer(mHandler, mPath, true);
		mCurPosition = 0;
		mProgress.setProgress(0);
		mProgress.setMax(mVorbisPlayer.getDuration());
		mProgress.setSecondaryProgress(0);
		btnSeekBack.setOnTouchListener(mVorbisPlayer.seekTouchListener);
		btnSeekForword.setOnTouchListener(mVorbisPlayer.seekTouchListener);
		
		playEnd = false;
		mHandler.sendMessageDelayed(mHandler.obtainMessage(3,2003,0), 500L);
	}	
	
	/**
	 * onDestroy
	 */
	public void onDestroy(){
		if (mVorbisPlayer != null){
			mVorbisPlayer.stop();			
			mVorbisPlayer.release();
			mVorbisPlayer = null;
		}
	}
	
	/**
	 * Message codes used on this handler: what 0 carries playback (arg1 1000 is a progress tick
	 * with arg2 in ms, 1001 is end of track), what 3 starts playback (arg1 2000 first run, 2003
	 * replay), what 4 runs a tag event (arg1 event type, arg2 event time) and what 12 delivers the
	 * parsed tag list in obj.
	 */
	private Handler mHandler = new Handler(){
		@Override
        public void handleMessage(Message msg) {
			
			// Messages still queued after the player is released or destroyed are dropped here.
			if (mVorbisPlayer == null)
				return;
			
			
			switch(msg.what){
				case 0:
					if(msg.arg1 == 1000){
						playerProgressUpdate(msg.arg2);
					}else if(msg.arg1 == 1001){
						playerPause();
						playEnd = true;
						if(alramHandler != null){
							// The end-of-track notice is forwarded with the same what/arg1 pair
							// (0, 1001) so the owner can react to it.
							alramHandler.sendMessage(mHandler.obtainMessage(0,1001,0));
						}
					}
					break;
					
				case 3:
					if(msg.arg1 == 2000 ){
						startStudy();
					}
					else if(msg.arg1 == 2003){
						startReStudy();
					}
					break;
						
				case 4:
					executeTagEvent(TagEventData.TAG_EVENT_TYPE_ENUM.fromInt(msg.arg1),msg.arg2);
					break;
					
				case 12:
					if(msg.obj != null){
						setTagEventData(msg.obj);
					}
					break;
					
				default:
					super.handleMessage(msg);
					break;
			}
		}
	};
	
	private void setTagEventData(Object obj){
		if(obj == null)
			return;
		
		if(obj instanceof ArrayList){
			mTagEventList = (ArrayList<TagEventData>)obj;
		}
		// Playback is started again once the tag list arrives, so tag events are checked from the
		// beginning of the track.
		mHandler.sendMessageDelayed(mHandler.obtainMessage(3,2000,0), 500L);
	}
	
	private void playerProgressUpdate(int prograss){
		mCurPosition = prograss;
		if(mCurPosition > mVorbisPlayer.getDuration()){
			Log.e("", "mVorbisPlayer mCurPosition ee => "+ CommonUtil.convMsecToMinSecMsec(mCurPosition));
			return;
		}
		mProgress.setMax(mVorbisPlayer.getDuration());
		mProgress.setProgress(mCurPosition);
		curPlayTime.setText(CommonUtil.convMsecToMinSec(mCurPosition));
        if(mProgress.getSecondaryProgress() < mCurPosition)
        	mProgress.setSecondaryProgress(mCurPosition);
		
		/** TagConverter... Speciyal Mode*/
		checkTagEvent();
	}
	
	/** Check Tag Event */
	private void checkTagEvent(){
		// While seeking, the current event is cleared so the event at the landing spot can fire
		// again.
		if(mVorbisPlayer.isSeeking()){
			if(mCurTagEventType.length() > 0)
				mCurTagEventType = "";
			return;
		}
		
		if(mTagEventList == null)
			return;
		
		for(int i = 0;i < mTagEventList.size();i++){
			TagEventData data = mTagEventList.get(i); 
			String type = data.getEventType();
			
			// An event fires only while the position is within 200 ms after its time; e.g. an
			// event at 5000 fires for positions 5000 to 5199. Progress ticks must come more often
			// than that or the event can be skipped.
			if(data.getEventTime() <= mCurPosition && (data.getEventTime() + 200) > mCurPosition){
				// The same event is not sent twice while several ticks fall inside its 200 ms
				// window.
				if(mCurTagEventType.equalsIgnoreCase(type) && mCurTagEventIndex == i){
					break;
				}
				mCurTagEventIndex = data.getEventIndex();
				mCurTagEventType = type;
				mNextTagEventIndex = i + 1;
				mHandler.sendMessage(mHandler.obtainMessage(4,data.checkEventType(),data.getEventTime()));
				break;
			}
		}
	}
	
	/** Execuet TagEvent */
	private void executeTagEvent(TagEventData.TAG_EVENT_TYPE_ENUM type, int time){
		switch(type){
		case TAG_EVENT_J1:
		{
			// J1 mutes the stream, then the pause/resume pair lets playerTagResume jump straight
			// to the following J2, where the volume is restored.
			setMuteVolume(true);
			playerPause();
			playerResume();
			break;
		}
		case TAG_EVENT_J2:
		{
			setMuteVolume(false);
			break;
		}
		default:
		{
			break;
		}
		}
	}
	
	private void setMuteVolume(boolean isMute){
		AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		if(isMute){
			// The user's volume is saved before muting so J2 can restore it; a saved 0 leaves the
			// stream muted.
			mUserVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
			am.setStreamVolume(AudioManager.STREAM_MUSIC,  0, 0);
		}else{
			if(mUserVolume > 0){
				am.setStreamVolume(AudioManager.STREAM_MUSIC,  mUserVolume, 0);
			}
		}
	}
	
	/**
	 * startStudy
	 */
	private void startStudy(){

		// An uninitialized state means the audio output is not ready yet, so the start is retried
		// every 100 ms until it is.
		if (mVorbisPlayer.getState() == AudioTrack.STATE_UNINITIALIZED){
			Log.e("", "startStudy Retry cuz AudioTrack Uninitialized !!");
				mHandler.sendMessageDelayed(mHandler.obtainMessage(3,2000,0), 100);
			return;
		}
		
		// A negative duration means the file was not opened properly, so the whole player is
		// rebuilt.
		if (mVorbisPlayer.getDuration() < 0){
			setPlayer(mPath, mTagPath, alramHandler);
			return;
		}
		
		btnPlay.setEnabled(true);
		
		mProgress.setProgress(0);
		mCurPosition = 0;
		mProgress.setProgress(0);
		mProgress.setMax(mVorbisPlayer.getDuration());
		
		curPlayTime.setText(CommonUtil.convMsecToMinSec(mCurPosition));
		totalPlayTime.setText(CommonUtil.convMsecToMinSec(mVorbisPlayer.getDuration()));
		
		playerResume();
	}
	
	private void startReStudy(){

		if (mVorbisPlayer.getState() == AudioTrack.STATE_UNINITIALIZED){
			Log.e("", "startStudy Retry cuz AudioTrack Uninitialized !!");
				mHandler.sendMessageDelayed(mHandler.obtainMessage(3,2000,0), 100);
			return;
		}
		
		if (mVorbisPlayer.getDuration() < 0){
			setPlayer(mPath, mTagPath, alramHandler);
			return;
		}
		
		mProgress.setProgress(0);
		mCurPosition = 0;
		mProgress.setProgress(0);
		mProgress.setMax(mVorbisPlayer.getDuration());
		
		curPlayTime.setText(CommonUtil.convMsecToMinSec(mCurPosition));
		totalPlayTime.setText(CommonUtil.convMsecToMinSec(mVorbisPlayer.getDuration()));
		
		playerResume();
	}
	
	public void playerPause(){
		mVorbisPlayer.pause();
		playerPauseAndStop();
		Calendar c = Calendar.getInstance();
		// Each play-to-pause span is added to timeList; startTime is reset to 0 so a second pause
		// adds nothing.
		if(startTime != 0){
			endTime = c.getTimeInMillis(); 
			timeList.add(endTime - startTime);
			startTime = 0;
		}
	}
	
	public boolean isPlaying(){
		if(mVorbisPlayer != null){
			return mVorbisPlayer.isPlaying();
		}else{			
			return false;
		}
	}
	
	public void playerResume(){
		playerTagResume();
		btnPlay.setImageDrawable(mContext.getResources().getDrawable(R.drawable.selector_pause_btn_bg));
		mProgress.setThumb(mContext.getResources().getDrawable(R.drawable.btn_setting_controller_n));
		
		btnPlay.setEnabled(true);
		btnSeekBack.setEnabled(true);
		btnSeekForword.setEnabled(true);
		btnSeekTBack.setEnabled(true);
		btnSeekTForword.setEnabled(true);
		mVorbisPlayer.play();	
		
		Calendar c = Calendar.getInstance();
		startTime = c.getTimeInMillis();
	}
	
	private void playerComplete(){
		mVorbisPlayer.stop();
		
		playerPauseAndStop();
		
		mVorbisPlayer.release();
		mVorbisPlayer = null;
		
		mCurPosition = 0;
		
		startTime = 0;
	}
	
	private void playerTagResume(){
		/** TagConverter《Special Mode */
		if(mCurTagEventType.length() <= 0)
			return;
		
		if(mCurTagEventType.equalsIgnoreCase("J1")){
			String nextTage =  mCurTagEventType.substring(0,mCurTagEventType.length()-1) + "2";
			
			// mNextTagEventIndex is the list index right after the current J1, so the matching J2
			// is expected to follow it directly.
			TagEventData tageData = mNextTagEventIndex < mTagEventList.size() ? mTagEventList.get(mNextTagEventIndex) : null;
			
			if(tageData != null && tageData.getEventType().equalsIgnoreCase(nextTage)){
				mCurPosition =  tageData.getEventTime();
				// seekTo takes seconds; e.g. a J2 at 12500 ms seeks to 12.5.
				mVorbisPlayer.seekTo(mCurPosition/(double)1000);
			}
		}
		/** TagConverter》Special Mode */
	}
	
	private void playerPauseAndStop(){
		// Removing the what-0 messages drops any queued progress ticks and end-of-track notice
		// from the stopped playback.
		mHandler.removeMessages(0);
		btnPlay.setImageDrawable(mContext.getResources().getDrawable(R.drawable.selector_play_btn_bg));	
		
		btnSeekBack.setEnabled(false);
		btnSeekForword.setEnabled(false);
		btnSeekTBack.setEnabled(false);
		btnSeekTForword.setEnabled(false);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.audio_study_play_btn:
				
				if (mVorbisPlayer != null){

					// After the track has ended, the play button rebuilds the player and starts
					// over instead of resuming.
					if(playEnd == true){
						playEnd = false;
						setReplay();
					}
					else{
						if(mVorbisPlayer.isPlaying()){
							playerPause();
						}else{
							playerResume();
						}
					}
				}
				else{
					if(playEnd == true){						
						playEnd = false;
						setReplay();
					}
				}
				
				break;
			case R.id.audio_study_seek_fast_back_btn:
				
				// The button stays disabled until the background seek finishes, so repeated taps
				// cannot pile up seeks.
				btnSeekTBack.setEnabled(false);
				enableTBackBtn();				
				
				break;
				
			case R.id.audio_study_seek_fast_fwd_btn:
				
				btnSeekTForword.setEnabled(false);
				enableTForwordBtn();

				break;
				
			default:
				break;
		}
	}
	
	/**
	 * Returns the time of the first tag after currentPos, or -1 if there is none; the list is
	 * assumed to be sorted by time.
	 */
	private int moveFastForwordTagPos(int currentPos){
		
		if(mTagEventList == null)
			return -1;
		
		if(mTagEventList.size() > 0){
			for(int i = 0;i < mTagEventList.size();i++){
				
				TagEventData data = mTagEventList.get(i);
				
				if(data.getEventTime() > currentPos){
					return data.getEventTime();
				}
			}
		}
		
		return -1;
	}
	
	
	/**
	 * Returns the time of the last tag before currentPos, or -1 if there is none.
	 */
	private int moveFastBackTagPos(int currentPos){
		if(mTagEventList == null)
			return -1;
		
		if(mTagEventList.size() > 0){
			for(int i = mTagEventList.size() - 1;i >= 0;i--){
				
				TagEventData data = mTagEventList.get(i);
				
				if(data.getEventTime() < currentPos){
					return data.getEventTime();
				}
			}
		}
		
		return -1;
	}
	
	private void enableTBackBtn(){
		new AsyncTask<Void, Void, Void>() {
  
          @Override
          protected Void doInBackground(Void... params) {          	
        	  int tagPos = moveFastBackTagPos(mVorbisPlayer.getCurrentPosition());
        	  if(tagPos == -1){
        		  mVorbisPlayer.seekTo(0);
        	  }else{
        		  // The seek lands 3 s before the previous tag; e.g. a tag at 12500 ms gives 12 -
        		  // 3 = 9 s. Tags under 3000 ms go to 0 so the target is never negative.
        		  if(tagPos < 3000){
            		  mVorbisPlayer.seekTo(0);
            	  }else{
            		  mVorbisPlayer.seekTo((tagPos/1000) - 3);
            	  }
        	  }
        	  
			try { 
				// The pause gives the seek time to settle before the button is enabled again.
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
              
              return null;
          }
          
          
          @Override
          protected void onPostExecute(Void result) {
        	  super.onPostExecute(result);
        	  btnSeekTBack.setEnabled(true);
          }
        }.execute();		
	}
	
	private void enableTForwordBtn(){
		new AsyncTask<Void, Void, Void>() {
 
          @Override
          protected Void doInBackground(Void... params) {
        	  if(mVorbisPlayer == null)
        		  return null;
        	  
        	  int tagPos = moveFastForwordTagPos(mVorbisPlayer.getCurrentPosition());
        	  if(tagPos == -1){
        		  // With no later tag, the seek goes to the end of the track.
        		  mVorbisPlayer.seekTo(mVorbisPlayer.getDuration()/1000);
        	  }else{
        		  mVorbisPlayer.seekTo((tagPos/1000));
        	  }
              
			try { 
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
              
              return null;
          }
           
          @Override
          protected void onPostExecute(Void result) {
        	  super.onPostExecute(result);
        	  btnSeekTForword.setEnabled(true);
          }
        }.execute();			
	}
	
	
	public int getDuration(){
		return mVorbisPlayer.getDuration();
	}
	
	public void clearTime(){
		timeList.clear();
	}
	
	/**
	 * The sum is built in an int, so the total is limited to the int range of milliseconds.
	 */
	public long getPlayTime(){
		int playTime = 0;
		for(long ve : timeList){
			playTime += ve;
		}
		return playTime;
	}
	
	public void preesPlayBtn(){
		if (mVorbisPlayer != null){
			if(playEnd == true){						
				setReplay();
			}
			else{
				if(mVorbisPlayer.isPlaying()){
					playerPause();
				}else{
					playerResume();
				}
			}
		}
		else{
			if(playEnd == true){						
				setReplay();
			}
		}
	}
	
	/**
	 * @param keyCode 
	 */
	public void downSeekBtn(int keyCode){
		
		// Key seeks are ignored while the player is busy with another operation or is already
		// seeking.
		if (mVorbisPlayer == null || mVorbisPlayer.singleProcessChecker())
			return;
		
		if(mVorbisPlayer.isSeeking()){
			return;
		}
		
		boolean isSeek = false;
		int type = 0;
		if(btnSeekBack.isEnabled() && keyCode == KeyEvent.KEYCODE_MEDIA_REWIND){
			btnSeekBack.setPressed(true);
			btnSeekBack.playSoundEffect(SoundEffectConstants.CLICK);
			isSeek = true;
			type =  0;
		}else if(btnSeekForword.isEnabled() && keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD){ 
			btnSeekForword.setPressed(true);
			btnSeekForword.playSoundEffect(SoundEffectConstants.CLICK);
			isSeek = true;
			type =  1;
		}
		
		if(isSeek){
			// Key down starts the seek (0 back, 1 forward); upSeekBtn then carries it out.
			mVorbisPlayer.playerSeekPrecede(type);
		}	
	}
	
	/**
	 * @param keyCode
	 */
	public void upSeekBtn(int keyCode){
		boolean isSeek = false;
		int type = 0;
		
		// The pressed look is cleared even when the button is disabled, but the seek runs only if
		// it is enabled.
		if(keyCode == KeyEvent.KEYCODE_MEDIA_REWIND){
			btnSeekBack.setPressed(false);
			if(btnSeekBack.isEnabled()){
				isSeek = true;
				type =  0;
			}
		}else if(keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD){
			btnSeekForword.setPressed(false);
			if (btnSeekForword.isEnabled()){
				isSeek = true;
				type =  1;
			}
		}
		
		if(isSeek){
			mVorbisPlayer.playerSeekExcute(type);
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			if(view.getId() == R.id.audio_study_seek_fast_back_btn ){
				
			}
			else if(view.getId() == R.id.audio_study_seek_fast_fwd_btn ){
				// Consuming ACTION_DOWN on the fast-forward button makes the ACTION_UP below reach
				// this listener.
				return true;
			}
			break;
			
		case MotionEvent.ACTION_UP:
			if(view.getId() == R.id.audio_study_seek_fast_back_btn ){
				
				
			}
			else if(view.getId() == R.id.audio_study_seek_fast_fwd_btn ){
				btnSeekTForword.setEnabled(false);
				enableTForwordBtn();
			}
			break;
			
		default:
			break;			
		}
		return false;
	}

	@Override
	public void OnSeekCompleteEvent(int mPreTime, int mChangeTime) {
		TagEventData tageData = getTagType(mPreTime);
		if(tageData == null){
			return;
		}
		String type = tageData.getEventType();
		if(!type.equals("J1"))
			return;
		
			mCurTagEventType = tageData.getEventType();
			mCurTagEventIndex = getTagIndex(mPreTime);
			mNextTagEventIndex = mCurTagEventIndex + 1;
			
			mHandler.sendMessageDelayed(mHandler.obtainMessage(4,
					tageData.checkEventType(),tageData.getEventTime()),100);
	}
	
	/**
	 * @param preIndex
	 * @return
	 */
	private TagEventData getTagType(int preIndex){
		if(mTagEventList == null)
			return null;
		
		for(int i = 0; i < mTagEventList.size();i++){
			if(mTagEventList.get(i).getEventTime() > preIndex){
				
				if(i == 0)
					return null;
				
				return mTagEventList.get(i - 1);
			}
		}
		
		return null;
	}
	
	/**
	 * Gives the list index of the tag returned by getTagType, or 0 where that returns null.
	 */
	private int getTagIndex(int preIndex){
		if(mTagEventList == null)
			return 0;
		
		for(int i = 0; i < mTagEventList.size();i++){
			if(mTagEventList.get(i).getEventTime() > preIndex){
				
				if(i == 0)
					return 0;
				
				return i - 1;
			}
		}
		
		return  0;
	}
}
