/*
 * Lists the app's screens by the labels their manifest entries declare and starts whichever one is
 * tapped. One array, SCREENS, supplies both the row labels and the click targets.
 */
package ma.omaisa.aghaniwidad;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's screens by their manifest labels and opens the one tapped.
 */
public class HomeActivity extends Activity implements AdapterView.OnItemClickListener {
    /**
     * Each class's index here is both its row in the list and the index onItemClick starts, so the
     * labels and targets stay aligned.
     */
    static final Class<?>[] SCREENS = {
            AndromoAboutActivity.class,
            SettingsActivity.class,
            Audio549584.class,
            Audio549586.class,
            Audio549588.class,
            Audio549591.class,
            Audio549592.class,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        String[] labels = new String[SCREENS.length];
        for (int i = 0; i < SCREENS.length; i++) {
            try {
                // Reads the label declared for that activity in the manifest; a class not
                // registered there throws NameNotFoundException.
                labels[i] = getPackageManager().getActivityInfo(new ComponentName(this, SCREENS[i]), 0).loadLabel(getPackageManager()).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Falls back to the class's simple name, so every row still has text.
                labels[i] = SCREENS[i].getSimpleName();
            }
        }
        ListView list = (ListView) findViewById(R.id.home_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes SCREENS directly, which holds because the adapter's labels array has
        // the same length and order.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
