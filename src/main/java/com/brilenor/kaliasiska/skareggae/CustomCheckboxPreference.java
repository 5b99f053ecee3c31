/*
 * Binding lets the parent preference fill in the row as usual, then lifts the single-line limit on
 * the title view. The four constructors only forward their arguments to the matching parent
 * constructors, so styling and attribute handling are unchanged.
 */
package com.brilenor.kaliasiska.skareggae;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A checkbox preference that allows its title to be multiline.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {


    @Override
    public final void onBindViewHolder(PreferenceViewHolder _holder) {
        // The parent binds the row first, so the title text is already set before its line mode is
        // changed.
        super.onBindViewHolder(_holder);
        TextView titleView = (TextView) _holder.findViewById(android.R.id.title);
        // A layout without a view under the platform title id is left as it is.
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }
}
