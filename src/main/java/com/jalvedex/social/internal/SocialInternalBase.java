/*
 * Acts as the single shared entry point of the social SDK. initialize snapshots the caller's
 * config, sets up shared services, opens the score, achievement and setting databases, counts
 * launches and starts a login attempt. Server replies come back to handleResponse as JSON arrays
 * whose first element picks a command; the login, nickname and score commands update
 * SocialSessionInternal and then notify registered delegates through the fire methods. The public
 * show, score, challenge and friend methods either open a page looked up by id or wrap their
 * request in a delegate that ViewUtils.showRegister calls back. Many methods read socialConfig,
 * settingDB or the databases, which stay null until initialize has succeeded.
 */
package com.jalvedex.social.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.PPYKeepClass;
import com.jalvedex.Papaya;
import com.jalvedex.achievement.PPYAchievementDelegate;
import com.jalvedex.analytics.DurationTrackerBase;
import com.jalvedex.analytics.GATrackWrapperBase;
import com.jalvedex.analytics.PPYEventHandlerBase;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.billing.PPYBillingManager;
import com.jalvedex.db.Database;
import com.jalvedex.db.WebDatabaseManager;
import com.jalvedex.db.WebPageManager;
import com.jalvedex.location.LBSWrapperBase;
import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.service.AppAccountManager;
import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.social.PPYSocial;
import com.jalvedex.social.PPYSocialAward;
import com.jalvedex.social.PPYSocialChallengeRecord;
import com.jalvedex.social.PPYSocialQuery;
import com.jalvedex.social.SocialRegistrationActivity;
import com.jalvedex.social.internal.achievement.PPYUrlAchievementRequest;
import com.jalvedex.social.internal.purchase.CreatePaymentOverlayDialog;
import com.jalvedex.social.internal.recommend.RecommendOverlayDialog;
import com.jalvedex.social.internal.web.UrlAwardRequest;
import com.jalvedex.social.internal.web.UrlQueryRequest;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WeakArrayList;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.view.LazyImageView;
import com.jalvedex.view.OverlayMessage;
import com.jalvedex.view.OverlayTitleMessageView;
import com.jalvedex.view.registration.RegistrationDialog;
import com.jalvedex.web.PotpPhotoUploadHelper;
import com.jalvedex.web.UrlRequest;
import com.jalvedex.web.WebConstants;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

import org.json.JSONArray;

public class SocialInternalBase implements PPYKeepClass {
    /**
     * Maps the page ids accepted by show (0 to 17) to a page key and a tab name; a null tab name
     * is passed through as is. Ids 12 and 14 share a page key but differ in tab name, and only id
     * 6 is built with online set to false. Entry 15 can be replaced at runtime by show for the
     * CHINA region, and the new entry then stays for the life of the class.
     */
    private static final HashMap<Integer,PageConfig> UI_PAGES;
    static {
        UI_PAGES = new HashMap<Integer, PageConfig>(10);
        UI_PAGES.put(0, new PageConfig("static_home", "home")); //-NON-NLS
        UI_PAGES.put(1, new PageConfig("static_friends", "friends")); //-NON-NLS
        UI_PAGES.put(2, new PageConfig("static_photos", null)); //-NON-NLS
        UI_PAGES.put(3, new PageConfig("static_mail", null)); //-NON-NLS
        UI_PAGES.put(4, new PageConfig("static_newavatarnavi", null)); //-NON-NLS
        UI_PAGES.put(5, new PageConfig("static_leaderboard", "game")); //-NON-NLS
        UI_PAGES.put(6, new PageConfig("static_localleaderboard", null, false)); //-NON-NLS
        UI_PAGES.put(7, new PageConfig("static_invite", null)); //-NON-NLS
        UI_PAGES.put(8, new PageConfig("static_achievement", "game")); //-NON-NLS
        UI_PAGES.put(9, new PageConfig("static_mycircles", "circle")); //-NON-NLS
        UI_PAGES.put(10, new PageConfig("static_mylocation", "location")); //-NON-NLS
        UI_PAGES.put(11, new PageConfig("static_challenge_list", null)); //-NON-NLS
        UI_PAGES.put(12, new PageConfig("static_moreapps", null)); //-NON-NLS
        UI_PAGES.put(13, new PageConfig("static_signup_complete", null)); //-NON-NLS
        UI_PAGES.put(14, new PageConfig("static_moreapps", "game")); //-NON-NLS
        UI_PAGES.put(15, new PageConfig("static_getpapayas", null)); //-NON-NLS
        UI_PAGES.put(16, new PageConfig("static_findfriends", null)); //-NON-NLS
        UI_PAGES.put(17, new PageConfig("static_request", null));
    }
    /**
     * Static initializers run in textual order, so UI_PAGES is already filled when this block
     * builds the instance through getInstance at class load.
     */
    private static SocialInternalBase instance;
    static {
        instance = getInstance();
    }

    /**
     * Delegates held strongly are kept alive by this list; the weak list below lets the garbage
     * collector drop its delegates. A delegate added once with weak true and once with weak false
     * sits in both lists and is notified twice per event.
     */
    private ArrayList<PPYSocial.Delegate> delegates = new ArrayList<PPYSocial.Delegate>(4);
    private WeakArrayList<PPYSocial.Delegate> weakDelegates = new WeakArrayList<PPYSocial.Delegate>(4);

    private PPYSocial.Config socialConfig;
    public String apiKey;
    private SocialScoreDatabase scoreDB;
    private Database settingDB;
    private SocialAchievementDatabase achievementDB;
    private HashMap<String,SocialScoreDatabase> namedScoreDBs = new HashMap<String, SocialScoreDatabase>(4);
    /**
     * Launch count loaded from settingDB in initialize; show compares it with its trigger values
     * and sets it to 0 after it shows the registration dialog.
     */
    public int initializedTimes;

    /**
     * Cleared only by server command -2 in handleResponse; once it is false, isForceShowWelcome
     * can return true and several entry points open the registration screen instead.
     */
    private boolean autoLogin = true;

    /**
     * Lazy creation through LangUtils.newSubClassInstance, given the subclass name and this base
     * class name; the result is cast to this base type and kept for every later call.
     */
    public static SocialInternalBase getInstance() {
        if (instance == null) {
            instance = (SocialInternalBase) LangUtils.newSubClassInstance("com.jalvedex.social.internal.SocialInternal", "com.jalvedex.social.internal.SocialInternalBase");
        }
        return instance;
    }

    /**
     * The whole setup runs only when Papaya.canInitialize allows it. Any Exception inside is
     * caught, shown as a short toast and logged, so a failed initialize does not throw to the
     * caller and can leave later fields unset.
     */
    public void initialize(@NonNull Context ctx, @Nonnull PPYSocial.Config cfg) {
        try {
            if (Papaya.canInitialize(ctx)) {
                Context appCtx = ctx.getApplicationContext();
                // The copy fixes the config values at this moment, so changes the caller makes to
                // its own config object later have no effect here.
                socialConfig = copyConfig(appCtx, cfg);

                Papaya.initialize(appCtx);

                GATrackWrapperBase.trackPageView("/sdk_init");
                GATrackWrapperBase.trackEvent("sdk", "init",appCtx.getPackageName(),0);

                // Stored globally so ViewUtils can scale sizes by screen density.
                ViewUtils.DENSITY = appCtx.getResources().getDisplayMetrics().density;

                validateIntegration(ctx);

                boolean cpFound = false;
                try {
                    PackageInfo info = appCtx.getPackageManager().getPackageInfo(appCtx.getPackageName(), PackageManager.GET_PROVIDERS);
                    ProviderInfo[] providerList = info.providers;
                    if (providerList != null) {
                        for (ProviderInfo p : providerList) {
                            if (p != null && "com.jalvedex.social.PPYSocialContentProvider".equals(p.name)) {
                                WebConstants.CONTENT_WEB_CACHE_PREFIX = "content://" + p.authority + "/cache/";
                                cpFound = true;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtils.e("Failed to read the configuration of PPYSocialContentProvider: %s", e); //-NON-NLS
                }
                if (!cpFound) {
                    LogUtils.e("Failed to find the configuration of PPYSocialContentProvider"); //-NON-NLS
                }

                // The CHINA region uses the China key and every other region uses the normal key;
                // the chosen key also goes to the session and is the value isInitialized checks.
                this.apiKey = socialConfig.getSNSRegion()==PPYSNSRegion.CHINA ? socialConfig.getChinaApiKey() : socialConfig.getApiKey();
                LBSWrapperBase.getInstance().init(socialConfig);
                SocialSessionInternal.getInstance().setApiKey(apiKey);
                this.scoreDB = new SocialScoreDatabase("com.jalvedex.social.score"); //-NON-NLS
                this.settingDB = WebDatabaseManager.getInstance().settingDB();
                this.achievementDB = new SocialAchievementDatabase("com.jalvedex.social.achievement"); //-NON-NLS
                SocialSessionInternal.getInstance().setDev(false);
                // A key beginning with dev- switches the session into dev mode and shows a long
                // toast; any other key leaves dev mode off, as set just above.
                if (apiKey.startsWith("dev-")) { //-NON-NLS
                    SocialSessionInternal.getInstance().setDev(true);
                    ViewUtils.showToast("Enabled dev mode of Papaya Social SDK", Toast.LENGTH_LONG); //-NON-NLS
                }

                // A stored 0 (no value yet) is read as launch 1, and the value saved is the
                // current count plus one. First run: reads 0, uses 1, saves 2; second run: reads
                // 2, saves 3. So the count in memory always matches the launch number.
                this.initializedTimes = settingDB.kvInt("init_times", 0); //-NON-NLS
                if (this.initializedTimes == 0)
                    this.initializedTimes = 1;

                settingDB.kvSaveInt("init_times", initializedTimes + 1, -1); //-NON-NLS

                // Ends the timing of client initialization and starts timing the login, which
                // handleResponse command 0 ends.
                DurationTrackerBase.getInstance().endTrack("client_initial");
                DurationTrackerBase.getInstance().startTrack("client_login");

                // Login runs in the background; on success the server reply reaches handleResponse
                // as command 0.
                Papaya.webDispatcher.tryLogin();

                LogUtils.i("Papaya Social SDK (%s/%d) is initialized. LBS support (%b)", SocialConfigBase.DIST_NAME, SocialConfigBase.SOCIAL_VERSION, LBSWrapperBase.SUPPORT_LBS);
            }
        } catch (Exception e) {
            Toast.makeText(ctx, "Failed to initialize Papaya Social", Toast.LENGTH_SHORT).show(); //-NON-NLS
            LogUtils.e(e, "Error occurred while initializing Papaya Social SDK"); //-NON-NLS
        }
    }

    /**
     * Nulls apiKey, so isInitialized returns false afterwards. It closes every database opened so
     * far, including each per-board score database, then empties the map. It dereferences
     * settingDB, achievementDB and scoreDB, so initialize must have completed first.
     */
    public void clear() {
        apiKey = null;
        socialConfig = null;
        settingDB.close();
        achievementDB.close();
        scoreDB.close();
        for (String k : namedScoreDBs.keySet()) {
            SocialScoreDatabase db = namedScoreDBs.get(k);
            db.close();
        }
        namedScoreDBs.clear();
    }

    /**
     * Opens the registration screen once: only when the launch count has reached the configured
     * threshold (capped at 3 by copyConfig) and the welcome_page flag is still 0. The flag is
     * saved as 1 before the screen opens. In every other case it just tries to log in again.
     */
    private void initLogin(Context ctx) {
        if (initializedTimes>=socialConfig.timeToShowRegistration() && settingDB.kvInt("welcome_page", 0)==0) { //-NON-NLS
            settingDB.kvSaveInt("welcome_page", 1, -1); //-NON-NLS
            showWelcome(ctx);
        }
        else
            Papaya.webDispatcher.tryLogin();
    }

    public void dispose() {
        Papaya.quit();
    }

    public String getApiKey() {
        return apiKey;
    }
    public PPYSocial.Config getSocialConfig() {
        return socialConfig;
    }

    /**
     * Element 0 of the payload selects the command and the rest are its arguments, read with opt*
     * calls so missing entries fall back to 0, an empty string or the given default. A null
     * payload is ignored, and any Exception while handling a command is logged with the command
     * number.
     */
    public void handleResponse(JSONArray payload) {
        if (payload!=null) {
            SocialSessionInternal session = SocialSessionInternal.getInstance();
            try {
                int cmd = payload.optInt(0);
                LogUtils.d("handleResponse: %s", cmd); //-NON-NLS
                switch (cmd) {
                // Login success. The earlier uid is saved first, the old session is logged out and
                // closed, and only then are the new session fields read from payload indexes 1 to
                // 12 (index 5 is not read). After that the session is saved, listeners are
                // notified and the services are restarted against the new uid.
                case 0:
                    DurationTrackerBase.getInstance().endTrack("client_login");
                    DurationTrackerBase.getInstance().startTrack("client_firedatachange");
                    PPYEventHandlerBase.getInstance().loginSuccess(System.currentTimeMillis());
                    int oldUID = session.getUID();
                    Papaya.getSession().logout();
                    Papaya.papaya.close();
                    session.setUID(payload.optInt(1));
                    session.setSessionKey(payload.optString(2));
                    // Stores an absolute time in seconds: with the clock at 1,000,000 s and
                    // payload[3] = 3600 the expiration is 1,003,600.
                    session.setExpirationDate(System.currentTimeMillis()/1000 + payload.optInt(3));
                    session.setNickname(payload.optString(4));
                    session.setAppID(payload.optInt(6));
                    session.setDev(payload.optInt(7, 0)>0);
                    session.defaultBoardID = payload.optString(8, null);
                    session.setSessionSecret(payload.optString(9, null));
                    session.setSessionReceipt(payload.optString(10, null));
                    SocialSessionInternal.getInstance().setCasual(payload.optInt(11,0)==1);
                    // Flag 1 at index 12 sends a tracking event that records whether the device
                    // account manager lists any account.
                    if( payload.optInt(12,0)==1 ) {
                        boolean hasAccount = AppAccountManager.getWrapper().listAccounts().length>0;
                        GATrackWrapperBase.trackEvent("Client_SDK_registration","temporary_account", hasAccount?"1":"0",6544);
                    }
                    if (LogUtils.D)
                        LogUtils.d("session data: uid %s", session.getUID()); //-NON-NLS
                    session.save();

                    // An earlier uid of 0 means no earlier login, so the first login fires no
                    // account change; only a switch between two real uids does.
                    if (oldUID > 0 && session.getUID() != oldUID)
                        fireAccountChanged(oldUID, session.getUID());

                    Papaya.getSession().fireDataStateChanged();
                    fireSessionUpdated();
                    Papaya.papaya.start();
                    PPYBillingManager.getBilling().initPurchaseDB(SocialSessionInternal.getInstance().getUID());
                    break;
                case 1:
                    // Passes the whole payload, command element included, to the friend list
                    // update.
                    Papaya.getSession().reupdateFriendList(payload);
                    break;
                case 2:
                    // Command 2 is accepted and does nothing, so it is not logged as unknown.
                    break;
                case 3:
                    // Keeps the current nickname when index 1 is missing.
                    session.setNickname(payload.optString(1, session.getNickname()));
                    fireSessionUpdated();
                    break;
                case 4:
                    // Scores arrive only while the session is connected, and are otherwise
                    // dropped. Index 1 holds a flat array of board and score pairs:
                    // ["a",10,"b",20] sets board a to 10 and board b to 20. With an odd length the
                    // last board gets 0 from the optInt default.
                    if (session.isConnected()) {
                        JSONArray scores = payload.optJSONArray(1);
                        for( int i=0; i<scores.length(); i+=2 ) {
                            String boardID = scores.optString(i, null);
                            session.setScore(boardID, scores.optInt(i+1, 0));
                        }
                        if (LogUtils.D)
                            LogUtils.d("cmd 4: "+payload);
                        fireScoreUpdated();
                    }
                    break;
                case 5:
                {
                    // Arguments by index: four texts, a duration defaulting to 5000, a gravity
                    // name defaulting to bottom, a fixed 90, then one more text.
                    OverlayMessage.showSecondTitleMessage(payload.optString(1), payload.optString(2), payload.optString(3),
                            payload.optString(4), payload.optInt(5, 5000), ViewUtils.toGravity(payload.optString(6, "bottom"), Gravity.BOTTOM), 90, payload.optString(7));
                }
                break;
                case 6:
                {
                    // Same layout with three texts: duration defaults to 5000, gravity to bottom,
                    // and the last int to 100.
                    OverlayMessage.showMessage(payload.optString(1), payload.optString(2), payload.optString(3), payload.optInt(4, 5000),
                            ViewUtils.toGravity(payload.optString(5, "bottom"), Gravity.BOTTOM), payload.optInt(6, 100));
                }
                break;
                case 7:
                {
                    // Both tracker ids come from the server and replace the current trackers.
                    String debuginfo = payload.optString(1);
                    GATrackWrapperBase.resetTracker(debuginfo);
                    String internalinfo = payload.optString(2);
                    GATrackWrapperBase.resetGameTracker(internalinfo);
                }
                break;
                case -3:
                {
                    // Stores or removes the saved credential: empty or missing data at index 1
                    // deletes the file, otherwise its bytes replace the file contents. Index 2
                    // equal to 1 marks the session casual.
                    File credential = new File(Papaya.getApplicationContext().getFilesDir(), SocialConfigBase.FILE_CREDENTIAL);
                    String data = payload.optString(1, null);
                    SocialSessionInternal.getInstance().setCasual(payload.optInt(2,0)==1);
                    if (LangUtils.isEmpty(data)) {
                        IOUtils.deleteFile(credential);
                    } else {
                        IOUtils.writeBytesToFile(credential, LangUtils.getBytes(data));
                    }
                }
                break;
                case -2:
                    // Turns auto login off before opening registration, so isForceShowWelcome can
                    // route later calls to that screen. The null context is passed on to
                    // showWelcome as is.
                    autoLogin = false;
                    showWelcome(null);
                    break;
                case 71:
                {
                    // requestID has the form x-y and only y is used as the upload id, so "7-42"
                    // gives 42. Status 1 reports success with the photo id at index 3; any other
                    // status reports failure. An id without a dash makes pair[1] throw, which the
                    // outer catch logs.
                    int stat = payload.optInt(1, 0);
                    String requestID = payload.optString(2);
                    String[] pair = requestID.split("-"); //-NON-NLS
                    LangUtils.intValue(pair[0]);
                    int uploadID = LangUtils.intValue(pair[1]);
                    if (stat==1) {
                        int pid = payload.optInt(3);
                        PotpPhotoUploadHelper.onImageUploaded(uploadID, pid);
                    }
                    else
                        PotpPhotoUploadHelper.onImageUploadFailed(uploadID);
                }
                break;

                case 10001:
                {
                    // Same credential handling as command -3, but the session is saved before the
                    // new credential is written, and a login attempt follows in either case.
                    File credential = new File(Papaya.getApplicationContext().getFilesDir(), SocialConfigBase.FILE_CREDENTIAL);
                    String data = payload.optString(1, null);
                    SocialSessionInternal.getInstance().setCasual(payload.optInt(2,0)==1);
                    if (LangUtils.isEmpty(data)) {
                        IOUtils.deleteFile(credential);
                    } else {
                        session.save();
                        IOUtils.writeBytesToFile(credential, LangUtils.getBytes(data));
                    }
                    Papaya.webDispatcher.tryLogin();
                }
                break;

                case -1:
                    // The whole payload goes to the page manager.
                    WebPageManager.getInstance().updatePages(payload);
                    break;
                default:
                    LogUtils.i("unknown payload cmd, %s", cmd); //-NON-NLS
                }
            } catch (Exception e) {
                LogUtils.e(e, "Failed to process payload %s", payload.optInt(0)); //-NON-NLS
            }
        }
    }

    /**
     * Synchronized with removeDelegate, so concurrent callers cannot add the same delegate twice;
     * a delegate already in the chosen list is ignored.
     */
    public synchronized void addDelegate(PPYSocial.Delegate d, boolean weak) {
        if (weak) {
            if (!weakDelegates.contains(d))
                weakDelegates.add(d);
        } else {
            if (!delegates.contains(d))
                delegates.add(d);
        }
    }
    /**
     * Removes the delegate from both lists, so the weak flag used to add it does not matter.
     */
    public synchronized void removeDelegate(PPYSocial.Delegate d) {
        delegates.remove(d);
        weakDelegates.remove(d);
    }

    /**
     * Iterates over copies, so delegates that add or remove delegates during the callback do not
     * disturb the loop. Each call has its own try block, so one failing delegate does not stop the
     * rest. A null from the weak copy means its delegate was already collected, and it is skipped.
     * Strong delegates are always called before weak ones.
     */
    private void fireAccountChanged(int oldUID, int uid) {
        ArrayList<PPYSocial.Delegate> cow = new ArrayList<PPYSocial.Delegate>(delegates);
        for (int i=0; i<cow.size(); i++) {
            try {
                cow.get(i).onAccountChanged(oldUID, uid);
            } catch (Exception e) {
                LogUtils.w(e, "Failed to invoke onAccountChanged");
            }
        }
        cow.clear();

        WeakArrayList<PPYSocial.Delegate> weakCow = new WeakArrayList<PPYSocial.Delegate>(weakDelegates.size());
        weakCow.addAll(weakDelegates);
        for (int i=0,size=weakCow.size(); i<size; i++) {
            try {
                PPYSocial.Delegate d = weakCow.get(i);
                if (d!=null)
                    d.onAccountChanged(oldUID, uid);
            } catch (Exception e) {
                LogUtils.w(e, "Failed to invoke onAccountChanged on weak ref"); //-NON-NLS
            }
        }
    }
    /**
     * Same copy and notify pattern as fireAccountChanged, used after login and nickname changes.
     */
    private void fireSessionUpdated() {
        ArrayList<PPYSocial.Delegate> cow = new ArrayList<PPYSocial.Delegate>(delegates);
        LogUtils.d("fireSessionUpdated: "+cow);
        for (int i=0; i<cow.size(); i++) {
            try {
                cow.get(i).onSessionUpdated();
            } catch (Exception e) {
                LogUtils.w(e, "Failed to invoke onSessionUpdated"); //-NON-NLS
            }
        }
        cow.clear();

        WeakArrayList<PPYSocial.Delegate> weakCow = new WeakArrayList<PPYSocial.Delegate>(weakDelegates.size());
        weakCow.addAll(weakDelegates);
        for (int i=0,size=weakCow.size(); i<size; i++) {
            try {
                PPYSocial.Delegate d = weakCow.get(i);
                if (d!=null)
                    d.onSessionUpdated();
            } catch (Exception e) {
                LogUtils.w(e, "Failed to invoke onSessionUpdated on weak ref"); //-NON-NLS
            }
        }
    }
    /**
     * Same copy and notify pattern, used after command 4 has stored the new scores.
     */
    private void fireScoreUpdated() {
        ArrayList<PPYSocial.Delegate> cow = new ArrayList<PPYSocial.Delegate>(delegates);
        for (int i=0; i<cow.size(); i++) {
            try {
                cow.get(i).onScoreUpdated();
            } catch (Exception e) {
                LogUtils.w(e, "Failed to invoke onScoreUpdated"); //-NON-NLS
            }
        }
        cow.clear();

        WeakArrayList<PPYSocial.Delegate> weakCow = new WeakArrayList<PPYSocial.Delegate>(weakDelegates.size());
        weakCow.addAll(weakDelegates);
        for (int i=0,size=weakCow.size(); i<size; i++) {
            try {
                PPYSocial.Delegate d = weakCow.get(i);
                if (d!=null)
                    d.onScoreUpdated();
            } catch (Exception e) {
                LogUtils.w(e, "Failed to invoke onScoreUpdated on weak ref"); //-NON-NLS
            }
        }
    }

    public SocialScoreDatabase getScoreDatabase() {
        return scoreDB;
    }
    public SocialAchievementDatabase getAchievementDatabase() {
        return achievementDB;
    }
    /**
     * A null or empty board id gives the default score database. Any other id opens one database
     * per board, named with the MD5 of the id appended to the base name, and caches it, so
     * repeated calls for a board return the same instance until clear runs.
     */
    public SocialScoreDatabase getScoreDatabase(String boardID) {
        if (LangUtils.isEmpty(boardID))
            return scoreDB;
        else {
            SocialScoreDatabase db = namedScoreDBs.get(boardID);
            if (db==null) {
                db = new SocialScoreDatabase("com.jalvedex.social.score" + IOUtils.md5(boardID)); //-NON-NLS
                namedScoreDBs.put(boardID, db);
            }
            return db;
        }
    }
    /**
     * Tracks the request with a tab name chosen by id, then opens the page from UI_PAGES, except
     * that id 10 goes to showLBS. Whether the registration dialog comes first depends on the
     * launch count: with a count of 20, 20 % 10 == 0 and the dialog opens, and the page opens only
     * from the delegate's onRegisterFinish.
     */
    public void show(final Context ctx, final int id) {
        String tabName = null;// for Google analytics
        switch (id) {
			case 0:tabName="UI_HOME";break;
			case 1:tabName="UI_FRIENDS";break;
			case 2:tabName="UI_PHOTO";break;
			case 3:tabName="UI_PMAIL";break;
			case 4:tabName="UI_AVATAR";break;
			case 5:tabName="UI_LEADERBOARD";break;
			case 6:tabName="UI_OFFLINE_LEADERBOARD";break;
			case 7:tabName="UI_INVITE";break;
			case 8:tabName="UI_ACHIEVEMENT";break;
			case 9:tabName="UI_CIRCLE";break;
			case 10:tabName="UI_LOCATION";break;
			case 11:tabName="UI_CHALLENGE";break;
			case 12:tabName="UI_APPS";break;
			case 13:tabName="UI_REGISTER";break;
			case 14:tabName="UI_DASHBORAD";break;
			case 15:tabName="UI_GETPAPAYAS";break;
			case 16:tabName="UI_FINDFRIENDS";break;
			case 17:tabName="UI_FRIENDS_REQUEST";break;
        }
		GATrackWrapperBase.trackEvent("Client_SDK_showsocial",tabName, Papaya.getApplicationContext().getPackageName(),0);
        // the registration dialog comes first on the 3rd and 6th launch and on every 10th launch
        int times = initializedTimes;
        if ( times==3 || times==6 ||
            (times%10==0 && times>0)) {
            RegistrationDialog.PPYRegisterDelegate del = new RegistrationDialog.PPYRegisterDelegate() {
                @Override
                public void onRegisterFinish(int source) {
                    if (id == 10) {
                        showLBS(ctx);
                    } else {
                        // Replaces entry 15 for the CHINA region before the lookup; the swap stays
                        // in the static map for every later call.
                        if (id==15 && getInstance().getSocialConfig().getSNSRegion()==PPYSNSRegion.CHINA) //Force switch getpapayas url for Chinese region
                            UI_PAGES.put(15,new PageConfig("static_getpapayasv2",null));
                        PageConfig p = UI_PAGES.get(id);
                        showWebActivity(ctx, p.page, p.tabName, p.online);
                    }
                }
            };
            ViewUtils.showRegister(ctx, 1, true, del);
            // Setting the count to 0 stops the dialog for the rest of this run, because 0 is not 3
            // or 6 and the modulo branch also needs times > 0.
            initializedTimes = 0;
        } else
            if (id == 10) {
                showLBS(ctx);
            } else {
                //Force switch getpapayas url for Chinese region
                if (id == 15 && getInstance().getSocialConfig().getSNSRegion() == PPYSNSRegion.CHINA) {
                    UI_PAGES.put(15, new PageConfig("static_getpapayasv2", null));
                }
                PageConfig p = UI_PAGES.get(id);
                showWebActivity(ctx, p.page, p.tabName, p.online);
            }
    }

    public void showHome(Context c, int uid) {
        PPYActivityManager.openHome(ViewUtils.contextAsActivity(c), uid);
    }

    /**
     * Picks entry 5 for online and entry 6 for offline; entry 6 carries online set to false. A
     * board id is appended without encoding, so board b1 gives static_leaderboard?name=b1.
     */
    public void showLeaderboard(Context c, String boardID, boolean online) {
        PageConfig p = UI_PAGES.get(online ? 5 : 6);
        String page = p.page;
        if (boardID!=null)
            page += "?name="+boardID;
        showWebActivity(c, page, p.tabName, p.online);
    }
    public void showLBS(Context c) {
        // Checks in order: forced registration screen first, then a toast when LBS is not
        // supported, else the location page opens.
        if (isForceShowWelcome())
            showWelcome(c);
        else if (!LBSWrapperBase.SUPPORT_LBS)
            ViewUtils.showToast("LBS is not enabled", Toast.LENGTH_LONG);
        else
            PPYActivityManager.openPRIALinkFromGame(ViewUtils.contextAsActivity(c), "static_mylocation", "location");
    }

    /**
     * Adds to the current score and is tracked at once, but the request is built and sent only
     * when the registration delegate is called back, whatever the source value. The request uses
     * update=0, and the local session score grows by the same amount: 100 plus 20 gives 120.
     */
    public void updateScore(final Context ctx, final int score, final String boardID) {
		GATrackWrapperBase.trackEvent("Client_SDK_apis","call_updatescore", Papaya.getApplicationContext().getPackageName(), 0);
        RegistrationDialog.PPYRegisterDelegate delegate = new RegistrationDialog.PPYRegisterDelegate() {
            @Override
            public void onRegisterFinish(int source) {
                // For score 20 on board b1 the path is
                // json_updatescore?update=0&value=20&name=b1&sig= followed by the encoded
                // signature; without a board the name parameter is left out.
                StringBuilder b = new StringBuilder("json_updatescore?update=0&value=").append(score); //-NON-NLS
                if (boardID!=null)
                    b.append("&name=").append(boardID);
                b.append("&sig=").append(Uri.encode(computeScoreSignature(boardID, score)));
                UrlRequest r = new UrlRequest(WebUtils.createURL(b.toString()), false);
                r.setDispatchable(true);
                r.start(true);
                SocialSessionInternal session = SocialSessionInternal.getInstance();
                session.setScore(boardID, session.getScore(boardID)+score);
            }
        };
        ViewUtils.showRegister(ctx, 5, true, delegate);
    }
    /**
     * Same flow as updateScore but with update=1: the server value is replaced rather than added
     * to. The score is also appended to the board's local score database, and the session score is
     * overwritten with it.
     */
    public void setScore(final Context ctx, final int score, final String boardID) {
		GATrackWrapperBase.trackEvent("Client_SDK_apis","call_setscore", Papaya.getApplicationContext().getPackageName(), 0);
        RegistrationDialog.PPYRegisterDelegate delegate = new RegistrationDialog.PPYRegisterDelegate() {
            @Override
            public void onRegisterFinish(int source) {
                StringBuilder b = new StringBuilder("json_updatescore?update=1&value=").append(score); //-NON-NLS
                if (boardID!=null)
                    b.append("&name=").append(boardID);
                b.append("&sig=").append(Uri.encode(computeScoreSignature(boardID, score)));
                UrlRequest r = new UrlRequest(WebUtils.createURL(b.toString()), false);
                r.setDispatchable(true);
                r.start(true);
                getScoreDatabase(boardID).addScore(score);
                SocialSessionInternal session = SocialSessionInternal.getInstance();
                session.setScore(boardID, score);
            }
        };
        ViewUtils.showRegister(ctx, 5, true, delegate);
    }

    public void postNewsfeed(String msg, String photoUrl, byte[] photoData) {
        postNewsfeed(msg, photoUrl, 0, photoData);
    }

    public void postNewsfeed(@CheckForNull String msg, @CheckForNull String externalID, int privacy, byte[] photoData) {
        // A null or empty message sends nothing. The message and external id are URL-encoded, and
        // photo bytes, when given, go in the request as a post parameter named photo.
        if (!LangUtils.isEmpty(msg)) {
            StringBuilder b = new StringBuilder("json_postnewsfeed?message=").append(Uri.encode(msg)); //-NON-NLS
            b.append("&type=").append(privacy);
            if (externalID!=null)
                b.append("&uri=").append(Uri.encode(externalID));
            UrlRequest r = new UrlRequest(WebUtils.createURL(b.toString()), false);
            if (photoData!=null)
                r.addPostParam("photo", photoData, 2);
            r.setDispatchable(true);
            r.start(true);
        }
    }
    public void uploadPictrue(byte[] data){
        String s = String.valueOf(data);
        UrlRequest req = new UrlRequest(WebUtils.createURL("social/json_uploadscreenshot?photo=" + s), false); //-NON-NLS
        req.start(true);
    }
    public boolean isInitialized() {
        // True once initialize has set apiKey, and false again after clear.
        return apiKey!=null;
    }

    public UrlQueryRequest submitQuery(PPYSocialQuery query) {
        // Only these six query APIs send a tracking event; every query is started the same way and
        // the request is returned to the caller.
        if (query.getAPI().equals("get_friends_info_player") ||  query.getAPI().equals("get_friends_info_nonplayer")
                || query.getAPI().equals("get_user_infos")   || query.getAPI().equals("avatar_sex")
                || query.getAPI().equals("send_friend_request") || query.getAPI().equals("send_notification") )
            GATrackWrapperBase.trackEvent("Client_SDK_SocialQuery", query.getAPI(), Papaya.getApplicationContext().getPackageName(), 0);
        UrlQueryRequest request = new UrlQueryRequest(query);
        request.start(false);
        return request;
    }
    public UrlAwardRequest sendAward(PPYSocialAward award) {
        // Starts the request at once and returns it to the caller.
        UrlAwardRequest request = new UrlAwardRequest(award);
        request.start(true);
        return request;
    }
    /**
     * The challenge is sent only when registration finishes with a source other than 5; with
     * source 5 nothing is sent and the delegate gets no call from here. Payload type 0 sends the
     * text payload, and every other type sends the binary payload.
     */
    public void sendChallenge(Context ctx, final PPYSocialChallengeRecord record, final PPYSocialQuery.QueryDelegate delegate) {
        GATrackWrapperBase.trackEvent("Client_SDK_apis","call_sendChallenge", Papaya.getApplicationContext().getPackageName(), 0);
        RegistrationDialog.PPYRegisterDelegate del = new RegistrationDialog.PPYRegisterDelegate() {
            @Override
            public void onRegisterFinish(int source) {
                if (source != 5) {
                    PPYSocialQuery query = new PPYSocialQuery("w_send_challenge", delegate);
                    query.put("cid", record.getChallengeDefinitionID()).put("rid", record.getReceiverUserID()).put("msg", record.getMessage()); //-NON-NLS
                    if (record.getPayloadType() == 0)
                        query.put("payload", record.getPayload()).put("type", record.getPayloadType()); //-NON-NLS
                    else
                        query.put("payload", record.getPayloadBinary()).put("type", record.getPayloadType()); //-NON-NLS
                    submitQuery(query);
                }
            }
        };
        ViewUtils.showRegister(ctx, 12, false, del);
    }

    public PPYSocialQuery updateChallengeStatus(int recordID, int status, PPYSocialQuery.QueryDelegate delegate) {
		GATrackWrapperBase.trackEvent("Client_SDK_apis","call_updateChallengeStatus", Papaya.getApplicationContext().getPackageName(), 0);
        // Sends at once with no registration step and returns the query so the caller can keep it.
        PPYSocialQuery query = new PPYSocialQuery("w_update_challenge_status", delegate);
        query.put("rid", recordID).put("status", status); //-NON-NLS
        submitQuery(query);
        return query;
    }
    public void showWebActivity(Context ctx, String page, String googletabName, boolean online) {
        try {
            // While isForceShowWelcome holds, the registration screen opens in place of the page.
            // Failures opening the page are logged, not thrown.
            if (isForceShowWelcome())
                showWelcome(ctx);
            else {
                GATrackWrapperBase.trackEvent("Client_SDK_apis", "call_showsocial", page, 1);
                PPYActivityManager.openPRIALinkFromGame(ctx, page, googletabName, online, null);
            }
        } catch (Exception e) {
            LogUtils.e(e, "Failed to show web activity");
        }
    }
    public OverlayMessage createOverlayMessage(String image, String text, View.OnClickListener listener) {
        OverlayMessage message = null;
        // Returns null when the application context is not yet set. Otherwise it builds a message
        // view whose image loads lazily from the given URL.
        if (Papaya.getApplicationContext()!=null) {
            Context ctx = Papaya.getApplicationContext();
            OverlayTitleMessageView<LazyImageView> v = new OverlayTitleMessageView<LazyImageView>(ctx, new LazyImageView(ctx));
            v.getImageView().setImageUrl(image);
            v.getTextView().setText(text);

            message = new OverlayMessage(ctx, v, false);
            message.setOnClickListener(listener);
        }
        return message;
    }

    public void showURL(Context c, String uriString) {
        try {
            if (LangUtils.isNotEmpty(uriString)) {
                if (uriString.startsWith("lbs://")){
                    showLBS(c);
                }else if (uriString.startsWith("login://")) {
                    showWelcome(c);
                }else
                    showWebActivity(c, uriString, null, true);
            }
        } catch (Exception e) {
            LogUtils.w(e, "failed to showURL: "+uriString);
        }
    }
    public void addPayment(Context ctx,PPYPayment payment){
        addPayment(ctx,payment,false);
    }
    public void addPayment(Context ctx,PPYPayment payment,boolean showMorePapyasButton){
        GATrackWrapperBase.trackEvent("Client_SDK_apis","call_payment", Papaya.getApplicationContext().getPackageName(), 1);
        // While isForceShowWelcome holds, the registration screen opens instead of the payment
        // dialog.
        if (isForceShowWelcome()) {
            showWelcome(ctx);
        } else
            new CreatePaymentOverlayDialog(ctx, payment,showMorePapyasButton);
    }

    public void showBillingChannel(Context ctx,int papayas,boolean googleCheckout){
        // Checks in order. Forced registration comes first. The checkout page needs all three:
        // googleCheckout true, the GLOBAL region and bit 1 set in the billing channels (channels 3
        // qualify, channels 2 do not). The CHINA region then gets the v2 page without the count,
        // and everything else gets the getpapayas page with the count.
        if (isForceShowWelcome())
            showWelcome(ctx);
        else
        if (googleCheckout && socialConfig.getSNSRegion()==PPYSNSRegion.GLOBAL && (socialConfig.getBillingChannels() & 1)==1)
            PPYActivityManager.openPRIALink(null, LangUtils.format("static_googlecheckout?papayas=%d",papayas));
        else
        if (socialConfig.getSNSRegion()==PPYSNSRegion.CHINA)
            PPYActivityManager.openPRIALink(null,"static_getpapayasv2");
        else
            PPYActivityManager.openPRIALink(null, LangUtils.format("static_getpapayas?papayas=%d",papayas));
    }

    public void getAchievementList(PPYAchievementDelegate delegate){
        // Each call builds its own request object around the delegate.
        PPYUrlAchievementRequest manager = new PPYUrlAchievementRequest(delegate);
        manager.getAchievementList();
    }
    public void loadAchievement(int id,PPYAchievementDelegate delegate){
        PPYUrlAchievementRequest manager = new PPYUrlAchievementRequest(delegate);
        manager.loadAchievement(id);
    }
    public void showWelcome(Context ctx){
        // Always builds the intent from the application context, so a null ctx does not stop the
        // intent from being created; ctx is passed on as is.
        PPYActivityManager.startActivity(ctx,new Intent(Papaya.getApplicationContext(), SocialRegistrationActivity.class));
    }
    public boolean isForceShowWelcome(){
        // True only when auto login was turned off by command -2, the session is not connected and
        // no login is in progress.
        boolean show =  !autoLogin && !SocialSessionInternal.getInstance().isConnected() && !Papaya.webDispatcher.isLoggingin();
        if (LogUtils.D)
            LogUtils.d("autologin %b, isConnected %b, isLoggin %b", autoLogin, SocialSessionInternal.getInstance().isConnected(), Papaya.webDispatcher.isLoggingin());
        return show;
    }
    public void recommendMyApp(final Context ctx,final String msg){
        RegistrationDialog.PPYRegisterDelegate del = new RegistrationDialog.PPYRegisterDelegate() {
            @Override
            public void onRegisterFinish(int source) {
                // Source 5 skips the dialog. Otherwise the dialog is created and shown through
                // ViewUtils.runInHandlerThread.
                if (source != 5) {
					ViewUtils.runInHandlerThread(new Runnable() {
						public void run() {
							RecommendOverlayDialog dialog = new RecommendOverlayDialog(ctx,msg);
							dialog.show();
						}
					});
                }
            }
        };
        ViewUtils.showRegister(ctx, 10, false, del);
    }

    public String getAvatarUrlString(int uid){
        // Builds the head image URL from the default web host and the uid, e.g. uid 7 gives the
        // host followed by getavatarhead?uid=7.
        return PapayaConfigBase.DEFAULT_WEB_HOST+"getavatarhead?uid="+uid; //-NON-NLS
    }

    public String getAvatarbodyUrlString(int uid){
        return PapayaConfigBase.DEFAULT_WEB_HOST+"getavatar?uid="+uid; //-NON-NLS
    }

    private String computeScoreSignature(String boardID, int score) {
        // MD5 of the fixed prefix, the board id (empty when null) and the score joined by
        // underscores: board null and score 20 hash the text "papaya social 1.7__20". Any change
        // to this format changes every signature sent by updateScore and setScore.
        return IOUtils.md5(LangUtils.format("%s_%s_%d", "papaya social 1.7", LangUtils.nullAsEmpty(boardID), score));
    }

    /**
     * Captures every value of the caller's config into final locals and returns an anonymous
     * Config that only returns them. The registration threshold is capped at 3: 5 becomes 3, 2
     * stays 2.
     */
    private PPYSocial.Config copyConfig(Context ctx, final PPYSocial.Config cfg) {
        final String apiKey = cfg.getApiKey();
        final String cnApiKey = cfg.getChinaApiKey();
        final PPYSNSRegion region = cfg.getSNSRegion();
        final String lang = cfg.getPreferredLanguage();
        final String mapKey = cfg.getAndroidMapsAPIKey();
        final int i = cfg.timeToShowRegistration()<=3 ? cfg.timeToShowRegistration() : 3;
        final int channels = cfg.getBillingChannels();
        final boolean leaderboardVisible = cfg.isLeaderboardVisible();
        final boolean skipVisible = cfg.isSkipEnabledInRegistration();
        final Class rClass = cfg.getRClass();

        return new PPYSocial.Config() {
            @Override
            public String getApiKey() { return apiKey; }

            @Override
            public String getChinaApiKey() { return cnApiKey; }

            @Override
            public PPYSNSRegion getSNSRegion() { return region; }

            @Override
            public String getPreferredLanguage() { return lang; }

            @Override
            public String getAndroidMapsAPIKey() { return mapKey; }

            @Override
            public int timeToShowRegistration() { return i; }

            @Override
            public int getBillingChannels() { return channels; }

            @Override
            public boolean isLeaderboardVisible() { return leaderboardVisible; }

            @Override
            public boolean isSkipEnabledInRegistration() { return skipVisible; }

            @Override
            public Class getRClass() { return rClass; }
        };
    }
    private void validateIntegration(Context ctx) {
        // Skipped entirely when IS_PAPAYA_GAME is set. With LBS support the list adds the location
        // and SMS permissions to the four base permissions. Missing permissions are logged and
        // shown in a long toast, one per line; initialization goes on either way.
        if (!PapayaConfigBase.IS_PAPAYA_GAME) {
            String[] missing;
            if (LBSWrapperBase.SUPPORT_LBS) {
                missing = validatePermissions(
                        ctx,
                        "android.permission.INTERNET",
                        "android.permission.GET_ACCOUNTS",
                        "android.permission.ACCESS_COARSE_LOCATION",
                        "android.permission.ACCESS_FINE_LOCATION",
                        "android.permission.RECEIVE_SMS",
                        "android.permission.READ_SMS",
                        "android.permission.WRITE_SMS",
                        "android.permission.SEND_SMS",
                        "android.permission.READ_PHONE_STATE",
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                        );
            } else {
                missing = validatePermissions(
                        ctx,
                        "android.permission.INTERNET",
                        "android.permission.GET_ACCOUNTS",
                        "android.permission.READ_PHONE_STATE",
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                        );
            }
            if (missing.length>0) {
                StringBuilder b = new StringBuilder("Invalid Social SDK integration: required permissions are missing in AndroidManifest.xml");
                for (int i=0; i<missing.length; i++) {
                    String p = missing[i];
                    b.append("\n\t").append(p);
                }
                String msg = b.toString();
                LogUtils.e(msg);
                Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Returns the permissions not granted to this process or its caller, in the order given; the
     * array is empty when all are granted.
     */
    private String[] validatePermissions(Context ctx, String...ps) {
        ArrayList<String> result = new ArrayList<String>();
        for (int i=0; i<ps.length; i++) {
            String p = ps[i];
            if (ctx.checkCallingOrSelfPermission(p)!=PackageManager.PERMISSION_GRANTED)
                result.add(p);
        }
        return result.toArray(new String[result.size()]);
    }

    public void sendFriendRequest(Context ctx,final int userID,final PPYSocialQuery.QueryDelegate delegate) {
        // The request is sent through PPYSocial.query rather than submitQuery, and only when
        // registration finishes with a source other than 5.
        RegistrationDialog.PPYRegisterDelegate del = new RegistrationDialog.PPYRegisterDelegate() {
            @Override
            public void onRegisterFinish(int source) {
                if (source != 5) {
                    PPYSocialQuery query = new PPYSocialQuery("send_friend_request", delegate);
                    query.put("uid", userID); //-NON-NLS
                    PPYSocial.query(query);
                }
            }
        };
        ViewUtils.showRegister(ctx,11,false,del);
    }
    /**
     * Page key and tab name are fixed at construction. online defaults to true, and only the
     * three-argument constructor can set it to false.
     */
    private static class PageConfig {
        public final String page;
        public final String tabName;
        public boolean online = true;
        private PageConfig(String page, String googleTabName) {
            this.page = page;
            this.tabName = googleTabName;
        }
        private PageConfig(String page, String googleTabName, boolean online) {
            this.page = page;
            this.tabName = googleTabName;
            this.online = online;
        }
    }
}
