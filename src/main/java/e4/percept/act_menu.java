/*
 * Sets up the launcher's two buttons, which play the menu sound and switch screens. On the first
 * start it loads or creates the player identity. That identity lives in app_main fields that other
 * screens read, with SharedPreferences as the copy that survives restarts. Registration is
 * asynchronous, so the identity fields stay empty until the service reply arrives. onPause and
 * onResume save and restore the background music position held in app_main.
 */
package e4.percept;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * The launcher. Play opens mode selection and Scores the world ranking. On the first start it
 * registers the player and keeps the identity in the app's SharedPreferences.
 */
public class act_menu extends ActionBarActivity {

    private app_main application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_menu);

        // The cast requires the application class to be app_main or a subclass; the tests use
        // TestHost.
        application = (app_main)getApplication();

        Typeface GoonFont = Typeface.createFromAsset(getAssets(), "fonts/GOON.ttf");
        Button btnPlay = (Button)findViewById(R.id.btnPlay);
        Button btnScores = (Button)findViewById(R.id.btnScores);
        btnPlay.setTypeface(GoonFont, Typeface.BOLD);
        btnScores.setTypeface(GoonFont, Typeface.BOLD);
        btnPlay.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(act_select_mode.class);
            }
        });
        btnScores.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(act_scores.class);
            }
        });

        // The in-memory fields outlive this activity, so preferences are read only while no GUID
        // is known in this process. Registration follows only when preferences hold none either,
        // which in practice means the very first start.
        if (application.userguid.isEmpty()) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            application.userguid = settings.getString("UserGUID", "");
            application.username = settings.getString("Username", "");
            if (application.userguid.isEmpty()) {
                PERCEPT_USER_INSERT();
            }
        }
    }

    private void open(Class<?> screen) {
        application.playMenuSound();
        Intent i = new Intent(act_menu.this, screen);
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the screen and closes the
        // screens above it, instead of stacking a new copy on every click.
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        // Zero resources turn off the switch animation.
        overridePendingTransition(0, 0);
    }

    /**
     * Registers a new player and keeps its GUID and name in app_main and in SharedPreferences.
     */
    private void PERCEPT_USER_INSERT(){
        new _p_service(this) {
            @Override
            protected void onPostExecute(JSONObject data) {

                try {
                    // Network failures toast network_error and close the launcher; any other
                    // failure toasts the raw class string. In both cases the code continues, but
                    // an error reply has no UserGUID. getString then throws, and the empty catch
                    // leaves nothing stored, so the next start registers again.
                    if (data.has("Error")){
                        String error = data.optString("Error");
                        // These strings match the "class " + name form that _p_service puts under
                        // Error.
                        if(error.equals("class java.net.ConnectException") || error.equals("class java.net.UnknownHostException") || error.equals("class java.net.SocketTimeoutException")) {
                            Toast.makeText(act_menu.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            Toast.makeText(act_menu.this, error, Toast.LENGTH_LONG).show();
                        }
                    }

                    application.userguid = data.getString("UserGUID");
                    application.username = data.getString("Username");
                    // apply() writes in the background. The fields above are set first, so this
                    // screen sees the identity at once.
                    PreferenceManager.getDefaultSharedPreferences(act_menu.this).edit()
                            .putString("UserGUID", application.userguid)
                            .putString("Username", application.username)
                            .apply();
                } catch (Exception ex) {
                }
            }
        }.execute("PERCEPT_USER_INSERT");
    }

    @Override
    protected void onPause() {

        try {
            // The position is kept so onResume can seek back to it. A null sound or player just
            // throws into the empty catch.
            application.backgroundSound.length = application.backgroundSound.player.getCurrentPosition();
            application.backgroundSound.player.pause();
        } catch (Exception ex){}

        super.onPause();
    }

    @Override
    protected void onResume() {

        try {
            // Resumes from the saved length. The position therefore does not advance while the
            // menu is paused, as AppTest checks.
            application.backgroundSound.player.seekTo(application.backgroundSound.length);
            application.backgroundSound.player.start();
        } catch (Exception ex){}

        super.onResume();
    }
}
