// Stand-in for the program's server: the SDK's payment calls. It keeps each account's papayas
// (the server's own currency) from the data file pay.txt and spends them on json_iap. No store,
// card or bank payment is rebuilt: a store purchase is never verified, and card orders are refused,
// so nothing is ever bought with money here.
package stubserver;

import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.WebUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static stubserver.WebPages.bytes;

final class Payments {
	/** The papayas of each uid. */
	private final Map<Integer, Integer> papayas = new HashMap<Integer, Integer>();
	/** In-app billing items by package: {papayas, store item id}. */
	private final Map<String, List<String[]>> iabItems = new HashMap<String, List<String[]>>();
	private int nextId = 1;

	Payments(File dir) throws IOException {
		File f = new File(dir, "pay.txt");
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) continue;
			String[] r = line.split("\\|", -1);
			if (r[0].equals("papayas")) {
				papayas.put(Integer.parseInt(r[1]), Integer.parseInt(r[2]));
			} else if (r[0].equals("iab")) {
				if (!iabItems.containsKey(r[1])) iabItems.put(r[1], new ArrayList<String[]>());
				iabItems.get(r[1]).add(new String[] { r[2], r[3] });
			} else if (!r[0].equals("offer") && !r[0].equals("wall")) {
				throw new IOException("unknown record: " + line);
			}
		}
	}

	/** Adds n papayas to the account of uid (an award) and gives the new balance. */
	synchronized int credit(int uid, int n) {
		papayas.put(uid, balance(uid) + n);
		return balance(uid);
	}

	synchronized int balance(int uid) {
		Integer n = papayas.get(uid);
		return n == null ? 0 : n;
	}

	/** The answer to a path of the payment calls, or null when it is none of them. */
	byte[] handle(String path, Map<String, String> q, StubData.Account a) throws Exception {
		if (path.equals("json_get_credit_and_iab_list")) {
			JSONArray items = new JSONArray();
			List<String[]> list = iabItems.get(q.get("identifier"));
			for (int i = 0; list != null && i < list.size(); i++) {
				items.put(new JSONObject().put("papayas", Integer.parseInt(list.get(i)[0])).put("item", list.get(i)[1]));
			}
			return bytes(new JSONObject().put("papayas", a == null ? 0 : balance(a.uid)).put("iab_list", items).toString());
		} else if (path.equals("json_iap")) {
			return bytes(WebUtils.encrypt(spend(a, WebUtils.decrypt(q.get("x"))).toString()));
		} else if (path.equals("json_iab_verify")) {
			// The store's signature would be checked with the store's key; the stand-in store signs
			// nothing, so no purchase verifies and none is granted.
			String x = WebUtils.decrypt(q.get("x"));
			JSONObject r = new JSONObject().put("status", -1).put("error",
					x == null ? "The request could not be read." : "The purchase could not be verified.");
			return bytes(WebUtils.encrypt(r.toString()));
		} else if (path.equals("amazon_create_call_reference")) {
			// a caller reference for the payment of papayas at price, unique to this request
			return bytes(String.format("ref-%s-%s-%d", q.get("papayas"), q.get("price"), newId()));
		} else if (path.equals("json_addShenzhoufulog")) {
			// 0: the order is not taken, as the stand-in takes no card payments
			StubServer.log("web json_addShenzhoufulog: order %s refused", q.get("orderId"));
			return bytes("0");
		}
		return null;
	}

	/** json_iap: spends the papayas of {name, desc, ppys, payload, secret} from a's account. */
	private synchronized JSONObject spend(StubData.Account a, String plain) throws Exception {
		JSONObject r = new JSONObject();
		JSONObject p = plain == null ? null : new JSONObject(plain);
		int price = p == null ? -1 : p.optInt("ppys", -1);
		if (a == null) {
			return r.put("status", 0).put("error", "Please log in first.");
		} else if (price < 0) {
			return r.put("status", 0).put("error", "The payment could not be read.");
		} else if (balance(a.uid) < price) {
			return r.put("status", -1).put("error", "Not enough papayas!");
		}
		papayas.put(a.uid, balance(a.uid) - price);
		String tid = "t" + newId();
		StubServer.log("web json_iap: %s paid %d papayas for %s", a.name, price, p.optString("name"));
		return r.put("status", 1).put("tid", tid).put("receipt", IOUtils.md5(tid + ":" + a.uid + ":" + price));
	}

	private synchronized int newId() {
		return nextId++;
	}
}
