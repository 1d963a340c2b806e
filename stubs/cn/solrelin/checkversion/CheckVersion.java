package cn.solrelin.checkversion;

import android.content.Context;

/**
 * Stand-in for the maker's update library, whose update server can't be had here: it checks
 * nothing and offers no update, so MainActivity goes on as when no update is out.
 */
public class CheckVersion {
	public CheckVersion(Context context) {
	}

	public void Check() {
	}
}
