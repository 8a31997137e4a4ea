/*
 * Tests the card part of the shop's payment step, using a CheckoutJobTest instance as the driver.
 * Its payment() reaches the step, its host does the waiting, and its api reports the cards the
 * server holds. Each test opens the step and works either the add-card dialog or the delete
 * control. It then checks the form's marks, the radio list and the card count in the user info.
 */
package com.cyrimex.android;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.YearMonth;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ana adds a card from the payment step, and deletes one. */
@RunWith(RobolectricTestRunner.class)
public class CardJobTest {

    /**
     * Only this instance's helpers and fields are used here; its own tests are not run through it.
     */
    private final CheckoutJobTest flow = new CheckoutJobTest();
    private View card;

    /** The payment step with the add-card dialog open. */
    private View addCardDialog() {
        // card is kept so tests can read the payment page after the dialog has closed.
        card = flow.payment();
        card.findViewById(R.id.orderPaymentCardButton).performClick();
        flow.host.until(new Callable<Boolean>() {
            public Boolean call() { return dialog() != null && dialog().getView() != null; }
        });
        return dialog().getView();
    }

    private Fragment dialog() {
        // The dialog is a child fragment tagged AddCard under the card-pay page, and this returns
        // null once it is dismissed.
        return flow.page(MainShopActivity.TAB_CARD_PAY).getChildFragmentManager().findFragmentByTag("AddCard");
    }

    private static void fill(View d, String number, String month, String year) {
        ((EditText) d.findViewById(R.id.addCardFirstNameText)).setText("Ana");
        ((EditText) d.findViewById(R.id.addCardLastNameText)).setText("García");
        ((EditText) d.findViewById(R.id.addCardNumberText)).setText(number);
        ((EditText) d.findViewById(R.id.addCardExpMonthText)).setText(month);
        ((EditText) d.findViewById(R.id.addCardExpYearText)).setText(year);
        ((EditText) d.findViewById(R.id.addCardCVCText)).setText("123");
    }

    private static int icon(View d, int id) {
        // Uses Robolectric's shadow to read the resource the field's start drawable was built
        // from, which tells the normal icon from its error version.
        return shadowOf(((TextView) d.findViewById(id)).getCompoundDrawablesRelative()[0]).getCreatedFromResId();
    }

    private int cards() throws Exception {
        // getUserInfo delivers to host.keep and await returns that result, read as JSON with a
        // credit_cards array.
        flow.api.getUserInfo(flow.host.keep);
        return ((JSONObject) flow.host.await()).getJSONArray("credit_cards").length();
    }

    @Test
    public void addACard() throws Exception {
        View d = addCardDialog();
        // The year is typed as two digits, year % 100 + 5, that is, five years ahead.
        fill(d, "5555555555554444", "12", String.valueOf(YearMonth.now().getYear() % 100 + 5));
        // The number box regroups the sixteen digits into blocks of four as they are set.
        assertEquals("5555 5555 5555 4444", ((EditText) d.findViewById(R.id.addCardNumberText)).getText().toString());
        d.findViewById(R.id.addCardSaveButton).performClick();
        final ViewGroup radios = (ViewGroup) card.findViewById(R.id.orderPaymentCardRadioGroup);
        flow.host.until(new Callable<Boolean>() {
            public Boolean call() { return dialog() == null; }
        });
        int n = 0;
        String last = null;
        // Only RadioButton children are counted. Two means the earlier card plus the new one, and
        // the last one must end in the new number's final four digits.
        for (int i = 0; i < radios.getChildCount(); i++) {
            if (radios.getChildAt(i) instanceof RadioButton) {
                n++;
                last = ((RadioButton) radios.getChildAt(i)).getText().toString();
            }
        }
        assertEquals(2, n);
        assertTrue(last.endsWith("4444"));
        // The server, too, must now list two cards.
        assertEquals(2, cards());
    }

    @Test
    public void emptyFieldsAndAFailingNumberAreMarked() {
        View d = addCardDialog();
        // Saving with every field empty marks each required field with its error icon and moves
        // focus to the first name.
        d.findViewById(R.id.addCardSaveButton).performClick();
        assertEquals(R.drawable.ic_first_name_error, icon(d, R.id.addCardFirstNameText));
        assertEquals(R.drawable.ic_credit_card_number_error, icon(d, R.id.addCardNumberText));
        assertEquals(R.drawable.ic_credit_card_cvc_error, icon(d, R.id.addCardCVCText));
        assertTrue(d.findViewById(R.id.addCardFirstNameText).isFocused());

        // The fields are now full, with a four-digit year, but the number fails. Only the number
        // stays marked, the CVC icon returns to normal, and the dialog stays open.
        fill(d, "4242424242424241", "12", String.valueOf(YearMonth.now().getYear() + 5));
        d.findViewById(R.id.addCardSaveButton).performClick();
        assertEquals(R.drawable.ic_credit_card_number_error, icon(d, R.id.addCardNumberText));
        assertEquals(R.drawable.ic_credit_card_cvc, icon(d, R.id.addCardCVCText));
        assertTrue(dialog().isAdded());
    }

    @Test
    public void aVaultErrorShowsInTheDialog() {
        final View d = addCardDialog();
        // the app checks no upper bound of the year; the vault does
        fill(d, "4242424242424242", "12", String.valueOf(YearMonth.now().getYear() + 30));
        d.findViewById(R.id.addCardSaveButton).performClick();
        // The vault's message appears in the dialog's addCardErrorText.
        flow.host.until(new Callable<Boolean>() {
            public Boolean call() { return d.findViewById(R.id.addCardErrorText).getVisibility() == View.VISIBLE; }
        });
        assertEquals("La fecha de caducidad no es válida", ((TextView) d.findViewById(R.id.addCardErrorText)).getText().toString());
    }

    @Test
    public void deleteACard() throws Exception {
        final View v = flow.payment();
        ((ViewGroup) v.findViewById(R.id.orderPaymentCardContentCancelLayout)).getChildAt(0).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button of the latest AlertDialog confirms the deletion.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once the card layout is gone, the radio group is empty, the no-card text shows, the
        // server lists no cards and the confirm has closed.
        flow.host.until(new Callable<Boolean>() {
            public Boolean call() { return v.findViewById(R.id.orderPaymentCardLayout).getVisibility() == View.GONE; }
        });
        assertEquals(0, ((ViewGroup) v.findViewById(R.id.orderPaymentCardRadioGroup)).getChildCount());
        assertEquals(View.VISIBLE, v.findViewById(R.id.orderPaymentCardErrorText).getVisibility());
        assertEquals(0, cards());
        assertFalse(confirm.isShowing());
    }
}
