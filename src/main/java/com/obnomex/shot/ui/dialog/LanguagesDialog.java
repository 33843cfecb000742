/*
 * Lists the given languages as one inflated button each, striped grey and white. A tap reports the
 * chosen language to an optional OnChangeLanguageListener, then dismisses. Each button carries its
 * Language as its tag, and onClick reads it back, so the dialog keeps no list of its own.
 */
package com.obnomex.shot.ui.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obnomex.shot.R;
import com.obnomex.shot.model.Language;

public class LanguagesDialog extends RiddlePicDialog implements View.OnClickListener {

	private OnChangeLanguageListener onChangeLanguageListener;
	
	public LanguagesDialog(Context context, Language[] langs) {
		super(context, R.layout.dialog_languages);
		LinearLayout layout = (LinearLayout) findViewById(R.id.langsContainer);
		LayoutInflater inflater = getLayoutInflater();
		// i is incremented before use, so the first language gets id 1 and grey, the second id 2
		// and white, and so on.
		int i = 0;
		int grayColor = context.getResources().getColor(R.color.itemListGrey);
		for (Language lang : langs) {
			Button buttonLang = (Button) inflater.inflate(R.layout.language_item, null);
			buttonLang.setText(lang.getDescription());
			++i;
			// Odd ids are the even positions in the list
			if (i % 2 != 0) {
				buttonLang.setBackgroundColor(grayColor);
			} else {
				buttonLang.setBackgroundColor(Color.WHITE);
			}
			layout.addView(buttonLang);
			buttonLang.setId(i);
			buttonLang.setTag(lang);
			buttonLang.setClickable(true);
			buttonLang.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		Language lang = (Language) v.getTag();
		if (onChangeLanguageListener != null) {
			onChangeLanguageListener.onChangeLanguage(lang);
		}
		dismiss();
	}
	
	public void setOnChangeLanguageListener(OnChangeLanguageListener onChangeLanguageListener) {
		this.onChangeLanguageListener = onChangeLanguageListener;
	}
	
	public interface OnChangeLanguageListener {
		public void onChangeLanguage(Language lang);
	}
	
}
