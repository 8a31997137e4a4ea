/*
 * Package-private holder, built by SpreedlyMessage, that nests a SpreedlyCreditCard under the
 * field name credit_card.
 */
package com.cyrimex.android.model;

class SpreedlyPaymentMethod {

    private SpreedlyCreditCard credit_card;

    public SpreedlyPaymentMethod(String firstName, String lastName,
                                 String number, String cvc, String expMonth, String expYear) {
        credit_card = new SpreedlyCreditCard(firstName, lastName,
                                             number, cvc, expMonth, expYear);
    }
}
