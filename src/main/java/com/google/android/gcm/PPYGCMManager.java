/*
 * Ties push-message registration to the social session. initialize checks the device and manifest,
 * adds a PPYSocial delegate, sets up GCMIntentService constants and looks up five notification
 * drawables by name. The delegate then drives registration. On a session update it saves the API
 * key and UID, then either asks GCM for a registration id or sends the stored id to the server. On
 * an account change it saves the new UID and forces a fresh server registration. getRandomIcon
 * reads the table that initialize fills, so it needs initialize to have run first.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.social.PPYSocial;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.social.internal.SocialSessionInternal;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;

import java.util.Random;

public class PPYGCMManager {

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    final static String TAG = "PPYSocial";
    /**
     * Points at the server registration task while it runs; onPostExecute sets it back to null.
     */
    static AsyncTask<Void, Void, Void> mRegisterTask;
    private static final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String newMessage = intent.getExtras().getString(EXTRA_MESSAGE);
                }
            };
    static PPYSocial.Delegate mydelegate = new PPYSocial.Delegate() {
        @Override
        public void onSessionUpdated() {
            ServerUtilities.savePPYInfo(Papaya.getApplicationContext(), SocialInternalBase.getInstance().getApiKey(),
                    SocialSessionInternal.getInstance().getUID());
            LogUtils.d("save ppy info ,apikey: %s", SocialInternalBase.getInstance().getApiKey());
            // With an empty stored id, the device is registered first; otherwise only the server
            // step is needed.
            if (GCMRegistrar.getRegistrationId(Papaya.getApplicationContext()).equals("")) {
                GCMRegistrar.register(Papaya.getApplicationContext(), SENDER_ID);
            } else {
                tryToRegisterOnServer(Papaya.getApplicationContext());
            }
        }

        @Override
        public void onScoreUpdated() {

        }

        @Override
        public void onAccountChanged(int oldUID, int newUID) {
            ServerUtilities.savePPYInfo(Papaya.getApplicationContext(), null,
                    newUID);
            // Clearing the flag makes the isRegisteredOnServer check in tryToRegisterOnServer
            // fail, so the new UID is always sent to the server.
            GCMRegistrar.setRegisteredOnServer(Papaya.getApplicationContext(),
                    false);
            tryToRegisterOnServer(Papaya.getApplicationContext());

        }

    };
    static final String DISPLAY_MESSAGE_ACTION =
            "com.google.android.gcm.demo.app.DISPLAY_MESSAGE";
    static final String EXTRA_MESSAGE = "message";
    static int[] _randomIcons;
    /**
     * Every step shares one try block, so an exception stops the remaining steps. For example, a
     * failed checkManifest leaves the delegate unadded and _randomIcons unset; the error is only
     * logged.
     */
    public static void initialize(Context ctx) {
        try {
            GCMRegistrarBase.checkDevice(ctx);

            GCMRegistrar.checkManifest(ctx);
            PPYSocial.addDelegate(mydelegate);
            GCMIntentService.initConst();
            _randomIcons = new int[5];
            // getIdentifier returns 0 for a drawable the package lacks, so a missing icon gives a
            // 0 entry.
            _randomIcons[0] = ctx.getResources().getIdentifier("ppy_noti_random01", "drawable",
                    ctx.getPackageName());
            _randomIcons[1] = ctx.getResources().getIdentifier("ppy_noti_random02", "drawable",
                    ctx.getPackageName());
            _randomIcons[2] = ctx.getResources().getIdentifier("ppy_noti_random03", "drawable",
                    ctx.getPackageName());
            _randomIcons[3] = ctx.getResources().getIdentifier("ppy_noti_random04", "drawable",
                    ctx.getPackageName());
            _randomIcons[4] = ctx.getResources().getIdentifier("ppy_noti_random05", "drawable",
                    ctx.getPackageName());
        } catch (Exception e) {
            LogUtils.e("failed to initialize GCM: %s", e.toString());
        }
    }

    public static void tryToRegisterOnServer(final Context context) {
        // When the server already has the registration, no task runs and the offline notification
        // flag is turned off instead.
        if (!GCMRegistrar.isRegisteredOnServer(context)) {
            // Try to register again, but not on the UI thread.
            ViewUtils.runInHandlerThread(new Runnable() {
                @Override
                public void run() {
                    // A new task is built on every call. It registers the stored id with the
                    // server off the calling thread, and it unregisters the device when the server
                    // refuses it.
                    mRegisterTask = new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {
                            boolean registered =
                                    ServerUtilities.register(context, GCMRegistrar.getRegistrationId(context));

                            if (!registered) {
                                GCMRegistrar.unregister(context);
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            mRegisterTask = null;
                        }

                    };
                    mRegisterTask.execute(null, null, null);
                }
            });
        } else {
            // Already registered on the server.
            PapayaConfig.ENABLE_OFFLINE_NOTIFICATION = false;
        }
    }

    public static int getRandomIcon() {
        // nextInt(5) gives 0 to 4, which always fits the five-entry table; for example 3 picks
        // ppy_noti_random04.
        int shouldUse = new Random()
                .nextInt((4) + 1);
        int noti = _randomIcons[shouldUse];
        return noti;
    }
}
