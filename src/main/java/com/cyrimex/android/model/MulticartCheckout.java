package com.cyrimex.android.model;

import android.util.SparseArray;

import com.cyrimex.android.utils.L;

import java.util.ArrayList;

/**
 * Checkout state for the current multicart: backend totals, a delivery slot per cart id and a
 * flattened store/line list.
 */
public class MulticartCheckout {

    private int id = 0;

    private ReplacementType replacement;

    //Map of delivery slots asociated with the carts in the multicart.
    public SparseArray<DeliverySlot> slotsMap = new SparseArray<>();

    private ArrayList<MulticartItem> mciList;

    private float subtotal = 0;
    private float discount = 0;
    private float serviceTotal = 0;
    private float total = 0;
    private int nItems = 0;

    private float tip;
    private String comment;
    private SpreedlyCreditCard card = null;

    public MulticartCheckout() {
        mciList = new ArrayList<>();
    }

    /**
     * Overwrites any slot for the cart, even with null, whereas updateCartSlot only accepts a slot
     * with a higher id.
     */
    public void setDeliverySlot(int cartId, DeliverySlot slot) {
        slotsMap.put(cartId, slot);
    }

    public SparseArray<DeliverySlot> getDeliverySlotsMap() {
        return slotsMap;
    }

    public void clearDeliverySlotsMap() {
        slotsMap.clear();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public float getSubtotal() {
        return subtotal;
    }

    public void setSubtotal(float subt) {
        this.subtotal = subt;
    }

    public float getServiceTotal() { return serviceTotal; }

    public void setServiceTotal(float servCost) {
        this.serviceTotal = servCost;
    }

    public float getDiscount() {
        return discount;
    }

    public void setDiscount(float discount) {
        this.discount = discount;
    }

    public float getTotal() {
        return total;
    }

    public void setTotal(float total) {
        this.total = total;
    }

    public int getnItems() {
        return nItems;
    }

    public void setnItems(int nItems) {
        this.nItems = nItems;
    }

    public SpreedlyCreditCard getCard() {
        return card;
    }

    public void setCard(SpreedlyCreditCard card) {
        this.card = card;
    }

    public float getTip() {
        return tip;
    }

    public void setTip(float tip) {
        this.tip = tip;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public ArrayList<MulticartItem> getMciList() {
        return mciList;
    }

    public void setMciList(ArrayList<MulticartItem> mciList) {
        this.mciList = mciList;
    }

    public ReplacementType getReplacement() {
        return replacement;
    }

    public void setReplacement(ReplacementType repMode) {
        this.replacement = repMode;
    }

    /**
     * Refreshes from a backend multicart. It also rebuilds the static DataModel cart maps and
     * writes each cart's totals and id into its Store.
     */
    public void updateCartCheckout(Multicart mc) {
        this.id = mc.getId();
        this.subtotal = mc.getProductsPvp();
        this.serviceTotal = mc.getServicePvp();
        this.discount = mc.getDiscountPvp();
        this.total = mc.getTotalPvp();
        this.nItems = mc.getNItems();
        L.i(" Current multicart : " + this.id + ", total: "+total);


        //Clear the map of product <id,quantity> and <combinationId,quantity>
        DataModel.productsOnCart.clear();
        DataModel.combinationsOnCart.clear();

        //Create a new map of slots.
        SparseArray<DeliverySlot> newSlotsMap = new SparseArray<>();

        ArrayList<MulticartItem> mciTemp = new ArrayList<>();
        for (Cart cart : mc.getCarts()) {

                // Stores are changed in place so each store row can show its cart totals and map
                // back to its cart id.
                Store store = cart.getStore();
                store.setProductsPvp(cart.getProductsPvp());
                store.setServicePvp(cart.getServicePvp());
                store.setDiscountsPvp(cart.getDiscountsPvp());
                store.setCartId(cart.getId());

                //Keep current cart slot if one was assigned already, otherwise use next delivery
                //slot returned by the backend and mapped in its store.
                DeliverySlot currentCartSlot = slotsMap.get(cart.getId());
                // A slot chosen earlier survives the refresh. Carts no longer in the multicart
                // lose theirs, since only current cart ids reach newSlotsMap.
                if (currentCartSlot == null) {
                    if (store.getNextDeliverySlot() == null) {
                        // Every cart id gets an entry, even when there is no slot.
                        newSlotsMap.put(cart.getId(), null);
                    }
                    else {
                        newSlotsMap.put(cart.getId(), store.getNextDeliverySlot());
                    }
                } else {
                    newSlotsMap.put(cart.getId(), currentCartSlot);
                }

                // List order is a store header, then that store's lines, repeated for each cart.
                mciTemp.add(new MulticartItem(store, null));

                for (CartLine line : cart.getLines()) {
                    mciTemp.add(new MulticartItem(null, line));
                    int productId = line.getProduct().getId();

                    // Several combinations of one product add up; e.g. lines of 2 and 3 leave 5
                    // under the product id.
                    if (line.getCombination() != null) {
                        //Keep map with combination_id, quantity
                        DataModel.combinationsOnCart.put(line.getCombination().getId(), line.getQuantity());
                        //Keep map with product_id, quantity
                        DataModel.productsOnCart.put(productId, DataModel.productsOnCart.get(productId) + line.getQuantity());

                    } else {
                        DataModel.productsOnCart.put(productId, line.getQuantity());
                    }
                }
        }

        this.slotsMap.clear();
        this.slotsMap = newSlotsMap;

        //Also re-create the list of items
        this.mciList.clear();
        if (mciTemp.size() > 0){
            this.mciList.addAll(mciTemp);
        }
    }

    /**
     * For a past order only mciList is rebuilt; id, totals, slots and DataModel maps stay as they
     * are. Each Store takes the historic chain name, and the cart's booked slot as its next slot.
     */
    public void updateHistoryCartCheckout(Multicart mc) {
        L.i(" Current multicart : " + mc.getId() + ", total: "+mc.getTotalPvp());

        ArrayList<MulticartItem> mciTemp = new ArrayList<>();
        for (Cart cart : mc.getCarts()) {

            Store store = cart.getStore();
            store.setName(cart.getHistoricStoreChainName());
            store.setProductsPvp(cart.getProductsPvp());
            store.setServicePvp(cart.getServicePvp());
            store.setDiscountsPvp(cart.getDiscountsPvp());
            store.setNextDeliverySlot(cart.getDeliveryTimeSlot());

            mciTemp.add(new MulticartItem(store, null));

            for (CartLine line : cart.getLines()) {
                mciTemp.add(new MulticartItem(null, line));
            }
        }

        //Also re-create the list of items
        this.mciList.clear();
        if (mciTemp.size() > 0){
            this.mciList.addAll(mciTemp);
        }
    }

    /**
     * A delivery slot is assigned to every cart (Store).
     * The keys used to tag the cart-slot pairs are the ids of the carts
     * in the multicart.
     * This method looks for a cartId in the map, and if it does not founds
     * it, the cartId is put into to the map with the new slot.
     * In the case the cartId was found, the new slot is only stored if it is
     * greater than the old one.
     */
    public void updateCartSlot(int cartId, DeliverySlot newSlot){

        DeliverySlot currentCartSlot = slotsMap.get(cartId);

        if (currentCartSlot != null) {
            if (newSlot.getId() > currentCartSlot.getId()){
                slotsMap.put(cartId, newSlot);
            }
        } else {
            slotsMap.put(cartId, newSlot);
        }
    }

    /**
     * Reads the nItems count, not mciList, so it is false until nItems is set, e.g. by
     * updateCartCheckout.
     */
    public boolean hasItems(){
        return (nItems > 0);
    }

    public void clearAllInfo(){
        L.i(" Multicart checkout clearAllInfo : ");

        this.id = 0;
        this.slotsMap.clear();
        this.mciList.clear();
        this.subtotal = 0;
        this.discount = 0;
        this.serviceTotal = 0;
        this.total = 0;
        this.nItems = 0;
        this.tip = 0;
        this.card = null;
        this.comment = null;
    }
}
