package cn.solrelin.android.pay.mmbilling;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.solrelin.android.pay.common.OnPayFinishListener;

/**
 * Stand-in for the billing library's payment dialog; no billing service can be had here. It shows
 * the item's picture, its message in tvMessage and its price, and answers unpaid: state 0 on
 * confirm, 2 on cancel. Only a test's own call to answerPaid() makes its confirm answer paid.
 */
public class EMMMPayDialog extends Dialog implements View.OnClickListener {
	public TextView tvMessage;
	private OnPayFinishListener listener;
	private Button btnConfirm;
	private int iConfirmState = 0;

	public EMMMPayDialog(Context context, int iArrID, int iPrice, int iPic, String sMessage,
			String sPayCode, OnPayFinishListener listener) {
		super(context);
		this.listener = listener;
		LinearLayout llRoot = new LinearLayout(context);
		llRoot.setOrientation(LinearLayout.VERTICAL);
		ImageView ivPic = new ImageView(context);
		ivPic.setImageResource(iPic);
		llRoot.addView(ivPic);
		RelativeLayout rlMessage = new RelativeLayout(context);
		tvMessage = new TextView(context);
		tvMessage.setText(sMessage);
		rlMessage.addView(tvMessage);
		llRoot.addView(rlMessage);
		TextView tvPrice = new TextView(context);
		tvPrice.setText(String.format("%.2f", iPrice / 100f));
		llRoot.addView(tvPrice);
		btnConfirm = new Button(context);
		btnConfirm.setId(android.R.id.button1);
		btnConfirm.setText(android.R.string.ok);
		btnConfirm.setOnClickListener(this);
		llRoot.addView(btnConfirm);
		Button btnCancel = new Button(context);
		btnCancel.setId(android.R.id.button2);
		btnCancel.setText(android.R.string.cancel);
		btnCancel.setOnClickListener(this);
		llRoot.addView(btnCancel);
		setContentView(llRoot);
	}

	/** For tests only: makes this dialog's confirm answer paid (state 1). */
	public void answerPaid() {
		iConfirmState = 1;
	}

	public void onClick(View v) {
		dismiss();
		listener.onPayFinish(v == btnConfirm ? iConfirmState : 2);
	}
}
