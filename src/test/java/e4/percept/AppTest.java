/*
 * Robolectric tests of app start, the launcher's registration and buttons, ad pacing on mode
 * selection, music pausing and network-error handling on every screen. They also cover the
 * _p_service client itself. Each test runs against the QuizService that ServiceTest starts and
 * reaches the screens through its helpers.
 */
package e4.percept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;

import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class AppTest extends ServiceTest {

    @Test
    public void startCreatesAppMainAndOpensTheLauncher() {
        Intent launch = application.getPackageManager().getLaunchIntentForPackage("e4.percept");
        open(act_menu.class, launch);

        assertEquals(act_menu.class.getName(), launch.getComponent().getClassName());
        // The default uncaught-exception handler is a class nested in app_main, which shows that
        // app_main installed it while starting.
        assertEquals(app_main.class, Thread.getDefaultUncaughtExceptionHandler().getClass().getEnclosingClass());
        assertTrue(application.backgroundSound.player.isLooping());
        assertTrue(application.backgroundSound.player.isPlaying());
    }

    @Test
    public void menuRegistersThePlayerOnceAndOpensPlayAndScores() {
        act_menu menu = menu();
        String userguid = application.userguid;
        // fromString throws on a malformed GUID, so this line is itself the check that
        // registration returned a UUID.
        UUID.fromString(userguid);
        assertEquals("Player 1", application.username);

        // Clearing only the in-memory fields makes the next menu reload from preferences. The
        // unchanged GUID then proves that no second registration happened.
        application.userguid = "";
        application.username = "";
        menu();
        assertEquals(userguid, application.userguid);
        assertEquals("Player 1", application.username);

        click(menu, R.id.btnPlay);
        next(menu, act_select_mode.class);
        click(menu, R.id.btnScores);
        next(menu, act_scores.class);
    }

    @Test
    public void modeSelectionShowsAnAdOncePerCoolDown() {
        open(act_select_mode.class, null);
        // With the default interstitial, opening mode selection leaves lastAd at 0, so no ad
        // counted as shown.
        assertEquals(0, application.lastAd);

        int[] shown = {0};
        // Reports an ad as always loaded and counts show() calls, so the cooldown alone decides
        // whether an ad appears.
        application.interstitial = new InterstitialAd(application) {
            @Override
            public boolean isLoaded() {
                return true;
            }

            @Override
            public void show() {
                shown[0]++;
            }
        };
        // After one cooldown the first open shows an ad and the immediate second one does not.
        // Another cooldown allows the next ad, giving 2.
        wait(application.adCoolDown);
        open(act_select_mode.class, null);
        open(act_select_mode.class, null);
        assertEquals(1, shown[0]);
        wait(application.adCoolDown);
        open(act_select_mode.class, null);
        assertEquals(2, shown[0]);
    }

    @Test
    public void buttonsClickAndTheMusicResumesWhereItPaused() {
        List<ShadowMediaPlayer> created = new ArrayList<>();
        // Collects the shadow of every MediaPlayer created from here on; the first one must be
        // started after the Scores click.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(shadow));
        ActivityController<act_menu> menu = Robolectric.buildActivity(act_menu.class).setup();
        click(menu.get(), R.id.btnScores);
        assertEquals(ShadowMediaPlayer.State.STARTED, created.get(0).getState());

        MediaPlayer music = application.backgroundSound.player;
        // Advancing the simulated clock by 3000 ms moves the playing music at least 3000 ms in.
        wait(3000);
        menu.pause();
        assertFalse(music.isPlaying());
        int position = application.backgroundSound.length;
        assertTrue(position >= 3000);
        wait(3000);
        menu.resume();
        assertTrue(music.isPlaying());
        // The clock moved another 3000 ms while paused, yet the position equals the saved one,
        // because onResume seeks back to it.
        assertEquals(position, music.getCurrentPosition());
    }

    @Test
    public void everyScreenToastsNetworkErrorWhenTheServiceIsDown() {
        // With the server stopped, each connection is refused and comes back as ConnectException,
        // which every screen treats as a network error.
        service.stop(0);
        String error = application.getString(R.string.network_error);
        for (Class<? extends Activity> screen : List.of(act_menu.class, act_select_mode.class, act_question.class, act_scores.class)) {
            ShadowToast.reset();
            assertTrue(open(screen, null).isFinishing());
            assertTrue(screen.getName(), ShadowToast.showedToast(error));
        }
        ShadowToast.reset();
        act_reset reset = open(act_reset.class, null);
        // The reset screen calls the service only on Yes, so the error toast appears only after
        // this click.
        click(reset, R.id.btnYes);
        assertTrue(ShadowToast.showedToast(error));
    }

    @Test
    public void serviceCallsCarryTheirPairsAndTurnFailuresIntoErrors() throws Exception {
        // The value holds '|', '&', '=', a space and a non-ASCII letter. The reply's UserGUID
        // equals it, so the split limit and the URL encoding carry it unchanged.
        assertEquals("a|b&c=d é", call("PERCEPT_USERANSWER_ResetScore", "UserGUID|a|b&c=d é").getString("UserGUID"));
        // An unknown call name gets an HTTP error, whose input stream throws
        // FileNotFoundException.
        assertEquals("class java.io.FileNotFoundException", call("NO_SUCH_CALL").getString("Error"));
    }
}
