/*
 * A TextView that turns on inter-word justification in each of its constructors, so views built in
 * code and views inflated from XML both get it.
 */
package com.uncopt.android.widget.text.justify;

import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

import org.jetbrains.annotations.NotNull;

/**
 * TextView whose lines are justified between words (platform justification, API 26 and up; older
 * versions keep plain left-aligned text).
 */
public class JustifiedTextView extends TextView {

    public JustifiedTextView(final @NotNull Context context) {
        super(context);
        justify();
    }

    public JustifiedTextView(final @NotNull Context context, final AttributeSet attrs) {
        super(context, attrs);
        justify();
    }

    public JustifiedTextView(final @NotNull Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        justify();
    }

    private void justify() {
        // setJustificationMode exists only from API 26 (O). The check keeps older versions from
        // calling a method they lack.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
        }
    }
}
