// Stand-in for the support library's PreferenceFragmentCompat: a platform Fragment that shows
// an empty list and lets its subclass add preferences in onCreatePreferences.
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public abstract class PreferenceFragmentCompat extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Always a null rootKey; the library passes its root-key argument.
        onCreatePreferences(savedInstanceState, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new ListView(inflater.getContext());
    }

    /** Where a subclass adds its preferences. */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
