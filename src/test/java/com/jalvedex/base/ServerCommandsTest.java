package com.jalvedex.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.jalvedex.AndroidHost;
import com.jalvedex.db.PPYDatabase;
import com.jalvedex.db.PPYWebDatabaseManager;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;

/** Commands that the server sends of itself, from a scripted server in place of the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerCommandsTest {
	/** One client connection of the scripted server. */
	static final class Client implements AutoCloseable {
		final Socket socket;
		final DataInputStream in;
		final DataOutputStream out;

		Client(ServerSocket server) throws Exception {
			socket = server.accept();
			// A 20 s read timeout makes a missing frame fail the test instead of hanging it.
			socket.setSoTimeout(20000);
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
		}

		List<?> read() throws Exception {
			// A frame is a 4-byte big-endian length followed by that many bytes of util.dumps
			// data; readInt throws EOFException once the client closes.
			byte[] frame = new byte[in.readInt()];
			in.readFully(frame);
			return (List<?>) util.loads(frame);
		}

		/** Reads up to the next frame of the command, answering the page update (106) on the way. */
		List<?> await(int cmd) throws Exception {
			// Frames of other commands are dropped. Command 106 is answered with 1 and an empty
			// vector, since the pages wait for that answer.
			for (List<?> f = read();; f = read()) {
				if (LangUtilsInt(f) == cmd) return f;
				if (LangUtilsInt(f) == 106) send(106, 1, new Vector<Object>());
			}
		}

		private static int LangUtilsInt(List<?> f) {
			// Element 0 of every frame is the command number.
			return (Integer) f.get(0);
		}

		/**
		 * synchronized so that two senders cannot interleave one frame's length with another
		 * frame's body.
		 */
		synchronized void send(Object... frame) throws Exception {
			byte[] b = util.dumps(new Vector<Object>(Arrays.asList(frame)));
			out.writeInt(b.length);
			out.write(b);
			out.flush();
		}

		/** The login of PapayaThread, answered as the server does for Alice. */
		void login() throws Exception {
			// Element 3 of the login frame is the user name.
			assertEquals("alice", await(0).get(3));
			// The last field, 1001, is Alice's user id.
			send(0, "session-key", null, "Alice", null, null, null, 0, null, 1001);
		}

		public void close() throws Exception {
			socket.close();
		}
	}

	static ServerSocket listen() throws Exception {
		ServerSocket server = new ServerSocket();
		// Address reuse lets each test bind the same port again right after the previous socket
		// closed.
		server.setReuseAddress(true);
		server.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), PapayaThread.serverport));
		// accept waits at most 20 s for the client to connect.
		server.setSoTimeout(20000);
		return server;
	}

	static EntryActivity launch() throws Exception {
		AndroidHost.prepare();
		// With a saved login, the client connects and logs in as soon as the launcher starts.
		AndroidHost.saveLogin("alice", "apple");
		return Robolectric.buildActivity(EntryActivity.class).setup().get();
	}

	@Test
	public void serverMessagesReachTheUserAndThePagesDatabases() throws Exception {
		try (ServerSocket server = listen()) {
			AndroidHost.stopServices(); // as in a new process
			EntryActivity entry = launch();
			Client c = new Client(server);
			c.login();
			AndroidHost.await(() -> EntryActivity.papaya.logged);
			AndroidHost.runStartedServices();

			// the server asks the user to bind an e-mail address: the Home tab opens that page
			c.send(10005);
			AndroidHost.await(() -> entry.currentIndex == EntryActivity.IDX_HOME);
			// Command 400 frames are read until one whose element 1 names the bundle-email page.
			while (!String.valueOf(c.await(400).get(1)).contains("/static_bundleemail")) {
				// the Home tab's own page first
			}

			c.send(36, "Tomatoes are fruit."); // the fun fact that the connect dialogs show, kept for the next start
			c.send(19, "Your crops need water.");
			AndroidHost.await(() -> "Your crops need water.".equals(AndroidHost.dialogMessage()));
			// Cancelling clears the dialog, so the next message must open a dialog of its own.
			ShadowAlertDialog.getLatestAlertDialog().cancel(); // Back: the next message shows its own text
			c.send(19, "The well is full.");
			AndroidHost.await(() -> "The well is full.".equals(AndroidHost.dialogMessage()));

			// a batch of commands, zlib-compressed: here the count of unread mails
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(zipped)) {
				// The batch holds one command frame: 62 with the count 3.
				z.write(util.dumps(new Vector<Object>(Arrays.asList(62, 3))));
			}
			c.send(1000, 1, zipped.toByteArray());
			NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
			// Exactly one notification, the one for mail.
			AndroidHost.await(() -> Shadows.shadowOf(nm).size() == 1);
			Notification mail = Shadows.shadowOf(nm).getAllNotifications().get(0);
			assertEquals(3, mail.number);
			assertEquals(entry.getString(RR.string("base_notify_pmail")), mail.extras.getString(Notification.EXTRA_TITLE));

			// the server keeps the pages' databases: a user database (scope 5) and feature flags
			c.send(108, "farm", 5, "create table if not exists crops (name text)");
			// The null precedes the vector of values bound to the ?.
			c.send(108, "farm", 5, "insert into crops values (?)", null, new Vector<Object>(Arrays.asList("corn")));
			// The vector alternates names and values: mail is 1, auction is 0.
			c.send(109, new Vector<Object>(Arrays.asList("mail", 1, "auction", 0)));
			AndroidHost.await(() -> PPYWebDatabaseManager.getInstance().findDatabase("farm", 5) != null
					&& PPYWebDatabaseManager.getInstance().findDatabase("farm", 5).countForTable("crops") == 1);
			PPYDatabase farm = PPYWebDatabaseManager.getInstance().findDatabase("farm", 5);
			// The file is named scope.userid.md5(name).db, here "5.1001." followed by the md5 of
			// "farm", then ".db".
			assertEquals("5.1001." + IOUtils.md5("farm") + ".db", farm.getDbFilename());
			assertEquals("corn", farm.newQueryResult("select name from crops", null)[0][0]);
			AndroidHost.await(() -> PPYWebDatabaseManager.getInstance().featureVisible("mail") == 1);
			assertEquals(0, PPYWebDatabaseManager.getInstance().featureVisible("auction"));
			// a feature the server has not told of is hidden until it answers
			assertEquals(0, PPYWebDatabaseManager.getInstance().featureVisible("friends"));
			// This waits for the client to ask the server about "friends" with command 109.
			while (!"friends".equals(c.await(109).get(1))) {
				// the asks for "mail" above, before the answer came
			}
			AndroidHost.quit(entry);
			AndroidHost.stopServices();
			// The fun fact is saved to the file papayafact, with its text as element 0.
			assertEquals("Tomatoes are fruit.", ((List<?>) util.loads(util.read("papayafact"))).get(0));
			c.close();
		}
	}

	@Test
	public void theClientFollowsARedirectAndComesBackAfterALostConnection() throws Exception {
		try (ServerSocket server = listen()) {
			EntryActivity entry = launch();
			try (Client c = new Client(server)) {
				c.login();
				AndroidHost.await(() -> EntryActivity.papaya.logged);
				// Command 201 sends the client to the named host; it is the same address, so the
				// next accept gets the new connection.
				c.send(201, "127.0.0.1");
				// the client closes this connection, connects to the host named and logs in again
				try (Client again = new Client(server)) {
					again.login();
					// Closing this side makes the connection look lost to the client.
					again.close();
					// the connection is lost: the client connects anew and logs in
					try (Client third = new Client(server)) {
						third.login();
					}
				}
			}
			AndroidHost.quit(entry);
		}
	}

	@Test
	public void whenTheServerCannotBeReachedTheUserIsAskedToTryAgain() throws Exception {
		// Nothing listens yet, so the first connect fails and the try-again question is shown.
		EntryActivity entry = launch();
		AlertDialog[] ask = new AlertDialog[1];
		// A one-element array, so that the lambda can hand the dialog out.
		AndroidHost.await(() -> entry.getString(RR.string("base_tryconnect")).equals(AndroidHost.dialogMessage())
				&& (ask[0] = ShadowAlertDialog.getLatestAlertDialog()) != null);
		// The port only opens after the question is shown, so the retry is what connects.
		try (ServerSocket server = listen()) {
			ask[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AndroidHost.idle();
			try (Client c = new Client(server)) {
				c.login();
				AndroidHost.await(() -> EntryActivity.papaya.logged);
				// After reconnecting, the client is not left paused.
				assertTrue(!EntryActivity.papaya.paused);
			}
		}
		AndroidHost.quit(entry);
	}

	/** Alice logs in; Bob is her one contact. */
	private static void loginWithBob(Client c) throws Exception {
		c.login();
		Hashtable<Integer, Object> bob = new Hashtable<Integer, Object>();
		bob.put(1, "Bob");
		// Command 2 carries one contact: 1002 twice, then a table whose key 1 holds the name.
		c.send(2, 7, new int[0], new Vector<Object>(Arrays.asList(1002, 1002, bob)));
		AndroidHost.await(() -> EntryActivity.papaya.logged && EntryActivity.papaya.all.size() == 1);
	}

	@Test
	public void picturesOfContactsAndOfTheUserAreKept() throws Exception {
		try (ServerSocket server = listen()) {
			EntryActivity entry = launch();
			try (Client c = new Client(server)) {
				loginWithBob(c);
				// Four bytes only; the test checks they are stored unchanged, not that they decode
				// as an image.
				byte[] picture = { (byte) 0x89, 'P', 'N', 'G' };
				// Id -1 is the user's own picture; the 5 and the 3 are the versions.
				c.send(17, 1002, 2, 5, picture); // Bob's picture, version 5
				c.send(17, -1, 2, 3, picture); // the user's own
				AndroidHost.await(() -> EntryActivity.papaya.all.get(0).headrev == 5 && util.exist("papayamyface"));
				assertArrayEquals(picture, entry.getAvatarCache().loadBytesWithKey("1002"));
				// The first element saved for the user's own picture is its version, 3.
				assertEquals(Arrays.asList(3), ((List<?>) util.loads(util.read("papayamyface"))).subList(0, 1));
			}
			AndroidHost.quit(entry);
		}
	}

	@Test
	public void aPhotoFromTheCameraGoesToTheChatPartner() throws Exception {
		try (ServerSocket server = listen()) {
			EntryActivity entry = launch();
			try (Client c = new Client(server)) {
				loginWithBob(c);
				// the chat with Bob is open, and its menu asks for the camera
				EntryActivity.papaya.startchat(1002);
				EntryActivity.papaya.sendCamera();
				CameraActivity camera = (CameraActivity) AndroidHost.launch(AndroidHost.awaitStarted(CameraActivity.class));
				SurfaceView view = camera.findViewById(RR.id("cameraview"));
				ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf(view).getFakeSurfaceHolder();
				// Robolectric's surface view calls no callbacks itself; they are called by hand
				// with a 640x480 size so that the camera preview starts.
				for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
					cb.surfaceCreated(holder);
					cb.surfaceChanged(holder, PixelFormat.RGB_565, 640, 480);
				}
				// Menu item 0 takes the shot.
				Shadows.shadowOf(camera).clickMenuItem(0); // OK: the shot
				List<?> photo = c.await(7);
				// Command 7 carries -1 (the user) and 1002 (Bob) as elements 1 and 2, and the file
				// type as element 4.
				assertEquals(Arrays.asList(-1, 1002), photo.subList(1, 3));
				assertEquals("jpg", photo.get(4));
				assertTrue(camera.isFinishing());
			}
			AndroidHost.quit(entry);
		}
	}
}
