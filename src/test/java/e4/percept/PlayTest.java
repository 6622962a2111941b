/*
 * Robolectric tests of playing. They cover mode labels and unlocking, the get-ready delay, the
 * colour preview and blurred level image, answers and penalties, scoring and the end-of-mode
 * panel. play() walks the real screens to a first level. answer() records levels straight through
 * the service, so a test can set up progress without the UI. answerButton reads the level shown,
 * which is the head of app_main's levelsJson, to find the right or a wrong button.
 */
package e4.percept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class PlayTest extends ServiceTest {

    /** From the menu through mode selection and get-ready to the first level of a mode. */
    private act_question play(int modeButton) {
        // The menu registers the player first, so the later screens have a GUID to load levels
        // for.
        act_menu menu = menu();
        click(menu, R.id.btnPlay);
        act_select_mode modes = next(menu, act_select_mode.class);
        click(modes, modeButton);
        return next(next(modes, act_ready.class), act_question.class);
    }

    /** Answers one level of the difficulty that the player has not answered yet. */
    private void answer(int difficulty) throws Exception {
        // Fetches a level of that difficulty that this player has not answered yet, then records
        // it with a score of 100. Two calls per difficulty therefore complete a mode.
        JSONObject level = call("PERCEPT_IMAGE_SELECT_ByDifficulty", "UserGUID|" + application.userguid, "Difficulty|" + difficulty);
        call("PERCEPT_USERANSWER_INSERT", "UserGUID|" + application.userguid, "ImageGUID|" + level.getString("ImageGUID"), "Score|100");
    }

    /** The id of the button that shows the level's right answer, or of one that shows a wrong one. */
    private static int answerButton(act_question question, boolean correct) throws Exception {
        // levelsJson.get(0) is the level on screen; the test for a right answer checks that it
        // moves on afterwards.
        String answer = ((app_main) question.getApplication()).levelsJson.get(0).getString("CorrectAnswer");
        for (int id : new int[] {R.id.btnAnswer1, R.id.btnAnswer2, R.id.btnAnswer3, R.id.btnAnswer4}) {
            // When correct is false, this returns the first button whose text differs from the
            // right answer. When no button matches, the AssertionError fails the test.
            if (text(question, id).equals(answer) == correct) {
                return id;
            }
        }
        throw new AssertionError("no such answer");
    }

    private static String modeLabels() {
        // A fresh screen reads progress when it opens, so its labels reflect everything recorded
        // so far.
        act_select_mode modes = open(act_select_mode.class, null);
        return text(modes, R.id.btnEasy) + ", " + text(modes, R.id.btnMedium) + ", "
                + text(modes, R.id.btnHard) + ", " + text(modes, R.id.btnRandom);
    }

    @Test
    public void modeSelectionLabelsModesAndOnlyPlayableOnesReact() {
        act_menu menu = menu();
        click(menu, R.id.btnPlay);
        act_select_mode modes = next(menu, act_select_mode.class);
        // A new player sees Easy at 0 of its 2 levels, with every other mode locked.
        assertEquals("Easy (0/2), Medium (Locked), Hard (Locked), Random (Locked)", modeLabels());

        click(modes, R.id.btnMedium);
        // A locked mode starts no screen.
        assertNull(shadowOf(modes).getNextStartedActivity());
        click(modes, R.id.btnEasy);
        next(modes, act_ready.class);
        assertEquals(0, application.selectedDifficulty);

        // Back from mode selection returns to the menu.
        modes.onBackPressed();
        next(modes, act_menu.class);
    }

    @Test
    public void modesUnlockInTurnAndRandomShowsItsPercentage() throws Exception {
        menu();
        answer(0);
        answer(0);
        // Completing both Easy levels unlocks Medium only.
        assertEquals("Easy (Completed), Medium (0/2), Hard (Locked), Random (Locked)", modeLabels());
        answer(1);
        answer(1);
        answer(2);
        answer(2);
        // The percentage tracks the share of all 8 levels answered: 6 of 8 gives 75.0%, 7 gives
        // 87.5%, and all 8 give Completed.
        assertEquals("Easy (Completed), Medium (Completed), Hard (Completed), Random (75.0%)", modeLabels());
        answer(3);
        assertEquals("Easy (Completed), Medium (Completed), Hard (Completed), Random (87.5%)", modeLabels());
        answer(3);
        assertEquals("Easy (Completed), Medium (Completed), Hard (Completed), Random (Completed)", modeLabels());
    }

    @Test
    public void getReadyOpensTheQuestionAfterItsAnimation() {
        long start = SystemClock.uptimeMillis();
        act_ready ready = open(act_ready.class, null);
        next(ready, act_question.class);
        // open() runs the looper, so the simulated clock passes the animation; at least 800 ms
        // elapse before the question starts.
        assertTrue(SystemClock.uptimeMillis() - start >= 800);
        // The get-ready screen finishes itself, so Back does not return to it.
        assertTrue(ready.isFinishing());
    }

    @Test
    public void levelShowsColourPreviewThenBlurredHalfCopyWithFourAnswers() throws Exception {
        act_question question = play(R.id.btnEasy);
        ImageView image = (ImageView) question.findViewById(R.id.image);
        Bitmap preview = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int colour = preview.getPixel(32, 32);
        // The preview pixel has channels that are not all equal, so the preview is in colour
        // rather than grey.
        assertFalse(Color.red(colour) == Color.green(colour) && Color.green(colour) == Color.blue(colour));
        // During the preview the timer shows 5 and the answers stay hidden.
        assertEquals("5", text(question, R.id.lblTimer));
        assertNotEquals(View.VISIBLE, question.findViewById(R.id.answerPanel).getVisibility());

        // 4100 ms takes the clock past the preview, after which the image is swapped for the
        // blurred copy.
        wait(4100);
        Bitmap blurred = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(32, blurred.getWidth());
        int previous = 0;
        // Along row 16, the R+G+B sum of neighbouring pixels never jumps by 20 or more, which
        // shows the blur smoothed the image.
        for (int x = 0; x < 32; x++) {
            int pixel = blurred.getPixel(x, 16);
            int lightness = Color.red(pixel) + Color.green(pixel) + Color.blue(pixel);
            assertTrue(x == 0 || Math.abs(lightness - previous) < 20);
            previous = lightness;
        }
        int edge = blurred.getPixel(0, 16);
        int centre = blurred.getPixel(16, 16);
        // The centre must be darker than the edge, and the edge must not be pure white.
        assertTrue(Color.red(centre) + Color.green(centre) + Color.blue(centre) < Color.red(edge) + Color.green(edge) + Color.blue(edge));
        assertTrue(Color.red(edge) + Color.green(edge) + Color.blue(edge) < 3 * 255);

        assertEquals(View.VISIBLE, question.findViewById(R.id.answerPanel).getVisibility());
        // The answer phase restarts the timer at 15.
        assertEquals("15", text(question, R.id.lblTimer));
        JSONObject level = application.levelsJson.get(0);
        List<String> answers = new ArrayList<>();
        for (int id : new int[] {R.id.btnAnswer1, R.id.btnAnswer2, R.id.btnAnswer3, R.id.btnAnswer4}) {
            answers.add(text(question, id));
        }
        // The four buttons show the right answer and the three fakes, in any order.
        assertTrue(answers.containsAll(List.of(level.getString("CorrectAnswer"),
                level.getString("FakeAnswer1"), level.getString("FakeAnswer2"), level.getString("FakeAnswer3"))));
    }

    @Test
    public void wrongAnswerCostsFiveSecondsAndTheRightOneScoresAndIsRecorded() throws Exception {
        act_question question = play(R.id.btnEasy);
        wait(4100);
        String shown = application.levelsJson.get(0).getString("ImageGUID");

        int wrong = answerButton(question, false);
        click(question, wrong);
        // A wrong answer shows -5, disables that button and takes the 15-second timer down to 10
        // or less.
        assertEquals("-5", text(question, R.id.lblPenalty));
        assertFalse(question.findViewById(wrong).isEnabled());
        assertTrue(Integer.parseInt(text(question, R.id.lblTimer)) <= 10);

        click(question, answerButton(question, true));
        assertEquals(View.VISIBLE, question.findViewById(R.id.scorePanel).getVisibility());
        // This player is the only one, so the first ranking row holds the score just recorded.
        int score = call("PERCEPT_USER_SELECT_WorldRank", "UserGUID|" + application.userguid)
                .getJSONArray("content").getJSONObject(0).getInt("Score");
        assertTrue(score > 1 && score <= 1000);
        assertEquals(score + " points", text(question, R.id.lblPoints));
        // The answered level is recorded in levelsCompleteJson, and the next level moves to the
        // head of levelsJson.
        assertEquals(List.of(shown), application.levelsCompleteJson);
        assertNotEquals(shown, application.levelsJson.get(0).getString("ImageGUID"));
    }

    @Test
    public void scoreGrowsWithDifficultyAndIsOneOnATimeout() throws Exception {
        menu();
        answer(0);
        answer(0);
        act_question question = play(R.id.btnMedium);
        // The 4000 ms preview plus the 15000 ms answer time with 200 ms to spare let the level
        // time out. A timeout scores exactly 1, shown in the singular.
        wait(4000 + 15200);
        assertEquals(View.VISIBLE, question.findViewById(R.id.scorePanel).getVisibility());
        assertEquals("1 point", text(question, R.id.lblPoints));

        click(question, R.id.btnNext);
        question = next(question, act_question.class);
        wait(4100);
        click(question, answerButton(question, true));
        // A correct answer given at once on Medium scores 3000, whereas Easy scores at most 1000.
        assertEquals("3000 points", text(question, R.id.lblPoints));
    }

    @Test
    public void nextPlaysTheModeThroughToItsUnlockPanel() throws Exception {
        act_question question = play(R.id.btnEasy);
        wait(4100);
        click(question, answerButton(question, true));
        click(question, R.id.btnNext);
        question = next(question, act_question.class);
        wait(4100);
        click(question, answerButton(question, true));

        // Next after the last Easy level shows the congratulations panel with the Medium unlock
        // text instead of a score. levelsJson is empty by then.
        click(question, R.id.btnNext);
        assertEquals(View.VISIBLE, question.findViewById(R.id.congratsPanel).getVisibility());
        assertEquals(View.GONE, question.findViewById(R.id.scorePanel).getVisibility());
        assertEquals(application.getString(R.string.question_unlock_medium), text(question, R.id.lblUnlocked));
        assertTrue(application.levelsJson.isEmpty());

        click(question, R.id.btnCool);
        act_select_mode modes = next(question, act_select_mode.class);
        assertEquals("Easy (Completed)", text(modes, R.id.btnEasy));
    }

    @Test
    public void nextBeforeTheAnswerIsRecordedPlaysTheOtherLevel() throws Exception {
        act_question question = play(R.id.btnEasy);
        wait(4100);
        // performClick without idling the looper leaves the answer's reply unhandled when Next is
        // pressed. Two different levels must still end up recorded.
        question.findViewById(answerButton(question, true)).performClick();
        question.findViewById(R.id.btnNext).performClick();
        question = next(question, act_question.class);
        wait(4000 + 15200);
        assertEquals(2, new HashSet<>(application.levelsCompleteJson).size());
    }

    @Test
    public void backLeavesTheLevelOnlyOnceTheScoreShows() throws Exception {
        act_question question = play(R.id.btnEasy);
        wait(4100);
        // Back while answering starts nothing; once the score shows, Back leads to mode selection.
        question.onBackPressed();
        assertNull(shadowOf(question).getNextStartedActivity());

        click(question, answerButton(question, true));
        question.onBackPressed();
        next(question, act_select_mode.class);
    }
}
