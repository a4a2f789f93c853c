package com.jalvedex.location;

import com.jalvedex.social.PPYSocial;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

/**
 * Location entry point: getInstance uses a subclass named com.jalvedex.location.LBSWrapper when that
 * class exists, and otherwise falls back to this base class.
 */
public class LBSWrapperBase {

    public static boolean SUPPORT_LBS = false;

    private static LBSWrapperBase instance = getInstance();

    public String androidMapsAPIKey;

    /**
     * Lazily creates the single instance. The static field initializer already calls this method,
     * so the lookup normally happens once, when the class loads.
     */
    public static LBSWrapperBase getInstance() {
        if (instance == null) {
            if (LangUtils.existClass("com.jalvedex.location.LBSWrapper")) {
                instance = (LBSWrapperBase) LangUtils.newInstance("com.jalvedex.location.LBSWrapper");
            } else {
                instance = new LBSWrapperBase();
            }
        }
        return instance;
    }

    /**
     * The key is stored even when empty. The error is logged only when location support is
     * switched on.
     */
    public void init(PPYSocial.Config cfg) {
        androidMapsAPIKey = cfg.getAndroidMapsAPIKey();
        if (SUPPORT_LBS && LangUtils.isEmpty(androidMapsAPIKey)) {
            LogUtils.e("Android Map API Key is empty!!!");
        }
    }

}
