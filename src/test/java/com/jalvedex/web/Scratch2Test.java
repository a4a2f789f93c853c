package com.jalvedex.web;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.jalvedex.AndroidHost;
import com.jalvedex.PPYInterfaceBase;
import com.jalvedex.Papaya;
import com.jalvedex.social.PPYSocial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class Scratch2Test {
	static String page(PPYWebView v) {
		if (v == null) return "no view";
		ShadowWebView.LoadDataWithBaseURL p = Shadows.shadowOf((WebView) v).getLastLoadDataWithBaseURL();
		return p == null ? "nothing loaded " + Shadows.shadowOf((WebView) v).getLastLoadedUrl() : p.baseUrl + " " + p.data.replaceAll("\\s+", " ");
	}

	@Test
	public void explore() throws Exception {
		StubServer server = StubServer.start(new File("stubs/server/data"));
		ShadowLog.stream = System.out;
		try {
			AndroidHost.prepare();
			AndroidHost.saveLogin("alice", "apple");
			PPYInterfaceBase.getInstance().initPPYSocial(RuntimeEnvironment.getApplication());
			PPYSocial.showSocial(RuntimeEnvironment.getApplication(), PPYSocial.UI_INVITE);
			Intent i = AndroidHost.awaitStarted(WebActivity.class);
			System.out.println("INTENT " + i.getExtras());
			WebActivity a = (WebActivity) AndroidHost.launch(i);
			for (int k = 0; k < 100; k++) { AndroidHost.idle(); Thread.sleep(100); }
			System.out.println("PAGE " + page(a.webViewController.getTopWebView()));
			System.out.println("TITLE " + a.getTitle());
		} finally {
			server.stop();
		}
	}
}
