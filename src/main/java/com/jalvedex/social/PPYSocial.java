package com.jalvedex.social;

import android.content.Context;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.achievement.PPYAchievementDelegate;
import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.social.internal.SocialSessionInternal;
import com.jalvedex.utils.LogUtils;

import java.util.Collections;
import java.util.List;

/**
 * Static entry point for the social SDK. Most calls check that initialization is done and log any
 * failure instead of throwing.
 */
public class PPYSocial {
	/*
	 * Constants for view selection
	 */
	/** Select user home page */
	public static final int UI_HOME = 0;
	/** Select user friends page */
	public static final int UI_FRIENDS = 1;
	/** Select user photos page */
	public static final int UI_PHOTO = 2;
	/** Select user inbox page */
	public static final int UI_PMAIL = 3;
	/** Select user avatar page */
	public static final int UI_AVATAR = 4;
	/** Select leaderboard list page */
	public static final int UI_LEADERBOARD = 5;
	/** Select offline leaderboard page */
	public static final int UI_OFFLINE_LEADERBOARD = 6;
	/** Select user invite page */
	public static final int UI_INVITE = 7;
	/** Select user achievements page */
	public static final int UI_ACHIEVEMENT = 8;
	/** Select user circles page */
	public static final int UI_CIRCLE = 9;
	/** Select user location page */
	public static final int UI_LOCATION = 10;
	/** Select user challenge page */
	public static final int UI_CHALLENGE = 11;
	/** Select user apps page */
	public static final int UI_APPS = 12;
	/** Select user register flow */
	public static final int UI_REGISTER = 13;
	/** Select dashboard */
	public static final int UI_DASHBORAD = 14;
	/** Select get papayas flow */
	public static final int UI_GETPAPAYAS = 15;
	/** Select find friends flow */
	public static final int UI_FINDFRIENDS = 16;
	/** Select friend requests page */
	public static final int UI_FRIENDS_REQUEST = 17;

	/*
	 * Constants for language selection
	 */
	/** Select english version */
	public static final String LANG_EN = "en";
	/** Select simplified chinese version */
	public static final String LANG_ZH_CN = "zh_CN";
	/** Select german version */
	public static final String LANG_DE = "de";
	/** Select russian version */
	public static final String LANG_RU = "ru";
	/** Select default according to system */
	public static final String LANG_AUTO = "auto";

	/**
	 * Callback functions for various events.
	 */
	public interface Delegate {
		/**
		 * This callback will be called after user connected/logged out current
		 * app.
		 */
		public void onSessionUpdated();

		/**
		 * You should save user score data when this delegate is invoked.
		 */
		public void onScoreUpdated();

		/**
		 * It'll be called when account change has been processed.
		 * 
		 * @param uid
		 *            user's papaya id.
		 * @param result
		 *            indicate whether the account changing has been processed
		 *            successfully.
		 */
		public void onAccountChanged(int uid, int result);
	}

	/**
	 * This class is used to config Papaya SDK. It defines the initial
	 * informations to identify your release, such as API key, preferred
	 * language and display settings.
	 */
	public static abstract class Config {
		/**
		 * Get api key
		 * 
		 * @return api key
		 */
		public abstract String getApiKey();

		/**
		 * Get chinese version api key
		 * 
		 * @return api key
		 */
		public abstract String getChinaApiKey();

		/**
		 * Get region of social network
		 * 
		 * @return region
		 */
		public abstract PPYSNSRegion getSNSRegion();

		/**
		 * Obtain the preferred language code
		 * 
		 * @return it must be supported language
		 * @see PPYSocial#LANG_ZH_CN
		 */
		public String getPreferredLanguage() {
			return PPYSocial.LANG_AUTO;
		}

		/**
		 * Obtain android map api key
		 * 
		 * @return map api key
		 */
		public String getAndroidMapsAPIKey() {
			return null;
		}

		/**
		 * Obtain time to show registration
		 * 
		 * @return time to show
		 */
		public int timeToShowRegistration() {
			return 0;
		}

		/**
		 * Obtain billing channel IDs
		 * 
		 * @return billing channel IDs
		 */
		public int getBillingChannels() {
			return Integer.MAX_VALUE;
		}

		/**
		 * If the leaderboard is visible on dashboard, return it
		 * 
		 * @return true if leaderboard is visible
		 */
		public boolean isLeaderboardVisible() {
			return true;
		}

		/**
		 * If the skip registration step is enabled
		 * 
		 * @return true if skip registration is enabled
		 */
		public boolean isSkipEnabledInRegistration() {
			return true;
		}

		/**
		 * Obtain R class
		 * 
		 * @return R class
		 */
		public Class getRClass() {
			return null;
		}
	}

	/**
	 * Create and init Papaya Platform
	 * 
	 * @param context
	 *            current activity
	 * @param config
	 *            config file
	 */
	public static void initWithConfig(Context context, Config config) {
		SocialInternalBase.getInstance().initialize(context, config);
	}

	/**
	 * (reserved API)
	 */
	public static void dispose() {
	}

	/**
	 * Logs an error when the SDK is not yet initialized, so the calling feature quietly does
	 * nothing.
	 */
	private static boolean checkInitialized() {
		boolean ret = SocialInternalBase.getInstance().isInitialized();
		if (!ret) {
			LogUtils.e("Social SDK is not initialized");
		}
		return ret;
	}

	/**
	 * Pop up social network page.
	 * 
	 * @param context
	 *            current activity
	 * @param uiType
	 *            social interface type
	 * @see #UI_HOME
	 * @see #UI_FRIENDS
	 * @see #UI_PHOTO
	 * @see #UI_PMAIL
	 * @see #UI_AVATAR
	 * @see #UI_LEADERBOARD
	 * @see #UI_OFFLINE_LEADERBOARD
	 * @see #UI_INVITE
	 * @see #UI_ACHIEVEMENT
	 * @see #UI_CIRCLE
	 * @see #UI_LOCATION
	 * @see #UI_CHALLENGE
	 * @see #UI_GETPAPAYAS
	 */
	public static void showSocial(Context context, int uiType) {
		// Any exception from the internal layer is logged and swallowed, so callers get no error
		// signal.
		try {
			if (checkInitialized()) {
				SocialInternalBase.getInstance().show(context, uiType);
			}
		} catch (Exception e) {
			LogUtils.w(e, "Failed to showSocial");
		}
	}

	/**
	 * Show leaderboard.
	 * 
	 * @param context
	 *            current activity
	 * @param boardID
	 *            this id is alloc for specific leaderboard, strings with same
	 *            value are used as same leaderboard.
	 * @param online
	 *            whether to show the online leaderboard
	 */
	public static void showLeaderboard(Context context, String boardID,
			boolean online) {
		try {
			if (checkInitialized()) {
				SocialInternalBase.getInstance().showLeaderboard(context,
						boardID, online);
			}
		} catch (Exception e) {
			LogUtils.w(e, "Failed to showLeaderboard");
		}
	}

	/**
	 * Show LBS
	 * 
	 * @param context
	 *            current activity
	 */
	public static void showLBS(Context context) {
		try {
			if (checkInitialized()) {
				SocialInternalBase.getInstance().showLBS(context);
			}
		} catch (Exception e) {
			LogUtils.w(e, "Failed to showLBS");
		}
	}

	/**
	 * Update user's score(default leaderBoardID)
	 * 
	 * @param ctx
	 *            current activity
	 * @param score
	 *            score to update
	 * @see #updateScore(Context,int,String)
	 */
	public static void updateScore(Context ctx, int score) {
		try {
			if (checkInitialized()) {
				// Passing a null board ID selects the default leaderboard.
				updateScore(ctx, score, null);
			}
		} catch (Exception e) {
			LogUtils.w(e, "Failed to upteScore(%d)", score);
		}
	}

	/**
	 * Update user's score
	 * 
	 * @param ctx
	 *            current activity
	 * @param score
	 *            score to update
	 * @param boardID
	 *            this id is alloc for specific leaderboard, strings with same
	 *            value are used as same leaderboard.
	 */
	public static void updateScore(Context ctx, int score, String boardID) {
		try {
			if (checkInitialized()) {
				SocialInternalBase.getInstance().updateScore(ctx, score,
						boardID);
			}
		} catch (Exception e) {
			LogUtils.w(e, "Failed to updateScore(%d, %s)", score, boardID);
		}
	}

	/**
	 * Set user's score, it would overwrite original score.(default leaderBoardID)
	 * 
	 * @param ctx
	 *            current activity
	 * @param score
	 *            score to update
	 * @see #setScore(Context,int,String)
	 */
	public static void setScore(Context ctx, int score) {
		try {
			if (checkInitialized()) {
				// Passing a null board ID selects the default leaderboard.
				setScore(ctx, score, null);
			}
		} catch (Exception e) {
			LogUtils.w(e, "Failed to setScore(%d)", score);
		}
	}

	/**
	 * Set user's score, it would overwrite original score.
	 * 
	 * @param ctx
	 *            current activity
	 * @param score
	 *            score to update
	 * @param boardID
	 *            this id is alloc for specific leaderboard, strings with same
	 *            value are used as same leaderboard.
	 */
	public static void setScore(Context ctx, int score, String boardID) {
		try {
			if (checkInitialized()) {
				SocialInternalBase.getInstance().setScore(ctx, score, boardID);
			}
		} catch (Exception e) {
			LogUtils.w(e, "Failed to setScore(%d, %s)", score, boardID);
		}
	}

	/**
	 * Update user's nickname(ie, name attribute of user profile)
	 * 
	 * @param name
	 *            new user's nickname
	 * @param delegate
	 *            update nickname callback
	 */
	public static PPYSocialQuery updateNickname(String name,
			PPYSocialQuery.QueryDelegate delegate) {
		try {
			if (checkInitialized()) {
				return SocialSessionInternal.getInstance().updateNickname(name,
						delegate);
			}
		} catch (Exception e) {
			LogUtils.w(e, "Failed to updateNickname(%s, %s)", name, delegate);
		}
		// Returns null when the SDK is not initialized or the update fails.
		return null;
	}

	/**
	 * Submit social networking query
	 * 
	 * @param query
	 *            social networking query
	 */
	public static void query(PPYSocialQuery query) {
		try {
			if (checkInitialized()) {
				SocialInternalBase.getInstance().submitQuery(query);
			}
		} catch (Exception e) {
			LogUtils.w(e, "Failed to query(%s)", query);
		}
	}

	/**
	 * Award papayas
	 * 
	 * @param award
	 *            papaya award
	 * @see PPYSocialAward
	 */
	public static void award(PPYSocialAward award) {
		try {
			if (checkInitialized()) {
				SocialInternalBase.getInstance().sendAward(award);
			}
		} catch (Exception e) {
			LogUtils.w(e, "Failed to award papayas");
		}
	}

	/**
	 * List scores saved locally
	 * 
	 * @param countLimit
	 *            count limit
	 * @param boardID
	 *            leaderboard ID
	 * @return score list
	 */
	public static List<PPYLocalScore> listLocalScores(int countLimit,
			String boardID) {
		try {
			if (checkInitialized()) {
				return (SocialInternalBase.getInstance()
						.getScoreDatabase(boardID)).listScores(countLimit);
			}
		} catch (Exception e) {
			LogUtils.w(e, "Failed to listLocalScores(%d, %s)", countLimit,
					boardID);
		}
		// Returns an empty list when the SDK is not initialized or the read fails.
		return Collections.emptyList();
	}

	/**
	 * (regarded as paying with a 'Papaya Billing System')</br></br> Add
	 * payment; the 'More papayas' button is shown
	 * 
	 * @param context
	 *            current activity
	 * @param payment
	 *            payment object
	 * @see PPYPayment
	 */
	public static void addPayment(Context context, PPYPayment payment) {
		// By default the 'More papayas' button is shown.
		addPayment(context, payment, true);
	}

	/**
	 * (regarded as paying with a 'Papaya Billing System')</br>
	 * </br>Add payment
	 * @param context
	 *            current activity
	 * @param payment
	 *            payment object
	 * @param showMorePapaya
	 *            whether to show the 'More papayas' button
	 * @see PPYPayment
	 */
	public static void addPayment(Context context, PPYPayment payment,
			boolean showMorePapaya) {
		try {
			if (checkInitialized()) {
				SocialInternalBase.getInstance().addPayment(context, payment,
						showMorePapaya);
			}
		} catch (Exception e) {
			LogUtils.w(e, "Failed to addPayment");
		}
	}

	/**
	 * Pop up purchase page
	 * 
	 * @param context
	 *            current activity
	 * @param itemCount
	 *            papaya count
	 * @param UseGoogleCheckout
	 *            whether to use google checkout
	 */
	public static void showBillingChannel(Context context, int itemCount,
			boolean UseGoogleCheckout) {
		try {
			if (checkInitialized()) {
				SocialInternalBase.getInstance().showBillingChannel(context,
						itemCount, UseGoogleCheckout);
			}
		} catch (Exception e) {
			LogUtils.w(e, "Failed to addPayment");
		}
	}

	/**
	 * Get achievement list
	 * 
	 * @param delegate
	 *            callback
	 * @see PPYAchievementDelegate
	 */
	public static void listAchievements(PPYAchievementDelegate delegate) {
		try {
			if (checkInitialized()) {
				SocialInternalBase.getInstance().getAchievementList(delegate);
			}
		} catch (Exception e) {
			// If delegate is null, this logging call itself throws a NullPointerException.
			LogUtils.w(e, "Failed to getAchievementList( %s)",
					delegate.toString());
		}
	}

	/**
	 * Load single achievement
	 * 
	 * @param aid
	 *            achievement ID
	 * @param delegate
	 *            achievement delegate callback
	 */
	public static void loadAchievement(int aid, PPYAchievementDelegate delegate) {
		try {
			if (checkInitialized()) {
				SocialInternalBase.getInstance().loadAchievement(aid, delegate);
			}
		} catch (Exception e) {
			// If delegate is null, this logging call itself throws a NullPointerException.
			LogUtils.w(e, "Failed to loadAchievement(%s,%s)", aid, delegate.toString());
		}
	}

	/**
	 * Add delegate
	 * 
	 * @param delegate
	 *            Papaya Delegate
	 */
	public static void addDelegate(Delegate delegate) {
		// The methods from here down skip the initialization check and do not catch exceptions.
		SocialInternalBase.getInstance().addDelegate(delegate, true);
	}

	/**
	 * Remove delegate
	 * 
	 * @param delegate
	 *            Papaya Delegate
	 */
	public static void removeDelegate(Delegate delegate) {
		SocialInternalBase.getInstance().removeDelegate(delegate);
	}

	/**
	 * Recommend application to your friends, need user's account
	 * 
	 * @param context
	 *            current activity
	 * @param message
	 *            recommend in what message
	 */
	public static void recommendMyApp(Context context, String message) {
		SocialInternalBase.getInstance().recommendMyApp(context, message);
	}

	/**
	 * Get user'avatar url, need user's account
	 * 
	 * @param userID
	 *            specify which user to get avatar
	 * @return avatar URL
	 */
	public static String getAvatarUrlString(int userID) { 
		return SocialInternalBase.getInstance().getAvatarUrlString(userID);
	}

	/**
	 * Get user'avatar body url, need user's account.
	 * 
	 * @param userID
	 *            specify which user to get avatar
	 * @return avatar body URL
	 */
	public static String getAvatarbodyUrlString(int userID) {
		return SocialInternalBase.getInstance().getAvatarbodyUrlString(userID);
	}

	/**
	 * Open specific circle
	 * 
	 * @param context
	 *            current activity
	 * @param circleID
	 *            circle ID
	 */
	public static void openCircle(Context context, String circleID) {
		// The circle ID is appended unencoded to the link's query string.
		String link = "static_mycircles_circle?cid=" + circleID;
		PPYActivityManager.openPRIALinkFromGame(context, link, "circle");
	}

	/**
	 * Open user specified profile
	 * 
	 * @param context
	 *            current activity
	 * @param userID
	 *            user ID
	 */
	public static void openProfile(Context context, int userID) {
		String link = "static_userinfo?uid=" + userID;
		PPYActivityManager.openPRIALink(context, link);
	}

	/**
	 * Send friend request, need user's account
	 * 
	 * @param context
	 *            current activity
	 * @param userID
	 *            user ID
	 * @param delegate
	 *            callback
	 */
	public static void sendFriendRequest(Context context, int userID,
			PPYSocialQuery.QueryDelegate delegate) {
		SocialInternalBase.getInstance().sendFriendRequest(context, userID,
				delegate);
	}

	/**
	 * Show game dashboard
	 * 
	 * @param context
	 *            current activity
	 */
	public static void showGameDashboard(Context context) {
		String link = "static_moreapps";
		PPYActivityManager.openPRIALinkFromGame(context, link, "game");
	}

	/**
	 * Show casual registration page
	 * 
	 * @param context
	 *            current activity
	 */
	public static void showRegisterPage(Context context) {
		// Non-casual users get no page at all.
		if (PPYSocial.isCasualUser()) {
			PPYActivityManager.openPRIALink(context, "static_signup_complete");
		}
	}

	/**
	 * If user is casual user.
	 * @return true if the current user is a casual user
	 */
	public static boolean isCasualUser() {
		return SocialSessionInternal.getInstance().isCasual();
	}
}
