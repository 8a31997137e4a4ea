/*
 * Callbacks for product quantity changes, one passing the affected adapter, and for reloading the
 * multicart.
 */
package com.cyrimex.android.ui;

import android.widget.ArrayAdapter;

import com.cyrimex.android.model.Product;

public interface RefreshProductsListener {

    void onUpdateProductQuantity();

    void onUpdateProductQuantity(ArrayAdapter<Product> adapter);

    void reloadMulticart();
}
