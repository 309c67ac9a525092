// Stand-in for the old support library's android.support.v4.app.DialogFragment (runs on AndroidX's DialogFragment).
package android.support.v4.app;

public class DialogFragment extends androidx.fragment.app.DialogFragment {
}
