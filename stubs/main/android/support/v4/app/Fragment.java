// Stand-in for the support library's Fragment; bridges to android.app.Fragment, whose lifecycle
// methods and members carry the same names, so the platform calls the app's overrides.
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
