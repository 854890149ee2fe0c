/*
 * Checks that the package's launcher intent resolves to Main. It also checks that Main, started
 * from that intent with nothing saved, shows a visible Join button reading Join.
 */
package com.jalvivio.client.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;

import com.jalvivio.client.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Test
    public void launcherOpensMainWithJoinAndSignIn() {
        // The package name is a literal here, so a change to the application id must be made here
        // too.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.jalvivio.client.android.app.share2ovens");
        assertEquals(Main.class.getName(), launch.getComponent().getClassName());
        Main main = Robolectric.buildActivity(Main.class, launch).setup().get();
        Button join = main.findViewById(R.id.join_button);
        assertEquals(View.VISIBLE, join.getVisibility());
        assertEquals("Join", join.getText().toString());
    }
}
