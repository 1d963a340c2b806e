/*
 * Backs one page of the level menu's grid. The constructor keeps only that page's slice of the
 * whole level list, and getView fills each new or recycled tile from its map's image resource and
 * text.
 */
package cn.solrelin.game.cvz;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The level tiles of one menu page: the page's 16 entries of the whole list, each shown with the
 * menuitem layout, its "ivMenuItem" image and "tvMenuItem" text.
 */
public class MenuAdapter extends BaseAdapter {
	private static final int APP_PAGE_SIZE = (int) MenuActivity.APP_PAGE_SIZE;
	private Context mContext;
	private List<HashMap<String, Object>> mList;

	public MenuAdapter(Context context, ArrayList<HashMap<String, Object>> list, int page) {
		mContext = context;
		// With a page size of 16, page 1 starts at index 16; with 20 levels its slice is 16 to 20,
		// so it shows 4 tiles.
		int iStart = page * APP_PAGE_SIZE;
		// subList returns a view of the caller's list, not a copy. A page whose start lies past
		// the end gives a start index above the end index, and subList throws.
		mList = list.subList(iStart, Math.min(iStart + APP_PAGE_SIZE, list.size()));
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A layout is inflated only when no recycled tile is passed in. A reused tile has both its
		// image and its text overwritten below, so nothing from an earlier level stays on it.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.menuitem, parent, false);
		}
		HashMap<String, Object> map = mList.get(position);
		((ImageView) convertView.findViewById(R.id.ivMenuItem)).setImageResource((Integer) map.get("ivMenuItem"));
		((TextView) convertView.findViewById(R.id.tvMenuItem)).setText((String) map.get("tvMenuItem"));
		return convertView;
	}
}
