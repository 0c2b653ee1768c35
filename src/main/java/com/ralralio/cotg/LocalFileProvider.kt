/*
 * Subclasses FileProvider and adds a helper that turns a local File into a content Uri under the
 * authority built from the application id plus ".fileprovider".
 */
package com.ralralio.cotg

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import com.objectiflune.captureonthego.BuildConfig
import java.io.File

class LocalFileProvider : FileProvider() {
    @Suppress("unused")
    object UriFactory {
        fun uriFor(
            context: Context,
            localPath: File,
        ): Uri {
            return FileProvider.getUriForFile(context, BuildConfig.APPLICATION_ID + ".fileprovider", localPath)
        }
    }
}
