/*
 * Holds two plugin flags, with wrapFileUrls defaulting to false and allowActionMode to true.
 */
package cordova.webview

data class PluginConfiguration (

    val wrapFileUrls: Boolean = false,

    val allowActionMode: Boolean = true

)
