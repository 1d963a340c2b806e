/*
 * Static helpers that act as the player in the tests: reach the app, check the next started
 * activity, run the main looper, open a menu or a level as a player would, send touches, and solve
 * a board. solve finds a route of pipe pieces across the 4 × 8 board by depth-first search, then
 * taps each piece until its type matches the route. The helpers read and set CVZApp fields
 * directly, so order matters: unlock before openMenu, and openMenu before tapTile.
 */
package cn.solrelin.game.cvz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What a player does, as the tests do it. */
final class Play {
	static CVZApp app() {
		return (CVZApp) RuntimeEnvironment.getApplication();
	}

	static Intent assertStarted(Activity from, Class<?> activity) {
		// Takes the next started intent off the queue, so each start is asserted once and in
		// order.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(activity.getName(), intent.getComponent().getClassName());
		return intent;
	}

	static void idle(long ms) {
		// Runs main-looper tasks due within ms of simulated time; 0 runs only the tasks already
		// due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void back(Activity activity) {
		// Calls onKeyDown directly, so only the activity's own key handling runs.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	static int drawableId(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	static MenuActivity openMenu(int scene) {
		app().iCurScene = scene;
		// iCurScene must be set before setup, because the menu reads it while building its pages.
		// idle(0) then runs whatever the menu posted while opening.
		MenuActivity menu = Robolectric.setupActivity(MenuActivity.class);
		idle(0);
		return menu;
	}

	/** Taps the level's tile in the scene's level menu. */
	static void tapTile(MenuActivity menu, int level) {
		ScrollLayout pages = menu.findViewById(R.id.ScrollLayoutTest);
		// Sixteen tiles per page: level 17 is page 1, position 0.
		GridView page = (GridView) pages.getChildAt((level - 1) / 16);
		int position = (level - 1) % 16;
		page.performItemClick(page.getChildAt(position), position, position);
	}

	/** Gives the levels before this one a score, which opens its tile. */
	static void unlock(int scene, int level) {
		app().iCurScene = scene;
		// Saves 100 for every level before the target, so unlock(0, 5) scores levels 1 to 4, and
		// iCurLevel is left at the target level.
		for (app().iCurLevel = 1; app().iCurLevel < level; app().iCurLevel++) {
			app().saveScore(100);
		}
	}

	/** Opens the level from its menu tile, as the player does. */
	static GameActivity openLevel(int scene, int level) {
		unlock(scene, level);
		MenuActivity menu = openMenu(scene);
		tapTile(menu, level);
		Intent intent = assertStarted(menu, GameActivity.class);
		// The game is built from the intent the menu started, so it gets the same extras a real
		// start would.
		GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
		idle(0);
		return game;
	}

	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Taps a board cell: a touch on rlPipe at the cell's middle. */
	static void tap(GameActivity game, int cell) {
		Point point = game.getPointWithIndex(cell);
		// ITEM_W times density gives the cell's size in pixels. Adding half of it to the point
		// from getPointWithIndex aims at the middle of the cell.
		float half = GameActivity.ITEM_W * game.dm.density / 2;
		touch(game.rlPipe, MotionEvent.ACTION_DOWN, point.x + half, point.y + half);
		touch(game.rlPipe, MotionEvent.ACTION_UP, point.x + half, point.y + half);
	}

	/** Turns the pieces along a path of straights and corners from cell 0 to cell 31. */
	static void solve(GameActivity game) {
		List<int[]> path = new ArrayList<>();
		// The route enters cell 0 from above (-8).
		if (!findPath(game, 0, -8, new boolean[32], path)) {
			throw new AssertionError("level has no path");
		}
		for (int[] step : path) {
			// Taps until the piece's type equals the one the route needs; this depends on taps
			// turning a piece through its orientations.
			while (game.arrPipes[step[0]].iType != step[1]) {
				tap(game, step[0]);
			}
		}
	}

	// from: the side the path enters the cell by (-8 above, -1 left, 1 right, 8 below)
	private static boolean findPath(GameActivity game, int cell, int from, boolean[] seen, List<int[]> path) {
		// iType / 10 is the piece's shape: 1 for straights (11, 12) and 2 for corners (21 to 24),
		// the types type() hands out. Any other shape ends this branch.
		int shape = game.arrPipes[cell].iType / 10;
		if (seen[cell] || (shape != 1 && shape != 2)) {
			return false;
		}
		seen[cell] = true;
		// Exits are tried below, right, left, then above. A straight may only leave opposite the
		// side it entered by, and a corner only to a side next to it.
		for (int to : new int[] { 8, 1, -1, -8 }) {
			if (to == from || (shape == 1) != (to == -from)) {
				continue;
			}
			path.add(new int[] { cell, type(from, to) });
			// The route ends by leaving cell 31, the bottom-right cell, downward.
			if (cell == 31 && to == 8) {
				return true;
			}
			int next = cell + to;
			// Stops steps off the board and wraps from the end of one row to the start of the
			// next, such as cell 7 going right to 8.
			boolean inside = next >= 0 && next < 32 && !(to == 1 && cell % 8 == 7) && !(to == -1 && cell % 8 == 0);
			// The next cell is entered from the side facing this exit, hence -to.
			if (inside && findPath(game, next, -to, seen, path)) {
				return true;
			}
			// Backtracks: the step is dropped and seen cleared, so another route may still pass
			// through this cell.
			path.remove(path.size() - 1);
		}
		seen[cell] = false;
		return false;
	}

	/**
	 * Picks the piece type from the sum of the entry and exit sides. -8 + 8 gives 11 (up and down)
	 * and -1 + 1 gives 12; -8 + 1 = -7 gives 21, 8 + 1 = 9 gives 22, 8 - 1 = 7 gives 23, and -8 -
	 * 1 = -9 falls through to 24.
	 */
	private static int type(int a, int b) {
		switch (a + b) {
		case 0: return Math.abs(a) == 8 ? 11 : 12;
		case -7: return 21;
		case 9: return 22;
		case 7: return 23;
		default: return 24;
		}
	}
}
