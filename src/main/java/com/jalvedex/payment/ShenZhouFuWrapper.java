/*
 * Pays with a prepaid card in two HTTP steps, through one shared instance. startPay stores the
 * amount and card details, makes a new order ID and registers the order with the application's own
 * server. When that server answers 1, startRecharge sends the DES-encoded card data and an MD5
 * check string to the payment endpoint, and the caller's delegate receives the reply.
 * startRecharge reads the card fields and ORDER_ID from shared state, so these must hold the
 * values of the order being paid.
 */
package com.jalvedex.payment;

import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.PPYWebView;
import com.jalvedex.web.UrlRequest;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ShenZhouFuWrapper {

	private static final String PRIVATE_FEILD="a";
	private static final String PAPAYA_EMAIL="contact@merchant.example";
	private static final String CALLBACK_URL="http://callback.example/shzhf_callback";
	private static final int VERIFY_TYPE=1;
	private static final int VERSION=3;
	
	
	public static final String SECRET_KEY="YOUR_DES_KEY";
	private static final String ZHF_ENDPOINT = "http://pay3.shenzhoufu.com/interface/version3/serverconnszx/entry-noxml.aspx";
	/**
	 * Static and overwritten by each startPay; orderDelegate puts the order's own ID back before
	 * the recharge request reads it.
	 */
	public static String ORDER_ID=null;
	
	private static final String PRIVATE_KEY="YOUR_PRIVATE_KEY";
	private static final String APPID="YOUR_MERCHANT_ID";
	/**
	 * Set by the constructor from the charge_szf_com string resource, stays null if the conversion
	 * throws, and is sent as merUserName.
	 */
	private static String PAPAYA_NAME=null;
	
	private UrlRequest.RequestDelegate del;
	private int money;
	private int denomination;
	private int cardType;
	private String cardNumber;
	private String cardPassword;
	
	public ShenZhouFuWrapper(){
		try {
			PAPAYA_NAME=new String(Papaya.getString("charge_szf_com").getBytes("UTF-8"),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogUtils.e(e, "convert to UTF-8 error");
		}
	}
	
	private static ShenZhouFuWrapper instance=null;
	
	/**
	 * Creates the instance on the first call and returns that same one after that, so all payments
	 * share its fields.
	 */
	public static ShenZhouFuWrapper getInstance()
	{
		if(instance==null)
			instance=new ShenZhouFuWrapper();
		return instance;
	}
	
	public void startPay(UrlRequest.RequestDelegate del, int money, final int denomination, int cardType, String cardNumber, String cardPassword,PPYWebView webview)
	{
		this.startPay(del, money, denomination, cardType, cardNumber, cardPassword);
	}
	
	
	/**
	 * The values go onto the instance and are also captured by orderDelegate, because a later call
	 * may overwrite the fields before this order's server reply arrives.
	 */
	public void startPay(final UrlRequest.RequestDelegate del, int money, final int denomination, int cardType, String cardNumber, String cardPassword)
	{
		this.money=money;
		this.denomination=denomination;
		this.cardNumber=cardNumber;
		this.cardPassword=cardPassword;
		this.cardType=cardType;
		this.del=del;
		
		
		UrlRequest r = new UrlRequest();
		ORDER_ID=generateOrderID();
		
		
		Map<String,Object> map=new HashMap<String, Object>();
		map.put("payMoney", money);
		map.put("orderId", ORDER_ID);
		
		r.setUrl(WebUtils.createURL(WebUtils.compositeUrl("json_addShenzhoufulog", map)));
		r.setDelegate(orderDelegate(del, money, denomination, cardType, cardNumber, cardPassword, ORDER_ID));
		r.start(true);
	}
	
	/**
	 * Shared handler for the order-registration reply. A body that parses to 1 starts the card
	 * payment; any other body, or a failed request, shows the failure toast and ends the payment.
	 */
	private UrlRequest.RequestDelegate order_del = new UrlRequest.RequestDelegate(){

		@Override
		public void requestFailed(UrlRequest failRequest, int statusCode) {
			ViewUtils.showToast(Papaya.getString("charge_shenzhoufu_failed"), 0);
			LogUtils.w("connect to order server failed, statuscode = %d",statusCode);
		}

		@Override
		public void requestFinished(UrlRequest finishedRequest) {
			String content=LangUtils.utf8String(finishedRequest.getData(),null);
			int res=LangUtils.parseInt(content, 0);
			if(res==1)
			{
				startRecharge();
			}
			else
			{
				LogUtils.w("order to server return 0,restart request");
				ViewUtils.showToast(Papaya.getString("charge_shenzhoufu_failed"), 0);
			}
		}
		
	};
	
	
	private UrlRequest.RequestDelegate orderDelegate(final UrlRequest.RequestDelegate payDel, final int payMoney, final int payDenomination, final int payCardType, final String payCardNumber, final String payCardPassword, final String orderId)
	{
		return new UrlRequest.RequestDelegate(){

			@Override
			public void requestFailed(UrlRequest failRequest, int statusCode) {
				order_del.requestFailed(failRequest, statusCode);
			}

			@Override
			public void requestFinished(UrlRequest finishedRequest) {
				// Restores this order's values first, because startRecharge reads the instance
				// fields and ORDER_ID rather than parameters.
				ShenZhouFuWrapper.this.del=payDel;
				ShenZhouFuWrapper.this.money=payMoney;
				ShenZhouFuWrapper.this.denomination=payDenomination;
				ShenZhouFuWrapper.this.cardType=payCardType;
				ShenZhouFuWrapper.this.cardNumber=payCardNumber;
				ShenZhouFuWrapper.this.cardPassword=payCardPassword;
				ORDER_ID=orderId;
				order_del.requestFinished(finishedRequest);
			}
		};
	}
	
	private void startRecharge()
	{
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("version", ShenZhouFuWrapper.VERSION);
		params.put("merId", APPID);
		params.put("payMoney", money);
		params.put("orderId", ORDER_ID);
		params.put("returnUrl", ShenZhouFuWrapper.CALLBACK_URL);
		// The card info is encoded with the denomination, while money goes out separately as
		// payMoney.
		String cardDES= cardInfoDES(denomination, cardNumber, cardPassword);
		params.put("cardInfo", cardDES);
		params.put("verifyType", ShenZhouFuWrapper.VERIFY_TYPE);
		params.put("cardTypeCombine", cardType);
		params.put("merUserName", ShenZhouFuWrapper.PAPAYA_NAME);
		params.put("merUserMail", ShenZhouFuWrapper.PAPAYA_EMAIL);
		params.put("privateField", ShenZhouFuWrapper.PRIVATE_FEILD);
		// Joins the values in a fixed order with ints in decimal: version 3 and money 100 give
		// "3", the merchant ID, "100", then the order ID, callback URL, encoded card info, private
		// field, verify type 1 and the private key. The MD5 of this string is sent as md5String.
		String md5str= VERSION + APPID +(money)+ORDER_ID+ CALLBACK_URL + cardDES + PRIVATE_FEILD + VERIFY_TYPE + ShenZhouFuWrapper.PRIVATE_KEY;
		String md5res= generateMD5Verify(md5str);
		params.put("md5String", md5res);
		params.put("signString", "bbbb");
		String url=WebUtils.compositeUrl(ZHF_ENDPOINT, params);
		UrlRequest r=new UrlRequest(WebUtils.createURL(url),false);
		// the full url carries the card info, so only the endpoint is logged
		LogUtils.w("shenzhoufu url = %s", ZHF_ENDPOINT);
		r.setDelegate(del);
		r.start(true);
	}
	
	/**
	 * Builds <yyyyMMdd>-<merchant ID>-<user ID>_<HHmmss>_<package name with each dot as $>, so
	 * user 42 and package a.b end in "-42_<HHmmss>_a$b". Both formats read the same Date. The same
	 * user paying twice within one second gets the same ID.
	 */
	private String generateOrderID()
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
		Date now = new Date();

		String dateKey = dateFormat.format(now);
		String timeKey = timeFormat.format(now);

		StringBuilder ret=new StringBuilder(dateKey);
		ret.append("-");
		ret.append(ShenZhouFuWrapper.APPID);
		ret.append("-");
		ret.append(Papaya.getSession().getUserID());
		ret.append("_");
		ret.append(timeKey);
		ret.append("_");
		ret.append(PapayaConfigBase.PACKAGE_NAME.replace(".","$"));
		
		return ret.toString();
	
	}

	
	
	/**
	 * Joins the denomination, card number and password with "@", so 50, "123" and "456" give
	 * "50@123@456", then DES-encodes the result with SECRET_KEY. If encoding throws, an empty
	 * string is returned and is sent and hashed as it is.
	 */
	private String cardInfoDES(int money,String card_num,String card_psw)
	{
		String des=money+"@"+card_num+"@"+card_psw;
		String ret="";
		try {
			ret= DES.encode(des, SECRET_KEY);
		} catch (Exception e) {
			LogUtils.w("card Info Des encrype error");
		}
		
		return ret;
	}
	
	private String generateMD5Verify(String md5)
	{
		return IOUtils.md5(md5);
	}
}
