package com.cyrimex.android.model;

/**
 * Stores types used to filter.
 */
public enum  StoreType {

    FOOD("food"),
    SHOP("shopping"),
    ALL("all");

    /**
     * The filter value sent is this string, not the constant name, e.g. SHOP gives "shopping".
     */
    private final String storeName;

    private StoreType(String s) {
        storeName = s;
    }

    public String getStoreName() {
        return storeName;
    }
}
