/*
 * Shows how many characters an EditText may still take under a fixed limit, in a TextView beside
 * it. bind caps input with a LengthFilter, fills the hint once for the current text and refreshes
 * it after every edit; updateHint puts the remaining count into a resource format string and
 * renders it as HTML.
 */
package com.elmetia.ui;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.elmetia.res.AppResources;

public class InputLengthLimiter {

	private String limitHintFormat;

	public InputLengthLimiter(Context context) {
		limitHintFormat = context.getString(AppResources.StringIds.input_remaining_format);
	}

	public void bind(final EditText editText, final TextView textView, final int limit) {
		updateHint(textView, editText.getText().toString(), limit);

		InputFilter[] filters = new InputFilter[1];
		filters[0] = new InputFilter.LengthFilter(limit);
		editText.setFilters(filters);

		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				updateHint(textView, editable.toString(), limit);
			}
		});
	}

	private void updateHint(TextView textView, String content, int limit) {
		int contentLen = content.length();
		// With limit 140 and 100 characters this is 40; it drops below zero only when the text is
		// longer than the limit, e.g. 13 characters against 10 shows a red 3.
		int differ = limit - contentLen;
		String text = null;
		if (differ < 0) {
			// show the overflow in red
			String diffhtml = "<font color=\"#ff0000\">" + (-differ) + "</font>";
			text = String.format(limitHintFormat, diffhtml);
		} else {
			text = String.format(limitHintFormat, differ);
		}
		textView.setText(Html.fromHtml(text));
	}
}
