/*
 * Fullscreen variant of the player activity. It lays content out behind the system bars and
 * records whether a navigation bar occupies the bottom or right edge. Launcher builds the intent
 * that starts it with the expected extras.
 */
package com.ralralio.media

import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import app.util.SystemUiVisibilityListener

class FSPlayerActivity : PlayerActivity() {
    var uiCallback: SystemUiVisibilityListener? = null

    public override fun onCreatePlayer() {
        super.onCreatePlayer()
        val player = player
        // The safe call skips attaching the callback when no player exists.
        player?.uiProfileRequestCallback = FullscreenUiCallback(this)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val contentRoot = getWindow().getDecorView()
        val frame = Rect()
        contentRoot.getWindowVisibleDisplayFrame(frame)
        val display = getWindowManager().getDefaultDisplay()
        val realSize = Point()
        display.getRealSize(realSize)
        // A gap between the visible frame and the real screen means a navigation bar is shown
        val hasBottomBar = (realSize.y - frame.bottom) > 40
        val hasRightBar = (realSize.x - frame.right) > 40
        // These flags only extend the layout under the bars; they do not hide them.
        contentRoot.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        uiCallback = SystemUiVisibilityListener(contentRoot, null, hasRightBar, hasBottomBar)
    }

    object Launcher {
        fun launch(context: Context, bundleId: String?, link: MediaHotspot, position: Int) {
            val intent = Intent(context, FSPlayerActivity::class.java)
            intent.putExtra("bundleid", bundleId)
            intent.putExtra("link", link)
            // Casting null to String picks the String overload of putExtra.
            intent.putExtra("owner", null as String?)
            intent.putExtra("fullscr", true)
            intent.putExtra("pos", position)
            context.startActivity(intent)
        }
    }
}
