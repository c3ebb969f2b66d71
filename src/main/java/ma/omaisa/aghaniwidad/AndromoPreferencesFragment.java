package ma.omaisa.aghaniwidad;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Preference screen whose a() override is empty, so it adds no preferences of its own.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void a() {
    }
}
