/*
 * Lists the three store filters, each carrying the lowercase string getStoreName returns, such as
 * "shopping" for SHOP.
 */
package com.cyrimex.android.model;

/**
 * Stores types used to filter.
 */
public enum  StoreType {

    FOOD("food"),
    SHOP("shopping"),
    ALL("all");

    private final String storeName;

    private StoreType(String storeName) {
        this.storeName = storeName;
    }

    public String getStoreName() {
        return storeName;
    }
}
