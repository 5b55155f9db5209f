/*
 * Base for the app's fragments. A subclass sets its layout id with setSectionId before its view is
 * created, and onCreateView inflates that layout. onAttach keeps the host as a MainActivity for
 * navigation, so a Screen only works inside MainActivity.
 */
package dssl.client.screens;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import dssl.client.MainActivity;

import java.util.EnumSet;

public abstract class Screen extends Fragment {
    public enum ScreenFlag { FORCED_TOP_LEVEL_ALERTS }

    protected MainActivity coordinatorRoot;
    private final EnumSet<ScreenFlag> flags = EnumSet.noneOf(ScreenFlag.class);
    private int sectionId;

    public abstract String getScreenTitle();

    protected void setSectionId(int layout) {
        sectionId = layout;
    }

    protected void addFlag(ScreenFlag flag) {
        flags.add(flag);
    }

    protected MainActivity getNavigation() {
        return coordinatorRoot;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException in any other activity; getNavigation returns null
        // before attach.
        coordinatorRoot = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // sectionId stays 0 unless setSectionId was called, and inflating 0 fails, so subclasses
        // must set it first.
        return inflater.inflate(sectionId, container, false);
    }

    /**
     * requireView throws while the screen has no view, so call this only between onCreateView and
     * onDestroyView.
     */
    protected void hideSoftKeyboard() {
        ((InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(requireView().getWindowToken(), 0);
    }
}
