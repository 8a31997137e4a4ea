/*
 * Checks that updateCartCheckout copies a parsed Multicart's totals, fills the static product and
 * combination counters in DataModel, rebuilds the map of delivery slots per cart and builds a flat
 * list of store headers and lines. A second update with a multicart that has no carts must empty
 * this state again. The slots set before the first update show which choices survive it.
 */
package com.cyrimex.android.model;

import android.util.SparseArray;

import com.cyrimex.android.utils.GsonUtils;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The Robolectric runner supplies Android's SparseArray on the plain JVM, which the checkout's
 * slot map needs.
 */
@RunWith(RobolectricTestRunner.class)
public class MulticartCheckoutTest {

    // Cart 1: two combinations of product 10 and product 11; cart 2: its store has a next slot;
    // cart 3: no slot at all.
    private static final String MULTICART = "{'id':7,'n_items':7,'products_pvp':20.5,'service_pvp':4,"
            + "'discounts_pvp':1.5,'total_pvp':23,'carts':["
            + "{'id':1,'products_pvp':12,'store':{'id':50,'next_delivery_slot':{'id':5}},'lines':["
            + "{'product':{'id':10},'combination':{'id':100},'quantity':2},"
            + "{'product':{'id':10},'combination':{'id':101},'quantity':3},"
            + "{'product':{'id':11},'quantity':1}]},"
            + "{'id':2,'store':{'id':60,'next_delivery_slot':{'id':6}},'lines':[{'product':{'id':12},'quantity':1}]},"
            + "{'id':3,'store':{'id':70}}]}";

    @Test
    public void updateCartCheckout() {
        Gson gson = GsonUtils.getGson();
        MulticartCheckout checkout = new MulticartCheckout();
        // Cart 1 gets slot 9 here and must keep it after the update, although its store offers
        // slot 5. Cart 4 is not in the multicart, so its slot 8 must be dropped.
        checkout.setDeliverySlot(1, gson.fromJson("{'id':9}", DeliverySlot.class));
        checkout.setDeliverySlot(4, gson.fromJson("{'id':8}", DeliverySlot.class));
        // This is the map as it stands before the update, taken so that it can be checked again
        // afterwards.
        SparseArray<DeliverySlot> oldSlots = checkout.getDeliverySlotsMap();

        checkout.updateCartCheckout(gson.fromJson(MULTICART, Multicart.class));

        assertEquals(7, checkout.getId());
        assertEquals(20.5f, checkout.getSubtotal(), 0);
        assertEquals(4f, checkout.getServiceTotal(), 0);
        assertEquals(1.5f, checkout.getDiscount(), 0);
        assertEquals(23f, checkout.getTotal(), 0);
        assertEquals(7, checkout.getnItems());

        // Product 10 is on two lines of cart 1 with quantities 2 and 3, so its count is the sum,
        // 5. The combinations are counted one by one: 100 has 2 and 101 has 3.
        assertEquals(5, DataModel.productsOnCart.get(10));
        assertEquals(1, DataModel.productsOnCart.get(11));
        assertEquals(2, DataModel.combinationsOnCart.get(100));
        assertEquals(3, DataModel.combinationsOnCart.get(101));

        SparseArray<DeliverySlot> slots = checkout.getDeliverySlotsMap();
        assertEquals(9, slots.get(1).getId());
        // Cart 2 had no chosen slot, so it takes its store's next_delivery_slot, whose id is 6.
        assertEquals(6, slots.get(2).getId());
        // Cart 3's store has no next slot, so the key is present with a null value. Cart 4 has no
        // key at all, which tells "no slot" apart from "no such cart".
        assertTrue(slots.indexOfKey(3) >= 0 && slots.get(3) == null);
        assertTrue(slots.indexOfKey(4) < 0);
        // The map read before the update ends up empty, so callers must fetch the map again after
        // each update.
        assertEquals(0, oldSlots.size());

        // store header, its lines, for each cart
        assertEquals(7, checkout.getMciList().size());
        // Cart 1 fills items 0 to 3 with its header and three lines, cart 2 fills items 4 and 5,
        // and cart 3 has only its header at 6. That gives 7 items, with the store of id 60 at
        // index 4.
        Store store = checkout.getMciList().get(0).getStore();
        // The header's Store carries its cart id and that cart's products_pvp of 12.
        assertEquals(1, store.getCartId());
        assertEquals(12f, store.getProductsPvp(), 0);
        // Line items carry no store.
        assertNull(checkout.getMciList().get(1).getStore());
        assertEquals(60, (int) checkout.getMciList().get(4).getStore().getId());

        // A multicart without carts must clear the product counts, the slots and the item list.
        checkout.updateCartCheckout(gson.fromJson("{'id':8}", Multicart.class));
        assertEquals(0, DataModel.productsOnCart.size());
        assertEquals(0, checkout.getDeliverySlotsMap().size());
        assertEquals(0, checkout.getMciList().size());
    }
}
