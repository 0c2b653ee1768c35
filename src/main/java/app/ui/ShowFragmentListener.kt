/*
 * Dialog button handler that logs out through the global Cotg instance, passing the held activity
 * and true.
 */
package app.ui

import android.content.DialogInterface
import androidx.fragment.app.FragmentActivity
import com.ralralio.cotg.Cotg

internal class ShowFragmentListener(
    private val fragment: FragmentActivity
): DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface ,which: Int) {
        Cotg.instance.logout(fragment, true)
    }
}
