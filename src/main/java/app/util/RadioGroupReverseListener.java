/*
 * When the selected sort option changes, combines it with the reverse and tag-first checkboxes
 * into a sort value and flag, saves them on the owner and passes them to its delegate.
 */
package app.util;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import kotlin.jvm.internal.Intrinsics;

public final class RadioGroupReverseListener implements RadioGroup.OnCheckedChangeListener {
	@Override
	public final void onCheckedChanged(RadioGroup group, int checkedId) {
		SortFragment owner = this.owner;
		CompoundButton checkReverse = this.checkReverse;
		CompoundButton checkTagFirst = this.checkTagFirst;
		int[] itemIds = SortFragment.ITEM_IDS;
		Intrinsics.checkNotNullParameter(owner, "this$0");
		Intrinsics.checkNotNullParameter(checkReverse, "$checkReverse");
		Intrinsics.checkNotNullParameter(checkTagFirst, "$checkTagFirst");
		SortFragment.SortDelegate delegate = owner.getDelegate();
		// With no delegate, the change is neither saved nor reported.
		if(delegate == null) return;
		// An id absent from ITEM_IDS stops here without saving.
		int index = kotlin.collections.ArraysKt.indexOf(SortFragment.ITEM_IDS, checkedId);
		if(index < 0) return;
		// The same position indexes both value arrays, and reverse picks altOrderValues.
		int items = checkReverse.isChecked() ? owner.altOrderValues[index] : owner.orderValues[index];
		boolean at = checkTagFirst.isChecked();
		owner.saveSortOrder(items, at);
		delegate.onSortChanged(items, at);
	}

	public RadioGroupReverseListener(SortFragment owner, CheckBox checkReverse, CheckBox checkTagFirst) {
		this.owner = owner;
		this.checkReverse = checkReverse;
		this.checkTagFirst = checkTagFirst;
	}
	
	public final SortFragment owner;
    public final CheckBox checkReverse;
    public final CheckBox checkTagFirst;
}
