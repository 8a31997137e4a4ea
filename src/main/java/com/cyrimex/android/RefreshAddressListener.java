package com.cyrimex.android;

import com.cyrimex.android.model.Address;

/**
 * an interface to refresh the current address
 */
public interface RefreshAddressListener {
    /**
     * Implemented by screens that must react when the current address changes.
     */
    void setCurrentAddress(Address address);

    void setCurrentAddressFrom(Address address);

    void setCurrentAddressVoid();
}
