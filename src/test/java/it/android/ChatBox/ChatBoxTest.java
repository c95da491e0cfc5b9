/*
 * Drives the ChatBox activity under Robolectric against a SmartFox server that is started on port
 * 9339 before each test and stopped after it, so each test gets a fresh server. A Peer plays a
 * second user through the SmartFox client and sees what the activity sends. The static helpers
 * pump the main looper, poll for dialogs by view or message, fill fields, press buttons and tap
 * list items. start brings the activity to the login dialog and login goes on to a joined room;
 * the tests build on both.
 */
package it.android.ChatBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import it.gotoandplay.smartfoxclient.ISFSEventListener;
import it.gotoandplay.smartfoxclient.SFSEvent;
import it.gotoandplay.smartfoxclient.SmartFoxClient;
import it.gotoandplay.smartfoxclient.SmartFoxServer;
import it.gotoandplay.smartfoxclient.data.Room;
import it.gotoandplay.smartfoxclient.data.User;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import over.ExVoicePublisherTest;

@RunWith(RobolectricTestRunner.class)
public class ChatBoxTest {

    SmartFoxServer server;

    @Before
    public void startServer() {
        server = SmartFoxServer.start(9339);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A second user, straight through the SmartFox client, in the zone's first room. */
    static class Peer implements ISFSEventListener {
        /**
         * Events arrive on the client's own thread and are queued here for next to take on the
         * test thread.
         */
        final SmartFoxClient                client = new SmartFoxClient(false);
        final BlockingQueue<SFSEvent> events = new LinkedBlockingQueue<SFSEvent>();

        Peer(String zone, String name) throws InterruptedException {
            // Only these six events are queued; next can never find any other event name.
            for (String event : "onLogin onRoomListUpdate onJoinRoom onPublicMessage onPrivateMessage onRoomAdded".split(" ")) {
                client.addEventListener(event, this);
            }
            client.connect("chat.example", 9339);
            client.login(zone, name, "");
            // autoJoin is sent only after the room list has arrived; next fails the test if no
            // event comes within 5 seconds.
            next("onRoomListUpdate");
            client.autoJoin();
        }

        public void handleEvent(SFSEvent event) {
            events.add(event);
        }

        /**
         * Drops queued events of other names until the wanted one turns up, so an event skipped
         * here cannot be waited for later.
         */
        SFSEvent next(String name) throws InterruptedException {
            for (;;) {
                SFSEvent event = events.poll(5, TimeUnit.SECONDS);
                assertNotNull("no " + name, event);
                if (event.getName().equals(name)) {
                    return event;
                }
            }
        }
    }

    /**
     * Polls up to 500 times, 10 ms apart, about 5 seconds. Each round first runs the main looper's
     * pending work, since the activity's updates are posted there, and the first check comes
     * before any sleep.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++, Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    /**
     * Reads the title TextView inside the tab's indicator view, which exists because RealTabs lets
     * Android's own TabHost build the tabs.
     */
    static String tabTitle(ChatBox chat, int tab) {
        View indicator = chat.getTabHost().getTabWidget().getChildAt(tab);
        return ((TextView) indicator.findViewById(android.R.id.title)).getText().toString();
    }

    static String text(ChatBox chat, int id) {
        return ((TextView) chat.findViewById(id)).getText().toString();
    }

    /**
     * The latest dialog counts only while it is still showing, so a dismissed one reads as null.
     */
    static Dialog shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Waits for a dialog holding the given view, or an alert with the given message. */
    static Dialog awaitDialog(ChatBox chat, int viewOrMessage) throws InterruptedException {
        // The one id is tried both ways: a dialog matches if it holds a view with that id, or if
        // it is an AlertDialog whose message is the string with that id.
        waitFor(() -> shown() != null && (shown().findViewById(viewOrMessage) != null || shown() instanceof AlertDialog
                && chat.getString(viewOrMessage).equals(String.valueOf(((ShadowAlertDialog) shadowOf(shown())).getMessage()))));
        return shown();
    }

    /**
     * Idles the looper after the click so the button's handler and whatever it posts have run
     * before the caller goes on.
     */
    static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void fill(Object dialogOrChat, int id, String text) {
        View view = dialogOrChat instanceof Dialog ? ((Dialog) dialogOrChat).findViewById(id) : ((ChatBox) dialogOrChat).findViewById(id);
        ((EditText) view).setText(text);
    }

    /**
     * setup creates, starts and resumes the activity; every test starts from the login dialog,
     * found by its username field.
     */
    static ChatBox start() throws InterruptedException {
        ChatBox chat = Robolectric.buildActivity(ChatBox.class).setup().get();
        awaitDialog(chat, R.id.text_username);
        return chat;
    }

    /**
     * The first tab's title turning into Lobby shows that login succeeded and the room was joined.
     */
    static ChatBox login(String name) throws InterruptedException {
        ChatBox chat = start();
        fill(shown(), R.id.text_username, name);
        click(shown(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> tabTitle(chat, 0).equals("Lobby"));
        return chat;
    }

    /**
     * Clicks every item whose text starts with the prefix, not just the first, passing no item
     * view and the position as the id.
     */
    static void tap(ChatBox chat, int list, String item) {
        ListView view = chat.findViewById(list);
        for (int i = 0; i < view.getCount(); i++) {
            if (view.getItemAtPosition(i).toString().startsWith(item)) {
                view.performItemClick(null, i, i);
            }
        }
    }

    /** The README's start command runs this: it also draws the first screen to target/screen.png. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startShowsTabsConnectsAndOpensLogin() throws Exception {
        ChatBox chat = start();
        assertEquals("Public Private Rooms Users", tabTitle(chat, 0) + " " + tabTitle(chat, 1) + " " + tabTitle(chat, 2) + " " + tabTitle(chat, 3));
        // The first dialog shown is a progress dialog, before the login dialog.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        View screen = chat.getWindow().getDecorView();
        View login = shown().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // Darkens the activity with black at alpha 128 of 255, about half, then draws the login
        // dialog centred over it.
        canvas.drawARGB(128, 0, 0, 0);
        canvas.translate((screen.getWidth() - login.getWidth()) / 2f, (screen.getHeight() - login.getHeight()) / 2f);
        login.draw(canvas);
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void connectionErrorConnectsAgainOnOk() throws Exception {
        // The server is stopped before the activity exists, so its first connection fails; it is
        // started again before OK so that the retry reaches the login dialog.
        server.stop();
        ChatBox chat = Robolectric.buildActivity(ChatBox.class).setup().get();
        Dialog error = awaitDialog(chat, R.string.connection_error_dialog_connection_error);
        server = SmartFoxServer.start(9339);
        click(error, DialogInterface.BUTTON_NEUTRAL);
        awaitDialog(chat, R.id.text_username);
    }

    @Test
    public void loginNeedsThreeToSixCharacters() throws Exception {
        ChatBox chat = start();
        // Two characters are below the three allowed, so the login_name alert appears, and its
        // negative button brings the login dialog back.
        fill(shown(), R.id.text_username, "al");
        click(shown(), DialogInterface.BUTTON_POSITIVE);
        click(awaitDialog(chat, R.string.login_name), DialogInterface.BUTTON_NEGATIVE);
        awaitDialog(chat, R.id.text_username);
    }

    @Test
    public void zoneFollowsCountryAndTakenNameShowsLoginError() throws Exception {
        // alice already holds the name in the SmartVideoConference zone, so under a Chinese locale
        // the same name is refused. After the switch to the US locale, a retry in the same
        // activity succeeds, so the zone is chosen at each login.
        new Peer("SmartVideoConference", "alice").next("onJoinRoom");
        Locale.setDefault(Locale.CHINA);
        ChatBox chat = start();
        fill(shown(), R.id.text_username, "alice");
        click(shown(), DialogInterface.BUTTON_POSITIVE);
        click(awaitDialog(chat, R.string.login_error), DialogInterface.BUTTON_NEUTRAL);
        Locale.setDefault(Locale.US);
        fill(awaitDialog(chat, R.id.text_username), R.id.text_username, "alice");
        click(shown(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> tabTitle(chat, 0).equals("Lobby"));
    }

    @Test
    public void loginAutoJoinsTheZoneRoom() throws Exception {
        ChatBox chat = login("alice");
        // The user list shows the logged-in user, and the chat text opens with the room that was
        // joined.
        assertEquals("alice", ((ListView) chat.findViewById(R.id.list_users)).getItemAtPosition(0));
        assertEquals("enter [Lobby]\n", text(chat, R.id.text_chat));
        assertTrue(chat.findViewById(R.id.text_message).isEnabled() && chat.findViewById(R.id.button_send).isEnabled());
    }

    @Test
    public void roomsTabListsRoomsAndJoinsTheTappedOne() throws Exception {
        ChatBox chat = login("alice");
        Peer bob = new Peer("VideoConference", "bob");
        ListView rooms = chat.findViewById(R.id.list_room);
        // Room entries read as name, an ideographic space, then occupants/capacity: alice and bob
        // make Lobby 2 of 50.
        waitFor(() -> rooms.getCount() == 1 && rooms.getItemAtPosition(0).equals("Lobby\u3000[2/50]"));
        bob.client.createRoom("Hall", 10, null);
        waitFor(() -> rooms.getCount() == 2 && rooms.getItemAtPosition(1).equals("Hall\u3000[0/10]"));
        // Choosing bob in the user list makes him the private tab's title; joining another room
        // sets it back to Private.
        tap(chat, R.id.list_users, "bob");
        assertEquals("bob", tabTitle(chat, 1));
        tap(chat, R.id.list_room, "Hall");
        waitFor(() -> tabTitle(chat, 0).equals("Hall") && rooms.getItemAtPosition(1).equals("Hall\u3000[1/10]"));
        assertEquals("Private", tabTitle(chat, 1));
    }

    @Test
    public void longPressCreatesRoomWithinLimits() throws Exception {
        ChatBox chat = login("alice");
        Peer bob = new Peer("VideoConference", "bob");
        ListView rooms = chat.findViewById(R.id.list_room);
        // A two-letter name and capacity 2 are each refused with the room_create_mess alert; only
        // capacity 10 goes through, which is what the loop checks to skip the alert.
        for (String[] room : new String[][] { { "ab", "10" }, { "Hall", "2" }, { "Hall", "10" } }) {
            rooms.getOnItemLongClickListener().onItemLongClick(rooms, null, 0, 0);
            Dialog create = awaitDialog(chat, R.id.text_roomname);
            fill(create, R.id.text_roomname, room[0]);
            fill(create, R.id.text_roomnum, room[1]);
            click(create, DialogInterface.BUTTON_POSITIVE);
            if (!room[1].equals("10")) {
                click(awaitDialog(chat, R.string.room_create_mess), DialogInterface.BUTTON_NEGATIVE);
            }
        }
        // The first room added that bob sees is Hall, so neither refused attempt created a room.
        assertEquals("Hall", ((Room) bob.next("onRoomAdded").getParams().get("room")).getName());
        waitFor(() -> rooms.getCount() == 2 && rooms.getItemAtPosition(1).equals("Hall\u3000[0/10]"));
    }

    @Test
    public void publicChatReachesEveryoneInTheRoom() throws Exception {
        ChatBox chat = login("alice");
        Peer bob = new Peer("VideoConference", "bob");
        // Sending with an empty field sends nothing: the first public message bob gets is hi.
        chat.findViewById(R.id.button_send).performClick();
        fill(chat, R.id.text_message, "hi");
        chat.findViewById(R.id.button_send).performClick();
        SFSEvent hi = bob.next("onPublicMessage");
        assertEquals("alice: hi", ((User) hi.getParams().get("sender")).getName() + ": " + hi.getParams().getString("message"));
        bob.client.sendPublicMessage("hey");
        bob.client.logout();
        waitFor(() -> text(chat, R.id.text_chat).endsWith("[bob]: leave \n"));
        // The chat text keeps arrivals, both users' messages and departures in the order they
        // happened.
        assertEquals("enter [Lobby]\n[bob]: enter \n[alice]: hi\n[bob]: hey\n[bob]: leave \n", text(chat, R.id.text_chat));
    }

    @Test
    public void privateChatGoesToTheChosenPartner() throws Exception {
        ChatBox chat = login("alice");
        // With no partner chosen, a private send shows the private_mess alert.
        chat.findViewById(R.id.button_sendp).performClick();
        awaitDialog(chat, R.string.private_mess).dismiss();
        Peer bob = new Peer("VideoConference", "bob");
        int aliceId = ((Room) bob.next("onJoinRoom").getParams().get("room")).getUserList().keySet().iterator().next();
        waitFor(() -> ((ListView) chat.findViewById(R.id.list_users)).getCount() == 2);
        // Tapping oneself leaves the title as Private, so no partner is set; tapping bob then
        // chooses him.
        tap(chat, R.id.list_users, "alice");
        assertEquals("Private", tabTitle(chat, 1));
        tap(chat, R.id.list_users, "bob");
        fill(chat, R.id.text_messagep, "psst");
        chat.findViewById(R.id.button_sendp).performClick();
        SFSEvent psst = bob.next("onPrivateMessage");
        // Private text goes out as digits, "$$$", then the message; bob's reply uses the same form
        // with alice's id.
        assertTrue(psst.getParams().getString("message").matches("\\d+\\$\\$\\$psst"));
        bob.client.sendPrivateMessage(aliceId + "$$$yo", aliceId);
        bob.client.logout();
        waitFor(() -> tabTitle(chat, 1).equals("Private"));
        assertEquals("[alice]: psst\n[bob]: yo\n[bob]: leave \n", text(chat, R.id.text_chatp));
    }

    @Test
    public void micPublishesVoiceToThePartnerAndSpeakerToggles() throws Exception {
        ExVoicePublisherTest.speakTone();
        // Deletes any recording already at this path before the check at the end.
        new File("target/nginx/record/bob.flv").delete();
        ChatBox chat = login("alice");
        Peer bob = new Peer("VideoConference", "bob");
        View mic = chat.findViewById(R.id.imageView1);
        View speaker = chat.findViewById(R.id.imageView2);
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0);
        // Releasing the microphone with no partner brings up the private_voice alert; with bob
        // chosen it starts publishing and shows the speaker button.
        mic.dispatchTouchEvent(up);
        awaitDialog(chat, R.string.private_voice).dismiss();
        waitFor(() -> ((ListView) chat.findViewById(R.id.list_users)).getCount() == 2);
        tap(chat, R.id.list_users, "bob");
        mic.dispatchTouchEvent(up);
        assertEquals(View.VISIBLE, speaker.getVisibility());
        AudioManager audio = chat.getSystemService(AudioManager.class);
        // Touching the speaker turns the speakerphone on; after a second of publishing, the next
        // microphone touch stops and hides the speaker.
        speaker.dispatchTouchEvent(up);
        assertTrue(audio.isSpeakerphoneOn());
        Thread.sleep(1000);
        mic.dispatchTouchEvent(up);
        assertEquals(View.GONE, speaker.getVisibility());
        ExVoicePublisherTest.recorded("bob", 20);
    }

    @Test
    public void lostConnectionResetsAndConnectsAgainOnOk() throws Exception {
        ChatBox chat = login("alice");
        // Losing the server after login clears the chat text and disables sending; OK after a
        // restart leads back to the login dialog.
        server.stop();
        Dialog lost = awaitDialog(chat, R.string.connection_lost_dialog_connection_lost);
        assertEquals("", text(chat, R.id.text_chat));
        assertFalse(chat.findViewById(R.id.button_send).isEnabled());
        server = SmartFoxServer.start(9339);
        click(lost, DialogInterface.BUTTON_NEUTRAL);
        awaitDialog(chat, R.id.text_username);
    }

    @Test
    public void backKeyAsksThenFinishes() throws Exception {
        ChatBox chat = start();
        // Back asks for confirmation first, and confirming finishes the activity.
        chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        click(awaitDialog(chat, R.string.exit_message), DialogInterface.BUTTON_POSITIVE);
        assertTrue(chat.isFinishing());
    }
}
