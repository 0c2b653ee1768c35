/*
 * Runs one click action chosen by kind on a single bound target, cast to the type that branch
 * expects: paging, back handling, login, dialog and filter resets, search closing, checkbox
 * toggling and media player calls. No case handles 7, so 7 and any value outside 0 to 11 fall to
 * the default branch, which treats the target as a MoviePlayer. Most branches null-check the
 * target first, but kinds 2, 8 and 10 cast it without checking.
 */
package app.listener;

import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;

import com.ralralio.cordova.graphicannot.EditAnnotationHandler;
import com.ralralio.cotg.AboutActivity;
import com.ralralio.cotg.LoginScreen;
import com.ralralio.cotg.ServerConfigDialog;
import com.ralralio.cotg.library.FilterDialogFragment;
import com.ralralio.cotg.logging.LogFilterFragment;
import com.ralralio.cotg.store.DepotActivity;
import com.ralralio.cotg.viewer.SearchOptionsFragment;
import com.ralralio.imageproc.DeskewFragment;
import com.ralralio.media.AudioPlayer;
import com.ralralio.media.MoviePlayer;

import kotlin.jvm.internal.Intrinsics;

/** Click listener whose action is chosen by {@code kind} and applied to the bound target. */
public final class SwitchClickListener implements View.OnClickListener {
    public final int kind;
    /**
     * Held for the listener's life; its runtime type must match what kind's branch casts to, or
     * the click throws ClassCastException.
     */
    public final Object target;

    public SwitchClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                EditAnnotationHandler.EditablePageViewPager viewPager = (EditAnnotationHandler.EditablePageViewPager) this.target;
                Intrinsics.checkNotNullParameter(viewPager, "$viewPager");
                int page = viewPager.getCurrentItem();
                // Steps back one page with animation but stops at the first page: from page 3 it
                // goes to 2, and from page 0 nothing happens.
                if (page > 0) {
                    viewPager.setCurrentItem(page - 1, true);
                }
                return;
            }

            case 1: {
                EditAnnotationHandler handler = (EditAnnotationHandler) this.target;
                Intrinsics.checkNotNullParameter(handler, "this$0");
                handler.handleBackPress();
                return;
            }

            case 2: {
                AboutActivity aboutActivity = (AboutActivity) this.target;
                // Passes the target to a static handler without a null check here.
                AboutActivity.onPrivacyPolicyClick(aboutActivity);
                return;
            }

            case 3: {
                LoginScreen loginScreen = (LoginScreen) this.target;
                Intrinsics.checkNotNullParameter(loginScreen, "this$0");
                loginScreen.attemptLogin();
                return;
            }

            case 4: {
                ServerConfigDialog dialog = (ServerConfigDialog) this.target;
                Intrinsics.checkNotNullParameter(dialog, "this$0");
                // Read at click time, not when the listener is built.
                CompoundButton compoundButton = dialog.checkCustom;
                // An unset checkCustom ends the click in an exception; throw null raises a
                // NullPointerException if throwUninitializedPropertyAccessException returns.
                if (compoundButton == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("checkCustom");
                    throw null;
                }
                compoundButton.setChecked(true);
                return;
            }

            case 5: {
                FilterDialogFragment fragment = (FilterDialogFragment) this.target;
                Intrinsics.checkNotNullParameter(fragment, "this$0");
                // Stays null unless the host activity implements FilterListener, so a fragment
                // detached from its activity resets nothing and logs nothing, while an attached
                // host of another type only logs a warning.
                FilterDialogFragment.FilterListener listener = null;
                FragmentActivity activity = fragment.getActivity();
                if (activity instanceof FilterDialogFragment.FilterListener) {
                    listener = (FilterDialogFragment.FilterListener) activity;
                } else if (activity != null) {
                    Log.w("FilterFragment", "The parent activity should implement FilterFragment.Delegate");
                }
                if (listener != null) {
                    listener.onFiltersReset();
                }
                return;
            }

            case 6: {
                LogFilterFragment fragment = (LogFilterFragment) this.target;
                Intrinsics.checkNotNullParameter(fragment, "this$0");
                // Same lookup as kind 5: only a host activity implementing LogFilterListener is
                // told that any filter was selected.
                LogFilterFragment.LogFilterListener listener = null;
                FragmentActivity activity = fragment.getActivity();
                if (activity instanceof LogFilterFragment.LogFilterListener) {
                    listener = (LogFilterFragment.LogFilterListener) activity;
                } else if (activity != null) {
                    Log.w("ActionFilterFragment", "The parent activity should implement SortFragment.Delegate");
                }
                if (listener != null) {
                    listener.onAnyFilterSelected();
                }
                return;
            }

            case 8: {
                SearchView searchView = (SearchView) this.target;
                // Clears the text without submitting it, then collapses the search view to its
                // icon.
                searchView.setQuery("", false);
                searchView.setIconified(true);
                return;
            }

            case 9: {
                CheckBox checkBox = (CheckBox) this.target;
                Intrinsics.checkNotNullParameter(checkBox, "$checkBox");
                // Simulates a tap, so the checkbox toggles and runs its own click listeners as a
                // real tap would.
                checkBox.performClick();
                return;
            }

            case 10: {
                DeskewFragment fragment = (DeskewFragment) this.target;
                // Like kind 2, hands the target to a static handler unchecked.
                DeskewFragment.onOkClicked(fragment);
                return;
            }

            case 11: {
                AudioPlayer player = (AudioPlayer) this.target;
                Intrinsics.checkNotNullParameter(player, "this$0");
                player.release();
                return;
            }

            // Catch-all branch: with a target of another type the cast throws ClassCastException
            // on click.
            default: {
                MoviePlayer player = (MoviePlayer) this.target;
                Intrinsics.checkNotNullParameter(player, "this$0");
                player.runPendingActions();
                return;
            }
        }
    }
}
