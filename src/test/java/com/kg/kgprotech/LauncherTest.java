/*
 * Checks that the manifest's launcher activity is the login screen, and that once Robolectric
 * builds and sets it up, it shows editable email and password fields and a button labelled with
 * the login string.
 */
package com.kg.kgprotech;

import android.widget.Button;
import android.widget.EditText;

import com.kg.kgprotech.ui.general.ActivityLogin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Before
    public void startProcess() throws Exception {
        Start.startProcess();
    }

    @Test
    public void launcherOpensTheLoginForm() {
        // The launcher intent is resolved through the manifest, so this fails if another activity
        // takes the launcher category.
        assertEquals(ActivityLogin.class.getName(), Start.launcherIntent().getComponent().getClassName());
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, Start.launcherIntent()).setup().get();
        assertTrue(login.findViewById(R.id.txtEmailAtActivityLogin) instanceof EditText);
        assertTrue(login.findViewById(R.id.txtPasswordAtActivityLogin) instanceof EditText);
        assertEquals(login.getString(R.string.login), ((Button) login.findViewById(R.id.buttonLogin)).getText().toString());
    }
}
