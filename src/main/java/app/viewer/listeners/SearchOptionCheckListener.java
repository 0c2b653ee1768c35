/*
 * Toggles one search-option bit, FLAG_VALUES[optionIndex], in the fragment's "flags" argument when
 * its checkbox changes, writes the result back and reports it to the host activity. The activity
 * must implement OnSearchOptionListener to be notified; otherwise a warning is logged and the
 * change only reaches the arguments.
 */
package app.viewer.listeners;

import android.os.BaseBundle;
import android.util.Log;
import android.widget.CompoundButton;

import androidx.fragment.app.FragmentActivity;

import com.ralralio.cotg.viewer.SearchOptionsFragment;
import kotlin.jvm.internal.Intrinsics;

public final class SearchOptionCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final SearchOptionsFragment fragment;
    /**
     * Must be a valid index into FLAG_VALUES, or onCheckedChanged throws
     * ArrayIndexOutOfBoundsException.
     */
    public final int optionIndex;

    public SearchOptionCheckListener(SearchOptionsFragment searchOptionsFragment, int i) {
        this.fragment = searchOptionsFragment;
        this.optionIndex = i;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        SearchOptionsFragment searchOptionsFragment = this.fragment;
        int i = this.optionIndex;
        Intrinsics.checkNotNullParameter(searchOptionsFragment, "");
        BaseBundle bundle = searchOptionsFragment.getArguments();
        // Without arguments, flags start at 0 and the result is not stored, but the listener still
        // receives it.
        int flags = 0;
        if (bundle != null) {
            flags = bundle.getInt("flags");
        }
        // Checking ORs the bit in and unchecking masks it out: with flags 5 and a value of 2,
        // checking gives 7, and unchecking from 7 gives 5; unchecking a clear bit leaves flags
        // unchanged.
        int newFlags = isChecked ? SearchOptionsFragment.FLAG_VALUES[i] | flags : flags & (~SearchOptionsFragment.FLAG_VALUES[i]);
        if (bundle != null) {
            bundle.putInt("flags", newFlags);
        }
        FragmentActivity activity = searchOptionsFragment.getActivity();
        SearchOptionsFragment.OnSearchOptionListener onSearchOptionListener = activity instanceof SearchOptionsFragment.OnSearchOptionListener ? (SearchOptionsFragment.OnSearchOptionListener) activity : null;
        // The warning is logged only when an activity exists but does not implement the interface;
        // a detached fragment with a null activity is silent.
        if (onSearchOptionListener == null && activity != null) {
            Log.w("SearchOptionsFragment", "The parent activity should implement SearchOptionsFragment.Delegate");
        }
        if (onSearchOptionListener != null) {
            onSearchOptionListener.onOptionChanged(newFlags);
        }
    }
}
