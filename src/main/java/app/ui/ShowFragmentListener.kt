package app.ui

import android.content.DialogInterface
import androidx.fragment.app.p_2
import com.ralralio.cotg.Cotg

internal class ShowFragmentListener(
    private val fragment: p_2
): DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface ,which: Int) {
        Cotg.instance.logout(fragment, true)
    }
}
