/*
 * Sets up a focusable popup window with a dimension-resource width, content height and elevation,
 * and a background from the theme's floating background colour, with 0 passed as the fallback.
 */
package app.util

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.widget.PopupWindow
import app.common.themeColor
import com.objectiflune.captureonthego.R

class PopoverWindow(context: Context) : PopupWindow(context) {
	
	init {
		val res = context.resources
		width = res.getDimensionPixelSize(R.dimen.popover_width)
		height = ViewGroup.LayoutParams.WRAP_CONTENT
		isFocusable = true
		val bgColor = context.themeColor(R.attr.colorBackgroundFloating, 0)
		setBackgroundDrawable(ColorDrawable(bgColor))
		elevation = res.getDimension(R.dimen.popup_elevation)
	}
	
}
