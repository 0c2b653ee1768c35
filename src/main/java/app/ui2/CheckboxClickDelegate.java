/*
 * Click listener that forwards a click on another view to the held checkbox by calling
 * performClick on it. The checkbox then toggles and fires its own listeners.
 */
package app.ui2;

import android.view.View;
import android.widget.CheckBox;

import kotlin.jvm.internal.Intrinsics;

public final class CheckboxClickDelegate implements View.OnClickListener {

    public final int type;

    public final CheckBox checkBox;

    public CheckboxClickDelegate(CheckBox checkBox, int i) {
        this.type = i;
        this.checkBox = checkBox;
    }

    @Override
    public final void onClick(View view) {
        // Both branches perform the same click. The type only changes the name reported when the
        // checkbox is null: 0 reports "$checkbox", and any other value reports "$checkReverse".
        switch (this.type) {
            case 0:
                View view2 = this.checkBox;
                Intrinsics.checkNotNullParameter(view2, "$checkbox");
                view2.performClick();
                return;
            default:
                View view3 = this.checkBox;
                Intrinsics.checkNotNullParameter(view3, "$checkReverse");
                view3.performClick();
                return;
        }
    }
}
