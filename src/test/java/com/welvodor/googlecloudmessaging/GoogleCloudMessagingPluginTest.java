/*
 * Runs the push plugin and GCMessaging against a NotificationServer started in the test, which
 * receives registration and unregistration over loopback. Each test resets static state, starts
 * the server, builds a GameActivity and points GCMessaging at the server's pages as a test device;
 * the server is stopped after each test. GameTestSupport.runStartedServices feeds the service
 * intents that register starts to GCMIntentService, so registration only finishes once it is
 * called. deliver hands one incoming message to the same service.
 */
package com.welvodor.googlecloudmessaging;

import static com.welvodor.game.GameTestSupport.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gcm.GCMRegistrar;
import com.welvodor.game.GameActivity;
import com.welvodor.game.GameConfig;
import com.welvodor.game.GameTestSupport;
import com.welvodor.notificationserver.NotificationServer;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleCloudMessagingPluginTest {
    private NotificationServer server;
    private GameActivity activity;
    private GoogleCloudMessagingPlugin push;

    @Before
    public void setUp() throws Exception {
        GameTestSupport.resetGame();
        // Its port is read back through getPort in useServer, so the URLs follow whatever port it
        // listens on.
        server = new NotificationServer(0);
        push = GoogleCloudMessagingPlugin.instance();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        useServer(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void registerAndUnregisterOnTheNotificationServer() {
        assertTrue(push.register(true));
        // register only starts the work; nothing counts as registered until the started service
        // intents are handled here.
        runStartedServices();
        assertTrue(push.isRegistered());
        assertTrue(GCMRegistrar.isRegisteredOnServer(activity));
        // The server keys each registration by the GCM registration id and keeps the fields sent
        // with it; test is 1 because setUp marked this device as a test device.
        Map<String, String> fields = server.getRegistrations().get(GCMRegistrar.getRegistrationId(activity));
        assertEquals("com.welvodor.game", fields.get("package"));
        assertEquals("1", fields.get("version_code"));
        assertEquals("1.0", fields.get("version_name"));
        assertEquals("en", fields.get("language"));
        assertEquals("1", fields.get("test"));

        // register(false) unregisters; it too finishes only once the services run, after which the
        // server's entry is gone.
        assertTrue(push.register(false));
        runStartedServices();
        assertFalse(push.isRegistered());
        assertFalse(GCMRegistrar.isRegisteredOnServer(activity));
        assertTrue(server.getRegistrations().isEmpty());
    }

    @Test
    public void serverRegisterSendsTheTestFlagAndNeedsTheServer() {
        // Re-inits as a non-test device, which makes the server receive test as 2.
        useServer(false);
        push.register(true);
        runStartedServices();
        assertEquals("2", server.getRegistrations().values().iterator().next().get("test"));

        // With the server stopped, a direct serverRegister leaves the device unregistered on the
        // server.
        server.stop();
        GCMessaging.serverRegister(activity);
        assertFalse(GCMRegistrar.isRegisteredOnServer(activity));
    }

    @Test
    public void messageNotificationOpensTheLinkOrTheGame() {
        GameTestSupport.deliver(message("https://welvodor.example/levels"));
        Notification withLink = latestNotification();
        assertEquals("A new level is out!", withLink.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opens = shadowOf(withLink.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, opens.getAction());
        assertEquals(Uri.parse("https://welvodor.example/levels"), opens.getData());

        // Without a link, the notification opens GameActivity instead of a view intent.
        GCMessaging.createNotification(activity, message(null));
        opens = shadowOf(latestNotification().contentIntent).getSavedIntent();
        assertEquals(GameActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void withoutActivityRegisterIsRefused() {
        // Drops the activity the plugin holds, after which register returns false and nothing gets
        // registered.
        push.onActivityDestroy();
        assertFalse(push.register(true));
        assertFalse(push.isRegistered());
    }

    private void useServer(boolean testDevice) {
        String base = "http://127.0.0.1:" + server.getPort() + "/";
        // Points registration and unregistration at the test server's pages; testDevice decides
        // the test field the server receives.
        GCMessaging.init(activity, testDevice, base + "register-act.php", base + "unregister-act.php");
    }

    private static Intent message(String link) {
        // Builds a GCM receive intent as the service would get it; link may be null, which the
        // notification test uses to reach the game fallback.
        return new Intent(GCMRegistrar.ACTION_RECEIVE)
                .putExtra("from", GameConfig.getString("mando.googlecloudmessaging.senderid"))
                .putExtra("title", "Welvodor").putExtra("message", "A new level is out!").putExtra("link", link);
    }

    private Notification latestNotification() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are looked up by the fixed id 777777, so this returns the one most
        // recently posted under that id.
        return shadowOf(manager).getNotification(777777);
    }
}
