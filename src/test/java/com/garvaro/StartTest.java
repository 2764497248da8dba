/*
 * Starts the app's launcher activity under Robolectric against the local backend server. It then
 * checks that the login form is what appears: the application class, a shown username field, a
 * password EditText, and the texts Log in and Register. It prints the collected texts and tries to
 * save a PNG of the window, which Screen.save may decline without failing the test.
 */
package com.garvaro;

import android.widget.EditText;

import com.garvaro.activity.AuthActivity;
import com.garvaro.activity.R;
import com.garvaro.app.GarvaroApp;
import com.garvaro.support.Backend;
import com.garvaro.support.Screen;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertTrue;

/**
 * The start, as the host runs it: GarvaroApp is created and the launcher AuthActivity shows its
 * login form. Run alone, it is the README's start command: it prints what the screen shows and
 * saves a screenshot in target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startShowsTheLoginForm() throws Exception {
        // Starting the backend first sets the garvaro.host property and clears the app's shared
        // request and account state before the activity is created.
        System.out.println("Backend stand-in at " + Backend.start().baseUrl());
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof GarvaroApp);
        assertTrue(activity.findViewById(R.id.usernameField).isShown());
        assertTrue(activity.findViewById(R.id.passwordField) instanceof EditText);
        List<String> texts = Screen.texts(activity);
        assertTrue(texts.toString(), texts.contains("Log in") && texts.contains("Register"));

        System.out.println("AuthActivity shows: " + texts);
        File png = new File("target/screen-AuthActivity.png");
        System.out.println(Screen.save(activity, png) ? "Screenshot: " + png : "No screenshot here");
    }
}
