package app.viewer.listeners;

import android.os.BaseBundle;
import android.util.Log;
import android.widget.CompoundButton;

import androidx.fragment.app.FragmentActivity;

import com.ralralio.cotg.viewer.SearchOptionsFragment;
import kotlin.jvm.internal.Intrinsics;

public final class SearchOptionCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final SearchOptionsFragment fragment;
    public final int optionIndex;

    public SearchOptionCheckListener(SearchOptionsFragment searchOptionsFragment, int i) {
        this.fragment = searchOptionsFragment;
        this.optionIndex = i;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        SearchOptionsFragment searchOptionsFragment = this.fragment;
        int i = this.optionIndex;
        Intrinsics.checkNotNullParameter(searchOptionsFragment, "");
        BaseBundle bundle = searchOptionsFragment.getArguments();
        int i2 = 0;
        if (bundle != null) {
            i2 = bundle.getInt("flags");
        }
        int i3 = z ? SearchOptionsFragment.FLAG_VALUES[i] | i2 : i2 & (~SearchOptionsFragment.FLAG_VALUES[i]);
        if (bundle != null) {
            bundle.putInt("flags", i3);
        }
        FragmentActivity activity = searchOptionsFragment.getActivity();
        SearchOptionsFragment.OnSearchOptionListener onSearchOptionListener = activity instanceof SearchOptionsFragment.OnSearchOptionListener ? (SearchOptionsFragment.OnSearchOptionListener) activity : null;
        if (onSearchOptionListener == null && activity != null) {
            Log.w("SearchOptionsFragment", "The parent activity should implement SearchOptionsFragment.Delegate");
        }
        if (onSearchOptionListener != null) {
            onSearchOptionListener.onOptionChanged(i3);
        }
    }
}
