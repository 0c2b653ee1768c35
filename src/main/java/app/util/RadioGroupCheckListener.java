/*
 * Links a standalone compound button to a radio group, so checking the button selects checkedId in
 * the group.
 */
package app.util;

import android.widget.CompoundButton;
import android.widget.RadioGroup;
import kotlin.jvm.internal.Intrinsics;

public final class RadioGroupCheckListener implements CompoundButton.OnCheckedChangeListener {
	@Override
	public final void onCheckedChanged(CompoundButton view, boolean checked) {
		RadioGroup radioGroup = this.radioGroup;
		int checkedId = this.checkedId;
		Intrinsics.checkNotNullParameter(radioGroup, "$radioGroup");
		// Unchecking does nothing, so the group keeps its selection until another choice is made.
		if(checked) radioGroup.check(checkedId);
	}

	public RadioGroupCheckListener(RadioGroup radioGroup, int checkedId) {
		this.radioGroup = radioGroup;
		this.checkedId = checkedId;
	}
	
	public final RadioGroup radioGroup;
	public final int checkedId;
}
