/*
 * Declares the calls a tabbed host screen offers its fragments. They cover setting the toolbar,
 * moving between tabs and marking them completed, reloading cart, details and store content, and
 * showing error snackbars.
 */
package com.cyrimex.android;

import com.cyrimex.android.model.SnackErrorType;
import com.github.mrengineer13.snackbar.SnackBar;

/**
 * Interface to user methods from TabbarActivity and Fragments
 */
public interface TabBarListener {
    void setToolbar(String title, String subtitle, int navIcon);
    void updateCartIcon();
    void goToPreviousTab();
    void goToNextTab();
    void goToMapTab();
    void setAddressHasChanged(boolean addressHasChanged);
    void colorTabs(int position);
    void defaultOnBack();
    void loadMultiCart();
    void refreshOrderBallsValues();
    void getRoute();
    void refreshStoresContent();
    void reloadCartTab();
    void reloadDetailsTab();
    void setTabCompleted(int tabPos, boolean isCompleted);
    /**
     * The caller supplies the error type, the message, whether to clear the snackbar queue, and
     * the action listener.
     */
    void showSnackError(SnackErrorType type, String errorMsg, boolean clearQueue, SnackBar.OnMessageClickListener listener);
}
