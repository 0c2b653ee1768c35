package com.ralralio.cordova.file

import java.io.IOException

// The file plugin's failures, each mapped to its error code by FileUtils.sendError.
class EncodingException(message: String? = null) : IOException(message)
class FileExistsException(message: String? = null) : IOException(message)
class NoModificationAllowedException(message: String? = null) : IOException(message)
class InvalidModificationException(message: String? = null) : IOException(message)
class TypeMismatchException(message: String? = null) : Exception(message)
