package com.cyrimex.android.model;

import android.content.Context;
import android.util.SparseIntArray;

import java.util.ArrayList;

/**
 * It used to save some variables that will be accessed from different classes. If some variable is used
 * only in a class, it shouldn't be added to this class. This class is instanced by DataModel.getInstance()
 * which can be accessed from anywhere.
 *
 */
public class DataModel {

    private static DataModel instance = null;

    public static float scale = 0;

    public static User currentUser;
    public static ArrayList<Category> categoryList;
    public static String countryCode = null;
    public static Category currentCategory = null;
    public static Address currentAddress;



    //PREFERENCES
    public static int currentStoreId;
    public static int currentStoreColor;
    public static int currentStoreTextColor;
    public static String currentStoreName;
    public static MulticartCheckout currentMultiCartCheckout = null;

    public static SparseIntArray productsOnCart; //ProductId, Quantity
    public static SparseIntArray combinationsOnCart; //CombinationId, Quantity

    //AIR
    public static String currentWhatDescription;
    public static VehicleType currentWhatVehicle;
    public static int currentSlotId;
    public static String currentRouteId;
    public static Address currentAddressFrom;

    /**
     * All state is held in static fields. The instance itself is empty; creating it matters
     * because it also creates the collections.
     */
    protected DataModel() {
    }

    /**
     * Drops the instance so getInstance re-creates categoryList, the checkout and both cart maps.
     * All other static fields keep their values.
     */
    public static void initialize(Context ctx) {
        DataModel.instance = null;
        getInstance();

    }

    public static DataModel getInstance() {
        if(instance == null) {
            instance = new DataModel();
            categoryList = new ArrayList<Category>();

            currentMultiCartCheckout = new MulticartCheckout();

            productsOnCart = new SparseIntArray();
            combinationsOnCart = new SparseIntArray();
        }
        return instance;
    }

    /**
     * Resets only the AIR fields. The strings become "" rather than null, while the vehicle and
     * the address become null.
     */
    public static void clearAllAirInfo() {
        currentWhatDescription = "";
        currentWhatVehicle = null;
        currentSlotId = 0;
        currentRouteId = "";
        currentAddressFrom = null;
    }
}
