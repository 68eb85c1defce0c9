package com.example.ottweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.example.ottweb.activity.WelComeActivity;
import com.example.ottweb.utils.OrderHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void welcomeBindsOrderServiceOpensPortalAndClosesOnFinishEvent() {
        WebHost.root();
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<WelComeActivity> welcome = Robolectric.buildActivity(WelComeActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("param", "abc")).setup();
        WebHost.waitFor(() -> true);
        assertTrue(shadowOf(app).getBoundServiceConnections().contains(OrderHelper.getInstance().getServiceConnection()));

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("abc", next.getStringExtra("param"));
        assertFalse(welcome.get().isFinishing());

        Robolectric.buildActivity(MainActivity.class, next).setup();
        assertTrue(welcome.get().isFinishing());
        welcome.pause().stop().destroy();
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(OrderHelper.getInstance().getServiceConnection()));
    }
}
