/*
 * Shows the outcome of a payment from the intent extras. On success it shows a layout with the
 * returned code. On failure it shows a layout with an optional error text and a button that closes
 * the screen. Either way the toolbar configured afterwards gets a back arrow that also just
 * finishes.
 */
package com.cyrimex.android;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class OrderFinalActivity extends AppCompatActivity {

	private boolean mIsOrderOk = false;
	private String mCode;
	private String mErrorMsg;
	private Toolbar mToolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle b = getIntent().getExtras();
		if (b != null) {
			// Missing keys fall back to false and null, so an intent without "isOrderOk" shows the
			// failure layout.
			mIsOrderOk  = b.getBoolean("isOrderOk", false);
			mCode  = b.getString("code");
			mErrorMsg  = b.getString("errorMsg");

		} else {
			finish();
		}


		String title;
		if (mIsOrderOk) {
			setContentView(R.layout.fragment_order_payment_ok);

			title = getString(R.string.toolbar_title_order_ok);

			TextView tv = (TextView) findViewById(R.id.orderPaymentCodeText);
			tv.setText(mCode);
		} else {
			setContentView(R.layout.fragment_order_payment_ko);

			title = getString(R.string.toolbar_title_order_ko);

			// With no error message the layout keeps its own text.
			if (mErrorMsg != null) {
				TextView tv = (TextView) findViewById(R.id.orderPaymentErrorText);
				tv.setText(mErrorMsg);
			}


			Button btnPayCard = (Button) findViewById(R.id.orderPaymentCheckCardButton);
			btnPayCard.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}


		// Runs after either setContentView, so both layouts need a view with this id.
		mToolbar = (Toolbar) findViewById(R.id.mainToolbar);
		mToolbar.setTitleTextAppearance(this, R.style.AppCompatTitle);
		mToolbar.setTitleTextColor(getResources().getColor(R.color.textColorPrimary));
		mToolbar.setTitle(title);
		mToolbar.setNavigationIcon(R.drawable.ic_actionbar_back);
		setSupportActionBar(mToolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rtn;

		if (item.getItemId() == android.R.id.home) {
			finish();
			rtn = true;

		} else {
			rtn = super.onOptionsItemSelected(item);
		}

		return rtn;
	}


}
