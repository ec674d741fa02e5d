/*
 * Hosts one payment form at a time in the pay_content child container. The two buttons replace it
 * with the card form or the Google Play form. onActivityResult passes results to whichever form is
 * currently shown.
 */
package com.welvinor.slauncher.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvinor.slauncher.R;

/**
 * Payment screen: the card form first, and Google Play purchases on request. The shown form gets
 * the activity results, which the home activity hands to this view.
 */
public class PaymentView extends Fragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup frame = (ViewGroup) inflater.inflate(R.layout.sgame_payment, container, false);
		frame.findViewById(R.id.btnPayCard).setOnClickListener(this);
		frame.findViewById(R.id.btnPayGoogle).setOnClickListener(this);
		// A form kept from an earlier showing comes back by itself.
		if (getChildFragmentManager().findFragmentById(R.id.pay_content) == null)
			show(new PayCardView());
		return frame;
	}

	void show(Fragment form) {
		// replace removes the current form, so only one form ever holds pay_content.
		getChildFragmentManager().beginTransaction().replace(R.id.pay_content, form).commit();
	}

	@Override
	public void onClick(View v) {
		// Any button other than btnPayGoogle, which here means btnPayCard, shows a fresh card
		// form.
		show(v.getId() == R.id.btnPayGoogle ? new GooglePayView() : new PayCardView());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// With no form shown, the result is dropped.
		Fragment form = getChildFragmentManager().findFragmentById(R.id.pay_content);
		if (form != null)
			form.onActivityResult(requestCode, resultCode, data);
	}
}
