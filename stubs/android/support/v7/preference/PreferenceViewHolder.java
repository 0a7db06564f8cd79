// A small stand-in for the support library's PreferenceViewHolder, which no registry serves here,
// written from its callers (CustomCheckboxPreference): it holds the view of one preference.
package android.support.v7.preference;

import android.view.View;

public class PreferenceViewHolder {
    public final View itemView;

    PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    /**
     * @return the view with the given id in the preference's view, or null.
     */
    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
