package com.jalvedex.social.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalvedex.Papaya;
import com.jalvedex.base.Session;
import com.jalvedex.chat.UserCard;
import com.jalvedex.social.PPYSocialQuery;
import com.jalvedex.social.PPYUser;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The social login session: who is logged in, with which session key, until when, and the user's
 * scores. The login reply (payload 0) fills it. The user's identity is saved per API key, so the
 * next start knows the previous account before the new login answers.
 */
public class SocialSessionInternal {
    /**
     * The keys inside this preferences file are prefixed with the API key (see prefKey).
     */
    private static final String PREFS_NAME = "ppy_social_session";

    private static SocialSessionInternal instance;

    private String apiKey;
    private boolean dev;
    private int uid;
    @CheckForNull private String sessionKey;
    /** Seconds since 1970 at which the session key runs out. */
    private long expirationDate;
    @CheckForNull private String nickname;
    private int appID;
    private boolean casual;
    @CheckForNull private String sessionSecret;
    @CheckForNull private String sessionReceipt;
    @CheckForNull public String defaultBoardID;
    private final HashMap<String, Integer> scores = new HashMap<String, Integer>();

    /**
     * Created on first use. The method is synchronized so that concurrent first calls share one
     * instance.
     */
    public static synchronized SocialSessionInternal getInstance() {
        if (instance == null) {
            instance = new SocialSessionInternal();
        }
        return instance;
    }

    private SocialSessionInternal() {
    }

    /**
     * Switching to another API key loads the session saved for that key.
     */
    public synchronized void setApiKey(String apiKey) {
        // Setting the same key again keeps the session. clear() also nulls apiKey, so the new key
        // must be set after it. load() needs the new key because it reads keys prefixed with it.
        if (!LangUtils.equal(this.apiKey, apiKey)) {
            clear();
            this.apiKey = apiKey;
            load();
        }
    }

    public void setDev(boolean dev) {
        this.dev = dev;
    }

    public int getUID() {
        return uid;
    }

    /**
     * The chat session's own card is this user too: its uid goes with the socket login (600).
     */
    public void setUID(int uid) {
        this.uid = uid;
        Session.SELF_CARD.setUserID(uid);
    }

    @CheckForNull
    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(@CheckForNull String sessionKey) {
        // An empty key is stored as null, so isConnected() reports no session for it.
        this.sessionKey = LangUtils.emptyAsNull(sessionKey);
    }

    /**
     * @param expirationDate seconds since 1970
     */
    public void setExpirationDate(long expirationDate) {
        this.expirationDate = expirationDate;
    }

    @CheckForNull
    public String getNickname() {
        return nickname;
    }

    public void setNickname(@CheckForNull String nickname) {
        this.nickname = nickname;
    }

    public int getAppID() {
        return appID;
    }

    public void setAppID(int appID) {
        this.appID = appID;
    }

    public void setSessionSecret(@CheckForNull String sessionSecret) {
        this.sessionSecret = sessionSecret;
    }

    public void setSessionReceipt(@CheckForNull String sessionReceipt) {
        this.sessionReceipt = sessionReceipt;
    }

    public boolean isCasual() {
        return casual;
    }

    public void setCasual(boolean casual) {
        this.casual = casual;
    }

    /**
     * True while a session key is held and has not run out.
     */
    public boolean isConnected() {
        // Both sides are in seconds. After clear(), expirationDate is 0, so a key set without an
        // expiration date never counts as connected.
        return sessionKey != null && System.currentTimeMillis() / 1000 < expirationDate;
    }

    /**
     * A null or empty board is the default leaderboard.
     */
    public synchronized int getScore(@CheckForNull String boardID) {
        Integer score = scores.get(boardKey(boardID));
        // A board with no score reads as 0.
        return score == null ? 0 : score;
    }

    public synchronized void setScore(@CheckForNull String boardID, int score) {
        scores.put(boardKey(boardID), score);
    }

    private String boardKey(@CheckForNull String boardID) {
        // With defaultBoardID "b1", getScore(null), getScore("") and getScore("b1") all use the
        // same entry. With no default board, they use the key "".
        return LangUtils.isEmpty(boardID) ? LangUtils.nullAsEmpty(defaultBoardID) : boardID;
    }

    /**
     * Asks the server to rename the user; the new name comes back as payload 3.
     */
    public PPYSocialQuery updateNickname(String name, PPYSocialQuery.QueryDelegate delegate) {
        PPYSocialQuery query = new PPYSocialQuery("update_nickname", delegate);
        query.put("nickname", name);
        SocialInternalBase.getInstance().submitQuery(query);
        return query;
    }

    public boolean isFriend(int userID) {
        return Papaya.getSession().getFriends().isFriend(userID);
    }

    /**
     * The friends that the last friend list (payload 1) gave.
     */
    public ArrayList<PPYUser> listFriends() {
        List<UserCard> cards = Papaya.getSession().getFriends().toList();
        ArrayList<PPYUser> users = new ArrayList<PPYUser>(cards.size());
        // Null cards are skipped, so the result can be shorter than the friend list.
        for (int i = 0; i < cards.size(); i++) {
            UserCard card = cards.get(i);
            if (card != null) {
                users.add(new PPYUser(card.getUserID(), card.getName()));
            }
        }
        return users;
    }

    /**
     * Saves the user's identity for the current API key.
     */
    public synchronized void save() {
        // Nothing can be stored until Papaya has an application context.
        SharedPreferences prefs = preferences();
        if (prefs != null) {
            // Only the identity is stored: session key, secret, receipt and expiration date are
            // never written. commit() writes synchronously.
            prefs.edit()
                    .putInt(prefKey("uid"), uid)
                    .putString(prefKey("nickname"), nickname)
                    .putInt(prefKey("app_id"), appID)
                    .putBoolean(prefKey("casual"), casual)
                    .putString(prefKey("board"), defaultBoardID)
                    .commit();
        } else {
            LogUtils.w("Can't save the social session before Papaya is initialized");
        }
    }

    private void load() {
        SharedPreferences prefs = preferences();
        // Without a context, the fields keep the values clear() gave them. The defaults read here
        // are those same values.
        if (prefs != null) {
            uid = prefs.getInt(prefKey("uid"), 0);
            nickname = prefs.getString(prefKey("nickname"), null);
            appID = prefs.getInt(prefKey("app_id"), 0);
            casual = prefs.getBoolean(prefKey("casual"), false);
            defaultBoardID = prefs.getString(prefKey("board"), null);
        }
    }

    /**
     * Forgets the session in memory; what save() stored stays.
     */
    public synchronized void clear() {
        // apiKey is reset too, which is why setApiKey() sets the key only after calling this.
        apiKey = null;
        dev = false;
        uid = 0;
        sessionKey = null;
        expirationDate = 0;
        nickname = null;
        appID = 0;
        casual = false;
        sessionSecret = null;
        sessionReceipt = null;
        defaultBoardID = null;
        scores.clear();
    }

    @CheckForNull
    private SharedPreferences preferences() {
        Context ctx = Papaya.getApplicationContext();
        return ctx == null ? null : ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private String prefKey(String name) {
        // Keys look like "<apiKey>.uid"; a null API key gives ".uid".
        return LangUtils.nullAsEmpty(apiKey) + "." + name;
    }
}
