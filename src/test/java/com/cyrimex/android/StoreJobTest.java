/*
 * Walks through a store and its products. The store home shows category grids, and each category's
 * more button opens either a subcategory page or a product list that loads page by page. A product
 * opens in a dialog with variant spinners. The static helpers are package-visible and take a Host,
 * so other tests in the package can call them. They find views by id under an activity's decor
 * view or a given view, wait with host.until for shown, resumed or visible states, and tap list
 * rows with an adapter-built view. The current page of the stores tab is read through
 * FragmentUtils.getCurrentFragment.
 */
package com.cyrimex.android;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.cyrimex.android.fragments.FragmentStoreHome;
import com.cyrimex.android.fragments.FragmentStoreProducts;
import com.cyrimex.android.model.DataModel;
import com.cyrimex.android.model.Product;
import com.cyrimex.android.ui.MaterialSpinner;
import com.cyrimex.android.utils.FragmentUtils;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/** Store home, a category's products page by page, product detail. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StoreJobTest {

    private Host host;

    @Before
    public void setUp() {
        // A fresh Host for each test.
        host = new Host();
    }

    /** Ana, signed in by her stored token, taps a home tile; her default address is the current one. */
    static MainShopActivity shop(Host host, int tile) {
        // The tap starts MainShopActivity, and host.until returns it once it is the activity
        // reached.
        host.launchApp("ana-token").findViewById(tile).performClick();
        return host.until(MainShopActivity.class);
    }

    /** Waits until a view under the root (an activity or a view) shows the text, and returns it. */
    static <T extends View> T shows(Host host, final Object root, final int id, final String text) {
        // Holds the first match so the anonymous Callable can report it back.
        final View[] found = new View[1];
        host.until(new Callable<Boolean>() {
            public Boolean call() {
                // An activity root is searched from its window's decor view, so the whole window
                // counts.
                List<View> all = views(root instanceof View ? (View) root
                        : ((FragmentActivity) root).getWindow().getDecorView(), id);
                for (View v : all) {
                    // The found[0] == null check keeps the first match even though the loop visits
                    // every view. A null text accepts any shown view with the id. Otherwise the
                    // view must be a TextView or the cast throws.
                    if (found[0] == null && v.isShown() && (text == null || text.equals(((TextView) v).getText().toString()))) {
                        found[0] = v;
                    }
                }
                return found[0] != null;
            }
        });
        // The cast is not checked here; a wrong type fails at the caller's assignment.
        @SuppressWarnings("unchecked") T v = (T) found[0];
        return v;
    }

    /** Every view with the id under the root, in order. */
    static List<View> views(View root, int id) {
        // Depth-first with the parent before its children, so the list follows layout order.
        // Visibility is not checked, so hidden views are included.
        List<View> out = new ArrayList<>();
        if (root.getId() == id) out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(views(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return out;
    }

    /** The texts of the views with the id under the root. */
    static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        // Every view with the id must be a TextView, or the cast throws.
        for (View v : views(root, id)) out.add(((TextView) v).getText().toString());
        return out;
    }

    /** Taps a row of a list or grid as the user does. */
    static void tap(AdapterView<?> list, int position) {
        // Builds a fresh row view from the adapter and passes position as both position and id, so
        // the item click listener runs as for a tap.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The top page of the stores tab once it is of the class and shown. */
    static <T extends Fragment> T top(Host host, final FragmentActivity a, final Class<T> cls) {
        host.until(new Callable<Boolean>() {
            public Boolean call() {
                // Both the class and the resumed state are required, so a page that is still being
                // replaced does not count.
                Fragment f = FragmentUtils.getCurrentFragment(a);
                return cls.isInstance(f) && f.isResumed();
            }
        });
        return cls.cast(FragmentUtils.getCurrentFragment(a));
    }

    /** Taps the first logo of the stores list (the first store of the first segment). */
    static FragmentStoreHome openStore(Host host, MainShopActivity shop) {
        // With a null text, the first shown stores grid is taken and its item 0 is tapped.
        tap((GridView) shows(host, shop, R.id.storeSegmentGridView, null), 0);
        return top(host, shop, FragmentStoreHome.class);
    }

    /** Taps the more button of the category with the title; returns the page it opens. */
    static <T extends Fragment> T more(Host host, final FragmentActivity a, final Fragment page, String category, Class<T> cls) {
        // The more button is looked up in the title's parent, so it belongs to that category.
        View title = shows(host, page.getView(), R.id.storeHomeCategoryTitle, category);
        ((View) title.getParent()).findViewById(R.id.storeHomeMoreButton).performClick();
        // Waits first for the current page to change. The new page may have the same class as the
        // old one, as when a store home opens another store home.
        host.until(new Callable<Boolean>() {
            public Boolean call() {
                return FragmentUtils.getCurrentFragment(a) != page;
            }
        });
        return top(host, a, cls);
    }

    @Test
    public void storeHome() {
        MainShopActivity shop = shop(host, R.id.homeEatLayout);
        FragmentStoreHome home = openStore(host, shop);
        shows(host, home.getView(), R.id.storeHomeScheduleText, "09:00 - 21:00");
        // The header colour is read as ARGB from the ColorDrawable background.
        assertEquals(0xFF2E7D32, ((ColorDrawable) home.getView().findViewById(R.id.storeHomeTopLayout).getBackground()).getColor());
        assertEquals(Arrays.asList("Frutas y verduras", "Bebidas"), texts(home.getView(), R.id.storeHomeCategoryTitle));
        List<View> grids = views(home.getView(), R.id.storeHomeCategoryGridView);
        // The first category grid must hold 4 products.
        assertEquals(4, ((GridView) grids.get(0)).getAdapter().getCount());
        Toolbar toolbar = (Toolbar) shop.findViewById(R.id.mainToolbar);
        assertEquals("Mercado Central", toolbar.getTitle().toString());

        // More on Bebidas opens another store home with its subcategories. The toolbar subtitle
        // shows the parent category, and the current store id stays 1.
        FragmentStoreHome page = more(host, shop, home, "Bebidas", FragmentStoreHome.class);
        shows(host, page.getView(), R.id.storeHomeCategoryTitle, "Aguas");
        assertEquals(Arrays.asList("Zumos", "Aguas"), texts(page.getView(), R.id.storeHomeCategoryTitle));
        assertEquals("Bebidas", toolbar.getSubtitle().toString());
        assertEquals(1, DataModel.currentStoreId);

        // Back returns to a store home, clears the subtitle to an empty string and leaves the
        // store id unchanged.
        shop.onBackPressed();
        top(host, shop, FragmentStoreHome.class);
        assertEquals(1, DataModel.currentStoreId);
        assertEquals("", toolbar.getSubtitle().toString());
    }

    @Test
    public void categoryProducts() {
        MainShopActivity shop = shop(host, R.id.homeEatLayout);
        FragmentStoreHome page = more(host, shop, openStore(host, shop), "Frutas y verduras", FragmentStoreHome.class);
        final GridViewWithHeaderAndFooter grid = (GridViewWithHeaderAndFooter) more(host, shop, page, "Frutas",
                FragmentStoreProducts.class).getView().findViewById(R.id.storeHomeProductsGridView);
        // Each poll scrolls the grid to its last item so further pages load. The wait ends when
        // the wrapped adapter, headers and footers excluded, holds 7 products.
        host.until(new Callable<Boolean>() {
            public Boolean call() {
                grid.setSelection(grid.getCount() - 1);
                return grid.getOriginalAdapter().getCount() == 7;
            }
        });
        // Index 6 is the last of the 7.
        assertEquals("Kiwi", ((Product) grid.getOriginalAdapter().getItem(6)).getName());
    }

    @Test
    public void productDetail() {
        MainShopActivity shop = shop(host, R.id.homeShopLayout);
        FragmentStoreHome home = openStore(host, shop);
        tap((GridView) shows(host, home.getView(), R.id.storeHomeCategoryGridView, null), 0);
        // The product opens in a DialogFragment tagged Product_View.
        View dialog = dialog(host, shop.getSupportFragmentManager());
        shows(host, dialog, R.id.productName, "Camiseta básica S Blanco");
        shows(host, dialog, R.id.productPrice, "9.95 €");
        shows(host, dialog, R.id.productPresentation, "Algodón");
        // Two selector spinners are expected: size first, colour second.
        List<View> spinners = views(dialog, R.id.productSelectorSpinner);
        assertEquals(2, spinners.size());
        MaterialSpinner size = (MaterialSpinner) spinners.get(0), colour = (MaterialSpinner) spinners.get(1);
        assertEquals("Talla", size.getFloatingLabelText().toString());

        // Size index 2 must change both the name and the price to that variant.
        size.setSelection(2);
        shows(host, dialog, R.id.productPrice, "10.95 €");
        shows(host, dialog, R.id.productName, "Camiseta básica L Blanco");

        // Colour index 1 with this size has no variant, and an AlertDialog says so.
        colour.setSelection(1);
        host.until(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        shows(host, ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message, "Esta combinación no está disponible");
        // The colour goes back to index 0, and the price stays at the L price.
        assertEquals(0, colour.getSelectedItemPosition());
        assertEquals("10.95 €", ((TextView) dialog.findViewById(R.id.productPrice)).getText().toString());
    }

    @Test
    public void productInfoShowsWeightAndVolumeInTheirUnits() {
        MainShopActivity shop = shop(host, R.id.homeEatLayout);
        FragmentStoreHome home = openStore(host, shop);
        // Waiting for one grid to show makes sure they are laid out before all grids are
        // collected.
        shows(host, home.getView(), R.id.storeHomeCategoryGridView, null);
        List<View> grids = views(home.getView(), R.id.storeHomeCategoryGridView);
        tap((GridView) grids.get(0), 0);
        View dialog = dialog(host, shop.getSupportFragmentManager());
        // Weight is expected with one decimal place and a g unit; the second grid's first item
        // shows a volume in l.
        shows(host, dialog, R.id.infoContent, "1000.0 g");
        // The first dialog is closed so the next dialog() wait cannot return it.
        dialog.findViewById(R.id.closeImage).performClick();
        tap((GridView) grids.get(1), 0);
        shows(host, dialog(host, shop.getSupportFragmentManager()), R.id.infoContent, "1.5 l");
    }

    @Test
    public void oneStoresListAfterTheScreenTurns() {
        MainShopActivity before = shop(host, R.id.homeEatLayout);
        shows(host, before, R.id.storeSegmentGridView, null);
        // host.recreate stands in for a screen turn and gives the new activity, which must show
        // the stores grid again.
        MainShopActivity shop = (MainShopActivity) host.recreate(before);
        shows(host, shop, R.id.storeSegmentGridView, null);
        // root_frame must have exactly one child, one stores list, not one for each activity
        // instance.
        assertEquals(1, ((ViewGroup) shop.findViewById(R.id.root_frame)).getChildCount());
    }

    /** The product dialog's view, once it is shown. */
    static View dialog(Host host, final FragmentManager fm) {
        // Waits until the fragment tagged Product_View is resumed and its dialog is showing. The
        // cast requires that whatever is under that tag is a DialogFragment.
        host.until(new Callable<Boolean>() {
            public Boolean call() {
                DialogFragment f = (DialogFragment) fm.findFragmentByTag("Product_View");
                return f != null && f.isResumed() && f.getDialog().isShowing();
            }
        });
        // Returns the fragment's content view, the root that shows and views search.
        return fm.findFragmentByTag("Product_View").getView();
    }

}
