/*
 * Registers fake media details for the flow music resource with Robolectric's media player shadow
 * before the app's own start-up runs.
 */
package cn.solrelin.game.cvz;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * CVZApp as the manifest names it; Robolectric's media player stand-in is first told of the
 * music, as it plays no media of its own (MediaPlayer.create would return null).
 */
public class TestCVZApp extends CVZApp {
	@Override
	public void onCreate() {
		// The key is the android.resource URI for the package and raw id, and MediaInfo(1000, 0)
		// gives a 1000 ms duration with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(
				DataSource.toDataSource("android.resource://cn.solrelin.game.cvz/" + R.raw.flow),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		super.onCreate();
	}
}
