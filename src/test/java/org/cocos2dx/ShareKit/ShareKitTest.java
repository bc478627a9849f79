/*
 * Covers SHKSinaWeibo sharing against the Weibo library and WeiboSmsServer: choosing the SMS
 * number by carrier and caching it for a day, the password login, the web sign-in and the register
 * SMS. Activities are launched by hand with Robolectric. next() waits until one activity starts
 * another and checks its class. The access token held by OAuthConstant is reset so that every test
 * starts signed out.
 */
package org.cocos2dx.ShareKit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Hashtable;
import org.cocos2dx.FishGame.FishingJoy;
import org.cocos2dx.FishGame.GameCase;
import org.cocos2dx.FishGame.R;
import org.cocos2dx.servers.WeiboSmsServer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import weibo4android.Weibo;
import weibo4android.http.RequestToken;

public class ShareKitTest extends GameCase {
    private Intent next(String what, Class<?> to) {
        Intent[] i = {null};
        // The array lets the lambda keep the intent it pulled, since each getNextStartedActivity
        // call removes that intent from the queue.
        waitFor(what, () -> (i[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(to.getName(), i[0].getComponent().getClassName());
        return i[0];
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("SHKSinaWeibo", 0);
    }

    // the SMS number is cached in statics for a day: reflection is the only way back to "unknown"
    private static Field f(String name) throws Exception {
        Field f = SHKSinaWeibo.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static boolean known() {
        try {
            // The number counts as known once mRegisterSPNumber holds any value.
            return f("mRegisterSPNumber").get(null) != null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void forget() throws Exception {
        f("mRegisterSPNumber").set(null, null);
        // Clearing the number and its date makes the next initialized call decide again, either
        // from preferences or from a fetch.
        f("mRegisterSPNumberDate").setLong(null, 0);
    }

    private void init(String imsi) {
        // Waits out the start-up fetch so that it does not overlap the init below.
        waitFor("the start-up SMS number", ShareKitTest::known);
        // The subscriber id's first five digits pick the carrier, as the table in the first test
        // expects.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSubscriberId(imsi);
        SHKSinaWeibo.initialized(activity);
    }

    private static void share(int type, String title, String image) {
        Hashtable<String, Object> item = new Hashtable<>();
        item.put("shareType", type);
        item.put("title", title);
        // The tests use type 2 for text alone and type 3 with an image path.
        if (image != null) item.put("image", image);
        SHKSinaWeibo.shareItem(item);
    }

    private SHKOAuthActivity edit(Intent i, String title, int button) {
        SHKOAuthActivity a = Robolectric.buildActivity(SHKOAuthActivity.class, i).setup().get();
        // The edit screen must arrive with the shared title filled in; either button returns to
        // the game.
        assertEquals(title, ((EditText) a.findViewById(R.id.etTitle)).getText().toString());
        a.findViewById(button).performClick();
        next("the game", FishingJoy.class);
        return a;
    }

    private static void login(SHKSinaWeiboXAuthActivity a, String account, String password) {
        ((EditText) a.findViewById(R.id.etSinaWeiboLoginAccount)).setText(account);
        ((EditText) a.findViewById(R.id.etSinaWeiboLoginPassword)).setText(password);
        a.findViewById(R.id.btnSinaWeiboLoginLogin).performClick();
    }

    @Test
    public void initializedPicksCarrierLastAccountAndKeepsTheNumberADay() throws Exception {
        String[][] carriers = {{"46000", "cmcc"}, {"46002", "cmcc"}, {"46007", "cmcc"}, {"46001", "unicom"},
                {"46003", "telecom"}, {"31026", "fallback"}};
        for (String[] c : carriers) {
            init(c[0] + "1234567890");
            // The prefix doubles as the failure message, naming the case that broke.
            assertEquals(c[0], c[1], f("mRegisterSPNumberName").get(null));
        }
        long hour = 3600000, now = System.currentTimeMillis();
        String kept = "<numbers><fallback>123</fallback></numbers>";
        // A saved login and a number list stamped an hour ago are still within the day, so the
        // list is used as stored.
        prefs().edit().putString("SHKSinaWeiboAccount", "fish").putString("SHKSinaWeiboPassword", "pw")
                .putString("SHKSinaWeiboRegisterSPNumber", kept)
                .putLong("SHKSinaWeiboRegisterSPNumberDate", now - hour).commit();
        forget();
        int requests = WeiboSmsServer.requests();
        SHKSinaWeibo.initialized(activity);
        // The sleep and idle give a wrongly started fetch time to show up in the request count.
        Thread.sleep(300);
        idle();
        assertEquals(kept, f("mRegisterSPNumber").get(null));
        assertEquals(requests, WeiboSmsServer.requests());
        SHKSinaWeiboXAuthActivity a = Robolectric.buildActivity(SHKSinaWeiboXAuthActivity.class).setup().get();
        assertEquals("fish", ((EditText) a.findViewById(R.id.etSinaWeiboLoginAccount)).getText().toString());
        assertEquals("pw", ((EditText) a.findViewById(R.id.etSinaWeiboLoginPassword)).getText().toString());

        // At 25 hours the stored list is stale, so initialized must fetch once and store the new
        // list and date.
        prefs().edit().putLong("SHKSinaWeiboRegisterSPNumberDate", now - 25 * hour).commit();
        forget();
        SHKSinaWeibo.initialized(activity);
        waitFor("the new SMS number", () -> prefs().getLong("SHKSinaWeiboRegisterSPNumberDate", 0) >= now);
        assertEquals(requests + 1, WeiboSmsServer.requests());
        String xml = prefs().getString("SHKSinaWeiboRegisterSPNumber", "");
        assertTrue(xml.contains("<fallback>10690000004<"));
        // The statics and the preferences then hold the same list.
        assertEquals(xml, f("mRegisterSPNumber").get(null));
    }

    @Test
    public void xauthLoginPostsTextAndImageOrGivesUp() throws Exception {
        // Clearing the token makes the share below start from the login screen.
        OAuthConstant.getInstance().setAccessToken(null);
        // The time suffix keeps this account and its posts apart from other tests'.
        String acct = "fish" + System.nanoTime();
        Weibo.addAccount(acct, "pw");
        share(2, "hello", null);
        next("the login screen", SHKSinaWeiboXAuthActivity.class);
        SHKSinaWeiboXAuthActivity a = Robolectric.buildActivity(SHKSinaWeiboXAuthActivity.class).setup().get();
        login(a, acct, "pw");
        Intent e = next("the edit screen", SHKOAuthActivity.class);
        assertTrue(a.isFinishing());
        assertEquals(acct, prefs().getString("SHKSinaWeiboAccount", null));
        assertNull(prefs().getString("SHKSinaWeiboPassword", null));
        assertTrue(edit(e, "hello", R.id.btnConfirm).isFinishing());
        // Posts are recorded as "account: title".
        waitFor("the post", () -> Weibo.getPosts().contains(acct + ": hello"));

        // With the token now held, the next share opens the edit screen directly.
        share(2, "bye", null);
        // Giving up sends nothing, which the final check confirms.
        edit(next("the edit screen", SHKOAuthActivity.class), "bye", R.id.btnGiveUp);
        File image = File.createTempFile("fish", ".png");
        image.deleteOnExit();
        share(3, "pic", image.getPath());
        edit(next("the edit screen", SHKOAuthActivity.class), "pic", R.id.btnConfirm);
        // An image post appends the file name in brackets.
        waitFor("the image post", () -> Weibo.getPosts().contains(acct + ": pic [" + image.getName() + "]"));
        String done = activity.getString(R.string.strShareWeiboSuccess);
        waitFor("the toast", () -> done.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Weibo.getPosts().contains(acct + ": bye"));
        // Reset so that later tests start signed out.
        OAuthConstant.getInstance().setAccessToken(null);
    }

    @Test
    public void wrongPasswordToastsAndEmptyLoginIsIgnored() throws Exception {
        OAuthConstant.getInstance().setAccessToken(null);
        Weibo.addAccount("shark", "right");
        SHKSinaWeiboXAuthActivity a = Robolectric.buildActivity(SHKSinaWeiboXAuthActivity.class).setup().get();
        // Leftover started activities are cleared so the later null check sees only these logins.
        shadowOf(activity).clearNextStartedActivities();
        // Counting toasts shows that the empty logins add none.
        int toasts = ShadowToast.shownToastCount();
        login(a, "shark", "wrong");
        waitFor("the toast", () -> ShadowToast.showedToast(activity.getString(R.string.strLoginFailed)));
        // An empty account or password is ignored: no toast, no new screen and no token.
        login(a, "", "right");
        login(a, "shark", "");
        Thread.sleep(300);
        idle();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(a.isFinishing());
        assertNull(OAuthConstant.getInstance().getAccessToken());
    }

    @Test
    public void oauthWebFlowSignsInThroughTheServicePage() throws Exception {
        OAuthConstant.getInstance().setAccessToken(null);
        // Turns off the password login so that sharing uses the web sign-in page.
        SHKSinaWeibo.setUseXAuth(false);
        try {
            String acct = "web" + System.nanoTime();
            Weibo.addAccount(acct, "pw");
            share(2, "web", null);
            Intent page = next("the sign-in page", SHKSinaWeiboOAuthActivity.class);
            RequestToken token = OAuthConstant.getInstance().getRequestToken();
            assertEquals(token.getAuthenticationURL() + "&from=xweibo", page.getDataString());
            // an unauthorized token's callback goes back to the game
            SHKOAuthActivity early = Robolectric.buildActivity(SHKOAuthActivity.class,
                    new Intent().setData(android.net.Uri.parse(token.getCallbackURL()))).setup().get();
            next("the game", FishingJoy.class);
            assertTrue(early.isFinishing());

            SHKSinaWeiboOAuthActivity web = Robolectric.buildActivity(SHKSinaWeiboOAuthActivity.class, page).setup().get();
            // The page's WebView is the first child of the content view.
            WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(page.getDataString(), shadowOf(view).getLastLoadedUrl());
            Weibo.authorize(token, acct, "pw");
            // Once the token is authorised, the WebView client intercepts the callback URL,
            // finishes the page and opens the edit screen.
            assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, token.getCallbackURL()));
            assertTrue(web.isFinishing());
            edit(next("the callback", SHKOAuthActivity.class), "web", R.id.btnConfirm);
            waitFor("the post", () -> Weibo.getPosts().contains(acct + ": web"));
        } finally {
            // Restored because the switch and the token outlive the test.
            SHKSinaWeibo.setUseXAuth(true);
            OAuthConstant.getInstance().setAccessToken(null);
        }
    }

    @Test
    public void registerButtonSendsTheSmsToTheCarriersNumber() throws Exception {
        // A 46001 id selects unicom as the carrier; forget() then drops the cached number list but
        // not that choice.
        init("460011234567890");
        forget();
        SHKSinaWeiboXAuthActivity a = Robolectric.buildActivity(SHKSinaWeiboXAuthActivity.class).setup().get();
        // Registering shows two confirmations in turn; the second's positive button closes the
        // login screen and composes an SMS.
        a.findViewById(R.id.btnSinaWeiboLoginRegister).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.strAlertDialogRegisterSinaWeiboNotifyBefore), shadowOf(d).getMessage());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.strAlertDialogRegisterSinaWeiboNotifyAfter), shadowOf(d).getMessage());
        shadowOf(activity).clearNextStartedActivities();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
        Intent[] sms = {null};
        // The SMS intent arrives asynchronously, hence the wait.
        waitFor("the SMS", () -> (sms[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SENDTO, sms[0].getAction());
        assertEquals("smsto:10690000002", sms[0].getDataString());
        // The text must be given as the sms_body extra.
        assertNotNull(sms[0].getStringExtra("sms_body"));
    }
}
