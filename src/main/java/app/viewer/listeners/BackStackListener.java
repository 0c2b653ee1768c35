package app.viewer.listeners;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.x_2;

import com.ralralio.cotg.viewer.FormViewerActivity;
import com.ralralio.cotg.viewer.FormViewerFragment;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class BackStackListener implements FragmentManager.OnBackStackChangedListener {
    public final FragmentManager fragmentManager;
    public final FormViewerActivity activity;

    public BackStackListener(x_2 fragmentManager, FormViewerActivity formViewerActivity) {
        this.fragmentManager = fragmentManager;
        this.activity = formViewerActivity;
    }

    @Override
    public final void onBackStackChanged() {
        FragmentManager fragmentManager = this.fragmentManager;
        FormViewerActivity b = this.activity;
        int i = FormViewerActivity.baseRequestCode;
        Intrinsics.checkNotNullParameter(fragmentManager, "");
        Intrinsics.checkNotNullParameter(b, "");
        List list = fragmentManager.c.l();
        Intrinsics.checkNotNullExpressionValue(list, "fm.fragments");
        Fragment topFragment = (Fragment) kotlin.collections.b_2.T0(list);
        Iterable iterable = fragmentManager.c.l();
        Intrinsics.checkNotNullExpressionValue(iterable, "fm.fragments");
        // Only the top fragment stays active; the others are paused.
        for (Fragment next : (Iterable<Fragment>) iterable) {
            boolean z = next == topFragment;
            FormViewerFragment viewerFragment = next instanceof FormViewerFragment ? (FormViewerFragment) next : null;
            if (viewerFragment != null) {
                viewerFragment.reloadOnResume = z;
                if (!z && viewerFragment.lifecycleState == 1) {
                    viewerFragment.pauseViewer();
                } else if (z && viewerFragment.lifecycleState == 2) {
                    viewerFragment.resumeViewer();
                }
                viewerFragment.x0(z);
            }
        }
        b.invalidateOptionsMenu();
    }
}
