/*
 * Lets a user enter an experience code and has the server check it before opening the experience
 * start screen. onCreate builds the views and, if a code was saved earlier, calls login at once;
 * otherwise the login button reads the typed code and calls login after an empty-input check.
 * login shows a loading dialog (except in launcher mode) and sends the check request, whose reply
 * comes back through mHandler. An OK result stores the code and moves on; any other outcome ends
 * in a message box. Each box reports its code back through onDialogDismiss, which clears the
 * fields, starts a follow-up request or opens another screen.
 */
package com.zalravan.hssb.student.standard.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.network.HttpJSONRequest;
import com.zalravan.hssb.student.standard.ui.base.BaseActivity;
import com.zalravan.hssb.student.standard.ui.base.BaseDialog;
import com.zalravan.hssb.student.standard.ui.popup.LoadingDialog;
import com.zalravan.hssb.student.standard.ui.popup.MessageBox;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.Log;
import com.zalravan.hssb.student.standard.util.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

public class ExperienceLoginActivity extends BaseActivity implements View.OnClickListener, BaseDialog.OnDialogDismissListener{
    private static final String TAG = "[ExperienceLoginActivity]";

    private static final String EXPERIENCE_DEFAULT_CODE = "0";

    /**
     * Each id is passed with its HttpJSONRequest call and comes back in msg.arg1 of the handler
     * message; chaining by +1 keeps them distinct, from 100 for login up to 105 for the experience
     * check.
     */
    private static final int REQUEST_ID_LOGIN = 100;
    private static final int REQUEST_ID_REGI = REQUEST_ID_LOGIN + 1;
    private static final int REQUEST_ID_DEREGI = REQUEST_ID_REGI + 1;
    private static final int REQUEST_ID_APP_LIST = REQUEST_ID_DEREGI + 1;
    private static final int REQUEST_ID_DEVICE_INFO = REQUEST_ID_APP_LIST + 1;
    private static final int REQUEST_ID_CHECK_EXPERIENCE = REQUEST_ID_DEVICE_INFO + 1;

    /**
     * Kept above every error code that showErrorMessageBox uses as a dialog id, so onDialogDismiss
     * can tell this dialog apart from the error boxes.
     */
    private static final int DIALOG_ID_USE_AGREE = 1000;

    private Button mBaseLoginButton = null;
    private LinearLayout mBaseLoginLayout = null;
    private LinearLayout mBaseLoginGuideLayout = null;

    private EditText mIdEditText = null;
    private EditText mPasswordEditText = null;
    private ImageView mIdCancel = null;
    private ImageView mPasswordCancel = null;
    private Button mLoginButton = null;
    private ImageView mBackButton = null;

    private TextView mTitle = null;

    /**
     * Holds the code typed by the user or loaded from Preferences; it is the value sent for
     * checking and the value stored when the check succeeds.
     */
    private String mId = "";
    private String mPassword = "";

    /**
     * Sent with the deregistration, app-list and device-info requests; this class reads it but
     * never assigns it.
     */
    private int mCustomerNo = 0;
    private String mCustomerName = "";

    private String mUdid = "";

    private int mSelectCustomer = 0;
    private int mLuncherSelectCustomer =0;

    /**
     * Non-null only while a loading dialog is open, because showProgressDialog(false) resets it to
     * null after dismissing.
     */
    private LoadingDialog mProgressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_exp_login);

        // Marks that no study session is running while this screen is shown.
        Preferences.setStudying(this, false);

        initLayout();
        // setLoginData may start a login at once, and its dismiss handling touches the edit texts,
        // so the views and listeners must be set up first.
        setLoginData();
    }

    private void initLayout() {
        mTitle = (TextView) findViewById(R.id.toolbar_title);
        mTitle.setText(R.string.exp_login_title_text);

        mBaseLoginButton = (Button) findViewById(R.id.base_login_tab);
        mBaseLoginLayout = (LinearLayout) findViewById(R.id.base_login_layout);
        mBaseLoginGuideLayout = (LinearLayout) findViewById(R.id.base_login_guide_layout);

        // Both link layouts open an external page with ACTION_VIEW in whatever app handles it; the
        // same local variable is reused for the second one.
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.go_basic_url_link_layout);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://basic.learning.example/advert/index.do"));
                startActivity(intent);
            }
        });

        linearLayout = (LinearLayout)findViewById(R.id.go_well_url_link_layout);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://study.learning.example/index.do"));
                startActivity(intent);
            }
        });

        mLoginButton = (Button)findViewById(R.id.login_btn);
        mIdEditText = (EditText)findViewById(R.id.id_edittext);
        mPasswordEditText = (EditText)findViewById(R.id.password_edittext);
        mIdCancel = (ImageView)findViewById(R.id.id_cancel_imageview);
        mPasswordCancel = (ImageView)findViewById(R.id.password_cancel_imageview);
        mBackButton = (ImageView) findViewById(R.id.toolbar_back_button);

        mBaseLoginButton.setSelected(true);
        mBaseLoginLayout.setVisibility(View.VISIBLE);
        mBaseLoginGuideLayout.setVisibility(View.VISIBLE);
        mBaseLoginButton.setEnabled(true);

        mBaseLoginButton.setOnClickListener(this);
        mIdEditText.addTextChangedListener(mTextWatcher);
        mPasswordEditText.addTextChangedListener(mTextWatcher);
        mIdCancel.setOnClickListener(this);
        mPasswordCancel.setOnClickListener(this);
        mLoginButton.setOnClickListener(this);
        mBackButton.setOnClickListener(this);
        findViewById(R.id.titlebar_btn_setting).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.login_btn:
                // Only the id field is read: login sends nothing but mId, so the password is not
                // part of the experience check.
                mId = mIdEditText.getText().toString();
                if( loginInputCheck() ) {
                    login();
                }
                break;
            case R.id.id_cancel_imageview:
                mIdEditText.setText("");
                break;
            case R.id.password_cancel_imageview:
                mPasswordEditText.setText("");
                break;
            case R.id.toolbar_back_button:
                // With FLAG_ACTIVITY_CLEAR_TOP an existing LoginActivity in the back stack is
                // brought forward and the activities above it are removed; finish then closes this
                // screen.
                Intent intent = new Intent(this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
            case R.id.titlebar_btn_setting:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
        }
    }

    private TextWatcher mTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Both fields share this watcher, so a change in either field recomputes both cancel icons
        // and the button. For example, typing one character into the id field shows its cancel
        // icon and enables login, whatever the password field holds.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mIdCancel.setVisibility(mIdEditText.getText().length() == 0 ? View.INVISIBLE : View.VISIBLE);
            mPasswordCancel.setVisibility(mPasswordEditText.getText().length() == 0 ? View.INVISIBLE : View.VISIBLE);
            mLoginButton.setEnabled(mIdEditText.getText().length() == 0 ? false : true);
        }
    };

    /**
     * what is 200 for a server reply and 201 for a failed request; on 200 only replies tagged
     * REQUEST_ID_CHECK_EXPERIENCE are acted on, and other request ids pass through with no action.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.e(TAG, "handleMessage what : " + msg.what);
            switch (msg.what) {
                case 200: // success
                    Log.k("wusi12", msg.obj.toString());
                    if(msg.arg1 == REQUEST_ID_CHECK_EXPERIENCE){

                        try{
                            JSONObject object = ((JSONObject) msg.obj);
                            // getString throws JSONException when a key is missing, which the
                            // catch below handles.
                            String result = object.getString("result");
                            String error = object.getString("error");

                            if("OK".equals(result)){
                                // Saving to Preferences as well as the static field means the next
                                // onCreate finds the code in setLoginData and logs in without
                                // input.
                                ServiceCommon.EXPERIENCE_CODE = mId;
                                Preferences.setExpCode(mContext, mId);

                                startExperienceActivity();
                            } else {
                                showProgressDialog(false);
                                // Code -9 selects the code-failure message; when dismissed, the
                                // same id clears both fields.
                                showErrorMessageBox(-9);
                            }

                        } catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                    break;
                case 201: // error

                    showProgressDialog(false);
                    // 998 shows the cannot-connect message but, unlike 999, has no follow-up in
                    // onDialogDismiss.
                    showErrorMessageBox(998);
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    public void setLoginData() {

        // The stored code may be null or empty, and only a non-empty code starts an automatic
        // login.
        mId = Preferences.getExpCode(mContext);
        if( !(mId == null || mId.isEmpty())){

            login();
        }
    }

    /**
     * This variant dismisses the loading dialog itself and sets no dismiss listener, so closing it
     * triggers nothing further.
     */
    public void showErrorMessageBox(String msg) {
        showProgressDialog(false);

        mMsgBox = new MessageBox(this, 0, msg);
        mMsgBox.setConfirmText(R.string.string_common_confirm);
        mMsgBox.show();
    }

    /**
     * The code also becomes the message box id, so onDialogDismiss switches on the same values.
     * Codes 0 and -1 also play a guide sound, and any unlisted code falls back to the generic
     * unknown-error text.
     */
    public void showErrorMessageBox(int code) {

        int messageId = 0;
        int checkMessageId = 0;

        switch (code) {

            case 0:
            case -1:

                guidePlay(R.raw.b_02);

                messageId = R.string.string_msg_does_not_match;
                break;
            case -5:
                messageId = R.string.string_msg_already_registered_other_device;
                break;

            case -6:
                messageId = R.string.string_msg_already_not_registered_device;
                break;
            case -9: // experience code check failed
                messageId = R.string.string_msg_exp_code_fail;
                break;
            case 222:
                messageId = R.string.string_msg_model_error;
                checkMessageId = R.string.string_popup_checkbox_oneweek_noshow;
                break;
            case 777:
                messageId = R.string.string_msg_already_registered_other_device;
                break;
            case 999:
            case 998:
                messageId = R.string.string_msg_can_not_connect;
                break;
            case 888:
            case 889:
                messageId = R.string.string_msg_id_password_is_empty;
                break;
            case 990:
                messageId = R.string.string_settings_user_addition_msg;
                break;
            case 991:
                messageId = R.string.string_msg_homesbadmin_auth_error;
                break;
            default:
                Log.e(TAG, "unknown error : " + code);
                messageId = R.string.string_msg_unknown_error;
                break;
        }

        // Only 222 gets a checkbox line, and only 777 adds a cancel button, so the user can choose
        // between deregistering (confirm) and logging out (cancel).
        if (code == 222) {
            mMsgBox = new MessageBox(this, 0, messageId, checkMessageId);
        } else {
            mMsgBox = new MessageBox(this, 0, messageId);
        }

        mMsgBox.setConfirmText(R.string.string_common_confirm);
        mMsgBox.setId(code);
        mMsgBox.setOnDialogDismissListener(this);
        if (code == 777) {
            mMsgBox.setCancelText(R.string.string_common_cancel);
        }

        mMsgBox.show();
    }

    /**
     * show=true replaces the field with a new dialog; show=false acts only when one is showing, so
     * repeated calls with false do nothing.
     */
    public void showProgressDialog(boolean show) {
        if (show) {
            mProgressDialog = LoadingDialog.show(this, R.string.string_common_loading, R.string.string_logging);
        } else {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
    }


    @Override
    public void onDialogDismiss(int returnValue, int id) {

        switch (id) {

            case 0:
            case -1:
            case -5:
            case -9:
            case 777:
            case 990:

                mPasswordEditText.setText("");
                mIdEditText.setText("");

                // Focus is requested only when the field can take it and does not already have it.
                if (mIdEditText.isFocusable() && mIdEditText.isFocused() == false) {
                    mIdEditText.requestFocus();
                }

                if( id == 777 ) {

                    if( returnValue == BaseDialog.DIALOG_CONFIRM ) {
                        // Confirm sends a deregistration for mCustomerNo, and its reply arrives in
                        // mHandler tagged REQUEST_ID_DEREGI.
                        new HttpJSONRequest(mContext).requestDeRegi(mHandler, mCustomerNo, REQUEST_ID_DEREGI);
                    } else if( returnValue == BaseDialog.DIALOG_CANCEL ) {
                        // Cancel clears the study data, sends the logout event and closes this
                        // screen.
                        StudyData.clear();
                        sendLogOutEvent2();
                        finish();
                    }
                }
                break;
            case 999:
                // Cleared before leaving for the Wi-Fi settings screen; the field belongs to
                // BaseActivity.
                mExitInBackground = false;

                // The extras ask the settings screen for a button bar with an empty next label and
                // a localized close label.
                Intent wifiSettingsIntent = new Intent("android.settings.WIFI_SETTINGS");
                wifiSettingsIntent.putExtra("extra_prefs_show_button_bar", true);
                wifiSettingsIntent.putExtra("extra_prefs_set_next_text", "");
                wifiSettingsIntent.putExtra("extra_prefs_set_back_text", getString(R.string.string_common_close));
                startActivity(wifiSettingsIntent);

                break;

            case DIALOG_ID_USE_AGREE:
                // Confirm goes straight to the experience screen, while cancel stores the
                // agreement flag as true and sends the device info with permission "1".
                if(returnValue == BaseDialog.DIALOG_CONFIRM){
                    startExperienceActivity();
                } else if(returnValue == BaseDialog.DIALOG_CANCEL) {
                    Preferences.setUseAgree(mContext, true);
                    requestDeviceInfo(true);
                }
                break;
        }
    }

    private void requestDeviceInfo(boolean permission) {
        // Reads system properties for serial, OS release and model; the boolean is sent as the
        // string "1" or "0".
        String no = CommonUtil.getDeviceInfo("ro.serialno");
        String version = CommonUtil.getDeviceInfo("ro.build.version.release");
        String model = CommonUtil.getDeviceInfo("ro.product.model");
        String p = permission ? "1" : "0";

        new HttpJSONRequest(mContext).requestCurrentDeviceInfo(mHandler
                , no
                , String.valueOf(mCustomerNo)
                , version
                , model
                , p
                , REQUEST_ID_DEVICE_INFO);

    }


    /**
     * 체험 시작 화면으로 이동
     */
    private void startExperienceActivity() {

        // The start screen opens only when no loading dialog exists or the existing one is not
        // stopped; the toast, the stored name and finish run in either case.
        if(mProgressDialog == null || (mProgressDialog != null && !mProgressDialog.mIsStop)) {
            startActivity(new Intent(ExperienceLoginActivity.this, ExperienceStartActivity.class));
        }

        Toast.makeText(this, "체험회원님 환영합니다.", Toast.LENGTH_SHORT).show();

        Preferences.setCustomerName(this, "체험회원");
        // Finishing here keeps this login screen out of the back stack once the experience begins.
        ExperienceLoginActivity.this.finish();
    }

    /**
     * 어플리케이션 리스트 갱신용
     */
    private void requestAppList() {
        HttpJSONRequest request = new HttpJSONRequest(mContext);
        request.requestAppList(mHandler, mCustomerNo, REQUEST_ID_APP_LIST);
    }

    private void requestCheckExperience(String code) {
        new HttpJSONRequest(mContext).requestCheckExperience(mHandler, code, REQUEST_ID_CHECK_EXPERIENCE);
    }

    private void login() {
        // In launcher mode no loading dialog is shown, but the check request is still sent.
        if ( ServiceCommon.IS_LAUNCHER == false ) {
            showProgressDialog(true);
        }

        requestCheckExperience(mId);
    }

    private boolean loginInputCheck() {

        // An empty id shows the 888 message, which has no follow-up on dismiss, and blocks the
        // request.
        if (mId.length() == 0) {
            showErrorMessageBox(888);
            return false;
        }
        return true;
    }

    @Override
    protected void onDestroy() {

        // Dismissed before destruction because a dialog still attached to a destroyed activity
        // leaks its window.
        showProgressDialog(false);
        super.onDestroy();

        try {
            // unregisterReceiver throws if the receiver is not registered, so the call is wrapped
            // and any failure is logged rather than rethrown.
            if( mFinishEventReceiver != null ) {
                unregisterReceiver(mFinishEventReceiver);
                mFinishEventReceiver = null;
            }
        } catch( Exception e ) {
            CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
            e.printStackTrace();
        }

        // Passing 0 for both animations closes the screen with no transition.
        overridePendingTransition(0, 0);
    }
}
