// Stand-in for the program's server: the offer wall's API under /a/offer/ (com.jalvedex.oi) and
// the offer wall page that its sr_config names. The offers come from the data file pay.txt; an
// offer that a user takes stays ongoing, as no advertiser is rebuilt to complete it.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.WebPages.bytes;
import static stubserver.WebPages.parseInt;

final class Offers {
	private static final int PAGE_SIZE = 10;
	private static final String CURRENCY = "papayas";

	/** offer|key|type|name|brief|description|bonus|paid|gift card code|url, by key. */
	private final Map<String, String[]> offers = new LinkedHashMap<String, String[]>();
	/** wall|id|name|description|payout|url|payout options (amount:payout:description,...). */
	private final List<String[]> wall = new ArrayList<String[]>();
	/** The offer keys that each user id took. */
	private final Map<String, List<String>> taken = new HashMap<String, List<String>>();
	private final Payments payments;

	Offers(File dir, Payments payments) throws IOException {
		this.payments = payments;
		for (String line : Files.readAllLines(new File(dir, "pay.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] r = line.split("\\|", -1);
			if (r[0].equals("offer")) offers.put(r[1], r);
			else if (r[0].equals("wall")) wall.add(r);
		}
	}

	/** The answer to offer/<api>; host is the server's address as the client named it. */
	synchronized byte[] handle(String api, Map<String, String> p, String host) throws Exception {
		JSONObject r = new JSONObject().put("status", 1);
		String user = p.get("user_id") == null ? "" : p.get("user_id");
		if (api.equals("list") || api.equals("status")) {
			int type = api.equals("status") ? 2 : parseInt(p.get("type"));
			List<JSONObject> all = new ArrayList<JSONObject>();
			List<String> mine = taken.containsKey(user) ? taken.get(user) : new ArrayList<String>();
			for (String[] o : offers.values()) {
				if (type == 2 ? mine.contains(o[1]) : parseInt(o[2]) == type) all.add(offer(o, mine.contains(o[1])));
			}
			int page = parseInt(p.get("page"));
			JSONArray list = new JSONArray();
			for (int i = page * PAGE_SIZE; i < all.size() && i < (page + 1) * PAGE_SIZE; i++) list.put(all.get(i));
			r.put("type", type).put("page", page).put("total_page", (all.size() + PAGE_SIZE - 1) / PAGE_SIZE)
					.put("currency", CURRENCY).put("offers", list);
		} else if (api.equals("accept")) {
			String[] o = offers.get(p.get("offer_key"));
			if (o == null) return bytes(r.put("status", 0).put("error", "No such offer.").toString());
			take(user, o[1]);
			r.put("url", "http://" + host + "/a/" + o[9]);
		} else if (api.equals("sr_accept")) {
			if (p.get("sr_url") == null) return bytes(r.put("status", 0).put("error", "No offer to open.").toString());
			take(user, "sr:" + p.get("sr_oid"));
			r.put("url", p.get("sr_url"));
		} else if (api.equals("sr_config")) {
			r.put("url", "http://" + host + "/a/offer/sr_wall").put("base_url", "papaya").put("separator", "-")
					.put("show_gift_icon", 0);
		} else if (api.equals("sr_wall")) {
			JSONArray list = new JSONArray();
			for (String[] w : wall) {
				JSONObject o = new JSONObject().put("id", w[1]).put("name", w[2]).put("title", w[2])
						.put("description", w[3]).put("payout", parseInt(w[4])).put("url", "http://" + host + "/a/" + w[5]);
				JSONArray options = new JSONArray();
				for (String option : w[6].isEmpty() ? new String[0] : w[6].split(",")) {
					String[] f = option.split(":");
					options.put(new JSONObject().put("amount", f[0]).put("payout", parseInt(f[1])).put("description", f[2]));
				}
				list.put(o.put("payouts", options));
			}
			return bytes(new JSONObject().put("page_count", 1).put("currency", CURRENCY).put("offers", list).toString());
		} else if (api.equals("query")) {
			JSONObject q = new JSONObject(p.get("payload"));
			if (!q.optString("api").equals("user_credit")) return bytes(r.put("status", 0).put("error", "Unknown query.").toString());
			// a user id of the papaya server is an account whose papayas the offers pay in
			r.put("currency", CURRENCY).put("balance", payments.balance(parseInt(q.optString("user_id"))));
		} else if (!api.equals("track")) {
			return null;
		}
		return bytes(r.toString());
	}

	private void take(String user, String key) {
		if (!taken.containsKey(user)) taken.put(user, new ArrayList<String>());
		if (!taken.get(user).contains(key)) taken.get(user).add(key);
	}

	private static JSONObject offer(String[] o, boolean taken) throws Exception {
		return new JSONObject().put("offer_key", o[1]).put("type", parseInt(o[2])).put("name", o[3]).put("brief", o[4])
				.put("description", o[5]).put("bonus", o[6]).put("paid", parseInt(o[7])).put("giftcard", o[8].isEmpty() ? 0 : 1)
				.put("giftcard_code", o[8]).put("icon", JSONObject.NULL).put("status", taken ? 0 : -1);
	}
}
