/** Stand-in for the CocoPay billing SDK's order. */
package com.cocopay.sdk;

public class CocoPayOrderInfo {
    String name, order, price, unit, extra;

    public void setName(String name) { this.name = name; }
    public void setOrder(String order) { this.order = order; }
    public void setPrice(String price) { this.price = price; }
    public void setUnit(String unit) { this.unit = unit; }
    public void setExtra(String extra) { this.extra = extra; }
}
