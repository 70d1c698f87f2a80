// Stand-in for the support library's Fragment, under the name the app's code uses; bridges to
// android.app.Fragment.
package android.support.v4.a;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The platform calls its own lifecycle methods, and each one here calls the app's hook under the
 * name the app overrides. Each hook's own body calls the platform method of the parent class, so an
 * override that calls super reaches the platform without coming back here.
 */
public class k extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    /**
     * Called from onCreateView to build the fragment's view.
     */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        d(savedInstanceState);
    }

    /**
     * Called from onCreate; calls the platform's onCreate.
     */
    public void d(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        j();
    }

    /**
     * Called from onResume; calls the platform's onResume.
     */
    public void j() {
        super.onResume();
    }

    @Override
    public void onPause() {
        k();
    }

    /**
     * Called from onPause; calls the platform's onPause.
     */
    public void k() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        n();
    }

    /**
     * Called from onDestroyView; calls the platform's onDestroyView.
     */
    public void n() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        h(outState);
    }

    /**
     * Called from onSaveInstanceState; calls the platform's onSaveInstanceState.
     */
    public void h(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * setUserVisibleHint: the pager adapter t calls it when its current page changes.
     */
    public void c(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * The arguments (getArguments)
     */
    public Bundle b() {
        return getArguments();
    }

    /**
     * setArguments
     */
    public void b(Bundle arguments) {
        setArguments(arguments);
    }

    /**
     * The host activity, or null while the fragment is not attached.
     */
    public l d() {
        return (l) getActivity();
    }

    /**
     * getContext
     */
    public Context c() {
        return getContext();
    }

    /**
     * getResources
     */
    public Resources e() {
        return getResources();
    }

    /**
     * getString
     */
    public String a(int resId) {
        return getString(resId);
    }

    /**
     * getString with format arguments
     */
    public String a(int resId, Object... formatArgs) {
        return getString(resId, formatArgs);
    }
}
