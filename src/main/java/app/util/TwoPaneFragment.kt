/*
 * Inflates a two pane or single pane layout depending on isTwoPaneLayout, and a non-null rightPane
 * marks the two pane case. Back presses go to the child fragment in the right pane, or else the
 * left one, before the child back stack is popped. When a configuration change no longer matches
 * the layout, the fragment detaches and reattaches itself so that onCreateView runs again.
 */
package app.util

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.commit
import androidx.fragment.app.commitNow
import app.common.isTwoPaneLayout
import com.ralralio.cotg.Cotg
import com.objectiflune.captureonthego.R

abstract class TwoPaneFragment: Fragment(), BackPressHandler {
	var leftPane: View? = null
	var rightPane: View? = null
	
	final override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedState: Bundle?): View? {
		val view: View
		if(Cotg.getInstance().isTwoPaneLayout()) {
			view = inflater.inflate(R.layout.two_pane_layout, parent, false)
			leftPane = view.findViewById(R.id.left_pane)
			rightPane = view.findViewById(R.id.right_pane)
		} else {
			view = inflater.inflate(R.layout.one_pane_layout, parent, false)
			leftPane = view
		}
		return view
	}
	
	final override fun onDestroyView() {
		rightPane = null
		super.onDestroyView()
	}
	
	abstract fun onPaneSwitched()
	
	/**
	 * A right pane fragment that does not consume the press gives false without popping; a tagged
	 * left fragment triggers onPaneSwitched, and the bundleList tag leaves the press to the
	 * caller.
	 */
	final override fun handleBackPress(): Boolean {
		val fm = childFragmentManager
		val rcf = fm.findFragmentById(R.id.right_pane)
		if(rcf != null) {
			if(rcf is BackPressHandler && rcf.handleBackPress()) {
				return true
			}
		} else {
			val lcf = fm.findFragmentById(R.id.left_pane)			
			if(lcf != null) {
				if(lcf is BackPressHandler && lcf.handleBackPress()) {
					return true
				}
				val tag = lcf.tag
				if(tag != null) {
					onPaneSwitched()
					if(tag == "bundleList") {
						return false
					}
				}
				fm.popBackStack()
				return true
			}
		}
		return false
	}
	
	final override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
		// Rebuild the view when the pane layout no longer matches the configuration
		if((rightPane != null) != Cotg.getInstance().isTwoPaneLayout()) {
			val fm = parentFragmentManager
			// A resumed fragment commits normally; otherwise the commit runs at once and tolerates
			// state that is already saved.
			if(isResumed) {
				fm.commit {
					detach(this@TwoPaneFragment)
					attach(this@TwoPaneFragment)
				}
			} else {
				fm.commitNow(allowStateLoss = true) {
					detach(this@TwoPaneFragment)
					attach(this@TwoPaneFragment)
				}
			}
		}
	}
}
