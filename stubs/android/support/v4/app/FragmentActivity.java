// Stand-in for the old support library's android.support.v4.app.FragmentActivity (runs on AndroidX's FragmentActivity).
package android.support.v4.app;

public class FragmentActivity extends androidx.fragment.app.FragmentActivity {
}
