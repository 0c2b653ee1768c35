package cordova.webview

/** The resource API under the name PluginManager and the file systems take it. */
typealias CordovaResourceApi = ResourceApi
