/*
 * Makes every media source 60000 ms long with no preparation delay, installing the provider before
 * super.onCreate so that the players app_main creates there already see it.
 */
package e4.percept;

import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's sound for the tests: Robolectric plays no media, so every source is described as one
 * minute long before app_main creates its players.
 */
public class TestHost extends app_main {

    @Override
    public void onCreate() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        super.onCreate();
    }
}
