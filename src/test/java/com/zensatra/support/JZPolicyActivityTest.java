/*
 * Drives the policy gate activity under Robolectric through its launch paths: the first launch
 * showing the policy page, Accept handing off to UnityPlayerActivity, Reject with its confirmation
 * dialog, a launch that is not the task root, and deep-link capture. Each test launches from the
 * same launcher intent and reads started activities from the application shadow's queue, so each
 * nextStarted call uses up one queued intent. Acceptance is expected to hold across launches
 * within one test, while the static URI field is cleared before every test.
 */
package com.zensatra.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class JZPolicyActivityTest {

    /**
     * Runs before every test; the null target works because the field is static, and clearing it
     * keeps an earlier test's URI from breaking the empty-string check in
     * deepLinkDataIsKeptForTheGame.
     */
    @Before
    public void forgetDeepLink() throws Exception {
        // The URI lives in a static field on purpose; each test starts as a fresh process would.
        Field uriData = JZPolicyActivity.class.getDeclaredField("uriData");
        uriData.setAccessible(true);
        uriData.set(null, null);
    }

    /**
     * Matches what the home-screen launcher sends: ACTION_MAIN with the LAUNCHER category, aimed
     * explicitly at the gate activity.
     */
    private static Intent launchIntent() {
        return new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), JZPolicyActivity.class.getName());
    }

    /**
     * setup() takes the activity through create, start and resume, so any redirect or finish done
     * while creating has already happened when this returns.
     */
    private static JZPolicyActivity launch(Intent intent) {
        return Robolectric.buildActivity(JZPolicyActivity.class, intent).setup().get();
    }

    /**
     * Takes the oldest started intent off the queue, or null if there is none, which the tests use
     * to prove nothing was launched.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void firstLaunchShowsPolicyPageBuiltFromTheAssets() {
        JZPolicyActivity activity = launch(launchIntent());

        TextView content = activity.findViewById(R.id.jz_policy_content_tv);
        String text = content.getText().toString();
        assertTrue(text, text.contains("Privacy Policy"));
        assertTrue(text, text.contains("Permissions"));
        assertTrue(text, text.contains("Tap Accept to agree and start the game."));
        // links[0] throws if the text holds no URL span, so this also checks that at least one
        // link was built.
        URLSpan[] links = ((Spanned) content.getText()).getSpans(0, text.length(), URLSpan.class);
        assertEquals("https://www.example.com/privacy", links[0].getURL());
        assertFalse(activity.isFinishing());
        assertNull(nextStarted());
    }

    @Test
    public void acceptStartsTheGameWithTheLaunchExtrasAndLaterLaunchesSkipThePage() {
        // The "level" extra shows that extras on the launch intent are copied onto the intent that
        // starts the game.
        JZPolicyActivity activity = launch(launchIntent().putExtra("level", "7"));

        activity.findViewById(R.id.jz_policy_confirm_btn).performClick();

        Intent game = nextStarted();
        assertEquals(UnityPlayerActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("7", game.getStringExtra("level"));
        assertTrue(activity.isFinishing());

        // A second launch in the same test is expected to skip the layout entirely and go straight
        // to the game.
        JZPolicyActivity later = launch(launchIntent());
        assertNull(later.findViewById(R.id.jz_policy_content_tv));
        assertEquals(UnityPlayerActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(later.isFinishing());
    }

    @Test
    public void rejectAsksToLeave_exitClosesTheGateAndBackKeepsThePage() {
        JZPolicyActivity activity = launch(launchIntent());

        activity.findViewById(R.id.jz_policy_reject_btn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leave the game?", shadowOf(dialog).getTitle().toString());
        assertEquals("The game can only be played once the policy is accepted.",
                shadowOf(dialog).getMessage().toString());
        // The negative button only dismisses; idling the main looper runs the posted dismissal
        // before isShowing is checked.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.jz_policy_reject_btn).performClick();
        // A new dialog is opened first, so getLatestAlertDialog returns it rather than the
        // dismissed one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertNull(nextStarted());

        // Leaving through Reject must not count as acceptance: the next launch shows the page
        // again and starts nothing.
        JZPolicyActivity next = launch(launchIntent());
        assertNotNull(next.findViewById(R.id.jz_policy_content_tv));
        assertNull(nextStarted());
    }

    @Test
    public void launchThatIsNotTheTaskRootFinishesAndStartsNothing() {
        ActivityController<JZPolicyActivity> controller =
                Robolectric.buildActivity(JZPolicyActivity.class, launchIntent());
        // The flag is set before setup() because the task-root check is expected during creation.
        shadowOf(controller.get()).setIsTaskRoot(false);
        JZPolicyActivity activity = controller.setup().get();

        assertTrue(activity.isFinishing());
        assertNull(activity.findViewById(R.id.jz_policy_content_tv));
        assertNull(nextStarted());
    }

    @Test
    public void deepLinkDataIsKeptForTheGame() throws Exception {
        assertEquals("", JZPolicyActivity.getDeepLinkData());

        launch(launchIntent().setData(Uri.parse("zgame://invite/room?id=42")));
        // The second launch carries no data, so this checks it does not wipe out the URI kept from
        // the first.
        launch(launchIntent());

        JSONObject data = new JSONObject(JZPolicyActivity.getDeepLinkData());
        assertEquals("invite", data.getString("host"));
        assertEquals("zgame", data.getString("scheme"));
        // The URI names no port, so Uri.getPort() gives -1, and that value is stored as is.
        assertEquals(-1, data.getInt("port"));
        assertEquals("zgame://invite/room?id=42", data.getString("url"));
    }
}
