/*
 * Stand-in for the support library's PreferenceViewHolder, whose package no registry serves:
 * holds a preference's bound view and finds its child views by id.
 */
package android.support.v7.preference;

import android.view.View;

public class PreferenceViewHolder {

    public final View itemView;

    public PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
