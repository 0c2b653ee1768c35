/*
 * On each back-stack change, treats the last entry of getFragments as the top fragment and updates
 * every FormViewerFragment to match. The top one is told to reload on resume, is resumed if paused
 * and shows its menu; every other one is paused if resumed and hides its menu. The activity's
 * options menu is then invalidated so it is rebuilt from these new visibilities.
 */
package app.viewer.listeners;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ralralio.cotg.viewer.FormViewerActivity;
import com.ralralio.cotg.viewer.FormViewerFragment;

import java.util.List;

public final class BackStackListener implements FragmentManager.OnBackStackChangedListener {
    public final FragmentManager fragmentManager;
    public final FormViewerActivity activity;

    public BackStackListener(FragmentManager fragmentManager, FormViewerActivity formViewerActivity) {
        this.fragmentManager = fragmentManager;
        this.activity = formViewerActivity;
    }

    @Override
    public final void onBackStackChanged() {
        FragmentManager fragmentManager = this.fragmentManager;
        List<Fragment> list = fragmentManager.getFragments();
        // With no fragments, topFragment is null, so every viewer fragment is treated as not on
        // top.
        Fragment topFragment = list.isEmpty() ? null : list.get(list.size() - 1);
        Iterable<Fragment> iterable = fragmentManager.getFragments();
        // Only the top fragment stays active; the others are paused.
        for (Fragment next : iterable) {
            // Identity comparison: only the exact last fragment counts as top.
            boolean isTop = next == topFragment;
            FormViewerFragment viewerFragment = next instanceof FormViewerFragment ? (FormViewerFragment) next : null;
            if (viewerFragment != null) {
                viewerFragment.setReloadOnResume(isTop);
                // Only RESUMED and PAUSED states trigger a call; viewer fragments in any other
                // state still get their reload flag and menu visibility set.
                if (!isTop && viewerFragment.getLifecycleState() == FormViewerFragment.LIFECYCLE_RESUMED) {
                    viewerFragment.pauseViewer();
                } else if (isTop && viewerFragment.getLifecycleState() == FormViewerFragment.LIFECYCLE_PAUSED) {
                    viewerFragment.resumeViewer();
                }
                viewerFragment.setMenuVisibility(isTop);
            }
        }
        // Called once after the loop so the menu is rebuilt after all setMenuVisibility calls.
        activity.invalidateOptionsMenu();
    }
}
