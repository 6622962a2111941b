/*
 * Launches the app's launcher under Robolectric against whatever server is at service_url and
 * prints one line of what it shows. The line gives the app name, the launcher class, the two
 * button labels, the player name and any toast. Unlike ServiceTest, this starts no server of its
 * own.
 */
package e4.percept;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start, not a test: Robolectric hosts app_main and its launcher against the service
 * already running at service_url, and this prints what the menu shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // Handles the registration reply during setup, so the printed name is already filled in
        // when registration succeeds.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app_main application = (app_main) RuntimeEnvironment.getApplication();
        Intent launch = application.getPackageManager().getLaunchIntentForPackage("e4.percept");
        act_menu menu = Robolectric.buildActivity(act_menu.class, launch).setup().get();
        // When no server answers, the network_error toast is printed and the player name is empty.
        System.out.println(application.getString(R.string.app_name) + ", " + launch.getComponent().getShortClassName()
                + ": [" + ((Button) menu.findViewById(R.id.btnPlay)).getText()
                + "] [" + ((Button) menu.findViewById(R.id.btnScores)).getText()
                + "], player: " + application.username
                + (ShadowToast.getTextOfLatestToast() == null ? "" : ", toast: " + ShadowToast.getTextOfLatestToast()));
    }
}
