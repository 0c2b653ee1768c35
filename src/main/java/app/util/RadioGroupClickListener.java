/*
 * Makes a view click select checkedId in the radio group, which unchecks the group's other
 * buttons.
 */
package app.util;

import android.view.View;
import android.widget.RadioGroup;
import kotlin.jvm.internal.Intrinsics;

public final class RadioGroupClickListener implements View.OnClickListener {
	@Override
	public final void onClick(View v) {
		RadioGroup radioGroup = this.radioGroup;
		int checkedId = this.checkedId;
		Intrinsics.checkNotNullParameter(radioGroup, "$radioGroup");
		// Runs on every click, even when the id is already selected.
		radioGroup.check(checkedId);
	}

	public RadioGroupClickListener(RadioGroup radioGroup, int checkedId) {
		this.radioGroup = radioGroup;
		this.checkedId = checkedId;
	}
	
	public final RadioGroup radioGroup;
	public final int checkedId;
}
