/*
 * Holds one row of the flattened multicart list, either a store header or a single cart line, with
 * the other field left null.
 */
package com.cyrimex.android.model;

public class MulticartItem {

    private Store store = null;
    private CartLine line = null;

    public MulticartItem() {}

    /**
     * MulticartCheckout builds rows as (store, null) or (null, line); nothing here checks that.
     */
    public MulticartItem(Store store, CartLine line) {
        this.store = store;
        this.line = line;
    }

    public Store getStore() {
        return store;
    }

    public void setStore(Store store) {
        this.store = store;
    }

    public CartLine getLine() {
        return line;
    }

    public void setLine(CartLine line) {
        this.line = line;
    }
}
