/*
 * Runs one question round: the head of the shared level queue (application.levelsJson) is shown in
 * colour for its preview time, then greyed and blurred while four shuffled answers are offered
 * under a 15-second clock. Levels arrive as JSON through _p_service requests. showLevel fetches
 * the first level when the queue is empty, and PERCEPT_IMAGE_SELECT_ByDifficulty tops the queue up
 * toward two, skipping GUIDs already queued or listed in levelsCompleteJson. A correct answer or a
 * timeout shows the score, which is submitted and popped from the queue, and Next recreates this
 * activity to play the new head. Each wrong answer takes five seconds off the clock.
 */
package e4.percept;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.Base64;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;
import java.util.UUID;

import org.json.JSONObject;

public class act_question extends ActionBarActivity {

    /**
     * Shared application object holding the level queue, the completed GUID list, the chosen mode,
     * the per-mode counters and the background music used across screens.
     */
    private app_main application;
    /**
     * Seconds, only ever zero or negative. Each wrong answer subtracts 5, and the value is added
     * to the answer timer's remaining time.
     */
    private long penalty = 0;
    /**
     * GUID of the level on screen; setupLevel sets it and PERCEPT_USERANSWER_INSERT sends it with
     * the score.
     */
    private String ImageGUID;
    /**
     * Text of the right answer. Clicks compare it with the pressed button's label, so it must
     * match one of the four labels exactly.
     */
    private String CorrectAnswer;
    /**
     * Seconds left on the answer clock at its last tick, penalty included. showScore turns it into
     * points, and after a timeout it is zero or negative.
     */
    private double timeRemaining;
    /**
     * Difficulty of this level from its JSON, used as a score multiplier of difficulty+1. It is
     * separate from the mode in application.selectedDifficulty.
     */
    private int difficulty = 0;
    /**
     * Full-size decoded image shown during the preview; startAnswerTimer recycles it.
     */
    private Bitmap bitmapOriginal;
    /**
     * Half-size copy that startAnswerTimer greys and blurs in place for the answer phase; the exit
     * handlers recycle it.
     */
    private Bitmap bitmapSecond;
    /**
     * RenderScript context, created again on each onCreate and used by every blur pass.
     */
    private static RenderScript rs;

    private LinearLayout answerPanel;
    private LinearLayout scorePanel;
    private LinearLayout congratsPanel;
    private ImageView image;
    private ImageView imgLogo;
    private TextView lblPoints;
    private TextView lblQuestion;
    private TextView lblTimer;
    private TextView lblPenalty;
    private TextView lblUnlocked;
    private Button btnAnswer1;
    private Button btnAnswer2;
    private Button btnAnswer3;
    private Button btnAnswer4;
    private Button btnBack;
    private Button btnNext;

    /**
     * Binds views and fonts and wires the buttons, then calls showLevel, so each instance of this
     * screen plays one level.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_question);

        application = (app_main)getApplication();
        rs = RenderScript.create(this);

        Typeface GoonFont = Typeface.createFromAsset(this.getAssets(), "fonts/GOON.ttf");

        imgLogo = (ImageView) findViewById(R.id.imgLogo);
        image = (ImageView) findViewById(R.id.image);

        lblQuestion = (TextView) findViewById(R.id.lblQuestion);

        lblTimer = (TextView) findViewById(R.id.lblTimer);
        lblPenalty = (TextView) findViewById(R.id.lblPenalty);

        btnAnswer1 =(Button) findViewById(R.id.btnAnswer1);
        btnAnswer2 =(Button) findViewById(R.id.btnAnswer2);
        btnAnswer3 =(Button) findViewById(R.id.btnAnswer3);
        btnAnswer4 = (Button) findViewById(R.id.btnAnswer4);
        btnBack = (Button)findViewById(R.id.btnBack);

        answerPanel = (LinearLayout)findViewById(R.id.answerPanel);


//--------------
//Score Panel
        TextView lblAwarded = (TextView) findViewById(R.id.lblAwarded);
        lblPoints = (TextView) findViewById(R.id.lblPoints);
        btnNext = (Button)findViewById(R.id.btnNext);
        scorePanel = (LinearLayout)findViewById(R.id.scorePanel);
//--------------

        congratsPanel = (LinearLayout)findViewById(R.id.congratsPanel);

        TextView lblCongrats = (TextView) findViewById(R.id.lblCongrats);
        lblUnlocked = (TextView) findViewById(R.id.lblUnlocked);


        Button btnCool = (Button)findViewById(R.id.btnCool);

        lblQuestion.setTypeface(GoonFont, Typeface.BOLD);
        lblTimer.setTypeface(GoonFont, Typeface.BOLD);
        lblPenalty.setTypeface(GoonFont, Typeface.BOLD);
        btnAnswer1.setTypeface(GoonFont, Typeface.BOLD);
        btnAnswer2.setTypeface(GoonFont, Typeface.BOLD);
        btnAnswer3.setTypeface(GoonFont, Typeface.BOLD);
        btnAnswer4.setTypeface(GoonFont, Typeface.BOLD);
        btnBack.setTypeface(GoonFont, Typeface.BOLD);

        lblAwarded.setTypeface(GoonFont, Typeface.BOLD);
        lblPoints.setTypeface(GoonFont, Typeface.BOLD);
        btnNext.setTypeface(GoonFont, Typeface.BOLD);

        lblCongrats.setTypeface(GoonFont, Typeface.BOLD);
        lblUnlocked.setTypeface(GoonFont, Typeface.BOLD);
        btnCool.setTypeface(GoonFont, Typeface.BOLD);

        Animation scale = new ScaleAnimation(1, 1.5f, 1, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(5);
        lblPenalty.startAnimation(scale);

        btnNext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	application.playMenuSound();
            	
            	// Restarts this activity from its own intent with no transition. The new
            	// instance's showLevel reads the queue head, which PERCEPT_USERANSWER_INSERT has
            	// already advanced.
            	finish();
            	overridePendingTransition(0, 0);
            	startActivity(getIntent());
            	overridePendingTransition(0, 0);
            	
            	// Only the half-size copy is recycled here, because Next is reachable only after
            	// the answer phase, where startAnswerTimer already recycled the original.
            	bitmapSecond.recycle();
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Acting only while the button is visible means the system back key, routed here
                // by onBackPressed, does nothing while it is hidden, for example on the
                // congratulations panel.
                if(btnBack.getVisibility() == View.VISIBLE) {

                    application.playMenuSound();

                    // CLEAR_TOP with SINGLE_TOP brings an existing mode-selection screen in the
                    // back stack to the front instead of stacking a new one.
                    Intent myIntent = new Intent(act_question.this, act_select_mode.class);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(myIntent);
                    overridePendingTransition(0, 0);

                    finish();


                    // startAnswerTimer may already have recycled either bitmap, so each is checked
                    // first.
                    if (bitmapOriginal.isRecycled() == false) {
                        bitmapOriginal.recycle();
                    }

                    if (bitmapSecond.isRecycled() == false) {
                        bitmapSecond.recycle();
                    }



                }
            }
        });

        btnCool.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	application.playMenuSound();
            	
            	// Leaves the congratulations panel for mode selection. The original was recycled
            	// when the answer phase began, so only the blurred copy is freed.
            	Intent myIntent = new Intent(act_question.this, act_select_mode.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            	startActivity(myIntent);
        		overridePendingTransition(0, 0);
            	
            	finish();
            	bitmapSecond.recycle();
            }
        });

        View.OnClickListener answerClick = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Disabling the pressed button stops the same wrong answer from costing another
                // five seconds; the other buttons stay active.
                v.setEnabled(false);

                application.playMenuSound();

                // Matching is by displayed text, so if a fake answer had the same text as the
                // correct one, either button would score.
                if(((Button)v).getText().toString().equals(CorrectAnswer))
                {
                    showScore();
                }
                else
                {
                    showPenalty();
                }
            }
        };
        btnAnswer1.setOnClickListener(answerClick);
        btnAnswer2.setOnClickListener(answerClick);
        btnAnswer3.setOnClickListener(answerClick);
        btnAnswer4.setOnClickListener(answerClick);

        showLevel();

    }

    @Override
    public void onBackPressed()
    {
        // Routes system back through btnBack, so its visibility check decides whether leaving is
        // allowed.
        btnBack.performClick();
    }
    
    private void showLevel()
    {
        // setupLevel does not change the queue size, so only one branch runs per call. When the
        // first fetch arrives, its callback queues the level and calls here again, which then
        // reaches setupLevel.
        if(application.levelsJson.size() > 0)
        {
            setupLevel();
        }
        if(application.levelsJson.size() == 0)
        {
            PERCEPT_IMAGE_SELECT_ByDifficulty_First();
        }


    }

    private void PERCEPT_IMAGE_SELECT_ByDifficulty_First()
    {

        // The request arguments are the action name followed by key|value strings, and the reply
        // is handled in onPostExecute.
        _p_service Agent = new _p_service(this)
        {
            @Override
            protected void onPostExecute(JSONObject json)
            {
                try
                {

                    if (json.has("Error"))
                    {
                        String error = json.optString("Error");

                        // The error is compared with Class.toString(), which gives "class " plus
                        // the full class name. Only these three network exceptions get the generic
                        // network message; any other error text is shown as it is.
                        if (error.equals(java.net.ConnectException.class.toString()) | error.equals(java.net.UnknownHostException.class.toString()) | error.equals(java.net.SocketTimeoutException.class.toString()))
                        {
                            Toast.makeText(act_question.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Toast.makeText(act_question.this, error, Toast.LENGTH_LONG).show();
                        }

                        // finish() lets this handler keep running, so an error reply goes on to
                        // json.getString below, which throws when ImageGUID is absent and lands in
                        // the catch.
                        finish();
                    }



                    ImageGUID = json.getString("ImageGUID");
                    // Parsing as a UUID throws IllegalArgumentException for a malformed GUID,
                    // which sends control to the catch before the level is queued; the parsed
                    // value is not kept.
                    UUID.fromString(ImageGUID);

                    application.levelsJson.add(json);

                    // With one level queued, showLevel now fills the screen, and the request that
                    // follows starts prefetching a second level.
                    showLevel();

                    PERCEPT_IMAGE_SELECT_ByDifficulty();
                }
                catch (Exception ex)
                {

                    // Any failure here, including a missing field, returns to mode selection
                    // without a message.
                    Intent myIntent = new Intent(act_question.this, act_select_mode.class);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(myIntent);
                    overridePendingTransition(0, 0);

                    finish();

                }

            }

        };
        Agent.execute("PERCEPT_IMAGE_SELECT_ByDifficulty"
                , "UserGUID|" + application.userguid
                , "Difficulty|" + application.selectedDifficulty
        );
    }

    private void PERCEPT_IMAGE_SELECT_ByDifficulty()
    {
        _p_service Agent = new _p_service(this)
        {
            @Override
            protected void onPreExecute()
            {
            }

            @Override
            protected void onPostExecute(JSONObject json)
            {
                try
                {


                    if (json.has("Error"))
                    {
                        String error = json.optString("Error");

                        if (error.equals(java.net.ConnectException.class.toString()) | error.equals(java.net.UnknownHostException.class.toString()) | error.equals(java.net.SocketTimeoutException.class.toString()))
                        {
                            Toast.makeText(act_question.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Toast.makeText(act_question.this, error, Toast.LENGTH_LONG).show();
                        }

                        finish();
                    }


                    // This local shadows the field, so a prefetched level never changes the GUID
                    // of the level on screen.
                    String ImageGUID = json.getString("ImageGUID");
                    UUID.fromString(ImageGUID);

                    // A GUID that is already queued or already answered is dropped, and the chain
                    // stops without another request. The queue can then stay at one entry until
                    // the next score submission tries again.
                    for (int i = 0; i < application.levelsJson.size(); i++)
                    {
                        String levelImageGUID = application.levelsJson.get(i).getString("ImageGUID");

                        if (ImageGUID.equals(levelImageGUID))
                        {
                            return;
                        }
                    }

                    if(application.levelsCompleteJson.contains(ImageGUID))
                    {
                        return;
                    }

                    application.levelsJson.add(json);

                    // Keeps requesting until two levels are queued: the one on screen plus one
                    // ready for Next.
                    if(application.levelsJson.size() < 2)
                    {
                        PERCEPT_IMAGE_SELECT_ByDifficulty();
                    }
                }
                catch (Exception ex)
                {

                    Toast.makeText(act_question.this, "Failed to load image data: " + ex.getMessage(), Toast.LENGTH_LONG).show();


                    Intent myIntent = new Intent(act_question.this, act_select_mode.class);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(myIntent);
                    overridePendingTransition(0, 0);

                    finish();

                }

            }
        };

        Agent.execute("PERCEPT_IMAGE_SELECT_ByDifficulty"
                , "UserGUID|" + application.userguid
                , "Difficulty|" + application.selectedDifficulty
        );

    }

    /**
     * Fills the screen from the queue head without removing it; PERCEPT_USERANSWER_INSERT removes
     * it when it submits the score. Any missing field or undecodable image ends this silently,
     * and no timer is started.
     */
    private void setupLevel()
    {
        try
        {
            JSONObject json = application.levelsJson.get(0);

            ImageGUID = json.getString("ImageGUID");

            lblQuestion.setText(json.getString("Question"));

            difficulty = json.getInt("Difficulty");
            CorrectAnswer = json.getString("CorrectAnswer");


            // The correct answer starts at index 0; the shuffle below decides which button gets
            // it.
            String[] Answers = {
                    CorrectAnswer
                    , json.getString("FakeAnswer1")
                    , json.getString("FakeAnswer2")
                    , json.getString("FakeAnswer3")
            };

            byte[] decodedString = Base64.decode(json.getString("ImageBytes64"), Base64.DEFAULT);
			bitmapOriginal = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

            // Halves width and height with filtering off; for example, an 800x600 image becomes
            // 400x300.
            bitmapSecond = Bitmap.createScaledBitmap(bitmapOriginal, bitmapOriginal.getWidth()/2, bitmapOriginal.getHeight()/2, false);

            image.setImageBitmap(bitmapOriginal);

            // Fisher-Yates shuffle: each step swaps position i with a random index in 0..i, so
            // every order of the four answers is equally likely. For example, i=3 picks from 0..3,
            // then i=2 from 0..2.
            Random rnd = new Random();
            for (int i = Answers.length - 1; i > 0; i--)
            {
                int index = rnd.nextInt(i + 1);
                // Simple swap
                String temp = Answers[index];
                Answers[index] = Answers[i];
                Answers[i] = temp;
            }

            btnAnswer1.setText(Answers[0]);
            btnAnswer2.setText(Answers[1]);
            btnAnswer3.setText(Answers[2]);
            btnAnswer4.setText(Answers[3]);

            // TimeToDisplay is in seconds. When the preview ends, the answer buttons appear and
            // the 15-second answer clock starts.
            startPreviewTimer(json.getInt("TimeToDisplay"));
        }
		catch (Exception ex)
        {
            //do nothing
        }
        
        
    }


    private void startPreviewTimer(final int seconds)
    {
        // Each 100 ms tick measures elapsed time from this wall-clock start, so late ticks do not
        // stretch the countdown.
        final long StartTime = System.currentTimeMillis();
        final Handler h = new Handler();

        final Runnable r = new Runnable() {
            public void run()
            {
                long elapsed = System.currentTimeMillis() - StartTime;

                double newTime = seconds - ((double)elapsed/1000);

                // Switches once one second or less is left, so a TimeToDisplay of 5 gives about a
                // 4-second preview. %.0f rounds the display, so 4.6 shows as 5.
                if (newTime > 1)
                {
                    lblTimer.setText(String.format("%.0f", newTime));
                    h.postDelayed(this, 100);
                }
                else
                {
                    lblTimer.setText("");
                    // The answer buttons appear only now, so none can be pressed during the
                    // preview.
                    answerPanel.setVisibility(View.VISIBLE);
                    startAnswerTimer(15);
                }
            }
        };

        h.post(r);
    }

    private void startAnswerTimer(final int seconds)
    {
    	// From here only bitmapSecond holds pixels; the Next and Cool handlers recycle just that
    	// one, and btnBack checks both.
    	bitmapOriginal.recycle();

        //b&w
        Canvas c = new Canvas(bitmapSecond);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        // Saturation 0 turns every pixel grey, and drawing the bitmap onto its own canvas through
        // this filter converts it in place.
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(bitmapSecond, 0, 0, paint);
        
        //blur
        for(int i=0; i<3; i++)
        {
        	// Three passes at radius 25, the largest radius ScriptIntrinsicBlur accepts. Each pass
        	// copies back into bitmapSecond, so the next pass blurs the previous result.
        	Allocation input = Allocation.createFromBitmap(rs, bitmapSecond);
        	Allocation output = Allocation.createTyped(rs, input.getType());
        	ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        	script.setRadius(25);
        	script.setInput(input);
        	script.forEach(output);
        	output.copyTo(bitmapSecond);
    	}
        
        image.setImageBitmap(bitmapSecond);

        // The clock is measured from the point after the blur work, when the blurred image is
        // shown.
        final long StartTime = System.currentTimeMillis();
        final Handler h = new Handler();

        final Runnable r = new Runnable()
        {
            public void run()
            {
                if(scorePanel.getVisibility() == View.GONE) {//stops the timer once the score panel is shown

                    long elapsed = System.currentTimeMillis() - StartTime;

                    // The penalty is added on every tick, so a wrong answer takes effect at once.
                    // For example, 15 s with 4.2 s elapsed and two wrong answers (penalty -10)
                    // gives 0.8.
                    timeRemaining = seconds - ((double) elapsed / 1000) + penalty;

                    if (timeRemaining > 0)
                    {
                        lblTimer.setText(String.format("%.0f", timeRemaining));
                        h.postDelayed(this, 100);
                    }
                    else
                    {
                        // On the first tick at or below zero the label is set to 0 and one more
                        // tick runs; showScore then fires with timeRemaining at or below zero. If
                        // rounding already showed 0, for example at 0.3 s, showScore fires on that
                        // first tick.
                        if (lblTimer.getText().toString().equals("0"))
                        {
                            //user didnt answer question
                            showScore();
                        }
                        else
                        {
                            lblTimer.setText("0");
                            h.postDelayed(this, 100);
                        }
                    }
                }
            }
        };

        h.post(r);
    }

    private void showPenalty()
    {
        lblPenalty.setText("-5");
        // The penalty builds up for the whole level, lowering both the time left and the final
        // score.
        penalty -= 5;

        lblPenalty.setVisibility(View.VISIBLE);

        Animation scale = new ScaleAnimation(1, 1.5f, 1, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // The label grows to 1.5 times its size about its centre over 500 ms, then is hidden when
        // the animation ends.
        scale.setDuration(500);

        scale.setAnimationListener(new Animation.AnimationListener()
        {

            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                lblPenalty.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
        lblPenalty.startAnimation(scale);
    }

    private void showScore() {

        // Hiding the answer panel blocks further answers. Making scorePanel visible also stops the
        // answer timer, which keeps running only while that panel is GONE.
        lblTimer.setVisibility(View.GONE);
        answerPanel.setVisibility(View.GONE);

        btnBack.setVisibility(View.VISIBLE);

        scorePanel.setVisibility(View.VISIBLE);
        imgLogo.setVisibility(View.VISIBLE);

        // Counts answered questions for modes 0 to 3; any other mode value is not counted.
        if (application.selectedDifficulty == 0)
        {
            application.EasyCompleted++;
        }
        else if (application.selectedDifficulty == 1)
        {
            application.MediumCompleted++;
        }
        else if (application.selectedDifficulty == 2)
        {
            application.HardCompleted++;
        }
        else if (application.selectedDifficulty == 3)
        {
            application.RandomCompleted++;
        }

        // True when this mode's count has reached its threshold. Because the test is >=, every
        // later question in the same mode also leads to the unlock panel. The non-short-circuit |
        // evaluates all four terms, which only read fields.
        boolean nextAvailable =
          (application.EasyCompleted >= application.Easy && application.selectedDifficulty == 0)
        | (application.MediumCompleted >= application.Medium && application.selectedDifficulty == 1)
        | (application.HardCompleted >= application.Hard && application.selectedDifficulty == 2)
        | (application.RandomCompleted >= application.Random && application.selectedDifficulty == 3);

        if (nextAvailable )
        {
            // Replaces the restart listener set in onCreate, so Next opens the congratulations
            // panel instead of another level.
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUnlock();
                }
            });
        }

        // Points are seconds left times (difficulty+1) times 100, rounded. For example, 7.35 s on
        // difficulty 2 gives 7.35*3*100 = 2205.
        int score = (int)Math.round(timeRemaining * (difficulty + 1) * 100);



        // A timeout leaves timeRemaining at or below zero, and the floor still awards 1 point.
        score = Math.max(score, 1);


        // The quantity string chooses singular or plural wording from the score.
        lblPoints.setText(score + getResources().getQuantityString(R.plurals.question_points, score));


        // Submitting advances the queue before Next is pressed, so the recreated screen finds the
        // next level.
        PERCEPT_USERANSWER_INSERT(score);


    }

    private void showUnlock()
    {
        // With btnBack hidden, system back does nothing here, and btnCool is the only way out.
        btnBack.setVisibility(View.GONE);

        scorePanel.setVisibility(View.GONE);
        imgLogo.setVisibility(View.GONE);

        congratsPanel.setVisibility(View.VISIBLE);

        // The message names the mode after the current one; mode 3 reports that everything is
        // complete.
        if (application.selectedDifficulty == 0)
        {
            lblUnlocked.setText(getString(R.string.question_unlock_medium));
        }
        else if (application.selectedDifficulty == 1)
        {
            lblUnlocked.setText(getString(R.string.question_unlock_hard));
        }
        else if (application.selectedDifficulty == 2)
        {
            lblUnlocked.setText(getString(R.string.question_unlock_random));
        }
        else if (application.selectedDifficulty == 3)
        {
            lblUnlocked.setText(getString(R.string.question_complete_all));
        }
    }

    /**
     * Marks the current ImageGUID completed and removes it from the queue head, so Next never shows
     * it again, then submits its score. On reply it refills the queue.
     */
    private void PERCEPT_USERANSWER_INSERT(int Score)
    {
        // Both changes happen before the request is sent, so the queue advances even if submission
        // fails.
        application.levelsCompleteJson.add(ImageGUID);
        application.levelsJson.remove(0);

        _p_service Agent = new _p_service(this)
        {
            @Override
            protected void onPostExecute(JSONObject json)
            {
                try
                {

                    if (json.has("Error"))
                    {
                        String error = json.optString("Error");

                        // finish() does not return, so any error reply still refills the queue.
                        if (error.equals(java.net.ConnectException.class.toString()) | error.equals(java.net.UnknownHostException.class.toString()) | error.equals(java.net.SocketTimeoutException.class.toString()))
                        {
                            Toast.makeText(act_question.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                            finish();
                        }
                        else
                        {
                            Toast.makeText(act_question.this, error, Toast.LENGTH_LONG).show();
                        }

                    }

                    // Runs after the head was removed, so with fewer than two levels left a
                    // prefetch starts, even after an error reply.
                    if(application.levelsJson.size() < 2)
                    {
                        PERCEPT_IMAGE_SELECT_ByDifficulty();
                    }

                    // Checks the reply's GUID. A missing or malformed value only lands in the
                    // empty catch, after the refill above has already started.
                    String ImageGUID = json.getString("ImageGUID");
                    UUID.fromString(ImageGUID);

                }
                catch (Exception ex)
                {
                    //unknown error
                }

            }
        };

        // Sends the user, the answered level's GUID and the points as key|value strings.
        Agent.execute("PERCEPT_USERANSWER_INSERT"
                , "UserGUID|" + application.userguid
                , "ImageGUID|" + ImageGUID
                , "Score|" + Score
        );

    }

    @Override
    protected void onPause()
    {

        try {
            // Saves the music position before pausing so onResume can seek back to it. Any
            // exception, such as a missing player, is ignored so the pause still completes.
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
            // Restarts the music from the position saved in onPause; failures are ignored.
            application.backgroundSound.player.seekTo(application.backgroundSound.length);
            application.backgroundSound.player.start();
        }
        catch(Exception ignore){}

        super.onResume();
    }

}
