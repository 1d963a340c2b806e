package cn.solrelin.android.pay.common;

/**
 * Stand-in for the billing library's result callback (see EMMMPayDialog): 1 and 4 paid, 2
 * cancelled, 3 error, 0 failed.
 */
public interface OnPayFinishListener {
	void onPayFinish(int state);
}
