/*
 * Checks start-up as a user would see it. The application object built from the manifest must have
 * stored its phone id and game name in the "cvz.scr" preferences, and those must match its fields.
 * Then the main activity is built, and its play, more and top buttons must all be visible. The
 * screen's class name and the buttons' resource entry names are printed.
 */
package cn.solrelin.game.cvz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The program starts: CVZApp from the manifest, then the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startsOnMainScreen() {
		CVZApp app = (CVZApp) RuntimeEnvironment.getApplication();
		SharedPreferences pref = app.getSharedPreferences("cvz.scr", Context.MODE_PRIVATE);
		assertEquals(app.gPhoneID, pref.getString("phoneid", null));
		// The stored id must be more than the literal key text "phoneid".
		assertNotEquals("phoneid", app.gPhoneID);
		assertEquals(app.gGameName, pref.getString("name", null));
		// Only the start must match the gamename string resource; any suffix after it is accepted.
		assertTrue(app.gGameName.startsWith(app.getString(R.string.gamename)));

		// setupActivity drives the activity through create, start and resume, so its views exist
		// before findViewById is called.
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		StringBuilder sb = new StringBuilder("Screen: " + main.getClass().getSimpleName() + "; buttons:");
		for (int id : new int[] { R.id.play, R.id.more, R.id.top }) {
			View button = main.findViewById(id);
			assertEquals(View.VISIBLE, button.getVisibility());
			sb.append(' ').append(main.getResources().getResourceEntryName(id));
		}
		System.out.println(sb);
	}
}
