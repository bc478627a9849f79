/*
 * Base class for the Robolectric tests. Before each test it starts the servers, clears their
 * earlier state, registers the ads config and app key, launches FishingJoy through its whole
 * start-up and waits until the ads config reaches the engine. Cocos2dxActivity.engineCalls records
 * the engine calls as strings. engineGot matches one of them exactly, and waitFor drives the main
 * looper until a condition holds.
 */
package org.cocos2dx.FishGame;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.servers.AdNetworkServer;
import org.cocos2dx.servers.AdsSwitchingServer;
import org.cocos2dx.servers.RedeemServer;
import org.cocos2dx.servers.StandInServers;
import org.cocos2dx.servers.StatServer;
import org.cocos2dx.servers.WeiboSmsServer;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the game from its launcher, as the program does, with the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameCase {
    /**
     * These must match the ids FishingJoy passes at start-up, since the servers are keyed by them.
     */
    public static final String APP_ID = "YOUR_JALVATIA_APP_ID";
    public static final String PUBLISHER_ID = "YOUR_PUBLISHER_ID";

    protected ActivityController<FishingJoy> game;
    protected FishingJoy activity;

    @Before
    public void startGame() {
        StandInServers.start();
        // Reset so that no state from an earlier test carries over.
        StatServer.reset();
        AdsSwitchingServer.reset();
        RedeemServer.reset();
        AdNetworkServer.reset();
        WeiboSmsServer.reset();
        AdsSwitchingServer.setConfig(APP_ID, false, 75, 15);
        AdNetworkServer.addApp(APP_ID, "YOUR_JALVATIA_SECRET_KEY");
        // Cleared before the launch so the wait below can only be met by this launch.
        Cocos2dxActivity.engineCalls.clear();
        game = Robolectric.buildActivity(FishingJoy.class).setup();
        activity = game.get();
        waitFor("the ads config", () -> engineGot("AdsController.nativeSetAdsConfig(75,15)"));
        // Cleared again so each test sees only the calls its own steps cause.
        Cocos2dxActivity.engineCalls.clear();
    }

    public static boolean engineGot(String call) {
        return Cocos2dxActivity.engineCalls.contains(call);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // Idling first lets already posted work run before the first check; between checks, the 20
        // ms sleep lets background threads progress.
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; engine got " + Cocos2dxActivity.engineCalls);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }
}
