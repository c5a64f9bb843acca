/*
 * Plays the movie review step of a study: on entry the study status is set to "S61", a
 * CustomVideoPlayer is built for StudyData's movie file, and a call-state listener is registered.
 * The player reports through mHandler. Code 6001 opens a retry/ok box whose dismissal goes back to
 * the player, code 6002 moves on, and media errors open a box whose dismissal also moves on.
 * Moving on starts StudyOutcomeActivity, sets status "S62" and finishes. Leaving the screen by
 * onPause or an incoming ringing call finishes it as well, relaunching
 * MovieReviewTitlePaperActivity with its guide muted when mIsReStart is set. Media play/pause keys
 * toggle playback on key up.
 */
package com.zalravan.hssb.student.standard.ui;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.custom.CustomVideoPlayer;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.ui.base.BaseDialog;
import com.zalravan.hssb.student.standard.ui.base.BaseStudyActivity;
import com.zalravan.hssb.student.standard.ui.control.StepStatusBar;
import com.zalravan.hssb.student.standard.ui.popup.MessageBox;
import com.zalravan.hssb.student.standard.util.Log;
import com.zalravan.hssb.student.standard.util.StudyDataUtil;

/**
 * description		: The 6th study status : Movie Review
 *
 */
public class MovieReviewActivity extends BaseStudyActivity implements BaseDialog.OnDialogDismissListener
{
	private StepStatusBar mStepStatusBar			= null;
	
	private PhoneStateCheckListener phoneCheckListener	= null;	// finishes the activity when a call comes in
	
	/*****************************************************************************************
	 * onCreate
	 *****************************************************************************************/
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setContentView( R.layout.movie_review_main );
		
		// The status is recorded before any layout work; goNextStatus later overwrites it with
		// "S62".
		StudyDataUtil.setCurrentStudyStatus( this, "S61" );
		
		// Must run before initLayout and startMovieReview, which read mProductName and mMovieFile
		// from it.
		mStudyData	= StudyData.getInstance();
		
		initLayout();
		startMovieReview();
		
                TelephonyManager manager	= (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
		phoneCheckListener			= new PhoneStateCheckListener( this );
		
		// Registered here and unregistered in onDestroy with LISTEN_NONE, so the listener lives as
		// long as this activity.
		manager.listen( phoneCheckListener, PhoneStateListener.LISTEN_CALL_STATE );
	}
	
	private void initLayout()
	{
		mStepStatusBar = (StepStatusBar)findViewById( R.id.setp_statusbar );
        mStepStatusBar.setHighlights( StepStatusBar.STATUS_MOVIE_REVIEW );
		
		setTitlebarCategory(getString(R.string.string_titlebar_category_study));	// study
		setTitlebarText( mStudyData.mProductName );
		showTitlebarSettingMenu( MovieReviewActivity.this );
		
		setPreferencesCallback();
	}
	
	/**
	 * Reacts only to RINGING; it reads the outer activity's isFinishing, mIsReStart and mContext
	 * directly.
	 */
	public class PhoneStateCheckListener extends PhoneStateListener
	{
		MovieReviewActivity mainActivity = null;
		
		PhoneStateCheckListener( MovieReviewActivity activity )
		{
			mainActivity = activity;
		}
		
		@Override
		public void onCallStateChanged( int state, String incomingNumber )
		{
			switch( state )
			{
				case TelephonyManager.CALL_STATE_OFFHOOK:
				{
					break;
				}
				case TelephonyManager.CALL_STATE_RINGING:
				{
					// The isFinishing guard keeps a ring after the activity is already closing
					// from starting the title paper a second time.
					if( !isFinishing() )
					{
						if( mIsReStart )
						{
							Intent intent = new Intent( mContext, MovieReviewTitlePaperActivity.class );
							intent.putExtra( "MuteGuideMessage", true );
							
							startActivity( intent );
						}
						
						setFinish();
						finish();
					}
					
					break;
				}
			}
		}
	}
	
	@Override
	protected void onPause()
	{
		// Any pause that is not part of finishing ends the step. The guard matters because
		// goNextStatus calls finish(), which leads to onPause, and that path must not relaunch the
		// title paper.
		if( !isFinishing() )
		{
			if( mIsReStart )
			{
				Intent intent = new Intent( this, MovieReviewTitlePaperActivity.class );
				intent.putExtra( "MuteGuideMessage", true );
				
				startActivity( intent );
			}
			
			setFinish();
			finish();
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		if( phoneCheckListener != null )
		{
			TelephonyManager manager	= (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
			manager.listen( phoneCheckListener, PhoneStateListener.LISTEN_NONE );
			phoneCheckListener			= null;
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		// Raw key codes are mapped through the base class before the media keys are matched.
		keyCode = getCorrectKeyCode( keyCode );
		switch( keyCode )
		{
			case KeyEvent.KEYCODE_MEDIA_PLAY:
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
			{
				if( mVideoPlayer != null && mVideoPlayer.isPrepared() )
				{	
					// Key down only marks the button as pressed; the play/pause toggle happens on
					// key up. Returning false leaves the event unconsumed.
					mVideoPlayer.setPlayPressed( true );
				}
				return false;
			}
			default:
			{
				break;
			}
		}

 		return super.onKeyDown( keyCode, event );
	}
	
	@Override
	public boolean onKeyUp( int keyCode, KeyEvent event )
	{
		keyCode = getCorrectKeyCode( keyCode );
		switch( keyCode )
		{
			case KeyEvent.KEYCODE_MEDIA_PLAY:
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
			{
				if( mVideoPlayer != null && mVideoPlayer.isPrepared() )
				{	
					mVideoPlayer.setPlayPressed( false );
					
					// The action depends on the player's state at release: a playing video pauses,
					// anything else starts.
					if( mVideoPlayer.isPlaying() )
					{
						mVideoPlayer.pauseBtn();
					}
					else
					{
						mVideoPlayer.startBtn();
					}
				}
				return false;
			}
			default:
			{
				break;
			}
		}

		return super.onKeyUp( keyCode, event );
	}
	
	private void setVideoPlayer()
	{ 
		String path = mStudyData.mMovieFile;
		Log.i( "", "MovieReview path => " + path );

		// The player receives mHandler, which is how its control and error messages reach this
		// activity.
		mVideoPlayer = new CustomVideoPlayer( MovieReviewActivity.this, mHandler, path, true, false, true, true );
		
		((LinearLayout)findViewById( R.id.movie_review_layout )).addView( mVideoPlayer );
	}
	
	private void startMovieReview()
	{
		setVideoPlayer();
		
		findViewById( R.id.movie_review_layout ).setVisibility( View.VISIBLE );
	}
	
	private void endMovieReview()
	{
		goNextStatus();
	}

	private void goNextStatus()
	{
		// Go to Study Outcome
		Intent intent = new Intent( MovieReviewActivity.this,  StudyOutcomeActivity.class );
		startActivity( intent );

		// Marks the step as done after launching the outcome screen and before this activity
		// finishes.
		StudyDataUtil.setCurrentStudyStatus( this, "S62" );

		finish();
	}
	
	private void showMovieReviewConfirmDialog()
	{
		if( mContext == null )
		{
			return;
		}
		
		mMsgBox = new MessageBox( MovieReviewActivity.this, 0, R.string.string_msg_movie_review_confirm );

		mMsgBox.setConfirmText( R.string.string_common_retry );
		mMsgBox.setCancelText( R.string.string_common_ok );
		// Dismissal goes to the player's own listener, so the retry/ok choice is handled by the
		// player, not by onDialogDismiss here.
		mMsgBox.setOnDialogDismissListener( mVideoPlayer.mDialogDismissListener );

		mMsgBox.show();
	}
	
	private void showwMovieReviewNetworkErrorDialog( int what, int extra )
	{
		if( mContext == null )
		{
			return;
		}
		
		String msg = getString( R.string.string_msg_network_error_video_end );
		
		// The extra code is matched against MediaPlayer error constants; unmatched values are
		// appended as a number. With what 1 and extra MEDIA_ERROR_IO the text becomes "[ 1 ]
		// <message>\nMEDIA_ERROR_IO".
		if( extra == MediaPlayer.MEDIA_ERROR_IO )
		{
			msg += "\nMEDIA_ERROR_IO";
		}
		else if( extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT )
		{
			msg += "\nMEDIA_ERROR_TIMED_OUT";
		}
		else if( extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED )
		{
			msg += "\nMEDIA_ERROR_UNSUPPORTED";
		}
		else if( extra == MediaPlayer.MEDIA_ERROR_MALFORMED )
		{
			msg += "\nMEDIA_ERROR_MALFORMED";
		}
		else
		{
			msg += "\n" + extra;
		}
		
		msg = String.format( "[ %d ] %s", what, msg );
		
		mMsgBox = new MessageBox( MovieReviewActivity.this, 0, msg );

		mMsgBox.setConfirmText( R.string.string_common_confirm );
		// Dismissing the error box ends the review and advances to the outcome screen.
		mMsgBox.setOnDialogDismissListener( this );
		mMsgBox.show();
	}
	
	private Handler mHandler = new Handler()
	{
		public void handleMessage( Message msg ) 
		{
			// Messages that arrive after mContext is cleared are dropped.
			if( mContext == null )
			{
				return;
			}

			final int what	= msg.what;
			final int arg1	= msg.arg1;
			final int arg2	= msg.arg2;

			switch( what )
			{
				// For code 8, arg1 chooses the action: 6001 asks the user, 6002 ends the step, and
				// any other value is ignored.
				case 8:			// media player control
				{
					if( arg1 == 6001 )
					{
						showMovieReviewConfirmDialog();
					}
					else if( arg1 == 6002 )
					{
						endMovieReview();
					}
					break;
				}
				case 10:		// media player error
				{
					showwMovieReviewNetworkErrorDialog( arg1, arg2 );
					break;
				}
				default:
				{
					super.handleMessage( msg );
					break;
				}
			}
		};
	};

	@Override
	public void onDialogDismiss( int dialogResult , int id )
	{
		// Only the media-error box registers this activity as its listener, so any dismissal here
		// advances to the next status.
		endMovieReview();
	}
}
