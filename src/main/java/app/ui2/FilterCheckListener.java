/*
 * Keeps a filter dialog's boolean array in step with one checkbox. On each change it stores the
 * new state at its index and saves the whole array into the fragment's arguments under "filters".
 * It then notifies the hosting activity if that activity implements FilterListener. The array
 * object is shared with whoever passed it in, so the write is visible through every reference to
 * it.
 */
package app.ui2;

import android.os.Bundle;
import android.util.Log;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.ralralio.cotg.library.FilterDialogFragment;
import kotlin.jvm.internal.Intrinsics;

public final class FilterCheckListener implements CompoundButton.OnCheckedChangeListener {

    public final boolean[] filters;

    public final int index;

    public final FilterDialogFragment fragment;

    public FilterCheckListener(boolean[] filters, int index, FilterDialogFragment filterDialogFragment) {
        this.filters = filters;
        this.index = index;
        this.fragment = filterDialogFragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        boolean[] filters = this.filters;
        int index = this.index;
        Fragment fragment = this.fragment;
        Intrinsics.checkNotNullParameter(filters, "$filters");
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        filters[index] = isChecked;
        Bundle bundle = fragment.getArguments();
        // A fragment without arguments gets a new bundle here, so the filter state is saved either
        // way.
        if (bundle == null) {
            bundle = new Bundle();
            fragment.setArguments(bundle);
        }
        // The full array is stored again after every toggle, so the arguments always hold the
        // latest state.
        bundle.putBooleanArray("filters", filters);
        FragmentActivity activity = fragment.getActivity();
        FilterDialogFragment.FilterListener delegate = null;
        if (activity instanceof FilterDialogFragment.FilterListener) {
            delegate = (FilterDialogFragment.FilterListener) activity;
        } else if (activity != null) {
            Log.w("FilterFragment", "The parent activity should implement FilterFragment.Delegate");
        }
        if (delegate != null) {
            // statusOrder turns the checkbox index into the status passed to the listener, so
            // index must be within its bounds.
            delegate.onFilterToggled(FilterDialogFragment.statusOrder[index], isChecked);
        }
    }
}
