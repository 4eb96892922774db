/*
 * Fills the price field from its arguments, and on each button press reads four numbers, derives
 * the loan and the monthly annuity payment, and writes both rounded to whole 元.
 */
package com.fenvivo.androidpad;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Mortgage calculator for a house's price, in 萬. The loan is the price's loan share; the monthly
 * payment is P·r / (1 − (1 + r)^−n), r the monthly rate and n the months, or P / n at rate 0.
 */
public class Mortgage extends Fragment {
	View mViewContainer;
	CallBackInterface mInterface;

	public interface CallBackInterface {
		public void UpdatePageFocus(int layout_id);
	}

	/**
	 * The price goes without its unit, so "1288萬" comes as "1288".
	 */
	public Mortgage newInstance(String price) {
		// Only instances made here carry the price argument that onCreateView reads, so create the
		// fragment through this method.
		Mortgage f = new Mortgage();
		Bundle args = new Bundle();
		args.putString("price", price);
		f.setArguments(args);
		return f;
	}

	/**
	 * A host without the interface fails at attach time with a message naming the interface,
	 * rather than later at first use.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mInterface = (CallBackInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement Mortgage.CallBackInterface");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mViewContainer = inflater.inflate(R.layout.mortgage, container, false);
		((EditText) mViewContainer.findViewById(R.id.et_mortgage_price)).setText(getArguments().getString("price"));

		Button btn_calculate = (Button) mViewContainer.findViewById(R.id.btn_mortgage_calculate);
		btn_calculate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				calculate();
			}
		});
		return mViewContainer;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host's Back goes from this page to the house.
		mInterface.UpdatePageFocus(R.layout.mortgage);
	}

	/**
	 * Shows the loan and the monthly payment in 元, rounded; a field without a number, or a term
	 * that gives no months, gives a message instead.
	 */
	private void calculate() {
		TextView tv_loan = (TextView) mViewContainer.findViewById(R.id.tv_mortgage_loan);
		TextView tv_monthly = (TextView) mViewContainer.findViewById(R.id.tv_mortgage_monthly);
		double price, percent, rate, years;
		try {
			// Any empty or non-numeric field ends in the catch, which blanks both results before
			// the message.
			price = Double.parseDouble(((EditText) mViewContainer.findViewById(R.id.et_mortgage_price)).getText().toString());
			percent = Double.parseDouble(((EditText) mViewContainer.findViewById(R.id.et_mortgage_percent)).getText().toString());
			rate = Double.parseDouble(((EditText) mViewContainer.findViewById(R.id.et_mortgage_rate)).getText().toString());
			years = Double.parseDouble(((EditText) mViewContainer.findViewById(R.id.et_mortgage_years)).getText().toString());
			// Zero or negative years is sent down the same path, since n = 0 would divide by zero
			// in either branch of the payment.
			if (years <= 0) throw new NumberFormatException();
		} catch (NumberFormatException e) {
			tv_loan.setText("");
			tv_monthly.setText("");
			Toast.makeText(getActivity(), R.string.msg_mortgage_not_number, Toast.LENGTH_SHORT).show();
			return;
		}
		// The price is in 萬, ten thousand 元, and percent is the share borrowed: 1000 at 80 gives
		// 8,000,000.
		double loan = price * 10000 * percent / 100;
		double r = rate / 100 / 12;
		double n = years * 12;
		// At r = 0 the general formula is 0/0, hence the plain split. With 8,000,000, 2.4 % and 20
		// years, r = 0.002 and n = 240, so the payment is about 42,004; at 0 % it is 33,333.
		double monthly = (r == 0) ? loan / n : loan * r / (1 - Math.pow(1 + r, -n));
		tv_loan.setText(getString(R.string.lbl_mortgage_loan, Math.round(loan)));
		tv_monthly.setText(getString(R.string.lbl_mortgage_monthly, Math.round(monthly)));
	}
}
