// A small stand-in for the support library's CheckBoxPreference, which no registry serves here,
// written from its callers (CustomCheckboxPreference). It hands on to the framework's
// android.preference.CheckBoxPreference and binds its view through onBindViewHolder.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A framework subclass; the support library's version extends its own TwoStatePreference instead.
 */
public class CheckBoxPreference extends android.preference.CheckBoxPreference {

    public CheckBoxPreference(Context context) {
        super(context);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onBindView(View view) {
        onBindViewHolder(new PreferenceViewHolder(view));
    }

    /**
     * Binds the title, summary and checkbox of the preference's view, as the framework does.
     */
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindView(holder.itemView);
    }
}
