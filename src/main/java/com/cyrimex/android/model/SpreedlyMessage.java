package com.cyrimex.android.model;

/**
 * This class represents a wrapping message to
 * Spreedly that contains the payment method.
 */
public class SpreedlyMessage {
    /**
     * Snake_case names become JSON keys under field-name serialization, so renaming them changes
     * the payload.
     */
    private SpreedlyPaymentMethod payment_method;

    public SpreedlyMessage(String firstName,
                           String lastName,
                           String number,
                           String cvc,
                           String expMonth,
                           String expYear){
        payment_method = new SpreedlyPaymentMethod(firstName, lastName, number, cvc, expMonth, expYear);
    }
}
