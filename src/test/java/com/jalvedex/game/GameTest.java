package com.jalvedex.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.jalvedex.AndroidHost;
import com.jalvedex.CacheManager;
import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.Sdk;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.base.RR;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.PPYFileDescriptor;
import com.jalvedex.web.PPYWebScript;
import com.jalvedex.web.PPYWebView;
import com.jalvedex.web.WebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import stubserver.StubServer;

/** Games: the single player game of the lobby page, in the app and in the SDK, over the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	/**
	 * The engine reports Arrays.hashCode of the script it runs, so equal bytes give equal codes.
	 */
	private static final byte[] SCRIPT = "farm sprint".getBytes(StandardCharsets.UTF_8);

	private static CanvasActivity awaitGame() throws Exception {
		Intent intent = AndroidHost.awaitStarted(CanvasActivity.class);
		// Runs what the starting screen posted before the game screen is launched.
		AndroidHost.idle();
		return (CanvasActivity) AndroidHost.launch(intent);
	}

	private StubServer server;

	@Before
	public void start() throws Exception {
		server = StubServer.start(new File("stubs/server/data"));
	}

	@After
	public void stop() {
		try {
			// try/finally, so the server stops even when quitting throws.
			AndroidHost.quitAll();
		} finally {
			server.stop();
		}
	}

	@Test
	public void singleGameFromTheGamesTab() throws Exception {
		EntryActivity entry = AndroidHost.startLoggedIn("alice", "apple");
		AndroidHost.follow(entry.getLocalActivityManager().getCurrentActivity(), "papaya://playsinglegame~1");
		// [56] -> [21]: the game screen runs the game's script
		CanvasActivity game = awaitGame();
		GameEngine engine = game.engine;
		// The game screen and EntryActivity.papaya share one engine.
		assertSame(engine, EntryActivity.papaya.engine);
		assertEquals(1, engine.gameid);
		// 1001 is alice's id, the same one OfferTest passes to the offer wall.
		assertEquals(1001, engine.myid);
		assertArrayEquals(new String[] { "Alice" }, engine.names);
		assertEquals(Arrays.hashCode(SCRIPT), engine.hashCode);
		// the connection thread ticks it: loaded (initialize answers -1), then started
		AndroidHost.await(() -> engine.state == 1);
		// the same key pressed twice in a row is a double press for the script
		KeyEvent left = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
		engine.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, left);
		// Two presses of the same key with nothing between them.
		engine.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, left);
		assertTrue(engine.checkDoubleKey(GameEngine.KeyBit_Left));
		// a single player game (attribute 2) goes on across a lost connection
		assertTrue(game.canPersistent());
		// back belongs to the game
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// Back is consumed and does not finish the screen.
		assertFalse(game.isFinishing());
		game.finish();
		// Both are cleared only after finish returns, hence the wait.
		AndroidHost.await(() -> EntryActivity.papaya.engine == null && CanvasActivity.instance == null);
	}

	@Test
	public void guideBeforeTheTables() throws Exception {
		EntryActivity entry = AndroidHost.startLoggedIn("alice", "apple");
		Activity lobby = entry.getLocalActivityManager().getCurrentActivity();
		// the first visit to a game's tables plays its guide first ([74] -> [56] -> [21])
		AndroidHost.follow(lobby, "papaya://entertablelist~1?static_tables_1");
		// setup takes the guide through create, start and resume; destroy below ends it.
		ActivityController<CanvasActivity> guide = Robolectric.buildActivity(CanvasActivity.class,
				AndroidHost.awaitStarted(CanvasActivity.class)).setup();
		// Keyed by the game id, 1.
		assertTrue(EntryActivity.papaya.displayGuide.containsKey(1));
		// the guide over, the tables page opens
		guide.get().finish();
		guide.destroy();
		PPYWebView web = AndroidHost.find(lobby.getWindow().getDecorView(), PPYWebView.class);
		AndroidHost.await(() -> String.valueOf(Shadows.shadowOf(web).getLastLoadedUrl()).contains("slidenewpage?static_tables_1"));
	}

	@Test
	public void gameFilesDownload() throws Exception {
		EntryActivity entry = AndroidHost.startLoggedIn("alice", "apple");
		Activity lobby = entry.getLocalActivityManager().getCurrentActivity();
		AndroidHost.await(() -> AndroidHost.find(lobby.getWindow().getDecorView(), PPYWebView.class) != null);
		PPYWebScript script = AndroidHost.find(lobby.getWindow().getDecorView(), PPYWebView.class).getPapayaScript();
		// the lobby page's script: none of the game's files yet, then their download ([406])
		assertEquals(-1, script.gameVersion_lang_(1, "en"));
		assertEquals(1, script.gameDownload_lang_name_(1, "en", "Farm sprint"));
		assertEquals(1, script.gameDownloadExists());
		AndroidHost.await(() -> script.gameVersion_lang_(1, "en") == 3);
		assertEquals(0, script.gameDownloadExists());
		// The file comes from the cache or, failing that, the bundled assets, hence
		// entry.getAssets().
		PPYFileDescriptor file = entry.getGameCache().cacheOrBundleFD("farm/intro.txt");
		assertEquals("Plant, water, harvest.", new String(IOUtils.dataFromStream(file.openInput(entry.getAssets())), StandardCharsets.UTF_8));
		assertEquals(entry.getString(RR.string("downfinish")), String.valueOf(
				((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText()));
	}

	@Test
	public void sdkGameKeepsItsScript() throws Exception {
		Sdk.start("alice", "apple");
		// the game's own settings (asset game.config)
		assertEquals("local", GameConfig.SOCIAL_KEY);
		// The SDK build points at the local stub server.
		assertEquals("http://127.0.0.1:8080/a/", PapayaConfigBase.DEFAULT_WEB_HOST);
		PPYActivityManager.openPRIALink(null, "static_game");
		WebActivity lobby = (WebActivity) AndroidHost.launch(AndroidHost.awaitStarted(WebActivity.class));
		AndroidHost.follow(lobby, "papaya://playsinglegame~1");
		// [56] -> [121] with the script, which the game cache keeps
		CanvasActivity game = awaitGame();
		assertEquals(Arrays.hashCode(SCRIPT), game.engine.hashCode);
		assertArrayEquals(SCRIPT, CacheManager.getGameCache().getScript(1));
		AndroidHost.await(() -> game.engine.state == 1); // ticked by the game screen itself
		game.finish();
		AndroidHost.await(() -> CanvasActivity.instance == null);

		// an older script kept: its md5 goes along, the server sends the new one, kept instead
		CacheManager.getGameCache().saveScript(1, "farm sprint 0.9".getBytes(StandardCharsets.UTF_8));
		AndroidHost.follow(lobby, "papaya://playsinglegame~1");
		CanvasActivity again = awaitGame();
		assertEquals(Arrays.hashCode(SCRIPT), again.engine.hashCode);
		assertArrayEquals(SCRIPT, CacheManager.getGameCache().getScript(1));

		// a notification that the game's script asks for: its tap brings the game back
		int id = again.engine.httpRequests.addNotification("Farm", "Your crops are ripe", 0, 1, 0, null, "p");
		NotificationManager nm = (NotificationManager) Papaya.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		AndroidHost.await(() -> Shadows.shadowOf(nm).getNotification(id) != null);
		Notification n = Shadows.shadowOf(nm).getNotification(id);
		n.contentIntent.send();
		// The tap starts ResumeGameService, which clears the notification and starts
		// EntryActivity.
		AndroidHost.runStartedServices(ResumeGameService.class);
		assertEquals(0, Shadows.shadowOf(nm).getAllNotifications().size());
		AndroidHost.awaitStarted(EntryActivity.class);
		again.finish();
	}
}
