// Stand-in for the old support library's android.support.v4.app.Fragment (runs on AndroidX's Fragment).
package android.support.v4.app;

public class Fragment extends androidx.fragment.app.Fragment {
}
