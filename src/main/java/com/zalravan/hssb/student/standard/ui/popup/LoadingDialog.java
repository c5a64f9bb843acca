package com.zalravan.hssb.student.standard.ui.popup;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.zalravan.hssb.student.standard.R;

/**
 * A spinning wheel with a title and a message while the app waits for a server or a file. The
 * back key stops the wait: mIsStop tells the caller not to go on.
 */
public class LoadingDialog extends Dialog {

	public boolean mIsStop = false;

	public LoadingDialog(Context context) {
		super(context, R.style.NoAnimationDialog);
		setContentView(R.layout.loading_dialog);
		// Only the back key cancels, so mIsStop is set only by the back key, never by a touch
		// outside.
		setCanceledOnTouchOutside(false);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mIsStop = true;
			}
		});
	}

	public static LoadingDialog show(Context context) {
		LoadingDialog dialog = new LoadingDialog(context);
		dialog.show();
		return dialog;
	}

	public static LoadingDialog show(Context context, int titleId, int messageId) {
		LoadingDialog dialog = new LoadingDialog(context);
		TextView title = dialog.findViewById(R.id.loading_title);
		title.setText(titleId);
		// The title is made visible here; the one-argument show leaves it as the layout has it.
		title.setVisibility(View.VISIBLE);
		((TextView) dialog.findViewById(R.id.loading_message)).setText(messageId);
		dialog.show();
		return dialog;
	}
}
