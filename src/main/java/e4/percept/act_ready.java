/*
 * Shows a "get ready" label that grows to 1.5 times its size over 800 ms and stays enlarged, then
 * opens the question screen with a fade and finishes itself, so back cannot return here. The back
 * key is ignored during the countdown, and background music is paused and resumed at the saved
 * position in the same way as on the question screen.
 */
package e4.percept;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

public class act_ready extends ActionBarActivity {

    private app_main application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_ready);

        application = (app_main)getApplication();

        Typeface GoonFont = Typeface.createFromAsset(this.getAssets(), "fonts/GOON.ttf");

        final TextView lblGetReady = (TextView) findViewById(R.id.lblGetReady);

        lblGetReady.setTypeface(GoonFont, Typeface.BOLD);

        Animation scale = new ScaleAnimation(1, 1.5f, 1, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // Fill-after keeps the label at its enlarged size after the animation ends.
        scale.setFillAfter(true);
        scale.setDuration(800);
        scale.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Intent myIntent = new Intent(act_ready.this, act_question.class);
                // CLEAR_TOP with SINGLE_TOP brings a question screen already in the back stack to
                // the front instead of adding another.
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(myIntent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        lblGetReady.startAnimation(scale);


    }
    /**
     * This empty override ignores back, so the only way on is the end of the animation.
     */
    @Override
    public void onBackPressed()
    {
        //you shall not pass
    }

    @Override
    protected void onPause()
    {

        try {
            // Saves the music position before pausing so onResume can continue from it; exceptions
            // are ignored.
            application.backgroundSound.length = application.backgroundSound.player.getCurrentPosition();
            application.backgroundSound.player.pause();
        }
        catch(Exception ignore){}

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        try {
            application.backgroundSound.player.seekTo(application.backgroundSound.length);
            application.backgroundSound.player.start();
        }
        catch(Exception ignore){}

        super.onResume();
    }

}
