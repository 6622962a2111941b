/*
 * Leaderboard screen that requests the world ranking for the current user when it is created and
 * fills three parallel column layouts with rank, name and score. Each ranking entry adds one view
 * to every column in the same order, so rows line up across the panels. The entry whose Username
 * equals app_main.username is shaded and labelled scores_you, and its score is kept for the share
 * text. Back returns to act_menu, Reset opens act_reset, and Challenge shares a formatted message
 * through the system chooser. Pause and resume save and restore the shared background music
 * position.
 */
package e4.percept;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class act_scores extends ActionBarActivity {

    private app_main application;
    private Button btnBack;
    /**
     * Columns for rank, username and score; the nth child of each belongs to the same ranking
     * entry.
     */
    private LinearLayout scoreListPanel1;
    private LinearLayout scoreListPanel2;
    private LinearLayout scoreListPanel3;
    private Typeface GoonFont;
    /**
     * The current user's score as read from the ranking reply; it stays 0 until a matching row is
     * parsed, so pressing Challenge before that shares 0.
     */
    private int score = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_scores);

        application = (app_main)getApplication();

        GoonFont = Typeface.createFromAsset(getAssets(), "fonts/GOON.ttf");
        btnBack = (Button)findViewById(R.id.btnBack);
        Button btnReset = (Button)findViewById(R.id.btnReset);
        TextView btnHeading = (TextView)findViewById(R.id.btnHeading);
        TextView btnHeading2 = (TextView)findViewById(R.id.btnHeading2);
        scoreListPanel1 = (LinearLayout)findViewById(R.id.scoreListPanel1);
        scoreListPanel2 = (LinearLayout)findViewById(R.id.scoreListPanel2);
        scoreListPanel3 = (LinearLayout)findViewById(R.id.scoreListPanel3);
        Button btnChallenge = (Button)findViewById(R.id.btnChallenge);
        btnReset.setTypeface(GoonFont, Typeface.BOLD);
        btnBack.setTypeface(GoonFont, Typeface.BOLD);
        btnHeading.setTypeface(GoonFont, Typeface.BOLD);
        btnHeading2.setTypeface(GoonFont, Typeface.BOLD);
        btnChallenge.setTypeface(GoonFont, Typeface.BOLD);
        btnBack.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                application.playMenuSound();
                Intent i = new Intent(act_scores.this, act_menu.class);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                overridePendingTransition(0, 0);
                finish();
            }
        });
        btnReset.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                application.playMenuSound();
                // With this screen finished, act_reset's Back and No create a fresh act_scores,
                // which repeats the ranking request in onCreate.
                Intent i = new Intent(act_scores.this, act_reset.class);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                overridePendingTransition(0, 0);
                finish();
            }
        });

        btnChallenge.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                // challenge_text is formatted with score as its argument, so the message carries
                // whatever value the ranking callback last stored.
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.challenge_text, score));
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.challenge_heading)));
            }
        });

        // The ranking is requested once per onCreate, and rows are only ever appended to the
        // panels.
        PERCEPT_USER_SELECT_WorldRank();
    }

    private void PERCEPT_USER_SELECT_WorldRank(){
        new _p_service(this) {
            @Override
            protected void onPostExecute(JSONObject data) {

                try {

                    // Only these three network exception classes toast network_error and
                    // finish(); any other Error value is toasted as it is. Execution still
                    // continues to the parsing below, and a missing key there is swallowed by the
                    // empty catch.
                    if (data.has("Error")){
                        String error = data.optString("Error");
                        if(error.equals("class java.net.ConnectException") || error.equals("class java.net.UnknownHostException") || error.equals("class java.net.SocketTimeoutException")) {
                            Toast.makeText(act_scores.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            Toast.makeText(act_scores.this, error, Toast.LENGTH_LONG).show();
                        }
                    }

                    // getDimension returns pixels, truncated here to int; setTextSize is later
                    // given COMPLEX_UNIT_PX so the font size is not scaled a second time.
                    int scoreItemPadding = (int)getResources().getDimension(R.dimen.XLargePadding);
                    int scoreItemPaddingSmall = (int)getResources().getDimension(R.dimen.SmallPadding);
                    int fontSmall = (int)getResources().getDimension(R.dimen.fontSmall2);

                        // getJSONArray throws when content is absent, which the empty catch
                        // swallows, leaving the panels empty; a throw partway through the loop
                        // keeps the rows already added.
                        JSONArray content = data.getJSONArray("content");
                        for (int i = 0; i < content.length(); i++) {
                            JSONObject in = content.getJSONObject(i);

                            TextView txtRanking = new TextView(act_scores.this);
                            txtRanking.setTextAppearance(act_scores.this, R.style.WhiteText);
                            // A Ranking of "3" is shown as "3.".
                            txtRanking.setText(in.getString("Ranking") + ".");
                            txtRanking.setTypeface(GoonFont, Typeface.BOLD);
                            txtRanking.setPadding(scoreItemPadding, scoreItemPaddingSmall, scoreItemPadding, scoreItemPaddingSmall);
                            txtRanking.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSmall);
                            scoreListPanel1.addView(txtRanking);

                            String username = in.getString("Username");
                            TextView txtUsername = new TextView(act_scores.this);
                            txtUsername.setTextAppearance(act_scores.this, R.style.WhiteText);
                            txtUsername.setText(username);
                            txtUsername.setTypeface(GoonFont, Typeface.BOLD);
                            txtUsername.setPadding(scoreItemPadding, scoreItemPaddingSmall, scoreItemPadding, scoreItemPaddingSmall);
                            txtUsername.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSmall);
                            scoreListPanel2.addView(txtUsername);

                            TextView txtScore = new TextView(act_scores.this);
                            txtScore.setTextAppearance(act_scores.this, R.style.WhiteText);
                            txtScore.setText(in.getString("Score"));
                            txtScore.setTypeface(GoonFont, Typeface.BOLD);
                            txtScore.setPadding(scoreItemPadding, scoreItemPaddingSmall, scoreItemPadding, scoreItemPaddingSmall);
                            txtScore.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSmall);
                            scoreListPanel3.addView(txtScore);

                            // Rows are matched by name against app_main.username; if several
                            // match, each is highlighted and score keeps the last one's value.
                            if(username.equals(application.username))
                            {
                                // The ARGB colour is black with alpha 0xA3 (163 of 255, about 64%
                                // opaque), shading the user's row in all three columns.
                                txtRanking.setBackgroundColor(0xA3000000);
                                txtUsername.setBackgroundColor(0xA3000000);
                                txtScore.setBackgroundColor(0xA3000000);
                                txtUsername.setText(R.string.scores_you);
                                // getInt runs after the texts are set, so a non-numeric Score
                                // throws into the empty catch with the row already shown and score
                                // unchanged.
                                score = in.getInt("Score");
                            }
                        }
                } catch (Exception ex) {
                }
            }
        }.execute("PERCEPT_USER_SELECT_WorldRank",
                "UserGUID|" + application.userguid);
    }

    @Override
    public void onBackPressed() {
        // The system back key takes the same path as the Back button, menu sound included.
        btnBack.performClick();
    }

    @Override
    protected void onPause() {

        try {
            // Stores the music position in app_main so the next screen resumes from it; any player
            // exception is ignored.
            application.backgroundSound.length = application.backgroundSound.player.getCurrentPosition();
            application.backgroundSound.player.pause();
        } catch (Exception ex){}

        super.onPause();
    }

    @Override
    protected void onResume() {

        try {
            // Restarts the looping music from the stored position; errors are ignored so
            // super.onResume() is still reached.
            application.backgroundSound.player.seekTo(application.backgroundSound.length);
            application.backgroundSound.player.start();
        } catch (Exception ex){}

            super.onResume();
    }
}
