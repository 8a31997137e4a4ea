package com.cyrimex.android.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * The route of an air order: its vehicle and its pickup and delivery waypoints.
 */
public class Route {

    @Expose
    private String vehicle;
    @Expose
    private List<Waypoint> waypoints = new ArrayList<Waypoint>();

    public String getVehicle() {
        return vehicle;
    }

    public List<Waypoint> getWaypoints() {
        return waypoints;
    }
}
