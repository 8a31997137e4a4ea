/*
 * Static helpers for screens: they show snack bars and error dialogs, mark form fields as errors,
 * scroll to a view, convert dp to pixels, and format distances, prices and delivery slots. They
 * also turn a map zoom level into a search radius. The class holds no state; each method uses only
 * its arguments and the given context's resources.
 */
package com.cyrimex.android.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrimex.android.R;
import com.cyrimex.android.model.DeliverySlot;
import com.cyrimex.android.model.SnackErrorType;
import com.cyrimex.android.ui.DialogFactory;
import com.github.mrengineer13.snackbar.SnackBar;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressLint("SimpleDateFormat")
public class Utils {

    /**
     * Open a SnackBar on any view
     */
    public static void showSnackError(Activity act, SnackErrorType errorType, String msgServer, boolean clearQueue, SnackBar.OnMessageClickListener onClickListener) {

        // FROM_SERVER shows the server text as given; every other type shows the string resource
        // returned by getRes.
        String message = (errorType == SnackErrorType.FROM_SERVER) ? msgServer : act.getResources().getString(errorType.getRes());

        // Duration in milliseconds.
        SnackBar.Builder snackBarBuilder = new SnackBar.Builder(act)
            .withMessage(message)
            .withStyle(SnackBar.Style.DEFAULT)
            .withBackgroundColorId(R.color.sb_gray_bg)
            .withDuration((short) 2000);

        if(clearQueue) snackBarBuilder.withClearQueued(true);
        if(onClickListener != null) snackBarBuilder.withOnClickListener(onClickListener);

        snackBarBuilder
            .show();

    }

    /**
     * Change visual aspect to a view showing an error
     */
    @SuppressLint("NewApi")
    public static void setBoxError(Context ctx, TextView view, boolean setError, boolean isTitle, int drawableResId) {

        // The text color and the parent's background are changed only for titles.
        if(isTitle) {
            // setError picks red text and the error box, and false restores gray text and the
            // normal box; the parent is cast to View, so it must be one.
            view.setTextColor(setError ? ctx.getResources().getColor(R.color.form_error_red) : ctx.getResources().getColor(R.color.form_text_gray));
            ((View) view.getParent()).setBackgroundResource(setError ? R.drawable.box_error_bg : R.drawable.box_data_bg);
        }

        // A zero or negative id leaves the view's compound drawables as they are.
        if(drawableResId > 0) {

            // From API 17, the drawable goes on the start side, which follows layout direction;
            // older versions place it on the left.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

                view.setCompoundDrawablesRelativeWithIntrinsicBounds(drawableResId, 0, 0, 0);

            } else {

                view.setCompoundDrawablesWithIntrinsicBounds(drawableResId, 0, 0, 0);

            }
        }


    }


    /**
     * Scroll to a certain view
     */
    public static void focusOnView(final ScrollView scroll, final View view) {
        // Posting waits until the current main-thread work finishes, so the scroll uses positions
        // measured by then; new Handler() needs a thread with a looper, normally the UI thread.
        new Handler().post(new Runnable() {
            public void run() {
                // Scrolls to the top of the view's parent within its own parent, not to the view
                // itself.
                scroll.scrollTo(0, ((View) view.getParent()).getTop());
            }
        });
    }


    /**
     * Converts DP to px (given by density on current device)
     */
    public static int dpToPx(Context ctx, float dp) {
        DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
        // At density 2.0, 16 dp gives 32 px; at 1.5, 10.3 dp gives 15.45, which rounds to 15.
        return Math.round(px);
    }


    /**
     * Formats a float giving distance/meters to 'xxx m', 'x.x km', 'xx km' format.
     */
    public static String formatDist(Context ctx, float meters) {

        // Truncated, not rounded.
        return meters < 1000 ? String.valueOf((int) meters) + ctx.getResources().getString(R.string.meters) :
               meters < 10000 ? formatDec(meters/1000, 1) + ctx.getResources().getString(R.string.kilometers) :
               String.valueOf((int) (meters/1000)) + ctx.getResources().getString(R.string.kilometers);
    }

    /**
     * Formats a decimal number 'dec' digits after the decimal point
     */
    private static String formatDec(float val, int dec) {
        // Truncated, not rounded.
        int factor = (int)Math.pow(10, dec);

        // For 2.57 with dec 1, front is 2 and back is (int)25.7 % 10 = 5, giving "2.5"; back takes
        // the absolute value, so only front carries a minus sign.
        int front = (int)(val);
        int back = (int)Math.abs(val * (factor)) % factor;

        return String.valueOf(front) + "." + back;
    }

    /**
     * Formats a number to the ##.## € format
     */
    public static String formatCurrency(float number) {
        // UK symbols force '.' as the decimal separator whatever the device locale.
        DecimalFormat twoDec = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.UK));
        // Rounds half-even to two decimals, the DecimalFormat default; 3.5 becomes "3.50 €".
        return twoDec.format(number) + " \u20ac";
    }

    /**
     * Get current App versionName at Manifest
     */
    public static String getCurrentAppVersion(Context ctx) {
        PackageManager packageManager = ctx.getPackageManager();

        String versionName;
        String result = "";

        if (packageManager != null) {
            // After the reset, a failed lookup returns null, while a missing PackageManager
            // returns "".
            result = null;
            try {

                PackageInfo pInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
                versionName = pInfo.versionName;
                result = versionName;

            } catch (PackageManager.NameNotFoundException e) { /* Nothing to do */ }
        }
        return result;

    }


    public static AlertDialog showErrorDialog(Context ctx, AlertDialog dialog, int resId) {
        // Passing back the dialog this method returned last time closes it before the new one
        // appears.
        if(dialog != null && dialog.isShowing()) dialog.cancel();

        AlertDialog errorDialog = null;

        try {
            errorDialog = DialogFactory.createErrorDialog(ctx, resId);
            errorDialog.show();
        }
        catch (Exception e) {
            // null signals that creating or showing the dialog threw, for example when the context
            // can no longer show windows.
            errorDialog = null;
        }

        return errorDialog;
    }

    public static AlertDialog showErrorDialog(Context ctx, AlertDialog dialog, String msgText) {
        // Same flow as the resource version, with literal message text.
        if(dialog != null && dialog.isShowing()) dialog.cancel();

        AlertDialog errorDialog = null;

        try {
            errorDialog = DialogFactory.createErrorDialog(ctx, msgText);
            errorDialog.show();
        }
        catch (Exception e) {
            errorDialog = null;
        }

        return errorDialog;
    }

    /**
     * Formats a delivery slot to a String ready to show in some Views
     */
    public static String formatDeliverySlotString(Context ctx, DeliverySlot ds, boolean isSummary, boolean isAir) {

        // A null slot returns just this no-slots message.
        String deliveryString = ctx.getResources().getString(R.string.cart_next_delivery_no_slots);

        if(ds != null) {

            Calendar todayCal = Calendar.getInstance();
            Date startDate = ds.getStartTime();
            Calendar startCal = Calendar.getInstance();
            startCal.setTime(startDate);

            // The isAir layout drops the prefix text and puts the times on a new line.
            if(isAir) {
                deliveryString = "";
            }
            else {
                deliveryString = isSummary ? ctx.getResources().getString(R.string.cart_next_delivery_summary) : ctx.getResources().getString(R.string.cart_next_delivery);
            }

            if(todayCal.get(Calendar.DAY_OF_MONTH) == startCal.get(Calendar.DAY_OF_MONTH)) {
                deliveryString += ctx.getResources().getString(R.string.cart_next_delivery_today);
            }
            else {
                // add rolls across the month end, so on the 31st the tomorrow check compares
                // against 1.
                todayCal.add(Calendar.DAY_OF_MONTH, 1);

                if(todayCal.get(Calendar.DAY_OF_MONTH) == startCal.get(Calendar.DAY_OF_MONTH)) {
                    deliveryString += ctx.getResources().getString(R.string.cart_next_delivery_tomorrow);
                }
                else {
                    // Neither today nor tomorrow: the date shows as day/month, such as "07/03".
                    deliveryString += new SimpleDateFormat("dd/MM").format(startDate);
                }

            }

            deliveryString += (isAir) ? System.getProperty("line.separator") : " ";

            // The resource string receives the start and end times in 24-hour form, such as
            // "09:00" and "11:00".
            deliveryString += ctx.getResources().getString(R.string.cart_next_delivery_from_to,
                    new SimpleDateFormat("HH:mm").format(startDate),
                    new SimpleDateFormat("HH:mm").format(ds.getEndTime()));


        }

        return deliveryString;
    }


    /**
     * Zoom 10 gives 500 + (int)(1000 * 40000 / 1024) = 500 + 39062 = 39562; zoom 15 gives 500 +
     * 1220 = 1720.
     */
    public static int zoomToRadius(float zoom) {
        // Radius halves with each zoom level, floor 500.
        return 500 + ((int) (1000 * (40000 / Math.pow(2, zoom))));
    }



}
