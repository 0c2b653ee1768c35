package app.listener;

import android.view.View;

import com.ralralio.media.AudioPlayer;

/** Click listener whose action is chosen by {@code kind} and applied to the bound target. */
public final class StopClickListener implements View.OnClickListener {
    /** Selects the branch in onClick; only kind 7 has an action. */
    public final int kind;
    /** Must be of the type its kind expects, or onClick fails with a ClassCastException. */
    public final Object target;

    public StopClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 7: {
                // Stop button of an audio link: stops the player and runs what waits for the end.
                AudioPlayer player = (AudioPlayer) this.target;
                player.runPendingActions();
                return;
            }
        }
    }
}
