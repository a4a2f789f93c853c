/*
 * Builds a fixed table of check-in plugin names with integer priorities, and answers priority
 * lookups for check-in names that are not in that table. The constructor first adds the new
 * instance to a static list shared by all instances, then fills the table through putPlugin in
 * tiers: CN first-party, then CN second-party, third-party and Nes, then EN. Each tier sits in a
 * block of values below the previous one. hasPlugin accepts every non-null name that starts with
 * "CheckIn". getPluginPriority serves such a name from the table when it is there, and otherwise
 * from a prefix rule, so any check-in name gets a priority.
 */
package com.jalvedex.checkin;

import com.jalvedex.service.PPYPluginGroupManager;
import com.jalvedex.utils.WeakArrayList;

public class PPYCheckinGroup extends PPYPluginGroupManager.PPYPluginGroup {
	public static final String CHECKIN_CN_PREFIX = "CheckInCN";
	public static final String CHECKIN_CN_2ND_PREFIX = "CheckInCN2nd";
	public static final String CHECKIN_CN_3RD_PREFIX = "CheckInCN3rd";
	public static final String CHECKIN_CN_NES_PREFIX = "CheckInCNNes";
	public static final String CHECKIN_EN_PREFIX = "CheckInEN";
	public static final String CHECKIN_EN_2ND_PREFIX = "CheckInEN2nd";
	public static final String CHECKIN_EN_3RD_PREFIX = "CheckInEN3rd";
	/**
	 * The bases step down in 500s from 33: CN first-party −467, CN second-party −967, CN
	 * third-party −1467, CN Nes −1967, EN top −2467, EN first-party −2967, EN second-party −3467
	 * and EN third-party −3967. One step further down, −4467, is the value left for names that
	 * match nothing.
	 */
	private static final int MAX_PRIORITY = 33;
	private static final int CN_1STPARTY_PRIORITY_BASE = MAX_PRIORITY - 500;
	private static final int CN_2NDPARTY_PRIORITY_BASE = MAX_PRIORITY - 1000;
	private static final int CN_3RDPARTY_PRIORITY_BASE = CN_2NDPARTY_PRIORITY_BASE - 500;
	private static final int CN_NES_PRIORITY_BASE = CN_3RDPARTY_PRIORITY_BASE - 500;
	private static final int EN_MAX_PRIORITY = MAX_PRIORITY - 2500;
	private static final int EN_1STPARTY_PRIORITY_BASE = EN_MAX_PRIORITY - 500;
	private static final int EN_2NDPARTY_PRIORITY_BASE = EN_1STPARTY_PRIORITY_BASE - 500;
	private static final int EN_3RDPARTY_PRIORITY_BASE = EN_2NDPARTY_PRIORITY_BASE - 500;

	/**
	 * Every constructed group appends itself here, and because the list is static it is shared
	 * across all instances.
	 */
	private static WeakArrayList<PPYCheckinGroup> instanceRefs = new WeakArrayList<PPYCheckinGroup>();

	public PPYCheckinGroup(String name) {
		super(name);
		instanceRefs.add(this);
		// This one entry alone gets the largest value, 33.
		putPlugin("CheckInCN/com.jalvedex.pie", MAX_PRIORITY);
		// Each priority-- passes the current value and then lowers it by one, so the eleven
		// entries below get −467 down to −477 in the order listed.
		int priority = CN_1STPARTY_PRIORITY_BASE;
		putPlugin("CheckInCN/com.jalvedex.papayamarketfree", priority--);
		putPlugin("CheckInCN/com.jalvedex.papayamarketfarm", priority--);
		putPlugin("CheckInCN/com.jalvedex.papayamarketfarm1", priority--);
		putPlugin("CheckInCN/com.jalvedex.papayamarketPapafish", priority--);
		putPlugin("CheckInCN/com.jalvedex.papayamarketLinlink", priority--);
		putPlugin("CheckInCN/com.jalvedex.papayamarketSLinlink", priority--);
		putPlugin("CheckInCN/com.jalvedex.papayamarketparadise", priority--);
		putPlugin("CheckInCN/com.jalvedex.papayamarketLander1", priority--);
		putPlugin("CheckInCN/com.jalvedex.papayamarketLander", priority--);
		putPlugin("CheckInCN/com.jalvedex.papayamarketMahjang", priority--);
		putPlugin("CheckInCN/com.jalvedex.papayamarketBobble_hd", priority--);
		// The bare CN prefix gets −567, which is 100 below the block base and below all eleven
		// named entries.
		putPlugin("CheckInCN", CN_1STPARTY_PRIORITY_BASE - 100);

		// The bare second-party name takes the third-party base (−1467) and the bare third-party
		// name takes the Nes base (−1967). The first Nes entry below also gets −1967, so the two
		// share a value.
		putPlugin("CheckInCN2nd", CN_3RDPARTY_PRIORITY_BASE);
		putPlugin("CheckInCN3rd", CN_NES_PRIORITY_BASE);

		// The 29 Nes entries run from −1967 down to −1995 in the order listed.
		priority = CN_NES_PRIORITY_BASE;
		putPlugin("CheckInCNNes/com.ggnes.contra30life", priority--);
		putPlugin("CheckInCNNes/com.ggnes.technos4in1", priority--);
		putPlugin("CheckInCNNes/com.ggnes.adventureisland3in1", priority--);
		putPlugin("CheckInCNNes/com.ggnes.supermario4in1", priority--);
		putPlugin("CheckInCNNes/com.ggnes.circuscharlie", priority--);
		putPlugin("CheckInCNNes/com.ggnes.finalfight", priority--);
		putPlugin("CheckInCNNes/com.ggnes.tankallin1", priority--);
		putPlugin("CheckInCNNes/com.ggnes.nekketsusoccerleague", priority--);
		putPlugin("CheckInCNNes/com.ggnes.contra3", priority--);
		putPlugin("CheckInCNNes/com.ggnes.rivercityransomjp", priority--);
		putPlugin("CheckInCNNes/com.ggnes.chipndale", priority--);
		putPlugin("CheckInCNNes/com.ggnes.nekketsusoccerleague3", priority--);
		putPlugin("CheckInCNNes/com.ggnes.supercontra", priority--);
		putPlugin("CheckInCNNes/com.ggnes.ninjagaiden2in1", priority--);
		putPlugin("CheckInCNNes/com.ggnes.salamander", priority--);
		putPlugin("CheckInCNNes/com.ggnes.jackal", priority--);
		putPlugin("CheckInCNNes/com.ggnes.tank", priority--);
		putPlugin("CheckInCNNes/com.ggnes.tenchiwokuarau", priority--);
		putPlugin("CheckInCNNes/com.ggnes.streetchallenge", priority--);
		putPlugin("CheckInCNNes/com.ggnes.advlnd2", priority--);
		putPlugin("CheckInCNNes/com.ggnes.supermario3", priority--);
		putPlugin("CheckInCNNes/com.ggnes.contra", priority--);
		putPlugin("CheckInCNNes/com.ggnes.soreyukedaiundoukai", priority--);
		putPlugin("CheckInCNNes/com.ggnes.chipndale2", priority--);
		putPlugin("CheckInCNNes/com.ggnes.dunkheroes", priority--);
		putPlugin("CheckInCNNes/com.ggnes.rikikunio", priority--);
		putPlugin("CheckInCNNes/com.ggnes.tomy", priority--);
		putPlugin("CheckInCNNes/com.ggnes.drangonball", priority--);
		putPlugin("CheckInCNNes/com.ggnes.captaintsubasa", priority--);
		// Bare "CheckInCNNes" is given the top EN value, so it ranks below every CN Nes entry and
		// ties with "CheckInEN/com.jalvedex.pieen".
		putPlugin("CheckInCNNes", EN_MAX_PRIORITY);

		// The EN top value −2467 is shared with the bare CN Nes name above. The twenty named EN
		// entries then run from −2967 down to −2986.
		putPlugin("CheckInEN/com.jalvedex.pieen", EN_MAX_PRIORITY);
		priority = EN_1STPARTY_PRIORITY_BASE;
		putPlugin("CheckInEN/com.jalvedex.papayafree3", priority--);
		putPlugin("CheckInEN/com.jalvedex.papayaandroidfarm", priority--);
		putPlugin("CheckInEN/com.jalvedex.papayafarm2012", priority--);
		putPlugin("CheckInEN/com.jalvedex.papayaandroidfarm_hd", priority--);
		putPlugin("CheckInEN/com.jalvedex.papayaFish_hd", priority--);
		putPlugin("CheckInEN/com.jalvedex.papayapetparadise", priority--);
		putPlugin("CheckInEN/com.jalvedex.papayaFish", priority--);
		putPlugin("CheckInEN/com.jalvedex.papayaDiamond", priority--);
		putPlugin("CheckInEN/com.jalvedex.papayafarm2011", priority--);
		putPlugin("CheckInEN/com.jalvedex.papayaandroidpet", priority--);
		putPlugin("CheckInEN/com.jalvedex.papayaandroidpark", priority--);
		putPlugin("CheckInEN/com.jalvedex.papayaBobble", priority--);
		putPlugin("CheckInEN/com.jalvedex.papayaBlackjack", priority--);
		putPlugin("CheckInEN/com.jalvedex.papayaandroidPoker", priority--);
		putPlugin("CheckInEN/com.jalvedex.papayaBobble_hd", priority--);
		putPlugin("CheckInEN/com.jalvedex.papayaChess", priority--);
		putPlugin("CheckInEN/com.jalvedex.papayaSLinlink_hd", priority--);
		putPlugin("CheckInEN/com.jalvedex.papayaFive", priority--);
		putPlugin("CheckInEN/com.jalvedex.papayaLinlink", priority--);
		putPlugin("CheckInEN/com.jalvedex.papayaOthello", priority--);
		// The bare EN prefix gets −3367, which is 400 below the EN first-party base.
		putPlugin("CheckInEN", EN_1STPARTY_PRIORITY_BASE - 400);

		// These get −3967 and −4467; the second equals the fallback that getPluginPriority returns
		// for unmatched names.
		putPlugin("CheckInEN2nd", EN_3RDPARTY_PRIORITY_BASE);
		putPlugin("CheckInEN3rd", EN_3RDPARTY_PRIORITY_BASE - 500);
	}

	/**
	 * Reports true for a name the base group knows, or for any name beginning with "CheckIn"
	 * whether registered or not, so "CheckInXYZ/a" is accepted. A null name yields false.
	 */
	@Override
	public boolean hasPlugin(String name) {
		return (name != null && (super.hasPlugin(name) || name.startsWith("CheckIn")));
	}

	/**
	 * Table entries win. Otherwise the first matching prefix, slash included, picks a tier base,
	 * and the slash keeps "CheckInCN/" from matching "CheckInCN2nd/x". For example, an
	 * unregistered "CheckInEN/com.x" gives −2967, the same value as the top named EN first-party
	 * entry.
	 */
	@Override
	public int getPluginPriority(String name) {
		if (super.hasPlugin(name)) {
			return super.getPluginPriority(name);
		} else if (name.startsWith(CHECKIN_CN_PREFIX + "/")) {
			return CN_1STPARTY_PRIORITY_BASE;
		} else if (name.startsWith(CHECKIN_CN_2ND_PREFIX + "/") ||
				name.startsWith(CHECKIN_CN_3RD_PREFIX + "/")) {
			// Unregistered second- and third-party CN children both get −967, a larger value than
			// either bare parent holds in the table.
			return CN_2NDPARTY_PRIORITY_BASE;
		} else if (name.startsWith(CHECKIN_CN_NES_PREFIX + "/")) {
			return CN_NES_PRIORITY_BASE;
		} else if (name.startsWith(CHECKIN_EN_PREFIX + "/")) {
			return EN_1STPARTY_PRIORITY_BASE;
		} else if (name.startsWith(CHECKIN_EN_2ND_PREFIX + "/")) {
			return EN_2NDPARTY_PRIORITY_BASE;
		} else if (name.startsWith(CHECKIN_EN_3RD_PREFIX + "/")) {
			return EN_3RDPARTY_PRIORITY_BASE;
		}
		// Names with no matching prefix, such as an unregistered bare name or "CheckInXYZ/a", get
		// −4467.
		return EN_3RDPARTY_PRIORITY_BASE - 500;
	}
}
