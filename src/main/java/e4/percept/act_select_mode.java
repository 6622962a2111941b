/*
 * Mode selection screen that shows an interstitial through app_main, then requests the user's
 * progress and writes the per-mode totals and completed counts into shared app_main fields. The
 * four modes unlock in a chain, Easy then Medium then Hard then Random, and each becomes playable
 * only once the one before it is finished. Only an unlocked, unfinished mode gets a click
 * listener; clicking it records the mode number in app_main.selectedDifficulty and opens
 * act_ready. Back and the system back key return to act_menu.
 */
package e4.percept;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class act_select_mode extends ActionBarActivity {

    private app_main application;
    private Button btnEasy;
    private Button btnMedium;
    private Button btnHard;
    private Button btnRandom;
    private Button btnBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_select_mode);

        application = (app_main)getApplication();
        // ShowAd shows an interstitial only when its two-minute cooldown in app_main has run out.
        application.ShowAd();

        Typeface GoonFont = Typeface.createFromAsset(getAssets(), "fonts/GOON.ttf");
        TextView btnHeading = (TextView)findViewById(R.id.btnHeading);
        btnEasy = (Button)findViewById(R.id.btnEasy);
        btnMedium = (Button)findViewById(R.id.btnMedium);
        btnHard = (Button)findViewById(R.id.btnHard);
        btnRandom = (Button)findViewById(R.id.btnRandom);
        btnBack = (Button)findViewById(R.id.btnBack);
        btnHeading.setTypeface(GoonFont, Typeface.BOLD);
        btnEasy.setTypeface(GoonFont, Typeface.BOLD);
        btnMedium.setTypeface(GoonFont, Typeface.BOLD);
        btnHard.setTypeface(GoonFont, Typeface.BOLD);
        btnRandom.setTypeface(GoonFont, Typeface.BOLD);
        btnBack.setTypeface(GoonFont, Typeface.BOLD);
        // Only Back has a listener at first; the mode buttons do nothing until the progress reply
        // arrives and decides which one is playable.
        btnBack.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                application.playMenuSound();
                Intent i = new Intent(act_select_mode.this, act_menu.class);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                overridePendingTransition(0, 0);
                finish();
            }
        });
        PERCEPT_USER_SELECT_Menu();
    }

    private void PERCEPT_USER_SELECT_Menu(){
        new _p_service(this) {
            @Override
            protected void onPostExecute(JSONObject data) {

                try {

                    // Unlike the other screens, an unrecognised Error value is not shown here.
                    // After the network-error finish() the code still runs on into the getInt
                    // reads, and if they throw, the catch shows a second message and calls
                    // finish() again.
                    if (data.has("Error")){
                        String error = data.optString("Error");
                        if(error.equals("class java.net.ConnectException") || error.equals("class java.net.UnknownHostException") || error.equals("class java.net.SocketTimeoutException")) {
                            Toast.makeText(act_select_mode.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }

                    // Every key is required: any missing or non-numeric value throws to the catch,
                    // which closes the screen.
                    application.Easy = data.getInt("Easy");
                    application.EasyCompleted = data.getInt("EasyCompleted");
                    application.Medium = data.getInt("Medium");
                    application.MediumCompleted = data.getInt("MediumCompleted");
                    application.Hard = data.getInt("Hard");
                    application.HardCompleted = data.getInt("HardCompleted");
                    application.Random = data.getInt("Random");
                    application.RandomCompleted = data.getInt("RandomCompleted");

                    // A mode with zero questions counts as completed, since 0 >= 0; a completed
                    // mode gets no listener and cannot be started from here.
                    if(application.EasyCompleted >= application.Easy)
                    {
                        btnEasy.setText(getString(R.string.modes_easy) + " (Completed)");
                    }
                    else
                    {
                        // Easy is never locked; while in progress it shows completed/total, for
                        // example "(4/10)", and starts mode 0.
                        btnEasy.setText(getString(R.string.modes_easy) + " (" + application.EasyCompleted + "/" + application.Easy + ")");
                        btnEasy.setOnClickListener(new Button.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                askQuestion(0);
                            }
                        });
                    }
                    // Medium is playable only after Easy is finished. For example, Easy 10/10 and
                    // Medium 3/10 shows "(3/10)" and starts mode 1, while Easy 4/10 shows Medium
                    // as Locked whatever its own progress, unless Medium is already completed.
                    if(application.EasyCompleted >= application.Easy && application.MediumCompleted < application.Medium)
                    {
                        btnMedium.setText(getString(R.string.modes_medium) + " (" + application.MediumCompleted + "/" + application.Medium + ")");
                        btnMedium.setOnClickListener(new Button.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                askQuestion(1);
                            }
                        });
                    }
                    else if(application.MediumCompleted >= application.Medium)
                    {
                        btnMedium.setText(getString(R.string.modes_medium) + " (Completed)");
                    }
                    else
                    {
                        btnMedium.setText(getString(R.string.modes_medium) + " (Locked)");
                    }
                    // Hard follows the same rule keyed on Medium, and Random below follows it
                    // keyed on Hard; the completed test comes before Locked, so a finished mode
                    // reads Completed even while the mode before it is unfinished.
                    if(application.MediumCompleted >= application.Medium && application.HardCompleted < application.Hard)
                    {
                        btnHard.setText(getString(R.string.modes_hard) + " (" + application.HardCompleted + "/" + application.Hard + ")");
                        btnHard.setOnClickListener(new Button.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                askQuestion(2);
                            }
                        });
                    }
                    else if(application.HardCompleted >= application.Hard)
                    {
                        btnHard.setText(getString(R.string.modes_hard) + " (Completed)");
                    }
                    else
                    {
                        btnHard.setText(getString(R.string.modes_hard) + " (Locked)");
                    }
                    if(application.HardCompleted >= application.Hard && application.RandomCompleted < application.Random)
                    {
                        // The float cast avoids integer division. With Random 50 and
                        // RandomCompleted 40: 40 / 50 * 100 = 80.0%. The value is printed
                        // unrounded.
                        btnRandom.setText(getString(R.string.modes_random) + " (" + ((float)application.RandomCompleted/application.Random)*100.0F + "%)");
                        btnRandom.setOnClickListener(new Button.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                askQuestion(3);
                            }
                        });
                    }
                    else if(application.RandomCompleted >= application.Random)
                    {
                        btnRandom.setText(getString(R.string.modes_random) + " (Completed)");
                    }
                    else
                    {
                        btnRandom.setText(getString(R.string.modes_random) + " (Locked)");
                    }

                } catch (Exception ex) {
                    // Any failure while reading or applying the reply closes the screen after a
                    // message; a null exception message is joined in as the text null.
                    Toast.makeText(act_select_mode.this, "ERROR: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }.execute("PERCEPT_USER_SELECT_Menu",
                "UserGUID|" + application.userguid);
    }

    /**
     * mode is 0 for Easy, 1 for Medium, 2 for Hard and 3 for Random, matching the listeners above;
     * it is stored in shared state before act_ready starts, and this screen then finishes.
     */
    private void askQuestion(int mode)
    {
        application.playMenuSound();
        application.selectedDifficulty = mode;
        Intent i = new Intent(act_select_mode.this, act_ready.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Routes the system back key through the Back button's handler.
        btnBack.performClick();
    }

    @Override
    protected void onPause() {

        try {
            // Saves the music position for the next screen and pauses; exceptions are ignored so
            // super.onPause() runs.
            application.backgroundSound.length = application.backgroundSound.player.getCurrentPosition();
            application.backgroundSound.player.pause();
        } catch (Exception ex){}

        super.onPause();
    }

    @Override
    protected void onResume() {

        try {
            // Continues the looping music from the shared saved position; failures are ignored.
            application.backgroundSound.player.seekTo(application.backgroundSound.length);
            application.backgroundSound.player.start();
        } catch (Exception ex){}

            super.onResume();
    }
}
