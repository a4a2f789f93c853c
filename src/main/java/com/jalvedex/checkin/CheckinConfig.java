/*
 * Copies host, web address, source, credential file name and version values from the shared game
 * and platform configuration into static fields for the check-in code. If the social layer is not
 * initialized yet, setup initializes the game and base configuration itself and only prints any
 * failure. isInitialized reports whether VERSION has been set.
 */
package com.jalvedex.checkin;

import android.content.Context;

import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.game.GameConfig;
import com.jalvedex.social.internal.SocialConfig;
import com.jalvedex.social.internal.SocialInternalBase;

public class CheckinConfig {

	public static String DEFAULT_HOST;
	public static String DEFAULT_WEB_ADDRESS;
	public static String DEFAULT_WEB_HOST;
	public static String SOURCE;
	public static String VERSION;
	public static int VERSION_CODE;
    public static String FILE_CREDENTIAL;
	public static String LANG = "zh_CN";

	public static void setup(Context ctx) {
        if (!SocialInternalBase.getInstance().isInitialized()) {
            try{
                GameConfig.initialize(ctx);
                PapayaConfigBase.setup(ctx, "auto", GameConfig.REGION);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
		SOURCE = GameConfig.SOURCE_NAME;
		DEFAULT_HOST = PapayaConfigBase.DEFAULT_HOST;
		DEFAULT_WEB_ADDRESS = PapayaConfigBase.DEFAULT_WEB_ADDRESS;
        // Names the file that CheckinBanner reads the access token from.
        FILE_CREDENTIAL = SocialConfig.FILE_CREDENTIAL;
		DEFAULT_WEB_HOST = PapayaConfig.DEFAULT_WEB_HOST;
		VERSION_CODE = PapayaConfig.MANIFEST_VERSION_CODE;
		VERSION = PapayaConfig.MANIFEST_VERSION_NAME;
	}
	public static boolean isInitialized()
	{
		return VERSION != null;
	}
}
