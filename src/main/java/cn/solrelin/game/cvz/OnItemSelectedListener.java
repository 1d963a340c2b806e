package cn.solrelin.game.cvz;

/**
 * Called by the scroll layout with a page index starting at 0, which matches the dot ids in
 * MenuActivity.
 */
public interface OnItemSelectedListener {
	/**
	 * 跳转到页面<code>des</code>
	 * 
	 * @param des 选定的页面
	 */
	public void onItemSelected(final int des);
}
