package com.cyrimex.android.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The stores of one segment under its name. Built on the client, not parsed.
 */
public class StoreHomeSegment {

    private String categoryName;
    private List<Store> stores = new ArrayList<Store>();

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public List<Store> getStores() {
        return stores;
    }

    public void addStore(Store store) {
        stores.add(store);
    }
}
