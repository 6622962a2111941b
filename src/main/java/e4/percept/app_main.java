/*
 * Process-wide state that the activities reach through getApplication(): user identity, per-mode
 * progress counts, the selected mode, a looping background music player and an interstitial ad
 * with a time-based cooldown. onCreate builds and preloads the interstitial, installs a crash
 * handler and creates the music player before any screen runs. Screens call playMenuSound for
 * clicks and ShowAd on entry, and they save and restore the music position through backgroundSound
 * in their pause and resume.
 */
package e4.percept;

import android.app.Application;
import android.media.MediaPlayer;
import android.os.AsyncTask;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

import org.json.JSONObject;

public class app_main extends Application {

    public String userguid = "";
    public String username = "";
    public String googleID = "";
    public String language = "";
    public String gender = "";
    public int Easy = 0;
    public int EasyCompleted = 0;
    public int Medium = 0;
    public int MediumCompleted = 0;
    public int Hard = 0;
    public int HardCompleted = 0;
    public int Random = 0;
    public int RandomCompleted = 0;
    public int selectedDifficulty = 0;
    public BackgroundSound backgroundSound;
    public InterstitialAd interstitial;
    public long lastAd = 0;
    /**
     * Two minutes; lastAd starts at 0, so the first ShowAd call passes the cooldown check.
     */
    public int adCoolDown = 120000; //milli seconds
    public ArrayList<JSONObject> levelsJson = new ArrayList<JSONObject>();
    public ArrayList<String> levelsCompleteJson = new ArrayList<String>();

    private AdRequest adRequest = new AdRequest.Builder().build();

    public void playMenuSound() {
        // A new player is created for every click and released when its sound ends, so quick
        // repeated clicks can overlap.
        MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.menu_selection_click);
        mp.start();
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mr) {
                mr.stop();
                mr.release();
            }
        });
    }

    public void ShowAd()
    {
        // Captured once, so lastAd records when ShowAd was called, not when a delayed ad actually
        // appeared.
        final long currentTime = System.currentTimeMillis();
        if ((lastAd + adCoolDown) < currentTime) {
            if(!interstitial.isLoaded()) {
                // When no ad is ready, a load is requested and the listener shows the ad as soon
                // as it loads.
                interstitial.loadAd(adRequest);
                interstitial.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        interstitial.show();
                        lastAd = currentTime;
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        // After a close or a failed load the listener is dropped and another ad is
                        // preloaded, so the next ShowAd can take the loaded branch.
                        interstitial.setAdListener(null);
                        interstitial.loadAd(adRequest);
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                        interstitial.setAdListener(null);
                        interstitial.loadAd(adRequest);
                    }

                });
            }
            else
            {
                interstitial.show();
                lastAd = currentTime;

                interstitial.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        interstitial.setAdListener(null);
                        interstitial.loadAd(adRequest);
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                        interstitial.setAdListener(null);
                        interstitial.loadAd(adRequest);
                    }

                });
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        interstitial.loadAd(adRequest);

        // Any uncaught exception on any thread prints its stack trace and ends the process with
        // status 1.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){
            @Override
            public void uncaughtException(Thread thread, Throwable e) {

                e.printStackTrace();
                System.exit(1) ;
            }

        });

        backgroundSound = new BackgroundSound();
        // doInBackground does nothing; the activities start and pause the music in their onResume
        // and onPause.
        backgroundSound.execute();
    }

    @Override
    public void onTerminate() {
        backgroundSound.cancel(true);
        super.onTerminate();
    }

    public class BackgroundSound extends AsyncTask<Void, Void, Void> {

        public MediaPlayer player;
        /**
         * Playback position in milliseconds, written by activities on pause and used to seek on
         * resume.
         */
        public int length = 0;

        public BackgroundSound() {

            player = MediaPlayer.create(app_main.this, R.raw.background_music);
            player.setLooping(true);
            player.setVolume(100, 100);
        }

        @Override
        protected Void doInBackground(Void... params) {

            return null;
        }

        @Override
        protected void onCancelled() {
            // Stops and releases the shared player when the task is cancelled from onTerminate.
            player.stop();
            player.release();
            super.onCancelled();
        }
    }
}
