package com.cyrimex.android;

/**
 * an interface to refresh the current card
 *
 */
public interface RefreshCardListener {
    /**
     * Takes no argument, so implementers must obtain the card themselves.
     */
    void setCurrentCard();
}
