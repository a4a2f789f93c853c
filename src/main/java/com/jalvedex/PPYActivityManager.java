/*
 * Keeps static, process-wide bookkeeping of the app's activities and overlay dialogs, and routes
 * navigation and dialog requests through it. Activities report their lifecycle through onCreated,
 * onResumed, onPaused, onFinished and onDestroyed, which fill a list of live activities, a
 * per-class map for single-instance activities and a reference to the currently resumed activity.
 * That resumed activity is the default context when a caller passes none: startActivity, the link
 * openers and showOverlayDialog fall back to it. Public entry points that touch the UI run
 * directly on the main thread and otherwise post the work through ViewUtils.runInHandlerThread to
 * a private worker. Overlay dialogs are built lazily per dialog id, cached in a sparse array and
 * rebuilt when the resumed activity changes.
 */
package com.jalvedex;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.SparseArray;
import android.widget.Toast;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.base.RR;
import com.jalvedex.base.Session;
import com.jalvedex.chat.ChatActivity;
import com.jalvedex.chat.FriendsActivity;
import com.jalvedex.social.SocialRegistrationActivity;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WeakArrayList;
import com.jalvedex.view.OverlayCustomDialog;
import com.jalvedex.view.OverlayProgressDialog;
import com.jalvedex.web.WebActivity;
import com.jalvedex.web.WebUIHelper;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PPYActivityManager {
    /**
     * Dialog ids are the keys of overlay_dialogs; several public dialog types map to the same id
     * in getDialogID, so they share one cached dialog instance.
     */
    private static final int DIALOG_ID_PROGRESS = 0;
    private static final int DIALOG_ID_RECONNECT = 1;
    private static final int DIALOG_ID_EXIT = 2;
    private static final int DIALOG_ID_UPDATE = 3;
    private static final int DIALOG_ID_CLEAR_CACHE = 4;
    private static final int DIALOG_ID_SYNC = 5;
    private static final int DIALOG_ID_NO_NETWORK = 6;

    /**
     * Dialog types are what callers pass to showOverlayDialog and removeOverlayDialog. Types 11,
     * 12 and 13 have no case in getDialogID and resolve to id -1, as does INFO, so no dialog is
     * built for them.
     */
    public static final int DIALOG_TYPE_SYNC_IMPORT = 1;
    public static final int DIALOG_TYPE_SYNC_EXPORT = 2;
    public static final int DIALOG_TYPE_SYNC_MERGE  = 3;
    public static final int DIALOG_TYPE_CONNECT     = 4;
    public static final int DIALOG_TYPE_LOGIN       = 5;
    public static final int DIALOG_TYPE_RECONNECT   = 6;
    public static final int DIALOG_TYPE_CLEAR_CACHE = 7;
    public static final int DIALOG_TYPE_INFO        = 8;
    public static final int DIALOG_TYPE_EXIT        = 9;
    public static final int DIALOG_TYPE_UPDATE      = 10;
    public static final int DIALOG_TYPE_GAME_CHECK_UPDATE      = 11;
    public static final int DIALOG_TYPE_GAME_UPDATE            = 12;
    public static final int DIALOG_TYPE_CONNECT_EXIT           = 13;
    public static final int DIALOG_TYPE_NO_NETWORK     = 14;

    // Activity classes that may have only one tracked instance
    @NonNull
    private static final List<Class> SINGLETON_ACTIVITY_CLASSES = Arrays.asList(SocialRegistrationActivity.class);

    /**
     * Points at the most recently resumed activity. onResumed sets it, onPaused clears it only for
     * the same activity, and clear() drops it. Being weak, get() may return null once the activity
     * is collected.
     */
    @CheckForNull
    private static WeakReference<Activity> active_activity_ref;

    @NonNull
    private static final WebUIHelper global_ui_helper = new WebUIHelper();
    /**
     * Holds every activity accepted by onCreated, with an initial capacity of 8; loops over it
     * check each entry for null before use.
     */
    @NonNull
    private static final WeakArrayList<Activity> live_activities = new WeakArrayList<Activity>(8);
    /**
     * Maps a class from SINGLETON_ACTIVITY_CLASSES to its one recorded instance. onCreated fills
     * it, onFinished and onDestroyed remove the entry by class.
     */
    @NonNull
    private static final HashMap<Class, WeakReference<Activity>> singleton_activities = new HashMap<Class, WeakReference<Activity>>(2);
    /**
     * Holds dialogs cached by DIALOG_ID_* value, created in getOverlayDialog and removed by
     * removeOverlayDialogIMT, hideAllOverlayDialogs or clear.
     */
    @NonNull
    private static final SparseArray<OverlayCustomDialog> overlay_dialogs = new SparseArray<OverlayCustomDialog>(8);
    public static int notifytype = -1;
    /**
     * Starts at class-load time and is replaced on every onResumed.
     */
    private static Date lastResumeDate =new Date();

    /**
     * No instances; all state and behaviour is static.
     */
    private PPYActivityManager() {}

    @CheckForNull
    public synchronized static Activity getActiveActivity() {
        // Null when nothing has resumed, the last one paused, or the activity was collected.
        return active_activity_ref == null ? null : active_activity_ref.get();
    }

    /**
     * Returns false and records nothing unless this is a game build or the social layer is
     * initialized; otherwise it ensures initialization and starts tracking the activity.
     */
    public synchronized static boolean onCreated(@NonNull Activity activity) {
        if(!PapayaConfigBase.IS_PAPAYA_GAME && !SocialInternalBase.getInstance().isInitialized()) {
            return false;
        }
        PPYInterfaceBase.getInstance().makesurePapayaInit();

        // The check uses the exact runtime class, so a subclass of a listed class is not treated
        // as a singleton.
        if (SINGLETON_ACTIVITY_CLASSES.contains(activity.getClass())) {
            // sanity check!!!
            if (findSingletonActivity(activity.getClass()) != null) {
                // A second instance only logs an error; the put below still replaces the map
                // entry, so the newest instance is the one findSingletonActivity returns.
                LogUtils.e("Duplicated singleton activity INSTANCEs: " + activity.getClass());
            }
            singleton_activities.put(activity.getClass(), new WeakReference<Activity>(activity));
        }
        // Singleton activities are tracked here too, so they count toward liveActivityCount and
        // the disconnect check.
        live_activities.add(activity);
        return true;
    }

    public synchronized static void onFinished(@NonNull Activity activity) {
        // onFinished and onDestroyed do the same removal, so either call is enough to stop
        // tracking. The singleton entry is removed by class, not by instance: if a newer instance
        // of that class replaced the entry, that entry is dropped as well.
        live_activities.remove(activity);
        singleton_activities.remove(activity.getClass());
        // When the last tracked activity leaves and the Papaya instance exists, the disconnect
        // task is started.
        if (live_activities.isEmpty() && Papaya.papaya != null) {
            Papaya.papaya.startDisconnectTask();
        }
    }

    public synchronized static void onDestroyed(@NonNull Activity activity) {
        live_activities.remove(activity);
        singleton_activities.remove(activity.getClass());
        if (live_activities.isEmpty() && Papaya.papaya != null) {
            Papaya.papaya.startDisconnectTask();
        }
    }

    public synchronized static void onResumed(@NonNull Activity activity) {
        // Set before anything else so the toasts and any later dialog or launch use this activity.
        active_activity_ref = new WeakReference<Activity>(activity);
        if (LogUtils.D) {
            LogUtils.d("active activity: " + activity);
        }
        // On every resume, the user sees either the network-unavailable toast or the tip toast,
        // never both.
        if(!SysUtils.isNetworkAvailable()){
            ViewUtils.showToast(Papaya.getString("toast_network"), Toast.LENGTH_LONG);
        } else {
            ViewUtils.showMoreTipToast();
        }
        lastResumeDate = new Date();
    }

    public synchronized static void onPaused(@NonNull Activity activity) {
        // Compares by identity and clears only when this activity is still the active one, so a
        // reference already replaced by another activity's onResumed is kept.
        if (getActiveActivity() == activity) {
            active_activity_ref = null;
        }
    }

    public synchronized static int liveActivityCount() {
        return live_activities.size();
    }

    /**
     * Counts only activities with no parent, so child activities hosted inside another activity
     * are excluded. Example: a host with two embedded children plus one standalone activity gives
     * liveActivityCount 4 and historyActivityCount 2.
     */
    public synchronized static int historyActivityCount() {
        int size = live_activities.size();
        int count = 0;
        for (int i = 0; i < size; i++) {
            Activity a = live_activities.get(i);
            if (a != null && a.getParent() == null) {
                count++;
            }
        }
        return count;
    }

    public synchronized static void startActivity(@NonNull final Intent intent) {
        // The active activity may be null here; startActivityIMT then falls back to the
        // application context.
        startActivity(getActiveActivity(), intent);
    }

    @CheckForNull
    public synchronized static <T extends Activity> T findSingletonActivity(@NonNull Class<T> klazz) {
        // Only dev builds warn about a class outside the singleton list; the lookup still runs and
        // returns null for such a class, since onCreated never stores it.
        if (PapayaConfigBase.DEV_BUILD && !SINGLETON_ACTIVITY_CLASSES.contains(klazz)) {
            LogUtils.e("%s is not a singleton class!!!", klazz);
        }
        WeakReference<Activity> ref = singleton_activities.get(klazz);
        // Unchecked cast. The map key is the instance's own class, so a found entry is an instance
        // of klazz.
        return (T)(ref == null ? null : ref.get());
    }

    @CheckForNull
    public synchronized static <T extends Activity> T findActivity(@NonNull Class<T> klazz, int hash) {
        int size = live_activities.size();
        for (int i = 0; i < size; i++) {
            Activity a = live_activities.get(i);
            if (a != null && klazz.isInstance(a) && a.hashCode() == hash) {
                return (T)a;
            }
        }
        return null;
    }

    /**
     * Not synchronized. Off the main thread the launch is posted and happens after this method
     * returns, with context and intent captured as they are at call time.
     */
    public static void startActivity(@CheckForNull final Context context, @NonNull final Intent intent) {
        if (ViewUtils.isMainThread()) {
            startActivityIMT(context, intent);
        } else {
            ViewUtils.runInHandlerThread(new Runnable() {
                @Override
                public void run() {
                    startActivityIMT(context, intent);
                }
            });
        }
    }

    public static void startActivityForResult(@CheckForNull final Activity activity, @NonNull final Intent intent, final int request) {
        // A null activity drops the request after logging; nothing falls back to the active
        // activity here, unlike startActivity.
        if (activity == null) {
            LogUtils.e("null activity or intent to startActivityForResult: %s, %d",  intent, request);
        } else {
            if (ViewUtils.isMainThread()) {
                activity.startActivityForResult(intent, request);
            } else {
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.startActivityForResult(intent, request);
                    }
                });
            }
        }
    }

    /**
     * Shorthand: no tab, session id required, no activity modes.
     */
    public static void openPRIALink(@CheckForNull Context context, @CheckForNull String url) {
        openPRIALink(context, url, null, true, null);
    }

    /**
     * Shorthand that keeps the tab name but defaults reqSid to true and actModes to null.
     */
    public static void openPRIALink(@CheckForNull Context context, @CheckForNull String url, @CheckForNull String tabName) {
        openPRIALink(context, url, tabName, true, null);
    }

    /**
     * Dispatches to openPRIALinkIMT, on the main thread directly or posted from other threads.
     */
    public static void openPRIALink(@CheckForNull final Context context, @CheckForNull final String url,
                                    @CheckForNull final String tabName, final boolean reqSid, @CheckForNull final String actModes) {
        if (ViewUtils.isMainThread()) {
            openPRIALinkIMT(context, url, tabName, reqSid, actModes);
        } else {
            ViewUtils.runInHandlerThread(new Runnable() {
                @Override
                public void run() {
                    openPRIALinkIMT(context, url, tabName, reqSid, actModes);
                }
            });
        }
    }

    /**
     * Shorthand for the game path, with the same defaults as the plain overload.
     */
    public static void openPRIALinkFromGame(@CheckForNull Context context, @CheckForNull String url, @CheckForNull String tabName) {
        openPRIALinkFromGame(context, url, tabName, true, null);
    }

    /**
     * Same dispatch as openPRIALink but to openPRIALinkIMTFromGame, whose body follows the same
     * steps.
     */
    public static void openPRIALinkFromGame(@CheckForNull final Context context, @CheckForNull final String url,
                                    @CheckForNull final String tabName, final boolean reqSid, @CheckForNull final String actModes) {
        if (ViewUtils.isMainThread()) {
            openPRIALinkIMTFromGame(context, url, tabName, reqSid, actModes);
        } else {
            ViewUtils.runInHandlerThread(new Runnable() {
                @Override
                public void run() {
                    openPRIALinkIMTFromGame(context, url, tabName, reqSid, actModes);
                }
            });
        }
    }

    public static void openHome(@CheckForNull Activity activity, int userID) {

        // The user's own id or a friend's id opens the friend-home page, anyone else the user-info
        // page. Example: userID 42, not self and not a friend, opens "static_userinfo?uid=42" in
        // WebActivity, since no tab name is given.
        if (userID == Session.SELF_CARD.getUserID() || Papaya.getSession().getFriends().isFriend(userID)) {
            openPRIALink(activity, "static_friend_home?uid=" + userID, null, true, null);
        } else {
            openPRIALink(activity, "static_userinfo?uid=" + userID, null, true, null);
        }
    }

    @CheckForNull
    public synchronized static <T extends Activity> T findActivity(@NonNull Class<T> klazz) {
        // Requires an exact class match, unlike findActivity(klazz, hash), which accepts
        // subclasses. Any exception during the scan is logged and null is returned.
        try {
            int size = live_activities.size();
            for (int i = 0; i < size; i++) {
                Activity a = live_activities.get(i);
                if (a != null && klazz.equals(a.getClass())) {
                    return (T)a;
                }
            }
        } catch (Exception e) {
            LogUtils.e(e, "Failed to find activity: " + klazz);
        }
        return null;
    }

    public static void showOverlayDialog(final int type) {
        showOverlayDialog(type, null);
    }

    public static void showOverlayDialog(final int type, final Context context) {
        if (LogUtils.D) {
            LogUtils.d("show overlay dialog:" + type);
        }
        // With no context, the active activity is required; if none is resumed the dialog request
        // is dropped after logging.
        Context tmp = null;
        if (context == null) {
            tmp = getActiveActivity();
            LogUtils.i("context is null type: %d", type);
            if (tmp == null) {
                LogUtils.e("active acitivity context is null type: %d, and don't show dialog", type);
                return ;
            }
        }
        final Context con = context != null ? context : tmp;
        // On the main thread the dialog is shown synchronously; otherwise it is posted and shown
        // later.
        if (ViewUtils.isMainThread()) {
            showOverlayDialogIMT(type, con);
            return ;
        }
        ViewUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                showOverlayDialogIMT(type, con);
            }
        });
    }

    /**
     * forget all tracked activities and overlay dialogs
     */
    public static void clear() {
        // Cached dialogs are removed from the map without dismiss(), unlike hideAllOverlayDialogs.
        // singleton_activities is left as it is.
        overlay_dialogs.clear();
        live_activities.clear();
        active_activity_ref = null;
    }

    public static void removeOverlayDialog(final int type) {
        // Same main-thread dispatch as showOverlayDialog, but with no context lookup, since
        // removal only needs the cached dialog.
        if (ViewUtils.isMainThread()) {
            removeOverlayDialogIMT(type);
            return ;
        }
        ViewUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                removeOverlayDialogIMT(type);
            }
        });
    }

    public static void showInfo(String msg) {
        ViewUtils.showToast(msg, Toast.LENGTH_LONG);
    }

    @NonNull
    public static WebUIHelper getUIHelper() {
        return global_ui_helper;
    }

    public static void finishAllActivities() {
        // Iterates over a copy so that removals from live_activities while activities finish
        // cannot shift the indices this loop is walking.
        WeakArrayList<Activity> copy = new WeakArrayList<Activity>();
        copy.addAll(live_activities);

        int size = copy.size();
        for (int i = 0; i < size; i++) {
            Activity a = copy.get(i);
            if (a != null) {
                try {
                    // Each finish() is guarded separately so one failure does not stop the
                    // remaining activities from finishing.
                    a.finish();
                } catch (Exception e) {
                    LogUtils.e(e, "Failed to finish activity: " + a);
                }
            }
        }
    }

    public static void hideAllOverlayDialogs() {
        // Dismisses every cached dialog, each inside its own try, then empties the cache so the
        // next show builds fresh dialogs.
        for (int i = 0; i < overlay_dialogs.size(); i++) {
            try {
                OverlayCustomDialog d = overlay_dialogs.valueAt(i);
                if (d != null) {
                    d.dismiss();
                }
            } catch (Exception e) {
                LogUtils.e(e, "Failed to hide dialog");
            }
        }
        overlay_dialogs.clear();
    }

    public static void finishLoginActivity() {
        // Always posted, even from the main thread. Uses the exact-class lookup; if no
        // registration activity is tracked, nothing happens.
        ViewUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                SocialRegistrationActivity a = PPYActivityManager.findActivity(SocialRegistrationActivity.class);
                if (a != null) {
                    a.finish();
                }
            }
        });
    }
    
    private static void startActivityIMT(@CheckForNull Context context, @NonNull final Intent intent) {
        // Context resolution order: the given context; the active activity if the given one is
        // missing or is an untracked Activity; then the application context. Example: passing an
        // already finished activity with nothing resumed ends at the application context with
        // NEW_TASK added.
        Context ctx = context;
        if (ctx == null) {
            ctx = getActiveActivity();
        }
        if (ctx instanceof Activity && !live_activities.contains(ctx)) {
            ctx = getActiveActivity();
        }

        if (ctx == null) {
            ctx = Papaya.getApplicationContext();
        }

        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK on
        // Android, so the flag is added only in that case.
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (LogUtils.D) {
                LogUtils.d("new activity task");
            }
        }

        // Launch failures, such as a missing activity, are logged and swallowed; callers get no
        // signal.
        try {
            ctx.startActivity(intent);
        } catch (Exception e) {
            LogUtils.e("Failed to start activity %s, error: %s", intent, e);
        }
    }

    /**
     * actModes is split on commas and each token must match exactly, case-sensitive and untrimmed;
     * unknown tokens are ignored and null leaves the intent unchanged. Example: "newtask,cleartop"
     * adds both flags, but "newtask, cleartop" adds only NEW_TASK because of the leading space.
     * Returns the same intent for chaining.
     */
    private static Intent setActivityModes(@NonNull Intent intent, String actModes) {
        if (actModes != null) {
            String[] tokens = actModes.split(",");
            for (String mode : tokens) {
                if ("newtask".equals(mode)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else if ("cleartop".equals(mode)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                } else if ("nohistory".equals(mode)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                } else if ("singletop".equals(mode)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                } else if ("reorder".equals(mode)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } else if ("multitask".equals(mode)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                }
            }
        }
        return intent;
    }

    private static void openPRIALinkIMT(@CheckForNull final Context context, @CheckForNull final String url, @CheckForNull String tabName, boolean reqSid, @CheckForNull String actModes) {
        if (LangUtils.isEmpty(tabName)) {
            if (!LangUtils.isEmpty(url)) {

                if ("friends://".equals(url)) {
                    final Intent intent = setActivityModes(new Intent(Papaya.getApplicationContext(), FriendsActivity.class), actModes);
                    startActivity(context, intent);
                } else if ("chat://".equals(url)){
                    final Intent intent = setActivityModes(new Intent(Papaya.getApplicationContext(), ChatActivity.class), actModes);
                    startActivity(context, intent);
                } else {
                    final Intent intent = setActivityModes(new Intent(Papaya.getApplicationContext(), WebActivity.class)
                    .putExtra("init_url", url)
                    .putExtra("extra_require_sid", reqSid), actModes);
                    startActivity(context, intent);
                }
            }
        } else {
            // Tab branch: the host is the context itself if it is an EntryActivity, or its parent
            // if it is an Activity embedded in one.
            EntryActivity ecAct = null;
            if (context != null) {
                if (context instanceof EntryActivity) {
                    ecAct = (EntryActivity) context;
                } else if (context instanceof Activity && ((Activity) context).getParent() instanceof EntryActivity) {
                    ecAct = (EntryActivity) ((Activity) context).getParent();
                }
            }

            // A negative tab index means the name is unknown; only a warning is logged and nothing
            // opens.
            int index = EntryActivity.getTabIndex(tabName);
            if (index >= 0) {
                if (ecAct != null) {
                    // With a host present, the tab switches in place. The url is loaded only if it
                    // is non-empty and the current child is a WebActivity; otherwise it is
                    // ignored.
                    ecAct.setCurrentTab(index);

                    if (!LangUtils.isEmpty(url) && ecAct.getCurrentActivity() instanceof WebActivity) {
                        WebActivity wa = (WebActivity) ecAct.getCurrentActivity();
                        wa.openUrl(url);
                    }
                } else {
                    // With no host, a new EntryActivity is launched carrying the tab name and the
                    // url, which may be null, as extras.
                    final Intent intent = setActivityModes(new Intent(Papaya.getApplicationContext(), EntryActivity.class)
                    .putExtra("active_tab", tabName)
                    .putExtra("active_tab_url", url), actModes);
                    startActivity(context, intent);
                }
            } else {
                LogUtils.w("unknown tab name: " + tabName);
            }
        }
    }

    /**
     * Called only from openPRIALinkFromGame. It follows the same steps as openPRIALinkIMT, so a
     * change meant for both paths must be made in both.
     */
    private static void openPRIALinkIMTFromGame(@CheckForNull final Context context, @CheckForNull final String url, @CheckForNull String tabName, boolean reqSid, @CheckForNull String actModes) {
        if (LangUtils.isEmpty(tabName)) {
            if (!LangUtils.isEmpty(url)) {

                if ("friends://".equals(url)) {
                    final Intent intent = setActivityModes(new Intent(Papaya.getApplicationContext(), FriendsActivity.class), actModes);
                    startActivity(context, intent);
                } else if ("chat://".equals(url)){
                    final Intent intent = setActivityModes(new Intent(Papaya.getApplicationContext(), ChatActivity.class), actModes);
                    startActivity(context, intent);
                } else {
                    final Intent intent = setActivityModes(new Intent(Papaya.getApplicationContext(), WebActivity.class)
                    .putExtra("init_url", url)
                    .putExtra("extra_require_sid", reqSid), actModes);
                    startActivity(context, intent);
                }
            }
        } else {
            EntryActivity ecAct = null;
            if (context != null) {
                if (context instanceof EntryActivity) {
                    ecAct = (EntryActivity) context;
                } else if (context instanceof Activity && ((Activity) context).getParent() instanceof EntryActivity) {
                    ecAct = (EntryActivity) ((Activity) context).getParent();
                }
            }

            int index = EntryActivity.getTabIndex(tabName);
            if (index >= 0) {
                if (ecAct != null) {
                    ecAct.setCurrentTab(index);

                    if (!LangUtils.isEmpty(url) && ecAct.getCurrentActivity() instanceof WebActivity) {
                        WebActivity wa = (WebActivity) ecAct.getCurrentActivity();
                        wa.openUrl(url);
                    }
                } else {
                    final Intent intent = setActivityModes(new Intent(Papaya.getApplicationContext(), EntryActivity.class)
                    .putExtra("active_tab", tabName)
                    .putExtra("active_tab_url", url), actModes);
                    startActivity(context, intent);
                }
            } else {
                LogUtils.w("unknown tab name: " + tabName);
            }
        }
    }


    private static void showOverlayDialogIMT(final int type, Context context) {

        // Looks up or builds the dialog for the type's id, then sets per-type text before showing.
        // Types that share an id reuse one dialog: showing SYNC_IMPORT and then SYNC_MERGE only
        // changes its message.
        OverlayCustomDialog dlg = getOverlayDialog(getDialogID(type));
        if (dlg != null) {
            switch (type) {
                case DIALOG_TYPE_SYNC_IMPORT:
                    dlg.setMessage(Papaya.getString(RR.stringID("alert_sync_importing")));
                    break;
                case DIALOG_TYPE_SYNC_EXPORT:
                    dlg.setMessage(Papaya.getString(RR.stringID("alert_sync_exporting")));
                    break;
                case DIALOG_TYPE_SYNC_MERGE:
                    dlg.setMessage(Papaya.getString(RR.stringID("alert_sync_merging")));
                    break;
                // CONNECT and LOGIN share the progress dialog; each sets its own title and a
                // fun-fact message from the Papaya instance.
                case DIALOG_TYPE_CONNECT:{
                    // The title depends on whether the session is already logged in.
                    dlg.setTitle(Papaya.getSession().isLoggedIn() ? RR.stringID("base_reconnect") : RR.stringID("base_connect"));
                    dlg.setMessage(Papaya.papaya.getFunFact());
                }
                    break;
                case DIALOG_TYPE_LOGIN: {
                    dlg.getTitleView().setTexts(15000, new CharSequence[]{Papaya.getString(RR.stringID("base_login")), Papaya.getString(RR.stringID("base_stilllogin"))});
                    dlg.setMessage(Papaya.papaya.getFunFact());
                }
                    break;
                case DIALOG_TYPE_RECONNECT:
                    dlg.setMessage(Papaya.getString(RR.stringID("base_tryconnect")));
                    dlg.setTitle(RR.stringID("warning"));
                    break;
                case DIALOG_TYPE_CLEAR_CACHE:
                    dlg.setMessage(Papaya.getString(RR.stringID("base_entry_wait")));
                    dlg.setTitle(RR.stringID("base_entry_clear"));
                    break;
                // EXIT gets its title, message and buttons when getOverlayDialog creates it. INFO
                // resolves to id -1, so no dialog is built and the else branch below logs it.
                case DIALOG_TYPE_EXIT:
                    break;
                case DIALOG_TYPE_INFO:
                    break;
                case DIALOG_TYPE_UPDATE:
                    dlg.setMessage(Papaya.getString(RR.stringID("alert_updating")));
                    break;
                case DIALOG_TYPE_NO_NETWORK:
                    dlg.setMessage(Papaya.getString(RR.stringID("base_no_network")));
                    break;
                default:
                    LogUtils.e("Unknown dialog style: " + type);
                    break;
            }
            // Shown only after the per-type text is set, so the user never sees stale text.
            dlg.show();
        } else {
            // Reached when getOverlayDialog returns null: an unmapped type, or no active activity
            // when no dialog is cached.
            LogUtils.e("Overlay dialog %d is not implemented yet", type);
        }
    }

    private static void removeOverlayDialogIMT(final int type) {
        int id = getDialogID(type);
        // Removal is by id, so removing any type that shares an id closes that shared dialog.
        // Example: removing SYNC_IMPORT also closes a dialog shown as SYNC_MERGE.
        OverlayCustomDialog dlg = overlay_dialogs.get(id);
        if (dlg != null) {
            overlay_dialogs.remove(id);
            dlg.dismiss();
            if (LogUtils.D) {
                LogUtils.d("remove overlay dialog: " + type);
            }
        } else {
            if (LogUtils.D) {
                LogUtils.d("Can't find dialog: type %d, id %d", type, id);
            }
        }
    }

    private static int getDialogID(final int type) {
        // Stays -1 for INFO and any type without a case; no DIALOG_ID_* equals -1, so
        // getOverlayDialog builds nothing for it.
        int id = -1;
        switch (type) {
            case DIALOG_TYPE_SYNC_IMPORT:
                id = DIALOG_ID_SYNC;
                break;
            case DIALOG_TYPE_SYNC_EXPORT:
                id= DIALOG_ID_SYNC;
                break;
            case DIALOG_TYPE_SYNC_MERGE:
                id= DIALOG_ID_SYNC;
                break;
            case DIALOG_TYPE_CONNECT:
                id = DIALOG_ID_PROGRESS;
                break;
            case DIALOG_TYPE_LOGIN:
                id = DIALOG_ID_PROGRESS;
                break;
            case DIALOG_TYPE_RECONNECT:
                id = DIALOG_ID_RECONNECT;
                break;
            case DIALOG_TYPE_CLEAR_CACHE:
                id = DIALOG_ID_CLEAR_CACHE;
                break;
            case DIALOG_TYPE_EXIT:
                id = DIALOG_ID_EXIT;
                break;
            case DIALOG_TYPE_INFO:
                break;
            case DIALOG_TYPE_UPDATE:
                id = DIALOG_ID_UPDATE;
                break;
            case DIALOG_TYPE_NO_NETWORK:
                id = DIALOG_ID_NO_NETWORK;
                break;
            default:
                LogUtils.e("Unknown dialog style: " + type);
                break;
        }
        return id;
    }

     @CheckForNull
    private static OverlayCustomDialog getOverlayDialog(final int id) {
        OverlayCustomDialog dlg = overlay_dialogs.get(id);
        // A cached dialog is reused only while it belongs to the active activity; otherwise it is
        // dismissed and rebuilt. With no active reference, the cached dialog is returned as it is
        // and no new one is built.
        if (dlg != null && active_activity_ref != null && !active_activity_ref.get().equals(dlg.getContext())) {
            overlay_dialogs.remove(id);
            dlg.dismiss();
            dlg = null;
        }

        LogUtils.w("get over lay dialog: %d, activie activity: %s", id, getActiveActivity());
        if (dlg == null && active_activity_ref != null) {
            switch (id) {
                // The progress-style dialogs (progress, update, clear cache, sync) are
                // non-cancelable, so the back key does not close them while the work runs.
                case DIALOG_ID_PROGRESS:
                    dlg = new OverlayProgressDialog(getActiveActivity());
                    dlg.setCancelable(false);
                    break;
                case DIALOG_ID_RECONNECT:
                    dlg = new OverlayProgressDialog(getActiveActivity());
                    dlg.setMessage(Papaya.getString(RR.stringID("base_reconnect")));
                    dlg.setCancelable(false);
                    // The single quit button dismisses the dialog, resets the Papaya instance's
                    // interval and asks the interface layer to quit the activity.
                    dlg.setPositiveButton(Papaya.getString(RR.stringID("quit")), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Papaya.papaya.resetInterval();
                            PPYInterfaceBase.getInstance().quitPotpActivity();
                        }
                    });
                    break;
                case DIALOG_ID_EXIT:
                    dlg = new OverlayCustomDialog(getActiveActivity());
                    dlg.setTitle(Papaya.getString(RR.stringID("warning")));
                    dlg.setMessage(Papaya.getString(RR.stringID("base_exit_confirm")));
                    dlg.setNegativeButton(Papaya.getString(RR.stringID("base_no")), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // Confirming exit dismisses the dialog and calls Papaya.quit(); the negative
                    // button above only dismisses it.
                    dlg.setPositiveButton(Papaya.getString(RR.stringID("base_yes")), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Papaya.quit();
                        }
                    });
                    break;
                case DIALOG_ID_UPDATE:
                    dlg = new OverlayProgressDialog(getActiveActivity());
                    dlg.setCancelable(false);
                    break;
                case DIALOG_ID_CLEAR_CACHE:
                    dlg = new OverlayProgressDialog(getActiveActivity());
                    dlg.setCancelable(false);
                    break;
                case DIALOG_ID_SYNC:
                    dlg = new OverlayProgressDialog(getActiveActivity());
                    dlg.setCancelable(false);
                    break;
                case DIALOG_ID_NO_NETWORK:
                    dlg = new OverlayCustomDialog(getActiveActivity());
                    dlg.setTitle(Papaya.getString(RR.stringID("warning")));
                    dlg.setMessage(Papaya.getString(RR.stringID("base_no_network")));
                    // The no-network dialog has just an OK button that dismisses it; it is
                    // cancelable, unlike the progress-style dialogs.
                    dlg.setPositiveButton(Papaya.getString(RR.stringID("base_ok")), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    break;
                default:
                    LogUtils.e("unknown dialog id: " + id);
                    break;
            }
            // Caches the result so later calls with the same id reuse it until it is removed,
            // hidden, cleared or replaced for another activity.
            overlay_dialogs.put(id, dlg);
        }
        return dlg;
    }

    private static boolean isSingletonIntent(@NonNull Intent intent) {
        boolean is_singleton = false;
        // True only for explicit intents whose component class name equals the full name of a
        // singleton class; intents without a component never match.
        ComponentName cn = intent.getComponent();

        if (cn != null) {
            for (int i = 0; i < SINGLETON_ACTIVITY_CLASSES.size(); i++) {
                Class clazz = SINGLETON_ACTIVITY_CLASSES.get(i);
                if (clazz.getName().equals(cn.getClassName())) {
                    is_singleton = true;
                    break;
                }
            }
        }
        return is_singleton;
    }

    /**
     * Returns the stored Date object itself, so a caller that mutates it changes the recorded
     * resume time.
     */
    public static Date getLastResumeDate() {
        return lastResumeDate;
    }

}
