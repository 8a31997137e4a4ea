/*
 * Lists client-side error kinds for snackbar messages, each pairing a string resource id, read
 * through getRes, with a Spanish description returned by toString.
 */
package com.cyrimex.android.model;

import com.cyrimex.android.R;

public enum SnackErrorType {
    /**
     * NETWORK and NO_CONNECTION share the same description, so toString alone cannot tell them
     * apart, but getRes can.
     */
    NETWORK( R.string.snackbar_error_network, "error de conectividad"),
    NO_CONNECTION( R.string.snackbar_error_no_connection, "error de conectividad"),
    NO_STORES( R.string.snackbar_error_no_stores, "no hay tiendas disponibles"),
    NO_PRODUCTS_SELECTED( R.string.snackbar_error_no_products,"no tiene productos en el carrito"),
    NO_CARDS( R.string.snackbar_error_no_cards, "no dispone de tarjetas"),
    NO_ADDRESS( R.string.snackbar_error_no_address, "no ha especificado dirección"),
    NO_ADDRESS_DELIVERABLE( R.string.snackbar_error_no_address_deliverable, "en la dirección no se puede repartir"),
    NO_MATCH_PROVINCE( R.string.snackbar_error_no_province_match, "las provincias de las direcciones no coinciden"),
    NO_WHAT( R.string.snackbar_error_no_what, "no ha especificado qué recogemos"),
    MISSING_STEP( R.string.snackbar_error_missing_step, "falta completar un paso"),
    /**
     * Resource id 0 is never a valid Android resource, so callers need another source of text for
     * FROM_SERVER.
     */
    FROM_SERVER(0,""),
    /**
     * UNKNOWN has a resource but an empty description.
     */
    UNKNOWN( R.string.snackbar_error_unknown, "");

    private final int resId;
    private final String description;

    private SnackErrorType(int res, String description) {
        this.resId = res;
        this.description = description;
    }

    public int getRes(){
        return resId;
    }

    public String toString(){
        return description;
    }
}
