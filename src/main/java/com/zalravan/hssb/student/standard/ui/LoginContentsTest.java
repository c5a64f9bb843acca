/*
 * Logs a user in, either automatically with the first stored customer or from a typed id and
 * password. onCreate reads the stored customers first; if there are any it shows the intro layout
 * and logs in with row 0, otherwise it builds the login form. login() shows a loading dialog and
 * asks CommonUtil for a network check that answers on mNetworkCheckHandler, which sends the JSON
 * login request whose reply arrives on mHandler. On result 1 or -6 the credentials are inserted or
 * updated in the database and ReviewBookSelectActivity opens; every other outcome shows a
 * MessageBox. Dismissing that box builds the login form if it was never built, so a failed
 * automatic login falls back to manual entry.
 */
package com.zalravan.hssb.student.standard.ui;

import android.content.Intent;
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

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.db.DatabaseData;
import com.zalravan.hssb.student.standard.db.DatabaseUtil;
import com.zalravan.hssb.student.standard.network.HttpJSONRequest;
import com.zalravan.hssb.student.standard.ui.base.BaseActivity;
import com.zalravan.hssb.student.standard.ui.base.BaseDialog;
import com.zalravan.hssb.student.standard.ui.popup.LoadingDialog;
import com.zalravan.hssb.student.standard.ui.popup.MessageBox;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.EncryptUtil;
import com.zalravan.hssb.student.standard.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginContentsTest extends BaseActivity implements View.OnClickListener, BaseDialog.OnDialogDismissListener
{
	/**
	 * Tag passed to Log.e for this screen's error lines.
	 */
	private static final String TAG								= "[LoginActivity]";

	// Network Related
	private static final int REQUEST_ID_LOGIN					= 100;
	private static final int REQUEST_ID_REGI					= 101;

	private LinearLayout mBaseLoginLayout						= null;
	private LinearLayout mBaseLoginGuideLayout					= null;
	private EditText mIdEditText								= null;
	private EditText mPasswordEditText							= null;
	private ImageView mIdCancel									= null;	
	private ImageView mPasswordCancel							= null;	
	private Button mLoginButton									= null;
	/**
	 * mId and mPassword hold the credentials for the next login; both handlers read them, and a
	 * successful login writes them to the database.
	 */
	private String mId											= "";
	/**
	 * Filled either with the SHA-256 of the typed password or with the password stored on customer
	 * row 0.
	 */
	private String mPassword									= "";
	private LoadingDialog mProgressDialog						= null;

	// Database
	private DatabaseUtil mDatabaseUtil							= null;
	/**
	 * Loaded once in onCreate and not reloaded after insertCustomer, so its size and positions
	 * reflect the database as it was at start-up.
	 */
	private ArrayList<DatabaseData.LoginCustomer> mCustomerList	= null;

	@Override
	protected void onCreate( Bundle savedInstanceState ) 
	{
		// The database is read before super.onCreate because the layout choice below depends on
		// it; selectLoginCustomer must return a non-null list for size() to work.
		mDatabaseUtil	= DatabaseUtil.getInstance( LoginContentsTest.this );
		mCustomerList	= mDatabaseUtil.selectLoginCustomer();

		super.onCreate( savedInstanceState );	

		// In the auto-login branch initLayout is never called, so mLoginButton stays null;
		// onDialogDismiss uses that null to know the form still has to be built.
		if( mCustomerList.size() > 0 )
		{
			setContentView( R.layout.intro );

			setLoginData();
		}
		else
		{
			setContentView( R.layout.login_contents_test );

			initLayout();
			// Plays the b_01 guide audio when the empty form first appears.
			guidePlay( R.raw.b_01 );
		}
	}

	private void initLayout()
	{
		setTitlebarText( getString( R.string.string_common_login ) );
		showTitlebarSettingMenu( LoginContentsTest.this );

		mBaseLoginLayout		= (LinearLayout)findViewById( R.id.base_login_layout );
		mBaseLoginGuideLayout	= (LinearLayout)findViewById( R.id.base_login_guide_layout );

		mLoginButton			= (Button)findViewById( R.id.login_btn );
		mIdEditText				= (EditText)findViewById( R.id.id_edittext );
		mPasswordEditText		= (EditText)findViewById( R.id.password_edittext );
		mIdCancel				= (ImageView)findViewById( R.id.id_cancel_imageview );
		mPasswordCancel			= (ImageView)findViewById( R.id.password_cancel_imageview );

		// Both fields share one watcher, which re-evaluates both fields on every change.
		mIdEditText.addTextChangedListener( mTextWatcher );
		mPasswordEditText.addTextChangedListener( mTextWatcher );

		mIdCancel.setOnClickListener( LoginContentsTest.this );
		mPasswordCancel.setOnClickListener( LoginContentsTest.this );
		mLoginButton.setOnClickListener( LoginContentsTest.this );
	}

	/**
	 * Copies row 0's credentials into mId and mPassword and then starts the same login flow the
	 * button uses.
	 */
	public void setLoginData()
	{
		setLoginIdPassword();

		login();
	}

	@Override
	public void onClick( View v ) 
	{
		switch( v.getId() )
		{
			case R.id.login_btn:
			{
				mId			= mIdEditText.getText().toString();
				// The password is hashed before validation, so mPassword never holds the plain
				// text.
				mPassword	= EncryptUtil.getSHA256( mPasswordEditText.getText().toString() );

				// The watcher already disables the button while a field is empty; this check shows
				// a message box if the click gets through anyway.
				if( loginInputCheck() )
				{
					login();
				}
				break;
			}	
			case R.id.id_cancel_imageview:
			{
				mIdEditText.setText( "" );
				break;
			}
			case R.id.password_cancel_imageview:
			{
				mPasswordEditText.setText( "" );				
				break;
			}
		}
	}

	private boolean loginInputCheck()
	{
		if( mId.length() == 0 )
		{
			// 888 and 889 both map to the same empty-input message in showErrorMessageBox.
			showErrorMessageBox( 888 );				
			return false;
		}
		else if( mPassword.length() == 0 )
		{
			showErrorMessageBox( 889 );				
			return false;
		}

		return true;
	}

	private void setLoginIdPassword()
	{
		if( mCustomerList.size() <= 0 )
		{
			Log.e( TAG, "Error Customer list" );
		}

		// Parsed to 0, so the representative customer is always the first row returned by the
		// database.
		final String REPRESENTATIVE_CUSTUMER_INDEX = "0";

		DatabaseData.LoginCustomer customer	= mCustomerList.get( Integer.parseInt( REPRESENTATIVE_CUSTUMER_INDEX ) );
		mId						= customer.mUserId;
		mPassword				= customer.mUserPassword;
	}

	private void login()
	{
		// The loading dialog stays up until a handler calls showProgressDialog(false) on success
		// or on one of the failure paths.
		showProgressDialog( true );

		// The network check replies on mNetworkCheckHandler with REQUEST_ID_LOGIN in arg1, which
		// is the only id that handler acts on.
		CommonUtil.isAvailableNetwork( LoginContentsTest.this, false, mNetworkCheckHandler, REQUEST_ID_LOGIN );
	}

	public void showProgressDialog( boolean isShow )
	{
		if( isShow )
		{
			// Each call replaces the stored reference, so only the most recently shown dialog can
			// be dismissed here.
			mProgressDialog = LoadingDialog.show( LoginContentsTest.this, R.string.string_common_loading, R.string.string_logging );
		}
		else
		{
			if( mProgressDialog != null && mProgressDialog.isShowing() )
			{
				mProgressDialog.dismiss();
				// Clearing the reference after dismissal makes startBookDownloadActivity take its
				// mProgressDialog == null branch.
				mProgressDialog = null;
			}
		}
	}

	public Handler mNetworkCheckHandler = new Handler()
	{
		public void handleMessage( Message msg ) 
		{
			// The request id travels in arg1 and the availability result in what.
			final int REQUEST_ID		= msg.arg1;
			final int NETWORK_AVAILABLE	= msg.what;

			switch( NETWORK_AVAILABLE )
			{
				case 260:			// Network is available
				{
					if( REQUEST_ID == REQUEST_ID_LOGIN )
					{
						HttpJSONRequest request = new HttpJSONRequest( mContext );

						// The reply comes back on mHandler with REQUEST_ID_LOGIN in arg1.
						request.requestContentsLogin( mHandler, mId, mPassword, "2010-06-10", REQUEST_ID_LOGIN );
					}
					break;
				}
				case 261:			// Network is unavailable
				{
					if( REQUEST_ID == REQUEST_ID_LOGIN )
					{
						// No network: the dialog closes and code 999 plays the b_03 guide and
						// shows the not-registered message.
						showProgressDialog( false );
						showErrorMessageBox( 999 );
					}
					break;
				}
			}
		};
	};

	private Handler mHandler = new Handler()
	{
		public void handleMessage( Message msg ) 
		{
			Log.e( TAG, "handleMessage what : " + msg.what );
			
			switch( msg.what )
			{
				case 200:
				{
					Log.k( "devtest", msg.obj.toString() );
					
					if( msg.arg1 == REQUEST_ID_LOGIN )
					{
						try
						{	
							JSONObject resultJSON	= (JSONObject)msg.obj;					
							// A missing or non-integer "out2" throws JSONException and ends in the
							// catch below with code 998.
							int resultValue			= resultJSON.getInt( "out2" );

							switch( resultValue )
							{
								case 1:										// Login successful
								// Both 1 and -6 save the credentials and move on; the -6 message
								// in showErrorMessageBox is only reached through other callers.
								case -6:									// Server doesn't exists current user device id
								{
									showProgressDialog( false );
									// Looks up the position in the start-up list; -1 means this id
									// was not stored yet.
									int customerDBIndex = getSelectedCustomerIndex( mId );
									if( customerDBIndex == -1 )
									{
										// A new row gets the next position: with two stored
										// customers it is inserted at index 2. The id is passed
										// twice.
										mDatabaseUtil.insertCustomer( mCustomerList.size(), mId, mPassword, mId );
									}
									else
									{
										// The list position found above is used directly as the
										// database index.
										mDatabaseUtil.updateCustomer( customerDBIndex, mId, mPassword, mId );
									}
									startBookDownloadActivity();
									break;
								}
								default:									// Login failed
								{
									showProgressDialog( false );
									// Any other out2 value goes to the error box; 0 and -1 give
									// the mismatch message, and unlisted values fall to the
									// unknown-error message.
									showErrorMessageBox( resultValue );
									break;
								}
							}
						}
						catch( JSONException e )
						{
							CommonUtil.sendLog( mContext, mLogger, e.fillInStackTrace().toString() );  
							e.printStackTrace();
							
							showProgressDialog( false );
							showErrorMessageBox( 998 );		// Request failed
						}
					}
					
					break;
				}
				case 201:
				{
					showProgressDialog( false );
					// what 201 is treated like a failed request and shows the same 998 box.
					showErrorMessageBox( 998 );		// Network error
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

	public void showErrorMessageBox( int id )
	{
		// Default message, kept for ids -5 and 777, whose case only breaks.
		int errorMessage 	= R.string.string_msg_already_registered_other_device;
		
		switch( id )
		{
			case 0:											// ID and password doesn't match
			case -1:
			{
				errorMessage = R.string.string_msg_does_not_match;
				// A failed id/password match also plays the b_02 guide audio.
				guidePlay( R.raw.b_02 );	
				break;
			}
			case -5:										// ID is already connected to other device
			case 777:
			{
				break;
			}
			case -6:										// ID is already disconnected from other device
			{
				errorMessage = R.string.string_msg_already_not_registered_device;
				
				break;
			}			
			case 888:										// ID edittext is empty
			{
				errorMessage = R.string.string_msg_id_password_is_empty;
				break;
			}
			case 889:										// Password edittext is empty
			{
				errorMessage = R.string.string_msg_id_password_is_empty;
				break;
			}
			case 999:										// Network unavailable
			case 998:										// Request failed
			{
				guidePlay( R.raw.b_03 );				
				errorMessage = R.string.string_msg_id_not_registerd;
				break;
			}
			case 990:
			{
				errorMessage = R.string.string_settings_user_addition_msg;
				break;
			}
			case 991:
			{
				errorMessage = R.string.string_msg_homesbadmin_auth_error;
				
				break;
			}
			default:										// The other error
			{
				Log.e( TAG, "unknown error : " + id );
				errorMessage = R.string.string_msg_unknown_error;
				break;
			}
		}

		mMsgBox = new MessageBox( LoginContentsTest.this, 0, errorMessage );

		mMsgBox.setConfirmText( R.string.string_common_confirm );

		// The id is stored on the box and passed back to onDialogDismiss, which does not use it.
		mMsgBox.setId( id );
		mMsgBox.setOnDialogDismissListener( LoginContentsTest.this );
		mMsgBox.show();
	}


	@Override
	public void onDialogDismiss( int dialogResult, int id )
	{
		// Builds the form once, replacing the intro layout; later dismissals find mLoginButton set
		// and change nothing.
		if( mLoginButton == null )
		{
			setContentView( R.layout.login_contents_test );

			initLayout();
		}
	}

	private void startBookDownloadActivity()
	{
		// Opens the next screen when there is no dialog or it is not stopped; finish() runs either
		// way, so a stopped dialog closes this screen without navigating.
		if( mProgressDialog == null || ( mProgressDialog != null && !mProgressDialog.mIsStop ) )
		{
			Intent intent = new Intent( LoginContentsTest.this, ReviewBookSelectActivity.class );
			startActivity( intent );
		}
		finish();
	}

	private TextWatcher mTextWatcher = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{
			
			// Each clear icon is visible only while its field has text, and the login button is
			// enabled only when both fields are non-empty.
			mIdCancel.setVisibility(mIdEditText.getText().length() == 0 ? View.INVISIBLE : View.VISIBLE);
			mPasswordCancel.setVisibility(mPasswordEditText.getText().length() == 0 ? View.INVISIBLE : View.VISIBLE );
			mLoginButton.setEnabled(mIdEditText.getText().length() != 0 && mPasswordEditText.getText().length() != 0 );
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}
		@Override
		public void afterTextChanged(Editable s) {}
	};


	// Description	: Return selected customer index
	public int getSelectedCustomerIndex( String phone )
	{
		for( int i=0; i<mCustomerList.size(); i++ )
		{
			if( mCustomerList.get( i ).mUserId.equals( phone ) )
			{
				return i;
			}
		}

		return -1;
	}
}
