/*
 * Tests the MemberInfo and Withdrawal screens with an account already signed in: setUp starts the
 * local server and calls signIn, which puts the profile in GlobalState as these screens expect.
 * Each test edits through a screen and then either waits for it to finish or waits for a dialog.
 * It then checks GlobalState and preferences, and confirms the change on the server by signing in
 * again through WebApi directly.
 */
package com.lanvolio.unixbased.scene.online;

import static com.lanvolio.unixbased.scene.online.OnlineTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.CheckBox;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.api.WebApi;
import com.lanvolio.unixbased.cloud.CloudConnectInfo;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.config.Localization;
import com.lanvolio.unixbased.config.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemberInfoTest {
    @Before
    public void setUp() throws Exception {
        start();
        // signIn fails the test at once if any of its three web calls leaves success false.
        signIn(DEMO_ID, DEMO_PW);
    }

    @After
    public void tearDown() {
        stop();
    }

    @Test
    public void profileChangeIsSaved() {
        MemberInfo member = open(MemberInfo.class);
        type(member, R.id.name_input, "Renamed Owner");
        type(member, R.id.email_input, "owner@example.org");
        click(member, R.id.save_btn);
        waitFor(member::isFinishing);

        assertEquals("Renamed Owner", GlobalState.getProfile().userName);
        // A second sign-in fetches the profile from the server, so the name and email asserted
        // below come from the server rather than from local state.
        CloudConnectInfo fresh = signIn(DEMO_ID, DEMO_PW);
        assertEquals("Renamed Owner", fresh.userName);
        assertEquals("owner@example.org", fresh.email);
    }

    @Test
    public void passwordChangeThenSignInWithTheNewOne() {
        MemberInfo member = open(MemberInfo.class);
        type(member, R.id.current_pw_input, DEMO_PW);
        type(member, R.id.new_pw_input, "Fresh#8k2Lw");
        type(member, R.id.confirm_input, "Fresh#8k2Lw");
        click(member, R.id.save_btn);
        waitFor(member::isFinishing);
        // The password is encoded the same way the app does, so both the profile and the securedPw
        // preference must hold the encoded form of the new password.
        CloudConnectInfo fresh = new CloudConnectInfo(DEMO_ID, "Fresh#8k2Lw");
        fresh.encodePassword();
        assertEquals(fresh.password, GlobalState.getProfile().password);
        assertEquals(fresh.password, Prefs.getPrefs(member).getString("securedPw", null));

        CloudConnectInfo old = new CloudConnectInfo(DEMO_ID, DEMO_PW);
        old.encodePassword();
        // Calls WebApi directly instead of signIn, because signIn would fail the test on the
        // refusal this step expects.
        WebApi.logIn(old, "");
        assertFalse(old.success);
        assertEquals("Demo Owner", signIn(DEMO_ID, "Fresh#8k2Lw").userName);
    }

    @Test
    public void wrongCurrentPasswordShowsTheServersMessage() {
        MemberInfo member = open(MemberInfo.class);
        type(member, R.id.current_pw_input, "Not#the9pw");
        type(member, R.id.new_pw_input, "Fresh#8k2Lw");
        type(member, R.id.confirm_input, "Fresh#8k2Lw");
        click(member, R.id.save_btn);

        // A wrong current password brings up the server's message and leaves the screen open.
        assertEquals("The current password is incorrect.", messageOf(waitForDialog(null)));
        assertFalse(member.isFinishing());
    }

    @Test
    public void signingInOnAnotherPhoneEndsThisSession() {
        CloudConnectInfo otherPhone = new CloudConnectInfo(DEMO_ID, DEMO_PW);
        otherPhone.encodePassword();
        // A sign-in from another phone with its own push token takes over the account, so this
        // session's next request is refused.
        WebApi.logIn(otherPhone, "other-phone-token");

        MemberInfo member = open(MemberInfo.class);
        type(member, R.id.name_input, "Renamed Owner");
        click(member, R.id.save_btn);
        AlertDialog dialog = waitForDialog(null);
        // The refusal is shown with the localized text under l10n_server_error_1103.
        assertEquals(Localization.translate("l10n_server_error_1103"), messageOf(dialog));
        clickButton(dialog, AlertDialog.BUTTON_POSITIVE);

        // Confirming that dialog drops the profile and closes the screen.
        assertNull(GlobalState.getProfile());
        assertTrue(member.isFinishing());
    }

    @Test
    public void withdrawalDeletesTheAccountAndSignsOut() {
        MemberInfo member = open(MemberInfo.class);
        click(member, R.id.withdraw_btn);
        Withdrawal withdrawal = openNext(member, Withdrawal.class);
        ((CheckBox) withdrawal.findViewById(R.id.agree_checkbox)).setChecked(true);
        click(withdrawal, R.id.withdrawal_btn);
        // Withdrawal asks for a final confirmation, which is accepted with the positive button.
        clickButton(waitForDialog(null), AlertDialog.BUTTON_POSITIVE);

        assertTrue(withdrawal.isFinishing());
        assertNull(GlobalState.getProfile());
        // After withdrawal the app is in fake mode with no profile.
        assertTrue(GlobalState.isFakeMode());
        CloudConnectInfo gone = new CloudConnectInfo(DEMO_ID, DEMO_PW);
        gone.encodePassword();
        // The old credentials no longer sign in, so the account was deleted on the server as well.
        WebApi.logIn(gone, "");
        assertFalse(gone.success);
    }
}
