package com.zalravan.hssb.student.standard.ui.popup;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ui.base.BaseDialog;

/**
 * A message with a confirm button and, when its text is set, a cancel button; the listener hears
 * DIALOG_CONFIRM or DIALOG_CANCEL with the dialog's id.
 */
public class MessageBox extends BaseDialog implements View.OnClickListener {

	private TextView mMessage = null;
	private CheckBox mCheck = null;
	private TextView mConfirm = null;
	private TextView mCancel = null;

	/** theme 0 takes the app's dialog style. */
	public MessageBox(Context context, int theme, String message) {
		// Any other theme id is passed to the dialog unchanged.
		super(context, theme == 0 ? R.style.NoAnimationDialog : theme);
		// show() needs the context to tell whether the activity is finishing.
		mContext = context;
		setContentView(R.layout.message_box);
		setCanceledOnTouchOutside(false);

		mMessage = findViewById(R.id.message_box_text);
		mCheck = findViewById(R.id.message_box_check);
		mConfirm = findViewById(R.id.btn_confirm);
		mCancel = findViewById(R.id.btn_cancel);

		mMessage.setText(message);
		mConfirm.setOnClickListener(this);
		mCancel.setOnClickListener(this);
	}

	public MessageBox(Context context, int theme, int messageId) {
		this(context, theme, context.getString(messageId));
	}

	/** With a check box under the message, such as "don't show for a week". */
	public MessageBox(Context context, int theme, int messageId, int checkMessageId) {
		this(context, theme, messageId);
		// Only this constructor makes the check box visible.
		mCheck.setText(checkMessageId);
		mCheck.setVisibility(View.VISIBLE);
	}

	public void setConfirmText(int textId) {
		mConfirm.setText(textId);
		mConfirm.setVisibility(View.VISIBLE);
	}

	public void setCancelText(int textId) {
		mCancel.setText(textId);
		mCancel.setVisibility(View.VISIBLE);
	}

	@Override
	public void show() {
		// A dialog on a finishing activity can't be shown.
		if (mContext instanceof Activity && ((Activity) mContext).isFinishing())
			return;
		super.show();
	}

	@Override
	public void onClick(View v) {
		// Any click that isn't the confirm button counts as a cancel.
		int result = (v.getId() == R.id.btn_confirm) ? DIALOG_CONFIRM : DIALOG_CANCEL;
		// The listener hears the result before the dialog is dismissed, together with this
		// dialog's id.
		if (mDismissListener != null)
			mDismissListener.onDialogDismiss(result, getId());
		dismiss();
	}
}
