/*
 * Drives the friends-invite fragment inside a bare FragmentActivity under Robolectric. The tests
 * cover where the message text comes from, picking recipients through the contacts picker, and
 * sending to the mixed recipient list. In that list phone numbers go out as SMS and addresses go
 * out as a mail intent. They also check the sent-status receiver and its removal, and the toasts
 * for empty input. The first test borrows LauncherTest's helpers to reach the invite screen as a
 * logged-in user.
 */
package com.welvinor.slauncher.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.welvinor.TestEnv;
import com.welvinor.slauncher.R;
import com.welvinor.slauncher.android.SGameLauncherClient;
import com.welvinor.slauncher.data.Game;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FriendsInviteTest {
    /**
     * Both fields are set by show and read by every helper, so show must run first in each test.
     */
    FragmentActivity activity;
    FriendsInviteView view;

    /**
     * The fragment is added in the Android content frame. executePendingTransactions commits the
     * add at once, so getView is non-null when the test continues.
     */
    void show(Intent intent) {
        activity = Robolectric.buildActivity(FragmentActivity.class, intent).setup().get();
        view = new FriendsInviteView();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, view).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Only valid after show; the cast assumes the id names an EditText in the fragment's layout.
     */
    EditText field(int id) {
        return (EditText) view.getView().findViewById(id);
    }

    @Test
    public void inviteTextFromExtraElseFromLoggedInGame() {
        // With a "message" extra, that text is placed in the message field as it is.
        show(new Intent().putExtra("message", "Come play"));
        assertEquals("Come play", field(R.id.sgame_invite_message).getText().toString());

        // as a new user: log in, no games list opened, then the side menu's Invite
        TestEnv.useServers();
        // Client data and an empty game cache make the login below load the current game from the
        // stub servers. That game's name is then built into the invite text.
        SGameLauncherClient.getInstance(RuntimeEnvironment.getApplication())
                .setClientData(RuntimeEnvironment.getApplication(), 40);
        Game.gameCache.clear();
        LauncherTest.register("inv");
        // Login resolves the current game asynchronously, so the test polls until it is the
        // expected one.
        TestEnv.waitFor(() -> "Strategy Demo".equals(Game.curGame.name));
        SgameHomeActivity home = LauncherTest.start(null).get();
        Fragment invite = LauncherTest.go(home, R.id.sgame_menu_contacts_invite);
        // Without a message extra, the text is composed from the current game's name and a market
        // link to its package.
        assertEquals("Chơi Strategy Demo cùng mình nhé! Tải game tại: market://details?id=com.welvinor.yctamquoc",
                LauncherTest.text(invite, R.id.sgame_invite_message));
    }

    @Test
    public void pickingTwoContactsFillsRecipients() {
        show(new Intent());
        view.getView().findViewById(R.id.btnFriendSelect).performClick();
        // The select button starts the contacts picker for a result, not as a plain activity.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ContactsListActivity.class.getName(), pick.getComponent().getClassName());

        // Three rows: two phone numbers, one with a space and a dash, and one email row, so both
        // data kinds and number clean-up are covered.
        MatrixCursor contacts = new MatrixCursor(new String[] {"display_name", "mimetype", "data1"});
        contacts.addRow(new Object[] {"Ann", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "090 123-4567"});
        contacts.addRow(new Object[] {"Bob", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "0912345678"});
        contacts.addRow(new Object[] {"Cat", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "cat@example.com"});
        // The provider must be in place before the picker is built, since building it with setup
        // runs its query. It answers every query with the same cursor.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return contacts; }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        ContactsListActivity picker = Robolectric.buildActivity(ContactsListActivity.class, pick).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.listContacts);
        // Positions 0 and 2 pick Ann's phone and Cat's email and skip Bob.
        list.setItemChecked(0, true);
        list.setItemChecked(2, true);
        picker.findViewById(R.id.btnContactsDone).performClick();

        // The picker's result is delivered by hand with request code 1003, because the two
        // activities are not linked here.
        view.onActivityResult(1003, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // The entries are name/value, joined by a comma and space; Ann's number comes back as
        // 0901234567 with the space and dash removed.
        assertEquals("Ann/0901234567, Cat/cat@example.com", field(R.id.sgame_invite_friends).getText().toString());
    }

    @Test
    public void sendsSmsToNumbersAndMailToAddresses() throws Exception {
        // The phone's SMS service, which Robolectric lacks; SmsManager asks it for the SIM to use.
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
                new Class<?>[] {ISms.class}, (p, m, a) -> m.getReturnType() == int.class ? 1 : m.getReturnType() == boolean.class ? false
                        : m.getReturnType() == IBinder.class ? new Binder() : null));
        // Must come after the SMS service stub, since sending looks up that service.
        show(new Intent().putExtra("message", "Come play"));
        // One number and one address: the number should go out as an SMS and the address as mail.
        field(R.id.sgame_invite_friends).setText("Ann/0901234567, Cat/cat@example.com");
        view.getView().findViewById(R.id.btnFriendInvite).performClick();

        // The message goes out as multipart text even though it fits in a single part.
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("0901234567", sms.getDestinationAddress());
        assertEquals(Arrays.asList("Come play"), sms.getParts());
        // The started activity carries the real mail intent in EXTRA_INTENT, so the addresses are
        // read from that inner intent.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Arrays.asList("cat@example.com"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));

        TextView status = (TextView) view.getView().findViewById(R.id.sgame_sms_status);
        // Firing the SMS's sent PendingIntent with a result code mimics the radio reporting back
        // to the fragment's registered receiver.
        PendingIntent sent = sms.getSentIntents().get(0);
        sent.send(activity, Activity.RESULT_OK, null);
        // Delivery of the broadcast is asynchronous, so the status text is polled. RESULT_OK gives
        // opaque green (0xff00ff00) and RESULT_ERROR_NO_SERVICE gives opaque red (0xffff0000).
        TestEnv.waitFor(() -> "Message sent!".equals(status.getText().toString()));
        assertEquals(0xff00ff00, status.getCurrentTextColor());
        sent.send(activity, SmsManager.RESULT_ERROR_NO_SERVICE, null);
        TestEnv.waitFor(() -> "Error: No service.".equals(status.getText().toString()));
        assertEquals(0xffff0000, status.getCurrentTextColor());

        // the closed screen no longer listens
        activity.getSupportFragmentManager().beginTransaction().remove(view).commit();
        // After the removal commits, no receiver for ACTION_SMS_SENT is left on the application,
        // so the fragment unregisters when it is torn down.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(FriendsInviteView.ACTION_SMS_SENT)).isEmpty());
    }

    @Test
    public void emptyFieldShowsToastAndSendsNothing() {
        show(new Intent().putExtra("message", "Come play"));
        // The recipients field is checked first, so an empty list toasts even with a message
        // present.
        view.getView().findViewById(R.id.btnFriendInvite).performClick();
        assertEquals("Please enter a message recipient.", ShadowToast.getTextOfLatestToast());

        field(R.id.sgame_invite_friends).setText("0901234567");
        field(R.id.sgame_invite_message).setText("");
        // Now the recipient is valid but the message is empty, which gives the second toast.
        view.getView().findViewById(R.id.btnFriendInvite).performClick();
        assertEquals("Please enter a message body.", ShadowToast.getTextOfLatestToast());
        // Neither failed attempt may send an SMS or start the mail activity.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
