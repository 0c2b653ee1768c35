/*
 * Reacts to either sort checkbox by recomputing the sort choice from the current state of the
 * radio group and both checkboxes, then storing it and informing the owner's delegate. The checked
 * argument is ignored, and the boxes are read directly.
 */
package app.util;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import kotlin.jvm.internal.Intrinsics;

public final class CheckReverseListener implements CompoundButton.OnCheckedChangeListener {
	@Override
	public final void onCheckedChanged(CompoundButton view, boolean checked) {
		SortFragment owner = this.owner;
		RadioGroup radioGroup = this.radioGroup;
		CompoundButton checkReverse = this.checkReverse;
		CompoundButton checkTagFirst = this.checkTagFirst;
		int[] itemIds = SortFragment.ITEM_IDS;
		Intrinsics.checkNotNullParameter(owner, "this$0");
		Intrinsics.checkNotNullParameter(radioGroup, "$radioGroup");
		Intrinsics.checkNotNullParameter(checkReverse, "$checkReverse");
		Intrinsics.checkNotNullParameter(checkTagFirst, "$checkTagFirst");
		SortFragment.SortDelegate delegate = owner.getDelegate();
		// Without a delegate, nothing is saved either.
		if(delegate == null) return;
		int id = radioGroup.getCheckedRadioButtonId();
		// The checked radio id maps to a position in ITEM_IDS; an id not listed there gives -1 and
		// ends the call.
		int index = kotlin.collections.ArraysKt.indexOf(SortFragment.ITEM_IDS, id);
		if(index < 0) return;
		// With reverse checked, position 2 picks altOrderValues[2], otherwise orderValues[2].
		int items = checkReverse.isChecked() ? owner.altOrderValues[index] : owner.orderValues[index];
		boolean at = checkTagFirst.isChecked();
		// Saving comes before notifying, so the delegate sees an order already stored.
		owner.saveSortOrder(items, at);
		delegate.onSortChanged(items, at);
	}

	public CheckReverseListener(SortFragment owner, RadioGroup radioGroup, CheckBox checkReverse, CheckBox checkTagFirst) {
		this.owner = owner;
		this.radioGroup = radioGroup;
		this.checkReverse = checkReverse;
		this.checkTagFirst = checkTagFirst;
	}
	
	public final SortFragment owner;
	public final RadioGroup radioGroup;
    public final CheckBox checkReverse;
    public final CheckBox checkTagFirst;
}
