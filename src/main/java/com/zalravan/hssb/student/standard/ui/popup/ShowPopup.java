/*
 * Builds and shows the study screens' full-screen tutorial dialogs and the activity popups for
 * writing, recording, listening and textbook play, all through the one instance returned by
 * getInstance. Each tutorial method builds its own immersive dialog, while the activity popups
 * start from getDialog and fill the popup_learning layout with different animations and buttons. A
 * static flag is set when an activity popup is shown and cleared when it is confirmed or
 * dismissed, so isPopupLayer can report whether one is up. The recording popup starts a poller
 * thread that posts to mHandler every 200 ms, and the handler swaps the microphone image by the
 * current record volume until the popup stops the thread. A callback registered with
 * setCallBackListener is told when the writing, recording or textbook popup is confirmed.
 */
package com.zalravan.hssb.student.standard.ui.popup;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.ui.SmartStudyActivity;
import com.zalravan.hssb.student.standard.util.CommonUtil;

import kr.pe.burt.android.lib.faimageview.FAImageView;

/**
 * @file ShowPopup.java
 * @brief 학습관련 팝업 클래스
 */
public class ShowPopup {

  /**
   * Created lazily by getInstance and never cleared in this class, so every field below carries
   * over from one popup to the next.
   */
  private static ShowPopup mInstance = null;
  private static final String _TAG = "ShowPopup";
  /**
   * Static, so there is one popup-showing state for the whole process; isPopupLayer reads it and
   * the popups set or clear it.
   */
  private static boolean isPopupFlag = false;
  /**
   * Set true by an OK click just before the dialog is dismissed, so the dismiss listener can tell
   * that the click handler already did the cleanup and skip it. Each popup with an OK button
   * resets it to false when built.
   */
  private boolean mIsClick = false;
  /**
   * Animated view of the most recently built writing, listening or textbook popup; the recording
   * popup reads it but never replaces it.
   */
  private FAImageView faIvLearningComplete;
  private ImageView ivLearningRecord;
  private Context mContext;

  /**
   * Current volume poller. It is volatile because the poller thread reads it on every loop to
   * decide whether to keep running, while the UI thread replaces or clears it.
   */
  private volatile Thread mLeaningRecordThread = null;
  private SmartStudyActivity.SmartFuncImpl mStudyCallBack;
  /**
   * Bound to the looper of the thread that created the instance; the poller posts what=1 with
   * arg1=4007 to it.
   */
  private Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // mContext is only set by the recording popup, so messages that arrive before any recording
      // popup has been built are dropped.
      if (mContext == null) {
        return;
      }

      switch (msg.what) {
        case 1:
          int what = msg.arg1;
          // Updates only while a poller is registered, so a message still queued after
          // stopLeaningRecordThread cleared the field leaves the image alone.
          if (what == 4007 && mLeaningRecordThread != null) {
            int lastLevel = ServiceCommon.RECORD_VOLUME;
            Log.i("", "MSG_WHAT_RECORDER lastLevel = " + lastLevel);
            // Picks one of four images by the volume band. For example, 35 falls in 21..50 and
            // shows the second image, and 90 shows the fourth. A level of 0 or below matches no
            // band and leaves the current image unchanged.
            if (lastLevel > 0 && lastLevel <= 20) {
              ivLearningRecord.setImageDrawable(mContext.getResources()
                  .getDrawable(R.drawable.seq_learning_activity_record_01));
            } else if (lastLevel > 20 && lastLevel <= 50) {
              ivLearningRecord.setImageDrawable(mContext.getResources()
                  .getDrawable(R.drawable.seq_learning_activity_record_02));
            } else if (lastLevel > 50 && lastLevel <= 80) {
              ivLearningRecord.setImageDrawable(mContext.getResources()
                  .getDrawable(R.drawable.seq_learning_activity_record_03));
            } else if (lastLevel > 80) {
              ivLearningRecord.setImageDrawable(mContext.getResources()
                  .getDrawable(R.drawable.seq_learning_activity_record_04));
            }
          }
          break;

        default:
          super.handleMessage(msg);
          break;
      }
    }
  };

  /**
   * Synchronized so that two threads calling at once cannot each create their own instance.
   */
  public static synchronized ShowPopup getInstance() {
    if (mInstance == null) {
      mInstance = new ShowPopup();
    }
    return mInstance;
  }

  public boolean isPopupLayer() {
    return isPopupFlag;
  }

  public void setPopupStatus(boolean flag) {
    isPopupFlag = flag;
  }

  /**
   * @fn Dialog ShowMainTutorial(Context context)
   * @brief 메인화면 튜토로얼 설정
   * @param context context
   * @return Dialog
   */
  public Dialog ShowMainTutorial(final Context context) {
    // The no-title feature must be requested before setContentView, because a window rejects
    // feature requests once its content is set.
    final Dialog dialog = new Dialog(context);
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    View decorView = dialog.getWindow().getDecorView();
    // Hides the navigation bar; with the sticky immersive flag, a swipe shows the bars only for a
    // moment before they hide again.
    int uiOption = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    decorView.setSystemUiVisibility(uiOption);
    // From Android P on, lets the window extend into the display cutout along the short edges so
    // the tutorial image also covers that area.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
      lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      dialog.getWindow().setAttributes(lp);
    }

    // One-element array so the anonymous touch listener can flip the page state; false means the
    // first page is showing.
    final boolean[] m_bIsChange = {false};

    dialog.setContentView(R.layout.popup_tutorial_main);

    Button btnGoHome = (Button) dialog.findViewById(R.id.btn_go_home);
    btnGoHome.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.dismiss();
      }
    });

    final ImageView iv01 = (ImageView) dialog.findViewById(R.id.iv_indicator01);
    final ImageView iv02 = (ImageView) dialog.findViewById(R.id.iv_indicator02);

    final ImageView m_ivBg = (ImageView) dialog.findViewById(R.id.iv_tutorial_home);
    // Each finger lift toggles between the two tutorial pages and swaps which indicator is lit.
    // Returning true consumes every event, including ACTION_DOWN, which is what lets the later
    // ACTION_UP reach this listener.
    m_ivBg.setOnTouchListener(new ImageView.OnTouchListener() {
      @Override
      public boolean onTouch(final View v, final MotionEvent event) {
        Log.e(_TAG, "touch2");

        if (event.getAction() == MotionEvent.ACTION_UP) {
          if (m_bIsChange[0] == false) {
            m_ivBg.setImageDrawable(context.getResources().getDrawable(R.drawable.img_main_tutorial_02));
            iv01.setBackgroundResource(R.drawable.img_tutorial_navi_off);
            iv02.setBackgroundResource(R.drawable.img_tutorial_navi_on);

            m_bIsChange[0] = true;
          } else {
            m_ivBg.setImageDrawable(context.getResources().getDrawable(R.drawable.img_main_tutorial_01));
            iv01.setBackgroundResource(R.drawable.img_tutorial_navi_on);
            iv02.setBackgroundResource(R.drawable.img_tutorial_navi_off);

            m_bIsChange[0] = false;
          }
        }

        return true;
      }
    });
    // The match-parent size is applied after show(), once the window exists, and the backdrop is
    // black at alpha 0x70 of 0xFF. Any exception is printed, and the dialog is returned either
    // way.
    try {
      WindowManager.LayoutParams params = new WindowManager.LayoutParams();
      params.copyFrom(dialog.getWindow().getAttributes());
      params.width = WindowManager.LayoutParams.MATCH_PARENT;
      params.height = WindowManager.LayoutParams.MATCH_PARENT;
      dialog.show();
      dialog.getWindow().setAttributes(params);
      ColorDrawable colorDrawable = new ColorDrawable(0x70000000);
      dialog.getWindow().setBackgroundDrawable(colorDrawable);

      //폰트 사이즈 설정
      CommonUtil.setSizeLayout(context, dialog.getWindow().getDecorView());
    } catch (Exception e) {
      e.printStackTrace();
    }

    return dialog;
  }

  /**
   * @fn Dialog ShowLearningTutorialForPageStudy(Context context)
   * @brief 페이지 학습용 튜토리얼 설정
   * @param context context
   * @return Dialog
   */
  public Dialog ShowLearningTutorialForPageStudy(final Context context) {
    // Same flow as the main tutorial, but the two pages are the page-study thumbnails, and the
    // first one is set before any touch.
    final Dialog dialog = new Dialog(context);
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    View decorView = dialog.getWindow().getDecorView();
    int uiOption = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    decorView.setSystemUiVisibility(uiOption);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
      lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      dialog.getWindow().setAttributes(lp);
    }

    // False means the first thumbnail is showing; each finger lift flips it.
    final boolean[] m_bIsChange = {false};

    dialog.setContentView(R.layout.popup_tutorial_main);

    Button btnGoHome = (Button) dialog.findViewById(R.id.btn_go_home);
    btnGoHome.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.dismiss();
      }
    });

    final ImageView iv01 = (ImageView) dialog.findViewById(R.id.iv_indicator01);
    final ImageView iv02 = (ImageView) dialog.findViewById(R.id.iv_indicator02);

    final ImageView m_ivBg = (ImageView) dialog.findViewById(R.id.iv_tutorial_home);
    m_ivBg.setImageDrawable(context.getResources().getDrawable(R.drawable.img_tutorial_thumb_01));
    m_ivBg.setOnTouchListener(new ImageView.OnTouchListener() {
      @Override
      public boolean onTouch(final View v, final MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
          if (m_bIsChange[0] == false) {
            m_ivBg.setImageDrawable(context.getResources().getDrawable(R.drawable.img_tutorial_thumb_02));
            iv01.setBackgroundResource(R.drawable.img_tutorial_navi_off);
            iv02.setBackgroundResource(R.drawable.img_tutorial_navi_on);

            m_bIsChange[0] = true;
          } else {
            m_ivBg.setImageDrawable(context.getResources().getDrawable(R.drawable.img_tutorial_thumb_01));
            iv01.setBackgroundResource(R.drawable.img_tutorial_navi_on);
            iv02.setBackgroundResource(R.drawable.img_tutorial_navi_off);

            m_bIsChange[0] = false;
          }
        }

        return true;
      }
    });
    try {
      WindowManager.LayoutParams params = new WindowManager.LayoutParams();
      params.copyFrom(dialog.getWindow().getAttributes());
      params.width = WindowManager.LayoutParams.MATCH_PARENT;
      params.height = WindowManager.LayoutParams.MATCH_PARENT;
      dialog.show();
      dialog.getWindow().setAttributes(params);
      ColorDrawable colorDrawable = new ColorDrawable(0x70000000);
      dialog.getWindow().setBackgroundDrawable(colorDrawable);

      //폰트 사이즈 설정
      CommonUtil.setSizeLayout(context, dialog.getWindow().getDecorView());
    } catch (Exception e) {
      e.printStackTrace();
    }
    return dialog;
  }

  /**
   * @fn Dialog ShowLearningTutorial(Context context)
   * @brief 듣기/쓰기 학습용 튜토리얼 설정
   * @param context context
   * @return Dialog
   */
  public Dialog ShowLearningTutorial(final Context context) {
    // Single-page variant: both indicators are hidden and no touch handler is installed, so only
    // the home button closes it.
    final Dialog dialog = new Dialog(context);
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    View decorView = dialog.getWindow().getDecorView();
    int uiOption = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    decorView.setSystemUiVisibility(uiOption);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
      lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      dialog.getWindow().setAttributes(lp);
    }

    dialog.setContentView(R.layout.popup_tutorial_main);

    Button btnGoHome = (Button) dialog.findViewById(R.id.btn_go_home);
    btnGoHome.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.dismiss();
      }
    });

    ImageView iv01 = (ImageView) dialog.findViewById(R.id.iv_indicator01);
    ImageView iv02 = (ImageView) dialog.findViewById(R.id.iv_indicator02);

    // INVISIBLE rather than GONE keeps the indicators' space, so the layout does not shift.
    iv01.setVisibility(View.INVISIBLE);
    iv02.setVisibility(View.INVISIBLE);

    final ImageView m_ivBg = (ImageView) dialog.findViewById(R.id.iv_tutorial_home);
    m_ivBg.setImageDrawable(context.getResources().getDrawable(R.drawable.img_tutorial_03));
    try {
      WindowManager.LayoutParams params = new WindowManager.LayoutParams();
      params.copyFrom(dialog.getWindow().getAttributes());
      params.width = WindowManager.LayoutParams.MATCH_PARENT;
      params.height = WindowManager.LayoutParams.MATCH_PARENT;
      dialog.show();
      dialog.getWindow().setAttributes(params);
      ColorDrawable colorDrawable = new ColorDrawable(0x70000000);
      dialog.getWindow().setBackgroundDrawable(colorDrawable);

      //폰트 사이즈 설정
      CommonUtil.setSizeLayout(context, dialog.getWindow().getDecorView());
    } catch (Exception e) {
      e.printStackTrace();
    }

    return dialog;
  }

  /**
   * Writing popup: loops a 12-frame animation at 90 ms per frame. OK stops the animation, clears
   * the popup flag, dismisses the dialog and then calls onWriteEnd.
   */
  public Dialog ShowLeaningOk(final Context context, final String text) {
    final Dialog dialog = getDialog(context);
    dialog.setContentView(R.layout.popup_learning);

    //폰트 사이즈 설정
    CommonUtil.setGlobalFont(context, dialog.getWindow().getDecorView());
    CommonUtil.setSizeLayout(context, dialog.getWindow().getDecorView());

    faIvLearningComplete = (FAImageView) dialog.findViewById(R.id.iv_popup_animation);
    faIvLearningComplete.setInterval(90);
    faIvLearningComplete.setLoop(true);

    faIvLearningComplete.addImageFrame(R.drawable.seq_learning_write_01);
    faIvLearningComplete.addImageFrame(R.drawable.seq_learning_write_02);
    faIvLearningComplete.addImageFrame(R.drawable.seq_learning_write_03);
    faIvLearningComplete.addImageFrame(R.drawable.seq_learning_write_04);
    faIvLearningComplete.addImageFrame(R.drawable.seq_learning_write_05);
    faIvLearningComplete.addImageFrame(R.drawable.seq_learning_write_06);
    faIvLearningComplete.addImageFrame(R.drawable.seq_learning_write_07);
    faIvLearningComplete.addImageFrame(R.drawable.seq_learning_write_08);
    faIvLearningComplete.addImageFrame(R.drawable.seq_learning_write_09);
    faIvLearningComplete.addImageFrame(R.drawable.seq_learning_write_10);
    faIvLearningComplete.addImageFrame(R.drawable.seq_learning_write_11);
    faIvLearningComplete.addImageFrame(R.drawable.seq_learning_write_12);
    faIvLearningComplete.startAnimation();

    TextView tvText = (TextView) dialog.findViewById(R.id.tv_popup_text);
    tvText.setText(text);
    mIsClick = false;

    // Back and outside touches do not close it, so it ends through OK or through a dismiss from
    // code.
    dialog.setCancelable(false);
    TextView ok = (TextView) dialog.findViewById(R.id.tv_text_ok);
    ok.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        mIsClick = true;
        faIvLearningComplete.stopAnimation();
        setPopupStatus(false);
        dialog.dismiss();

        //외부 이벤트 전송
        if (null != mStudyCallBack) {
          mStudyCallBack.onWriteEnd();
        }
      }
    });
    // Covers dismissals not caused by OK, such as a dismiss from code, by stopping the animation
    // and clearing the flag. After an OK click the click handler has already done both. It reads
    // the field at dismiss time.
    dialog.setOnDismissListener(new OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        if (mIsClick == false) {
          faIvLearningComplete.stopAnimation();
          setPopupStatus(false);
        }
      }
    });

    try {
      int[] display = getDeviceWidthHeight(context);
      int width = display[0];
      int height = display[1];

      // The flag is set only after show() returns. If show throws, the exception is printed and
      // the flag keeps its old value.
      dialog.show();
      setPopupStatus(true);
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    } catch (Exception e) {
      e.printStackTrace();
    }

    return dialog;
  }

  /**
   * Stored on the shared instance, so it applies to every later popup until another callback
   * replaces it.
   */
  public void setCallBackListener(SmartStudyActivity.SmartFuncImpl callBack) {
    mStudyCallBack = callBack;
  }

  /**
   * Recording popup: hides the animated view, shows the record image driven by the poller, and
   * starts with OK disabled. level must not be null, because it is compared before the dialog is
   * shown.
   */
  public Dialog ShowLeaningRecord(final Context context, final String text, final String level) {
    final Dialog dialog = getDialog(context);
    dialog.setContentView(R.layout.popup_learning);

    //폰트 사이즈 설정
    CommonUtil.setGlobalFont(context, dialog.getWindow().getDecorView());
    CommonUtil.setSizeLayout(context, dialog.getWindow().getDecorView());
    dialog.findViewById(R.id.iv_popup_animation).setVisibility(View.GONE);
    // The handler needs this context to load the volume drawables; it stays set after the popup
    // closes.
    mContext = context;
    ivLearningRecord = (ImageView) dialog.findViewById(R.id.iv_popup_animation_record);
    ivLearningRecord.setVisibility(View.VISIBLE);

    TextView tvText = (TextView) dialog.findViewById(R.id.tv_popup_text);
    tvText.setText(text);
    mIsClick = false;

    dialog.setCancelable(false);
    final TextView ok = (TextView) dialog.findViewById(R.id.tv_text_ok);
    ok.setEnabled(false);

    // Captures this popup's record view and whichever animated view is current now, so the dismiss
    // listener can tell whether a later popup has since replaced either one.
    final ImageView recordView = ivLearningRecord;
    final FAImageView animationBefore = faIvLearningComplete;
    // The dismissal arrives after the caller may have shown its next popup; that popup's poller,
    // animation and status are left to it.
    dialog.setOnDismissListener(new OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        // Cleans up only when OK was not clicked and no later recording popup has taken over
        // ivLearningRecord; otherwise stopping here would end the newer popup's poller.
        if (mIsClick == false && ivLearningRecord == recordView) {
          stopLeaningRecordThread();
          // faIvLearningComplete is not set up by this popup. It holds whichever animated
          // view an earlier popup left behind, or null if none was shown yet.
          if (faIvLearningComplete == animationBefore) {
            if (faIvLearningComplete != null) {
              faIvLearningComplete.stopAnimation();
            }
            setPopupStatus(false);
          }
        }
      }
    });

    // For G1 and LG1, compared in any case, no enable timer is posted, so OK stays disabled and
    // only code can close the popup. Every other level gets OK back after 1.5 s.
    if (level.equalsIgnoreCase("G1") || level.equalsIgnoreCase("LG1")) {
      dialog.setCancelable(false);
    } else {
      // 1.5초 후 확인 버튼 활성화
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          // Clickable must be restored along with enabled, because clickability is cleared again
          // after the listener is attached.
          ok.setClickable(true);
          ok.setEnabled(true);
        }
      }, 1500);
    }

    ok.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Stops the poller before notifying onRecordEnd. mIsClick tells the dismiss listener that
        // this handler already cleaned up.
        mIsClick = true;
        stopLeaningRecordThread();

        //외부 이벤트 전송
        if (null != mStudyCallBack) {
          mStudyCallBack.onRecordEnd();
        }

        setPopupStatus(false);
        dialog.dismiss();
      }
    });
    // setOnClickListener makes the view clickable again, so it is cleared here; the timer restores
    // it together with enabled.
    ok.setClickable(false);

    try {
      int[] display = getDeviceWidthHeight(context);
      int width = display[0];
      int height = display[1];

      dialog.show();
      // The poller starts only after show() succeeds, so a failed show leaves no thread running.
      runLeaningRecordThread();

      setPopupStatus(true);
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    } catch (Exception e) {
      e.printStackTrace();
    }

    return dialog;
  }

  /**
   * Each poller loops only while it is still the registered thread, so assigning a new thread or
   * null ends the old loop after its current 200 ms sleep. SystemClock.sleep finishes the full
   * delay even when interrupted, so one more message may follow a stop; the handler's null check
   * drops it.
   */
  private void runLeaningRecordThread() {
    mLeaningRecordThread = new Thread("LeaningRecordThread") {
      @Override
      public void run() {
        while (mLeaningRecordThread == this && !isInterrupted()) {
          SystemClock.sleep(200);
          mHandler.sendMessage(mHandler.obtainMessage(1, 4007, 0));
        }
      }
    };
    mLeaningRecordThread.start();
  }

  /**
   * Interrupts and forgets the current poller; with none registered it does nothing, so calling it
   * twice has no further effect.
   */
  private void stopLeaningRecordThread() {
    if (mLeaningRecordThread != null) {
      mLeaningRecordThread.interrupt();
      mLeaningRecordThread = null;
    }
  }

  /**
   * Listening popup: loops 4 frames at 500 ms per frame, hides the OK message and press hint, and
   * disables the button without a click listener. It is not cancelable, so only a dismiss from
   * code closes it.
   */
  public Dialog ShowLeaningListen(final Context context, final String text) {
    final Dialog dialog = getDialog(context);
    dialog.setContentView(R.layout.popup_learning);

    //폰트 사이즈 설정
    CommonUtil.setGlobalFont(context, dialog.getWindow().getDecorView());
    CommonUtil.setSizeLayout(context, dialog.getWindow().getDecorView());

    faIvLearningComplete = (FAImageView) dialog.findViewById(R.id.iv_popup_animation);
    faIvLearningComplete.setInterval(500);
    faIvLearningComplete.setLoop(true);

    faIvLearningComplete.addImageFrame(R.drawable.seq_learning_activity_listen_01);
    faIvLearningComplete.addImageFrame(R.drawable.seq_learning_activity_listen_02);
    faIvLearningComplete.addImageFrame(R.drawable.seq_learning_activity_listen_03);
    faIvLearningComplete.addImageFrame(R.drawable.seq_learning_activity_listen_04);
    faIvLearningComplete.startAnimation();

    TextView tvText = (TextView) dialog.findViewById(R.id.tv_popup_text);
    tvText.setText(text);
    tvText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

    TextView tvTextMessage = (TextView) dialog.findViewById(R.id.tv_popup_text_ok);
    TextView btnListenEnd = (TextView) dialog.findViewById(R.id.tv_text_ok);

    tvTextMessage.setVisibility(View.GONE);
    btnListenEnd.setEnabled(false);
    TextView tvTextPress = (TextView) dialog.findViewById(R.id.tv_popup_text_press);
    tvTextPress.setVisibility(View.GONE);

    dialog.setOnDismissListener(new OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        // Always cleans up, since this popup has no OK path. It stops whichever animated view the
        // field holds at dismiss time.
        faIvLearningComplete.stopAnimation();
        setPopupStatus(false);
      }
    });

    try {
      int[] display = getDeviceWidthHeight(context);
      int width = display[0];
      int height = display[1];

      dialog.setCancelable(false);
      dialog.show();
      setPopupStatus(true);
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    } catch (Exception e) {
      e.printStackTrace();
    }

    return dialog;
  }

  /**
   * Textbook popup: loops 18 frames at 90 ms per frame. OK stops the animation, clears the flag,
   * dismisses and calls onPlayResume. The dialog stays cancelable, so the back key also closes it
   * through the dismiss listener.
   */
  public Dialog ShowLeaningTextBook(final Context context, final String text) {
    final Dialog dialog = getDialog(context);
    dialog.setContentView(R.layout.popup_learning);

    //폰트 사이즈 설정
    CommonUtil.setGlobalFont(context, dialog.getWindow().getDecorView());
    CommonUtil.setSizeLayout(context, dialog.getWindow().getDecorView());

    faIvLearningComplete = (FAImageView) dialog.findViewById(R.id.iv_popup_animation);
    faIvLearningComplete.setInterval(90);
    faIvLearningComplete.setLoop(true);

    faIvLearningComplete.addImageFrame(R.drawable.seq_learning_activity_textbook_01);
    faIvLearningComplete.addImageFrame(R.drawable.seq_learning_activity_textbook_02);
    faIvLearningComplete.addImageFrame(R.drawable.seq_learning_activity_textbook_03);
    faIvLearningComplete.addImageFrame(R.drawable.seq_learning_activity_textbook_04);
    faIvLearningComplete.addImageFrame(R.drawable.seq_learning_activity_textbook_05);
    faIvLearningComplete.addImageFrame(R.drawable.seq_learning_activity_textbook_06);
    faIvLearningComplete.addImageFrame(R.drawable.seq_learning_activity_textbook_07);
    faIvLearningComplete.addImageFrame(R.drawable.seq_learning_activity_textbook_08);
    faIvLearningComplete.addImageFrame(R.drawable.seq_learning_activity_textbook_09);
    faIvLearningComplete.addImageFrame(R.drawable.seq_learning_activity_textbook_10);
    faIvLearningComplete.addImageFrame(R.drawable.seq_learning_activity_textbook_11);
    faIvLearningComplete.addImageFrame(R.drawable.seq_learning_activity_textbook_12);
    faIvLearningComplete.addImageFrame(R.drawable.seq_learning_activity_textbook_13);
    faIvLearningComplete.addImageFrame(R.drawable.seq_learning_activity_textbook_14);
    faIvLearningComplete.addImageFrame(R.drawable.seq_learning_activity_textbook_15);
    faIvLearningComplete.addImageFrame(R.drawable.seq_learning_activity_textbook_16);
    faIvLearningComplete.addImageFrame(R.drawable.seq_learning_activity_textbook_17);
    faIvLearningComplete.addImageFrame(R.drawable.seq_learning_activity_textbook_18);
    faIvLearningComplete.startAnimation();

    TextView tvText = (TextView) dialog.findViewById(R.id.tv_popup_text);
    tvText.setText(text);
    mIsClick = false;

    TextView ok = (TextView) dialog.findViewById(R.id.tv_text_ok);
    ok.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        mIsClick = true;
        faIvLearningComplete.stopAnimation();
        setPopupStatus(false);
        dialog.dismiss();

        //외부 이벤트 전송
        if (null != mStudyCallBack) {
          mStudyCallBack.onPlayResume();
        }
      }
    });
    dialog.setOnDismissListener(new OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        if (mIsClick == false) {
          faIvLearningComplete.stopAnimation();
          setPopupStatus(false);
        }
      }
    });

    try {
      int[] display = getDeviceWidthHeight(context);
      int width = display[0];
      int height = display[1];

      dialog.show();
      setPopupStatus(true);
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    } catch (Exception e) {
      e.printStackTrace();
    }

    return dialog;
  }

  /**
   * Returns 70% of the screen width and 73% of its height in pixels, with the fractions dropped.
   * For example, a 1080x1920 screen gives 756 and 1401, since 1920 × 0.73 = 1401.6.
   */
  private int[] getDeviceWidthHeight(final Context context) {
    int[] display = new int[2];

    // 디바이스 가로, 세로
    int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.7);
    int height = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.73);

    display[0] = width;
    display[1] = height;

    return display;
  }

  /**
   * Common base for the activity popups: translucent status and navigation bars from API 22 up,
   * title removal only below M, and the same immersive flags as the tutorials. The caller sets the
   * content afterwards, so the feature request still comes before setContentView.
   */
  private Dialog getDialog(final Context context) {
    final Dialog dialog = new Dialog(context);
    Window window = dialog.getWindow();

    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
      window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
      window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      window.requestFeature(Window.FEATURE_NO_TITLE);
    }

    View decorView = dialog.getWindow().getDecorView();
    int uiOption = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    decorView.setSystemUiVisibility(uiOption);

    return dialog;
  }
}
