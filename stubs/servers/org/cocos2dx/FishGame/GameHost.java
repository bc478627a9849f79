/*
 * The start: runs the game's launcher activity under Robolectric, which stands in for the Android
 * device that hosts it, with the stand-in servers answering for the hosts that the code names.
 * It prints what the game screen holds and what reached the engine's stand-in. The README's
 * start command runs it.
 */
package org.cocos2dx.FishGame;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.cocos2dx.lib.AdsController;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.servers.AdNetworkServer;
import org.cocos2dx.servers.AdsSwitchingServer;
import org.cocos2dx.servers.StandInServers;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameHost {
    @Test
    public void start() throws Exception {
        StandInServers.start();
        AdsSwitchingServer.setConfig("YOUR_JALVATIA_APP_ID", true, 75, 15);
        AdNetworkServer.addApp("YOUR_JALVATIA_APP_ID", "YOUR_JALVATIA_SECRET_KEY");
        ActivityController<FishingJoy> game = Robolectric.buildActivity(FishingJoy.class).setup();
        for (int i = 0; i < 50 && !Cocos2dxActivity.engineCalls.toString().contains("nativeSetAdsConfig"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the engine asks for the game's banner
        AdsController.showBannerAd(false);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Game screen:");
        print(game.get().getWindow().getDecorView().findViewById(android.R.id.content), "  ");
        System.out.println("Reached the engine:");
        for (String call : Cocos2dxActivity.engineCalls) {
            System.out.println("  " + call);
        }
        FishingJoyWrapper.queryExitGame();
        System.out.println("Game finished: " + game.get().isFinishing());
    }

    private static void print(View view, String indent) {
        String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
