// Stand-in for the push SDK's application base class, which no registry serves. It adds nothing
// to the platform Application.
package ma.omaisa.aghaniwidad;

import android.app.Application;

public class AirBopApplication extends Application {
}
