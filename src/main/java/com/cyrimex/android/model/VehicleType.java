package com.cyrimex.android.model;

public enum VehicleType {
    BIKE("bike"),
    MOTO("moto"),
    CAR("car");

    private final String vehicleName;

    private VehicleType(String name) {
        vehicleName = name;
    }

    /**
     * Returns the server name, sent as the route's vehicle.
     */
    public String toString(){
        return vehicleName;
    }
}
