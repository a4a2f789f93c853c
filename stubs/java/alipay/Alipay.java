// Stand-in for the Alipay mobile secure-pay sample's order builder (no registry serves it). It
// writes the order fields as the key="value" pairs that MobileSecurePayer.pay takes.
package alipay;

import java.util.Locale;

public class Alipay {
    private final float price;
    private final String orderNumber;
    private final String product;

    public Alipay(float price, String orderNumber, String product) {
        this.price = price;
        this.orderNumber = orderNumber;
        this.product = product;
    }

    public String getInfo() {
        return "out_trade_no=\"" + orderNumber + "\"&subject=\"" + product + "\"&total_fee=\""
                + String.format(Locale.US, "%.2f", price) + "\"";
    }
}
