/*
 * Drives ConquestActivity under Robolectric through its string-in, string-out entry points:
 * mapAction for queued view links, clipboard paste, sharing and unknown actions, pilotNameEditor
 * and replayNameEditor for the name dialogs, and networkStatus. A non-empty argument to either
 * editor answers "opened", and "" polls it: null while the dialog is open, the saved name after
 * Save, and "" when it ended without one. The helpers read that dialog as the latest shown
 * AlertDialog and take its focused view as the name field. They drain the main looper with idle so
 * that posted dialog work has run before each assertion.
 */
package game.conquest.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConquestActivityTest {
    /**
     * The prefix is 29 characters; appending a number gives distinct links, and its length is
     * subtracted when padding a link to an exact size.
     */
    private static final String MAP = "https://conquest.example/map/";

    private static Intent link(final String data) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(data));
    }

    private static ActivityController<ConquestActivity> launch(final Intent intent) {
        return Robolectric.buildActivity(ConquestActivity.class, intent).setup();
    }

    /**
     * Launches with no intent; setup has already taken the activity through create, start and
     * resume.
     */
    private static ConquestActivity start() {
        return launch(null).get();
    }

    /**
     * Tests call this after opening a dialog or pressing a key or button, so that posted work has
     * run before they read the dialog or poll a result.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static EditText nameField() {
        // The dialog gives focus to its text field, so the focused view is taken as the field
        // being edited.
        return (EditText)dialog().getCurrentFocus();
    }

    private static void save() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static boolean savable() {
        return dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled();
    }

    private static int helpVisibility() {
        // The help view is found by layout position, as the second child of the name field's
        // grandparent.
        return ((ViewGroup)nameField().getParent().getParent()).getChildAt(1).getVisibility();
    }

    /** Types each name: valid ones enable Save and hide the help, others do the opposite. */
    private static void checkNames(final boolean valid, final String... names) {
        for (final String name : names) {
            nameField().setText(name);
            // The name is the assertion message, so a failure reports which input broke the rule.
            assertEquals(name, valid, savable());
            assertEquals(name, valid ? View.GONE : View.VISIBLE, helpVisibility());
        }
    }

    @Test
    public void launcherAndMapLinksStartTheGameFromTheManifest() throws Exception {
        final PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        final String launcher = packages.getLaunchIntentForPackage("game.conquest.galaxy")
                .getComponent().getClassName();
        // The launcher entry and the activity that resolves a map link must be the same class, as
        // the package manager reads them from the manifest.
        final String viewer = packages.resolveActivity(link(MAP + 1), 0).activityInfo.name;
        assertEquals(launcher, viewer);
        // The activity is built from the resolved class name rather than from ConquestActivity, so
        // the test follows whatever class the manifest declares.
        final ActivityController<? extends Activity> game = Robolectric.buildActivity(
                Class.forName(viewer).asSubclass(Activity.class), link(MAP + 1)).setup();
        assertEquals(MAP + 1, ((ConquestActivity)game.get()).mapAction("take"));
        game.pause().stop().destroy();
        assertTrue(game.get().isDestroyed());
    }

    @Test
    public void mapLinksComeOutInArrivalOrderAcrossRecreation() {
        final ActivityController<ConquestActivity> game = launch(link(MAP + 1));
        // The launch link and a later new intent are both queued; recreate makes a new instance,
        // so the queue has to survive the recreation for both links to come out in order.
        game.newIntent(link(MAP + 2));
        final ConquestActivity activity = game.recreate().get();
        assertEquals(MAP + 1, activity.mapAction("take"));
        assertEquals(MAP + 2, activity.mapAction("take"));
        // An empty queue answers null, while an unknown action answers "".
        assertNull(activity.mapAction("take"));
    }

    @Test
    public void onlyViewLinksUpTo3128CharactersAreQueuedAndAtMostSixteen() {
        // An ACTION_MAIN intent is not queued even with map data, so MAP + 0 never comes out of
        // take.
        final ActivityController<ConquestActivity> game =
                launch(new Intent(Intent.ACTION_MAIN, Uri.parse(MAP + 0)));
        // Exactly 3128 characters: the 29-character prefix plus 3099 padding characters.
        final String longest = MAP + "m".repeat(3128 - MAP.length());
        // One character over the limit, so this link is refused.
        game.newIntent(link(longest + "m"));
        game.newIntent(link(longest));
        // Seventeen links are accepted by length here: longest and then MAP + 1 to MAP + 16. The
        // queue keeps 16, so the last arrival, MAP + 16, is dropped rather than the oldest.
        for (int i = 1; i <= 16; i++) game.newIntent(link(MAP + i));
        assertEquals(longest, game.get().mapAction("take"));
        for (int i = 1; i <= 15; i++) assertEquals(MAP + i, game.get().mapAction("take"));
        assertNull(game.get().mapAction("take"));
    }

    @Test
    public void pilotNameEditorGivesTheSavedName() {
        final ConquestActivity activity = start();
        // With no editor opened yet, the poll answers "".
        assertEquals("", activity.pilotNameEditor(""));
        assertEquals("opened", activity.pilotNameEditor("ace"));
        idle();
        assertNull(activity.pilotNameEditor(""));
        nameField().setText("ace_2");
        save();
        assertEquals("ace_2", activity.pilotNameEditor(""));
    }

    @Test
    public void pilotNameRuleSetsSaveAndHelp() {
        start().pilotNameEditor("ace");
        idle();
        // These are refused in turn for a space, 17 characters, a non-ASCII letter and
        // punctuation.
        checkNames(false, "ace 1", "a".repeat(17), "äce", "ace!");
        // Sixteen characters mixing cases, a digit, a hyphen and an underscore are accepted at the
        // length limit.
        checkNames(true, "Ace-1_" + "z".repeat(10));
        // An empty field disables Save but keeps the help hidden.
        nameField().setText("");
        assertFalse(savable());
        assertEquals(View.GONE, helpVisibility());
    }

    @Test
    public void doneAndEnterSubmitOnlyValidNames() {
        final ConquestActivity activity = start();
        activity.pilotNameEditor("ace");
        idle();
        nameField().setText("ace 1");
        // Done on an invalid name does not submit, so the poll below still answers null.
        nameField().onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertNull(activity.pilotNameEditor(""));
        nameField().setText("ace_1");
        nameField().onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("ace_1", activity.pilotNameEditor(""));
        activity.replayNameEditor("old");
        idle();
        nameField().setText("new");
        // Enter is sent as a down and an up event, as a key press delivers it, and submits the
        // replay name.
        nameField().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        nameField().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
        assertEquals("new", activity.replayNameEditor(""));
    }

    @Test
    public void replayNameEditorGivesTheSavedName() {
        final ConquestActivity activity = start();
        assertEquals("opened", activity.replayNameEditor("Duel 1"));
        idle();
        assertNull(activity.replayNameEditor(""));
        // Replay names accept spaces and non-ASCII characters, unlike pilot names.
        nameField().setText("Duel at Orion — round 2");
        save();
        assertEquals("Duel at Orion — round 2", activity.replayNameEditor(""));
    }

    @Test
    public void replayNameRuleSetsSaveAndHelp() {
        start().replayNameEditor("Duel 1");
        idle();
        // These are refused for being blank, for a tab, and for length: 21 euro signs and two '!'.
        checkNames(false, "   ", "Duel\t1", "€".repeat(21) + "!!");
        // With one '!' fewer than the refused text above, the name is accepted, which pins the
        // length limit between the two.
        checkNames(true, "€".repeat(21) + "!");
    }

    @Test
    public void editorGivesEmptyOnCancelDestroyAndEnding() {
        final ActivityController<ConquestActivity> game = launch(null);
        final ConquestActivity activity = game.get();
        activity.pilotNameEditor("ace");
        idle();
        // Cancel ends the editor, and the poll answers "".
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("", activity.pilotNameEditor(""));
        activity.replayNameEditor("Duel 1");
        // Destroying the activity with the replay dialog open also ends it with "", and the old
        // instance can still be polled.
        game.destroy();
        idle();
        assertEquals("", activity.replayNameEditor(""));
        final ConquestActivity ending = start();
        // On a finishing activity the call still answers "opened", but after idle the poll gives
        // "" instead of null, so no editor stays pending.
        ending.finish();
        assertEquals("opened", ending.pilotNameEditor("ace"));
        idle();
        assertEquals("", ending.pilotNameEditor(""));
    }

    @Test
    public void pasteGivesTheClipboardText() {
        final ConquestActivity activity = start();
        activity.getSystemService(ClipboardManager.class)
                .setPrimaryClip(ClipData.newPlainText("map", MAP + 1));
        assertEquals(MAP + 1, activity.mapAction("paste"));
    }

    @Test
    public void pasteGivesEmptyForNoTextOrTooLongAndUnknownActionsGiveEmpty() {
        final ConquestActivity activity = start();
        final ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("", activity.mapAction("paste"));
        // An intent clip carries no text, so paste answers "".
        clipboard.setPrimaryClip(ClipData.newIntent("map", link(MAP + 1)));
        assertEquals("", activity.mapAction("paste"));
        // Pasted text obeys the 3128-character bound that queued links have: 3129 is refused and
        // 3128 comes back whole.
        clipboard.setPrimaryClip(ClipData.newPlainText("map", "m".repeat(3129)));
        assertEquals("", activity.mapAction("paste"));
        clipboard.setPrimaryClip(ClipData.newPlainText("map", "m".repeat(3128)));
        assertEquals("m".repeat(3128), activity.mapAction("paste"));
        assertEquals("", activity.mapAction("open"));
    }

    @Test
    public void shareStartsAChooserWithThePlainText() {
        final ConquestActivity activity = start();
        // The text after "share " is what gets sent; the call answers "ok" and starts the chooser.
        assertEquals("ok", activity.mapAction("share " + MAP + 1));
        idle();
        final Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(MAP + 1, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void networkStatusIsOfflineWithoutAnActiveNetwork() {
        final ConquestActivity activity = start();
        assertEquals("", activity.networkStatus(""));
        // Robolectric reports an active network by default, giving ""; clearing it gives
        // "offline".
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals("offline", activity.networkStatus(""));
    }
}
