/*
 * Robolectric tests of the ranking screen and the reset screen. ranking() seeds the server
 * directly with two players' answers and then opens Scores from the menu. The tests read the three
 * column panels row by row, follow the share chooser and walk the reset screen's three buttons.
 */
package e4.percept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ScoresTest extends ServiceTest {

    /** The ranking of this player, with 100 + 200 points, below another player with 500. */
    private act_scores ranking() throws Exception {
        act_menu menu = menu();
        // A second registration through the service gets the name "Player 2", as the ranking
        // assertion shows.
        String other = call("PERCEPT_USER_INSERT").getString("UserGUID");
        call("PERCEPT_USERANSWER_INSERT", "UserGUID|" + other, "ImageGUID|a", "Score|500");
        // This player's two answers add up to 300, which ranks below the other player's 500.
        call("PERCEPT_USERANSWER_INSERT", "UserGUID|" + application.userguid, "ImageGUID|a", "Score|100");
        call("PERCEPT_USERANSWER_INSERT", "UserGUID|" + application.userguid, "ImageGUID|b", "Score|200");
        click(menu, R.id.btnScores);
        return next(menu, act_scores.class);
    }

    private static TextView cell(act_scores scores, int panel, int row) {
        // Each panel is one column of the ranking, and child index row is one player's cell in it.
        return (TextView) ((LinearLayout) scores.findViewById(panel)).getChildAt(row);
    }

    @Test
    public void rankingListsEachPlayersSumAndMarksThePlayersOwnRow() throws Exception {
        act_scores scores = ranking();
        StringBuilder rows = new StringBuilder();
        for (int row = 0; row < 2; row++) {
            rows.append(cell(scores, R.id.scoreListPanel1, row).getText()).append(' ')
                    .append(cell(scores, R.id.scoreListPanel2, row).getText()).append(' ')
                    .append(cell(scores, R.id.scoreListPanel3, row).getText()).append(';');
        }
        // Rows come in descending score, and this player's own name reads "You".
        assertEquals("1. Player 2 500;2. You 300;", rows.toString());
        assertNull(cell(scores, R.id.scoreListPanel2, 0).getBackground());
        // Only the player's own name cell gets a background, a ColorDrawable of 0xA3000000; other
        // rows have none.
        assertEquals(0xA3000000, ((ColorDrawable) cell(scores, R.id.scoreListPanel2, 1).getBackground()).getColor());

        scores.onBackPressed();
        next(scores, act_menu.class);
    }

    @Test
    public void challengeSharesThePlayersOwnScore() throws Exception {
        act_scores scores = ranking();
        click(scores, R.id.btnChallenge);
        Intent chooser = shadowOf(scores).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, whose text is challenge_text filled with this
        // player's total of 300.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(scores.getString(R.string.challenge_text, 300), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void resetDeletesThePlayersAnswersOnYesAndNoOrBackReturnToTheRanking() throws Exception {
        act_scores scores = ranking();
        click(scores, R.id.btnReset);
        act_reset reset = next(scores, act_reset.class);
        // No and Back both return to the ranking. The screen is reopened directly for the second
        // case because the ranking activity is not revisited.
        click(reset, R.id.btnNo);
        next(reset, act_scores.class);
        reset = open(act_reset.class, null);
        click(reset, R.id.btnBack);
        next(reset, act_scores.class);

        reset = open(act_reset.class, null);
        // Yes toasts reset_complete and goes to the menu. The player's row, still second behind
        // the 500, then scores 0.
        click(reset, R.id.btnYes);
        assertEquals(reset.getString(R.string.reset_complete), ShadowToast.getTextOfLatestToast());
        next(reset, act_menu.class);
        JSONObject rank = call("PERCEPT_USER_SELECT_WorldRank", "UserGUID|" + application.userguid);
        assertEquals(0, rank.getJSONArray("content").getJSONObject(1).getInt("Score"));
    }

    @Test
    public void resetStaysWhenTheReplyCarriesNoValidGuid() {
        // With a GUID that is not a UUID, Yes shows no toast and starts no screen.
        application.userguid = "not-a-guid";
        act_reset reset = open(act_reset.class, null);
        click(reset, R.id.btnYes);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(reset).getNextStartedActivity());
    }
}
