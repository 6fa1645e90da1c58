// Stand-in for the billing hub SDK (com.ama.billingmanager), which no registry serves.
package com.ama.billingmanager;

public class AMAItem {
    private final String mappedSku;
    private final String price;
    private final AMAItemType type;

    AMAItem(String mappedSku, String price, AMAItemType type) {
        this.mappedSku = mappedSku;
        this.price = price;
        this.type = type;
    }

    public String getMappedSku() {
        return mappedSku;
    }

    public String getPrice() {
        return price;
    }

    public AMAItemType getType() {
        return type;
    }

    @Override
    public String toString() {
        return "AMAItem [mappedSku=" + mappedSku + ", price=" + price + ", type=" + type + "]";
    }
}
