/*
 * Long-click listener for a library row. It hands the clicked view's context and the row's view
 * holder to the item action listener and returns that listener's answer.
 */
package app.ui2;

import android.content.Context;
import android.view.View;

import com.ralralio.cotg.library.LibraryItemViewHolder;
import kotlin.jvm.internal.Intrinsics;

public final class ItemLongClickListener implements View.OnLongClickListener {

    public final LibraryItemViewHolder.ItemActionListener itemListener;

    public final LibraryItemViewHolder holder;

    public ItemLongClickListener(LibraryItemViewHolder.ItemActionListener itemActions, LibraryItemViewHolder libraryItemViewHolder) {
        this.itemListener = itemActions;
        this.holder = libraryItemViewHolder;
    }

    @Override
    public final boolean onLongClick(View view) {
        LibraryItemViewHolder.ItemActionListener itemEventHandler = this.itemListener;
        LibraryItemViewHolder libraryItemViewHolder = this.holder;
        Intrinsics.checkNotNullParameter(itemEventHandler, "$itemListener");
        Intrinsics.checkNotNullParameter(libraryItemViewHolder, "this$0");
        // The context is taken from the clicked view, and checkNotNullExpressionValue throws if it
        // is null.
        Context context = view.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "view.context");
        // A true result tells Android that the long click was consumed, so no ordinary click
        // follows it.
        return itemEventHandler.onItemLongClick(context, libraryItemViewHolder);
    }
}
