/*
 * Drives the app's courier screen end to end under Robolectric. It taps real views, then checks
 * both what they show and the static DataModel fields the screen writes. The screen is a pager
 * whose pages 0 to 3 hold the addresses map, the description with its vehicle, the details and the
 * payment. The helpers build on each other: start opens the screen from home, addresses goes on
 * past page 0 and what goes on past page 1, so each test begins at the step it checks. Every wait
 * on asynchronous work is a condition handed to host.
 */
package com.cyrimex.android;

import android.app.Application;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrimex.android.fragments.FragmentAirDetails;
import com.cyrimex.android.fragments.FragmentAirMap;
import com.cyrimex.android.model.DataModel;
import com.cyrimex.android.model.DeliverySlot;
import com.cyrimex.android.model.VehicleType;
import com.cyrimex.android.utils.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static com.cyrimex.android.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The courier flow and its payment, from the home screen's Air tile. */
@RunWith(RobolectricTestRunner.class)
public class AirJobTest {

    private final Host host = new Host();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start and replaced by restored, so the helpers look views up through it afresh on
     * each call rather than keeping views of an older activity.
     */
    private MainAirActivity air;

    @Test
    public void airStepBar() {
        // Signed out, choosing the third tab before any step is done must leave the pager on page
        // 0 and show the missing-step message.
        View map = start(null);
        tab(2);
        assertEquals(0, ((ViewPager) air.findViewById(R.id.airViewpager)).getCurrentItem());
        untilSnack(R.string.snackbar_error_missing_step);
        // Both boxes are filled by searching, and then the map step is continued.
        pick(R.id.locationAddressFromLayout, "Serrano", "Calle de Serrano, 52");
        pick(R.id.locationAddressToLayout, "Alcala", "Calle de Alcalá, 45");
        map.findViewById(R.id.locationBottomText).performClick();
        host.untilPage(pager(), 1);
        ((EditText) page(1).findViewById(R.id.whatText)).setText("Unas llaves");
        // With the first two steps filled, the same tab now leads the anonymous user to the login
        // screen.
        tab(2);
        LoginActivity login = host.until(LoginActivity.class);
        ((EditText) login.findViewById(R.id.loginEmailText)).setText("ana@example.com");
        ((EditText) login.findViewById(R.id.loginPwdText)).setText("secreto1");
        login.findViewById(R.id.loginButton).performClick();
        // After login the flow comes back to this screen on page 2, the step whose tab was chosen.
        host.until(MainAirActivity.class);
        host.untilPage(pager(), 2);
        // Waits until DataModel.currentSlotId leaves 0, which marks that the details step has
        // chosen a slot.
        untilSlot();
        // The name shows that the login filled DataModel.currentUser.
        assertEquals("Ana García", DataModel.currentUser.getName());
    }

    @Test
    public void pickupAndDelivery() {
        // With a stored token, the delivery box starts out filled with the user's default address.
        View map = start("ana-token");
        assertEquals("Gran Vía, 28", text(map, R.id.locationAddressToText));
        pick(R.id.locationAddressFromLayout, "Serrano", "Calle de Serrano, 52");
        // Row 2 of the saved list replaces that default as the delivery address.
        pickSaved(R.id.locationAddressToLayout, 2, "Calle de Alcalá, 45");
        assertEquals("Calle de Serrano, 52", text(map, R.id.locationAddressFromText));
        assertEquals("Calle de Alcalá, 45", text(map, R.id.locationAddressToText));
        // The route line arrives later than the picks, hence the wait on the map's polylines; the
        // two markers are then checked at once.
        final GoogleMap g = ((SupportMapFragment) fragment(0).getChildFragmentManager().findFragmentById(R.id.fromToMap)).getMap();
        host.until(new Callable<Boolean>() {
            public Boolean call() { return g.polylines.size() == 1; }
        });
        assertEquals(2, g.markers.size());
        ((EditText) map.findViewById(R.id.locationAddressFromFloorText)).setText("2º A");
        // Continuing stores the addresses: currentAddress carries id 3, the typed floor lands on
        // currentAddressFrom, and the pickup gets a non-zero id.
        map.findViewById(R.id.locationBottomText).performClick();
        host.untilPage(pager(), 1);
        assertEquals(3, DataModel.currentAddress.getId());
        assertEquals("2º A", DataModel.currentAddressFrom.getDoorDetails());
        assertNotEquals(0, DataModel.currentAddressFrom.getId());
    }

    @Test
    public void pickupAndDeliveryRefuseAMissingUndeliverableOrFarAddress() {
        View map = start("ana-token");
        map.findViewById(R.id.locationBottomText).performClick();
        // Continuing with no pickup is refused with the no-address message, and the pickup title
        // turns error red.
        untilSnack(R.string.snackbar_error_no_address);
        assertTrue(marked(map, R.id.locationAddressFromTitle));
        map.findViewById(R.id.locationAddressFromLayout).performClick();
        Fragment picker = picker();
        View touch = picker.getChildFragmentManager().findFragmentById(R.id.deliveryMap).getView();
        // The camera move sits between a touch down and a touch up on the picker map's view, as a
        // finger drag would, and only then is the street under it awaited.
        touch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ((SupportMapFragment) picker.getChildFragmentManager().findFragmentById(R.id.deliveryMap)).getMap()
                .moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(39.8583, -4.0226), 15));
        touch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        host.untilText(picker.getView(), R.id.locationAddressText, "Plaza de Zocodover, 1");
        picker.getView().findViewById(R.id.locationBottomText).performClick();
        host.untilText(map, R.id.locationAddressFromText, "Plaza de Zocodover, 1");
        map.findViewById(R.id.locationBottomText).performClick();
        // The dragged-to point is refused with the not-deliverable message.
        untilSnack(R.string.snackbar_error_no_address_deliverable);
        // Saved row 1 gets past that check but is refused against the delivery address with the
        // province-mismatch message.
        pickSaved(R.id.locationAddressFromLayout, 1, "Passeig de Gràcia, 43");
        map.findViewById(R.id.locationBottomText).performClick();
        untilSnack(R.string.snackbar_error_no_province_match);
        // None of the three refusals moved the pager off page 0.
        assertEquals(0, ((ViewPager) air.findViewById(R.id.airViewpager)).getCurrentItem());
    }

    @Test
    public void whatAndVehicle() {
        View what = addresses();
        what.findViewById(R.id.locationBottomText).performClick();
        // Continuing with no description shows the no-what message and marks its title, while the
        // vehicle is still the default MOTO.
        untilSnack(R.string.snackbar_error_no_what);
        assertTrue(marked(what, R.id.whatTitle));
        assertEquals(VehicleType.MOTO, DataModel.currentWhatVehicle);
        ((EditText) what.findViewById(R.id.whatText)).setText("Una maleta");
        // The first vehicle option switches the choice to BIKE, which is checked once page 2 is
        // reached.
        what.findViewById(R.id.whatVehicleText1).performClick();
        what.findViewById(R.id.locationBottomText).performClick();
        host.untilPage(pager(), 2);
        assertEquals(VehicleType.BIKE, DataModel.currentWhatVehicle);
        assertEquals("Una maleta", DataModel.currentWhatDescription);
    }

    @Test
    public void airDetails() {
        View details = what(R.id.whatVehicleText3);
        untilSlot();
        // 7.40 is the service total the test expects for this route with vehicle option 3,
        // compared as a float within 0.01.
        assertEquals(7.40f, DataModel.currentMultiCartCheckout.getServiceTotal(), 0.01f);
        // The phone box is prefilled from the signed-in user.
        assertEquals("600123456", text(details, R.id.detailsPhoneText));
        // The first chosen slot is kept so the later pick can be shown to change it.
        int first = DataModel.currentSlotId;
        details.findViewById(R.id.detailsWhenLayout).performClick();
        final ListView[] list = new ListView[1];
        // The slot list lives in a child fragment tagged DeliverySlot_View that appears later. The
        // one-element array hands the ListView out of the anonymous Callable. More than two rows
        // are required, so that picking the last row is a real change to check.
        host.until(new Callable<Boolean>() {
            public Boolean call() {
                Fragment d = fragment(2).getChildFragmentManager().findFragmentByTag("DeliverySlot_View");
                list[0] = d == null || d.getView() == null ? null : (ListView) d.getView().findViewById(R.id.deliverySlotListView);
                return list[0] != null && list[0].getAdapter().getCount() > 2;
            }
        });
        ListView slots = list[0];
        int last = slots.getAdapter().getCount() - 1;
        // performItemClick with a freshly built row view, and with the last index as both position
        // and id, acts as a tap on the last row.
        slots.performItemClick(slots.getAdapter().getView(last, null, slots), last, last);
        assertNotEquals(first, DataModel.currentSlotId);
        // The when box must show the same text that Utils.formatDeliverySlotString builds for that
        // slot with both flags true.
        assertEquals(Utils.formatDeliverySlotString(air, (DeliverySlot) slots.getAdapter().getItem(last), true, true),
                text(details, R.id.detailsWhenText));
        ((EditText) details.findViewById(R.id.detailsPhoneText)).setText("611222333");
        ((EditText) details.findViewById(R.id.detailsCommentsText)).setText("Portal azul");
        ((EditText) details.findViewById(R.id.detailsTipText)).setText("2,5");
        // Continuing saves the edited phone to the user and the comment to the checkout. The pay
        // button then shows 9.90: the 7.40 service total plus the tip, typed as 2,5 with a comma,
        // so 7.40 + 2.50 = 9.90.
        details.findViewById(R.id.locationBottomText).performClick();
        host.untilPage(pager(), 3);
        assertEquals("611222333", DataModel.currentUser.getPhone());
        assertEquals("Portal azul", DataModel.currentMultiCartCheckout.getComment());
        assertEquals(app.getString(R.string.order_payment_pay) + "9.90 €", text(page(3), R.id.locationBottomText));
    }

    @Test
    public void airDetailsRefuseAMissingPhoneOrSlot() {
        View what = addresses();
        ((EditText) what.findViewById(R.id.whatText)).setText("Una maleta");
        // backend.Backend.stop is called before page 2 loads. The test then expects no slot to be
        // chosen, so the when title is marked along with the emptied phone title.
        backend.Backend.stop();
        what.findViewById(R.id.locationBottomText).performClick();
        host.untilPage(pager(), 2);
        View details = page(2);
        ((EditText) details.findViewById(R.id.detailsPhoneText)).setText("");
        details.findViewById(R.id.locationBottomText).performClick();
        assertTrue(marked(details, R.id.detailsPhoneTitle));
        assertTrue(marked(details, R.id.detailsWhenTitle));
        // Both refusals keep the pager on page 2.
        assertEquals(2, ((ViewPager) air.findViewById(R.id.airViewpager)).getCurrentItem());
    }

    /** The process restarts on the details step; only the stored user is left. */
    @Test
    public void airDetailsAfterARestart() {
        what(R.id.whatVehicleText2);
        // With currentUser null, the phone can only come from what the app stored, so the
        // prefilled number shows that the restore reads it.
        DataModel.currentUser = null;
        FragmentAirDetails details = (FragmentAirDetails) restored(FragmentAirDetails.class);
        assertEquals("600123456", text(details.getView(), R.id.detailsPhoneText));
    }

    @Test
    public void airPayment() {
        what(R.id.whatVehicleText2);
        untilSlot();
        page(2).findViewById(R.id.locationBottomText).performClick();
        host.untilPage(pager(), 3);
        page(3).findViewById(R.id.locationBottomText).performClick();
        // Paying opens the final activity with a code made of A- and digits, and finishes this
        // screen.
        OrderFinalActivity done = host.until(OrderFinalActivity.class);
        assertTrue(text(done.getWindow().getDecorView(), R.id.orderPaymentCodeText).matches("A-\\d+"));
        assertTrue(air.isFinishing() || air.isDestroyed());
        // The flow's DataModel fields go back to null or 0, so a new order starts empty.
        assertNull(DataModel.currentAddressFrom);
        assertNull(DataModel.currentWhatVehicle);
        assertEquals(0, DataModel.currentSlotId);
    }

    /** The shop's map is no picker, even after the air flow used one. */
    @Test
    public void shopMapAfterAnAirPick() {
        start("ana-token");
        pickSaved(R.id.locationAddressFromLayout, 2, "Calle de Alcalá, 45");
        // Back leaves the courier screen for home, where the shop tile is tapped.
        air.onBackPressed();
        host.until(HomeActivity.class).findViewById(R.id.homeShopLayout).performClick();
        MainShopActivity shop = host.until(MainShopActivity.class);
        View map = ((FragmentPagerAdapter) ((ViewPager) shop.findViewById(R.id.shopViewpager)).getAdapter()).getItem(0).getView();
        // The shop's page 0 must show its own bottom_text_1 caption, and not the picker's.
        host.untilText(map, R.id.locationBottomText, app.getString(R.string.bottom_text_1));
    }

    /** The phone turns while a box's picker is open: it still holds one map, and the flow goes on. */
    @Test
    public void pickerAfterARotation() {
        start("ana-token");
        pickSaved(R.id.locationAddressFromLayout, 2, "Calle de Alcalá, 45");
        // Opens the delivery picker, whose readiness picker() awaits, before the activity is
        // recreated.
        page(0).findViewById(R.id.locationAddressToLayout).performClick();
        picker();
        Fragment map = restored(FragmentAirMap.class);
        Fragment dialog = map.getChildFragmentManager().findFragmentByTag("Location_Dialog");
        // Exactly one child fragment in the restored Location_Dialog; closing it must still let
        // the map step go on to page 1.
        assertEquals(1, dialog.getChildFragmentManager().getFragments().size());
        dialog.getView().findViewById(R.id.closeImage).performClick();
        map.getView().findViewById(R.id.locationBottomText).performClick();
        host.untilPage(pager(), 1);
    }

    // ---- the user's part

    /** Starts the app signed in by a stored token (or anonymous) and chooses Air; returns the map page. */
    private View start(String token) {
        // The result of launchApp is used as the home screen, and its Air tile is tapped.
        host.launchApp(token).findViewById(R.id.homeAirLayout).performClick();
        // Every helper reads air, so it must be set before page(0) is called.
        air = host.until(MainAirActivity.class);
        return page(0);
    }

    /** Ana picks her saved Calle de Alcalá as pickup (delivery is her default Gran Vía) and goes on. */
    private View addresses() {
        View map = start("ana-token");
        pickSaved(R.id.locationAddressFromLayout, 2, "Calle de Alcalá, 45");
        map.findViewById(R.id.locationBottomText).performClick();
        host.untilPage(pager(), 1);
        return page(1);
    }

    /** After the addresses, a suitcase with the given vehicle; returns the details page. */
    private View what(int vehicle) {
        View what = addresses();
        ((EditText) what.findViewById(R.id.whatText)).setText("Una maleta");
        // vehicle is a view id, such as whatVehicleText2, of the option to tap.
        what.findViewById(vehicle).performClick();
        what.findViewById(R.id.locationBottomText).performClick();
        host.untilPage(pager(), 2);
        return page(2);
    }

    /** Opens a box's picker, searches and takes the first row, and confirms it. */
    private void pick(int box, String search, String street) {
        page(0).findViewById(box).performClick();
        View picker = picker().getView();
        // Tapping the address row brings up the search box; its first result row is taken once
        // host.untilRows has been asked for one.
        picker.findViewById(R.id.locationAddressLayout).performClick();
        host.untilVisible(picker, R.id.autocompleteText);
        ((EditText) picker.findViewById(R.id.autocompleteText)).setText(search);
        host.untilRows(picker, R.id.autocompleteContainerLayout, 1).getChildAt(0).performClick();
        confirm(picker, street);
    }

    private void pickSaved(int box, int row, String street) {
        page(0).findViewById(box).performClick();
        View picker = picker().getView();
        picker.findViewById(R.id.locationRoutesImage).performClick();
        // row indexes the saved-address list, after host.untilRows has been asked for three rows.
        host.untilRows(picker, R.id.addressContainerLayout, 3).getChildAt(row).performClick();
        confirm(picker, street);
    }

    private void confirm(View picker, String street) {
        // Confirms only once the picker shows the expected street. It then waits for
        // Location_Dialog to leave page 0's child fragments, so the next step sees the updated
        // box.
        host.untilText(picker, R.id.locationAddressText, street);
        picker.findViewById(R.id.locationBottomText).performClick();
        host.until(new Callable<Boolean>() {
            public Boolean call() { return fragment(0).getChildFragmentManager().findFragmentByTag("Location_Dialog") == null; }
        });
    }

    /**
     * Selecting a tab on the strip acts as the user's tap on it.
     */
    private void tab(int position) {
        ((TabLayout) air.findViewById(R.id.airTabs)).getTabAt(position).select();
    }

    /** Recreates the activity, as a rotation or a restart of the process does; returns its restored fragment of the class. */
    private Fragment restored(final Class<? extends Fragment> cls) {
        // Returns the first fragment of that class in the new activity's manager, or null if there
        // is none.
        air = (MainAirActivity) host.recreate(air);
        for (Fragment f : air.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return f;
        }
        return null;
    }

    // ---- looking

    private ViewPager pager() {
        return (ViewPager) air.findViewById(R.id.airViewpager);
    }

    private Fragment fragment(int tab) {
        return ((FragmentPagerAdapter) pager().getAdapter()).getItem(tab);
    }

    private View page(int tab) {
        return fragment(tab).getView();
    }

    /** The map picker that a box opened. */
    private Fragment picker() {
        // The picker is nested: a Location_Dialog fragment under page 0 holds it in
        // location_container. The wait ends only when that inner fragment has a view.
        final Fragment[] picker = new Fragment[1];
        host.until(new Callable<Boolean>() {
            public Boolean call() {
                Fragment d = fragment(0).getChildFragmentManager().findFragmentByTag("Location_Dialog");
                picker[0] = d == null ? null : d.getChildFragmentManager().findFragmentById(R.id.location_container);
                return picker[0] != null && picker[0].getView() != null;
            }
        });
        return picker[0];
    }

    private boolean marked(View root, int title) {
        // A title counts as marked only when its text color equals form_error_red exactly.
        return ((TextView) root.findViewById(title)).getCurrentTextColor() == app.getResources().getColor(R.color.form_error_red);
    }

    /** Waits for the message and then for it to go, as a user reads it before going on. */
    private void untilSnack(int message) {
        host.untilText(air.getWindow().getDecorView(), R.id.snackMessage, app.getString(message));
        // Waiting for the snack to leave the activity keeps a later check from matching this
        // message instead of the next one.
        host.until(new Callable<Boolean>() {
            public Boolean call() { return air.findViewById(R.id.snackMessage) == null; }
        });
    }


    private void untilSlot() {
        host.until(new Callable<Boolean>() {
            // 0 stands for no slot chosen; airPayment checks that the flow resets it to 0.
            public Boolean call() { return DataModel.currentSlotId != 0; }
        });
    }
}
