/*
 * Tests of the screens before a level: the main screen's buttons, the three scene buttons and the
 * level menu's pages of tiles. Tests set CVZApp fields such as iCurScene and the saved scores
 * before opening a menu, because the menu builds its tiles from them as it opens. Started
 * activities are checked through Play.assertStarted. The swipe test drives ScrollLayout with raw
 * touch events and checks that the page reached is saved and restored.
 */
package cn.solrelin.game.cvz;

import static cn.solrelin.game.cvz.Play.app;
import static cn.solrelin.game.cvz.Play.assertStarted;
import static cn.solrelin.game.cvz.Play.drawableId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Main screen, scene choice and level menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	@Test
	public void playOpensSceneChoiceAndMoreViewsGamesPage() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// More starts an ACTION_VIEW intent for the games page. Play starts the scene choice and
		// finishes the main screen.
		main.findViewById(R.id.more).performClick();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://games.example", view.getDataString());
		main.findViewById(R.id.play).performClick();
		assertStarted(main, SceneActivity.class);
		assertTrue(main.isFinishing());
	}

	@Test
	public void sceneButtonsOpenTheirLevelMenuAndBackGoesHome() {
		int[] buttons = { R.id.btn_scene_0, R.id.btn_scene_1, R.id.btn_scene_2 };
		for (int scene = 0; scene < 3; scene++) {
			SceneActivity choice = Robolectric.setupActivity(SceneActivity.class);
			choice.findViewById(buttons[scene]).performClick();
			assertStarted(choice, MenuActivity.class);
			assertEquals(scene, app().iCurScene);
			MenuActivity menu = Play.openMenu(scene);
			// Together the menu's pages hold one tile for each level of the scene, so no level is
			// lost at a page boundary.
			assertEquals(app().getMaxLevel(scene), levelCount(menu));
		}
		SceneActivity choice = Robolectric.setupActivity(SceneActivity.class);
		Play.back(choice);
		assertStarted(choice, MainActivity.class);
		// Back from the level menu is sent as well; this only checks that it does not throw.
		Play.back(Play.openMenu(0));
	}

	@Test
	public void tilesShowStarsLocksAndStartTheirLevel() {
		app().iCurScene = 1;
		// Scores of 3600, 2000 and 100 give levels 1 to 3 three, two and one stars. Level 4, the
		// one after the last scored level, shows menu0 with its number; level 5 shows menu4 with
		// no number.
		int[] scores = { 3600, 2000, 100 };
		for (int level = 1; level <= scores.length; level++) {
			app().iCurLevel = level;
			app().saveScore(scores[level - 1]);
		}
		MenuActivity menu = Play.openMenu(1);
		ScrollLayout pages = menu.findViewById(R.id.ScrollLayoutTest);
		// Scene 1's 20 levels make two pages of 16 and 4 tiles, with one page dot for each page.
		assertEquals(2, pages.getChildCount());
		assertEquals(2, ((LinearLayout) menu.findViewById(R.id.menuDianLayout)).getChildCount());
		assertEquals(16, ((GridView) pages.getChildAt(0)).getAdapter().getCount());
		assertEquals(4, ((GridView) pages.getChildAt(1)).getAdapter().getCount());

		int[] images = { R.drawable.menu3, R.drawable.menu2, R.drawable.menu1, R.drawable.menu0, R.drawable.menu4 };
		String[] texts = { "1", "2", "3", "4", "" };
		GridView page = (GridView) pages.getChildAt(0);
		for (int i = 0; i < images.length; i++) {
			// Each tile is a RelativeLayout with the image as child 0 and the number as child 1.
			RelativeLayout tile = (RelativeLayout) page.getChildAt(i);
			assertEquals(images[i], drawableId((ImageView) tile.getChildAt(0)));
			assertEquals(texts[i], ((TextView) tile.getChildAt(1)).getText().toString());
		}
		// The locked level 5 starts nothing. Level 3 starts the game and becomes iCurLevel.
		Play.tapTile(menu, 5);
		assertNull(shadowOf(menu).getNextStartedActivity());
		Play.tapTile(menu, 3);
		assertStarted(menu, GameActivity.class);
		assertEquals(3, app().iCurLevel);
		Play.back(menu);
		assertStarted(menu, SceneActivity.class);
	}

	@Test
	public void swipeMovesToNextPageAndItIsShownAgain() {
		MenuActivity menu = Play.openMenu(0);
		ScrollLayout pages = menu.findViewById(R.id.ScrollLayoutTest);
		int width = pages.getWidth();
		// The drag moves well over half a page to the left, so the release settles on page 1 and
		// scrollX ends at one full width.
		Play.touch(pages, MotionEvent.ACTION_DOWN, width * 0.9f, 200);
		for (float x : new float[] { 0.8f, 0.6f, 0.4f, 0.2f }) {
			Play.touch(pages, MotionEvent.ACTION_MOVE, width * x, 200);
		}
		Play.touch(pages, MotionEvent.ACTION_UP, width * 0.2f, 200);
		// 2 s of looper time lets mSettle finish the snap animation.
		Play.idle(2000);
		assertEquals(width, pages.getScrollX());
		// The page dots have ids 0 and 1; the current page's dot shows dot2.
		assertEquals(R.drawable.dot1, drawableId(menu.findViewById(0)));
		assertEquals(R.drawable.dot2, drawableId(menu.findViewById(1)));
		// The page reached is saved, so a menu opened again starts on it.
		assertEquals(1, app().getPageLevel());

		menu = Play.openMenu(0);
		assertEquals(width, ((ScrollLayout) menu.findViewById(R.id.ScrollLayoutTest)).getScrollX());
		assertEquals(R.drawable.dot2, drawableId(menu.findViewById(1)));
	}

	/**
	 * Adds up the tile counts of all pages.
	 */
	private static int levelCount(MenuActivity menu) {
		ScrollLayout pages = menu.findViewById(R.id.ScrollLayoutTest);
		int count = 0;
		for (int i = 0; i < pages.getChildCount(); i++) {
			count += ((GridView) pages.getChildAt(i)).getAdapter().getCount();
		}
		return count;
	}
}
