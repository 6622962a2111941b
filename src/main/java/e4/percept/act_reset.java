/*
 * Confirmation screen for resetting the current user's score. Yes sends a
 * PERCEPT_USERANSWER_ResetScore request that carries the user GUID from the shared app_main state.
 * A reply with a valid UserGUID shows reset_complete and jumps to act_menu, while No and Back both
 * return to act_scores. Every navigation adds SINGLE_TOP and CLEAR_TOP and finishes this activity.
 * Pause and resume hand the shared background music position back and forth through app_main.
 */
package e4.percept;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.UUID;

import org.json.JSONObject;

public class act_reset extends ActionBarActivity {

    private app_main application;
    /**
     * Activity context for the toasts inside the anonymous service callback, where this would mean
     * the callback object; set in onCreate.
     */
    private Context c;
    private Button btnBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_reset);

        application = (app_main)getApplication();

        Typeface GoonFont = Typeface.createFromAsset(getAssets(), "fonts/GOON.ttf");
        btnBack = (Button)findViewById(R.id.btnBack);
        Button btnYes = (Button)findViewById(R.id.btnYes);
        Button btnNo = (Button)findViewById(R.id.btnNo);
        TextView btnHeading = (TextView)findViewById(R.id.btnHeading);
        TextView btnHeading2 = (TextView)findViewById(R.id.btnHeading2);
        TextView btnHeading3 = (TextView)findViewById(R.id.btnHeading3);
        btnYes.setTypeface(GoonFont, Typeface.BOLD);
        btnNo.setTypeface(GoonFont, Typeface.BOLD);
        btnBack.setTypeface(GoonFont, Typeface.BOLD);
        btnHeading.setTypeface(GoonFont, Typeface.BOLD);
        btnHeading2.setTypeface(GoonFont, Typeface.BOLD);
        btnHeading3.setTypeface(GoonFont, Typeface.BOLD);
        c = this;
        btnBack.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                application.playMenuSound();
                Intent i = new Intent(act_reset.this, act_scores.class);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                // Transitions are zeroed both before and after finish() so neither the incoming
                // act_scores nor the closing screen animates.
                overridePendingTransition(0, 0);
                finish();
                overridePendingTransition(0, 0);
            }
        });
        btnNo.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No reuses the Back handler, so it also plays the menu sound and returns to
                // act_scores.
                btnBack.performClick();
            }
        });
        btnYes.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                PERCEPT_USERANSWER_ResetScore();
            }
        });
    }

    private void PERCEPT_USERANSWER_ResetScore(){
        // The anonymous service is given the procedure name and a "key|value" parameter string in
        // execute, and its JSON reply is handled in onPostExecute.
        new _p_service(this) {
            @Override
            protected void onPostExecute(JSONObject data) {

                try {
                    // Only these three network exception classes give network_error and finish().
                    // Any other Error value is toasted as it is and falls through to the parsing
                    // below.
                    if (data.has("Error")){
                        String error = data.optString("Error");
                        if(error.equals("class java.net.ConnectException") || error.equals("class java.net.UnknownHostException") || error.equals("class java.net.SocketTimeoutException")) {
                            Toast.makeText(c, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            Toast.makeText(c, error, Toast.LENGTH_LONG).show();
                        }
                    }
                    // Throws when the key is absent. The empty catch swallows it, so there is no
                    // further toast and no navigation.
                    String userguid = data.getString("UserGUID");

                        // throws if the returned GUID is not valid
                        UUID.fromString(userguid);
                        // Reached only when UserGUID is present and parses as a UUID; the
                        // navigation mirrors Back but targets act_menu.
                        Toast.makeText(c, getString(R.string.reset_complete), Toast.LENGTH_LONG).show();
                        Intent i = new Intent(act_reset.this, act_menu.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        overridePendingTransition(0, 0);
                        finish();
                        overridePendingTransition(0, 0);


                } catch (Exception ex) {
                }
            }
        }.execute("PERCEPT_USERANSWER_ResetScore",
                "UserGUID|" + application.userguid);
    }

    @Override
    protected void onPause() {

        // Exceptions from the player are ignored so super.onPause() still runs.
        try {
            // Saves the shared player's position in milliseconds before pausing, so the next
            // screen's onResume continues the music from the same point.
            application.backgroundSound.length = application.backgroundSound.player.getCurrentPosition();
            application.backgroundSound.player.pause();
        } catch (Exception ex){}

        super.onPause();
    }

    @Override
    protected void onResume() {

        try {
            // Resumes the looping music from the position stored by whichever screen paused last;
            // errors are ignored as in onPause.
            application.backgroundSound.player.seekTo(application.backgroundSound.length);
            application.backgroundSound.player.start();
        } catch (Exception ex){}

            super.onResume();
    }
}
