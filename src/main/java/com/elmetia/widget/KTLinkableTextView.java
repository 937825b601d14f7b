/*
 * Wraps each occurrence of the link text in a clickable span that passes that text to the
 * listener, and turns on link movement so the spans receive touches.
 */
package com.elmetia.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Shows a text in which every occurrence of the link text can be clicked; a click reports the
 * link text to the listener. Set the link text and listener before the full text.
 */
public class KTLinkableTextView extends TextView {

    public interface OnLinkClickListener {
        void onLinkClick(View widget, String linkText);
    }

    private String linkText;
    private OnLinkClickListener linkClickListener;

    public KTLinkableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLinkText(String linkText) {
        this.linkText = linkText;
    }

    public void setOnLinkClickListener(OnLinkClickListener listener) {
        this.linkClickListener = listener;
    }

    public void setFullText(String fullText) {
        SpannableString text = new SpannableString(fullText);
        // An empty link text is skipped: indexOf would keep finding it at the same index and the
        // loop would never advance.
        if (linkText != null && linkText.length() > 0) {
            // The next search starts after the end of the last match, so occurrences never
            // overlap: in "aaa" the link text "aa" is linked only at index 0.
            for (int i = fullText.indexOf(linkText); i >= 0; i = fullText.indexOf(linkText, i + linkText.length())) {
                text.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (linkClickListener != null) {
                            linkClickListener.onLinkClick(widget, linkText);
                        }
                    }
                }, i, i + linkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        setText(text);
        // Without this movement method the spans are drawn but clicks on them do nothing.
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
