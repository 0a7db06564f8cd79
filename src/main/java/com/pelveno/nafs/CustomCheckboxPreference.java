/*
 * Extends the support-library checkbox preference so that, once the standard binding has run, its
 * title view is switched to multi-line and long titles wrap.
 */
package com.pelveno.nafs;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A CheckBoxPreference whose title may wrap over several lines.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The superclass binds the row first, so the title change below is applied on top of that
        // binding.
        super.onBindViewHolder(holder);

        TextView tv = (TextView) holder.findViewById(android.R.id.title);
        // A row layout without a view of the platform title id gives null, and the title is then
        // left unchanged.
        if (tv != null) {
            tv.setSingleLine(false);
        }
    }

}
