/*
 * Shared base for the Robolectric tests. Before each test it installs a synchronous AsyncTask
 * executor and starts a fresh QuizService; after each test it stops that server. The static
 * helpers open screens, follow started intents, click and advance the simulated clock, each idling
 * the main looper so that pending replies are handled. call() uses the app's own _p_service, so
 * the direct setup goes through the same encoding as the screens.
 */
package e4.percept;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.QuizService;

/**
 * Starts the service stand-in on the port of service_url for each test. Each service call runs at
 * once, its reply handed on through the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTest {

    app_main application;
    HttpServer service;

    @Before
    public void startService() throws Exception {
        // Runnable::run makes doInBackground run on the calling thread, so the network call is
        // finished when execute returns. Only onPostExecute waits in the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        application = (app_main) RuntimeEnvironment.getApplication();
        // The port comes from service_url, so the app's client reaches this server. A new server
        // for each test starts with empty data.
        service = QuizService.start(URI.create(application.getString(R.string.service_url)).getPort());
    }

    @After
    public void stopService() {
        // A delay of 0 closes the server at once, freeing the port for the next test's server.
        service.stop(0);
    }

    /** Brings a screen up as Android would; its animations run through and its replies arrive. */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The launcher, which registers the player on a first start. */
    static act_menu menu() {
        return open(act_menu.class, null);
    }

    /** The screen that from started. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        // This consumes the recorded intent. If the screen started nothing, it is null and
        // getComponent throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Reopening with the started intent carries its extras and flags into the new screen.
        return open(screen, intent);
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Idling runs everything posted to the main looper, such as service replies that the click
        // triggered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void wait(int millis) {
        // idleFor moves the simulated clock forward and runs each message that falls due, such as
        // timers and animation steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** A call of the app's own client, as the screens make it. */
    JSONObject call(String... nameAndPairs) throws Exception {
        // With the synchronous executor, get() returns the result without blocking.
        return new _p_service(application).execute(nameAndPairs).get();
    }
}
