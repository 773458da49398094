/*
 * Shows the general terms as one styled text. onCreateView joins the headline and body strings in
 * a fixed order, upper-cases the first five headlines, and then places spans by character offsets.
 * Each offset is the sum of the lengths of every piece before it, so the spans line up only while
 * the join order and the summed pieces agree. Five headlines and the links headline are bold. The
 * link1 piece opens an external URL and the link2 piece runs an in-app action, both drawn orange
 * and underlined. Static fields record the last created instance and that the screen has been
 * shown.
 */
package com.belmelio.app.sbapp.information;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.ui.NestedFragment;
import com.belmelio.app.sbapp.utility.MVapUtility;

public class LegalInformationFragment extends NestedFragment {
	@SuppressWarnings("unused")
	private static final String TAG = "LegalInformationFrag";

	/**
	 * Holds the instance whose view was created last; getInstance returns null until then.
	 */
	static private LegalInformationFragment mInstance = null;

    /**
     * Set true once a view has been built; nothing in this class sets it back to false.
     */
    public static boolean isOnScreen = false;

	private final StyleSpan bss = new StyleSpan(android.graphics.Typeface.BOLD); // Span to make text bold;

	public static LegalInformationFragment getInstance() {
		return mInstance;
	}

	/**
	 * Empty public constructor, which the system needs to recreate the fragment.
	 */
	public LegalInformationFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container nothing is inflated, and neither mInstance nor isOnScreen changes.
		if (container == null) {
			return null;
		}

		mInstance = this;
		View rootView = inflater.inflate(R.layout.fragment_legal_information, container, false);
		TextView txtLegalInfo = rootView.findViewById(R.id.legalInformationText);

		// The pieces are joined in this order: the first headline and text; the scope,
		// intellectual, liability and declaration headline and text pairs; then link1,
		// declaration2 text, link2, declaration3 text, the links headline and the links text.
		// Every span offset below follows this order.
		SpannableString spanString = new SpannableString(
				getResources().getString(R.string.general_terms_headline_text).toUpperCase() +
						getResources().getString(R.string.general_terms_text) +
						getResources().getString(R.string.general_terms_scope_headline).toUpperCase() +
						getResources().getString(R.string.general_terms_scope_text) +
						getResources().getString(R.string.general_terms_intellectual_headline).toUpperCase() +
						getResources().getString(R.string.general_terms_intellectual_text) +
						getResources().getString(R.string.general_terms_liability_headline).toUpperCase() +
						getResources().getString(R.string.general_terms_liability_text) +
						getResources().getString(R.string.general_terms_declaration_headline).toUpperCase() +
						getResources().getString(R.string.general_terms_declaration_text) +
						getResources().getString(R.string.link1) +
						getResources().getString(R.string.general_terms_declaration2_text) +
						getResources().getString(R.string.link2) +
						getResources().getString(R.string.general_terms_declaration3_text) +
						getResources().getString(R.string.general_terms_links_headline) +
						getResources().getString(R.string.general_terms_links_text));

		// This span bolds the first headline, from 0 up to its length.
		StyleSpan bss1 = new StyleSpan(android.graphics.Typeface.BOLD); // Span to make text bold
		// INCLUSIVE_INCLUSIVE would let text inserted at either edge join the bold range, while
		// the later spans use EXCLUSIVE_INCLUSIVE or EXCLUSIVE_EXCLUSIVE; the text is not edited
		// after setText here.
		spanString.setSpan(bss1, 0, getResources().getString(R.string.general_terms_headline_text).length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		// Bolds the scope headline. For example, with a headline of 12, a text
		// of 200 and a scope headline of 9 characters, the bold range is 212 to 221. The terms are
		// summed as text plus headline, which gives the same total.
		StyleSpan bss2 = new StyleSpan(android.graphics.Typeface.BOLD); // Span to make text bold
		spanString.setSpan(bss2, getResources().getString(R.string.general_terms_text).length() + getResources().getString(R.string.general_terms_headline_text).length(),
				getResources().getString(R.string.general_terms_text).length() + getResources().getString(R.string.general_terms_headline_text).length() +
						getResources().getString(R.string.general_terms_scope_headline).length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		// Bolds the intellectual headline, which starts after the headline, the text, the scope
		// headline and the scope text; continuing the example with a scope text of 100 and an
		// intellectual headline of 15 characters, the range is 321 to 336.
		StyleSpan bss3 = new StyleSpan(android.graphics.Typeface.BOLD); // Span to make text bold
		spanString.setSpan(bss3, getResources().getString(R.string.general_terms_text).length() + getResources().getString(R.string.general_terms_headline_text).length() +
						getResources().getString(R.string.general_terms_scope_headline).length() + getResources().getString(R.string.general_terms_scope_text).length(),
				getResources().getString(R.string.general_terms_text).length() + getResources().getString(R.string.general_terms_headline_text).length() +
						getResources().getString(R.string.general_terms_scope_headline).length() + getResources().getString(R.string.general_terms_scope_text).length() +
						getResources().getString(R.string.general_terms_intellectual_headline).length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		// Bolds the liability headline, which starts after the intellectual text; with an
		// intellectual text of 300 and a liability headline of 10, the range is 636 to 646.
		StyleSpan bss4 = new StyleSpan(android.graphics.Typeface.BOLD); // Span to make text bold
		spanString.setSpan(bss4, getResources().getString(R.string.general_terms_text).length() + getResources().getString(R.string.general_terms_headline_text).length() +
						getResources().getString(R.string.general_terms_scope_headline).length() + getResources().getString(R.string.general_terms_scope_text).length() +
						getResources().getString(R.string.general_terms_intellectual_headline).length() + getResources().getString(R.string.general_terms_intellectual_text).length(),
				getResources().getString(R.string.general_terms_text).length() + getResources().getString(R.string.general_terms_headline_text).length() +
						getResources().getString(R.string.general_terms_scope_headline).length() + getResources().getString(R.string.general_terms_scope_text).length() +
						getResources().getString(R.string.general_terms_intellectual_headline).length() + getResources().getString(R.string.general_terms_intellectual_text).length() +
						getResources().getString(R.string.general_terms_liability_headline).length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		// Bolds the declaration headline, which starts after the liability text; with a liability
		// text of 250 and a declaration headline of 11, the range is 896 to 907.
		StyleSpan bss5 = new StyleSpan(android.graphics.Typeface.BOLD); // Span to make text bold
		spanString.setSpan(bss5, getResources().getString(R.string.general_terms_text).length() + getResources().getString(R.string.general_terms_headline_text).length() +
						getResources().getString(R.string.general_terms_scope_headline).length() + getResources().getString(R.string.general_terms_scope_text).length() +
						getResources().getString(R.string.general_terms_intellectual_headline).length() + getResources().getString(R.string.general_terms_intellectual_text).length() +
						getResources().getString(R.string.general_terms_liability_headline).length() + getResources().getString(R.string.general_terms_liability_text).length(),
				getResources().getString(R.string.general_terms_text).length() + getResources().getString(R.string.general_terms_headline_text).length() +
						getResources().getString(R.string.general_terms_scope_headline).length() + getResources().getString(R.string.general_terms_scope_text).length() +
						getResources().getString(R.string.general_terms_intellectual_headline).length() + getResources().getString(R.string.general_terms_intellectual_text).length() +
						getResources().getString(R.string.general_terms_liability_headline).length() + getResources().getString(R.string.general_terms_liability_text).length() +
						getResources().getString(R.string.general_terms_declaration_headline).length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		// The link covers exactly the link1 piece, which comes right after the declaration text.
		spanString.setSpan(new URLSpanColor("https://www.google.com/policies/privacy/partners/"), getResources().getString(R.string.general_terms_text).length() +
						getResources().getString(R.string.general_terms_headline_text).length() +
						getResources().getString(R.string.general_terms_scope_headline).length() + getResources().getString(R.string.general_terms_scope_text).length() +
						getResources().getString(R.string.general_terms_intellectual_headline).length() + getResources().getString(R.string.general_terms_intellectual_text).length() +
						getResources().getString(R.string.general_terms_liability_headline).length() + getResources().getString(R.string.general_terms_liability_text).length() +
						getResources().getString(R.string.general_terms_declaration_headline).length() + getResources().getString(R.string.general_terms_declaration_text).length(),
				getResources().getString(R.string.general_terms_text).length() + getResources().getString(R.string.general_terms_headline_text).length() +
						getResources().getString(R.string.general_terms_scope_headline).length() + getResources().getString(R.string.general_terms_scope_text).length() +
						getResources().getString(R.string.general_terms_intellectual_headline).length() + getResources().getString(R.string.general_terms_intellectual_text).length() +
						getResources().getString(R.string.general_terms_liability_headline).length() + getResources().getString(R.string.general_terms_liability_text).length() +
						getResources().getString(R.string.general_terms_declaration_headline).length() + getResources().getString(R.string.general_terms_declaration_text).length() +
						getResources().getString(R.string.link1).length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Bolds the links headline, which starts after the declaration3 text and, unlike the
		// earlier headlines, is not upper-cased. Continuing the example with a declaration text of
		// 80, link1 of 20, declaration2 text of 40, link2 of 18, declaration3 text of 60 and a
		// links headline of 14, the URL span covers 987 to 1007 and this bold range is 1125 to
		// 1139.
		StyleSpan bss6 = new StyleSpan(android.graphics.Typeface.BOLD); // Span to make text bold
		spanString.setSpan(bss6, getResources().getString(R.string.general_terms_text).length() + getResources().getString(R.string.general_terms_headline_text).length() +
						getResources().getString(R.string.general_terms_scope_headline).length() + getResources().getString(R.string.general_terms_scope_text).length() +
						getResources().getString(R.string.general_terms_intellectual_headline).length() + getResources().getString(R.string.general_terms_intellectual_text).length() +
						getResources().getString(R.string.general_terms_liability_headline).length() + getResources().getString(R.string.general_terms_liability_text).length() +
						getResources().getString(R.string.general_terms_declaration_headline).length() + getResources().getString(R.string.general_terms_declaration_text).length() +
						getResources().getString(R.string.link1).length() + getResources().getString(R.string.general_terms_declaration2_text).length() +
						getResources().getString(R.string.link2).length() + getResources().getString(R.string.general_terms_declaration3_text).length(),
				getResources().getString(R.string.general_terms_text).length() + getResources().getString(R.string.general_terms_headline_text).length() +
						getResources().getString(R.string.general_terms_scope_headline).length() + getResources().getString(R.string.general_terms_scope_text).length() +
						getResources().getString(R.string.general_terms_intellectual_headline).length() + getResources().getString(R.string.general_terms_intellectual_text).length() +
						getResources().getString(R.string.general_terms_liability_headline).length() + getResources().getString(R.string.general_terms_liability_text).length() +
						getResources().getString(R.string.general_terms_declaration_headline).length() + getResources().getString(R.string.general_terms_declaration_text).length() +
						getResources().getString(R.string.link1).length() + getResources().getString(R.string.general_terms_declaration2_text).length() +
						getResources().getString(R.string.link2).length() + getResources().getString(R.string.general_terms_declaration3_text).length() +
						getResources().getString(R.string.general_terms_links_headline).length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// A tap asks the InformationPlaceholderFragment instance to show the analytics fragment;
		// the span is drawn orange and underlined, like the URL span.
		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View textView) {
				InformationPlaceholderFragment.getInstance().showAnalyticFragment();
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setColor(getResources().getColor(R.color.Orange));
				ds.setUnderlineText(true);
			}
		};
		// Covers exactly link2, from the end of the declaration2 text to the end of link2: 1047 to
		// 1065 in the example given for the links headline.
		spanString.setSpan(clickableSpan, getResources().getString(R.string.general_terms_text).length() + getResources().getString(R.string.general_terms_headline_text).length() +
						getResources().getString(R.string.general_terms_scope_headline).length() + getResources().getString(R.string.general_terms_scope_text).length() +
						getResources().getString(R.string.general_terms_intellectual_headline).length() + getResources().getString(R.string.general_terms_intellectual_text).length() +
						getResources().getString(R.string.general_terms_liability_headline).length() + getResources().getString(R.string.general_terms_liability_text).length() +
						getResources().getString(R.string.general_terms_declaration_headline).length() + getResources().getString(R.string.general_terms_declaration_text).length() +
						getResources().getString(R.string.link1).length() + getResources().getString(R.string.general_terms_declaration2_text).length(),
				getResources().getString(R.string.general_terms_text).length() + getResources().getString(R.string.general_terms_headline_text).length() +
						getResources().getString(R.string.general_terms_scope_headline).length() + getResources().getString(R.string.general_terms_scope_text).length() +
						getResources().getString(R.string.general_terms_intellectual_headline).length() + getResources().getString(R.string.general_terms_intellectual_text).length() +
						getResources().getString(R.string.general_terms_liability_headline).length() + getResources().getString(R.string.general_terms_liability_text).length() +
						getResources().getString(R.string.general_terms_declaration_headline).length() + getResources().getString(R.string.general_terms_declaration_text).length() +
						getResources().getString(R.string.link1).length() + getResources().getString(R.string.general_terms_declaration2_text).length() +
						getResources().getString(R.string.link2).length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		txtLegalInfo.setText(spanString, TextView.BufferType.SPANNABLE);
		// LinkMovementMethod turns taps on the URL and clickable spans into clicks; without it the
		// spans would only be drawn, not clickable.
		txtLegalInfo.setMovementMethod(LinkMovementMethod.getInstance());

		Typeface tf = MVapUtility.createTypefaceDefault(getActivity());
		MVapUtility.setTypefaceToTextViews(rootView, tf);

        // Marks the screen as shown only after the view is fully built.
        isOnScreen = true;
		
		return rootView;
	}

	/**
	 * Opens its URL as URLSpan does but draws in orange with an underline instead of the default
	 * link color.
	 */
	private class URLSpanColor extends URLSpan {
		public URLSpanColor(String url) {
			super(url);
		}

		@Override
		public void updateDrawState(TextPaint paint) {
			// The base class applies its link styling first, so the orange color set after it is
			// the one that shows.
			super.updateDrawState(paint);
			paint.setUnderlineText(true);
			paint.setColor(getResources().getColor(R.color.Orange));
		}
	}

}
