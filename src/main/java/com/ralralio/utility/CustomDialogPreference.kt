/*
 * A DialogPreference that can be inflated from XML with attributes.
 */
package com.ralralio.utility

import android.content.Context
import android.util.AttributeSet
import androidx.preference.DialogPreference

internal class CustomDialogPreference(context: Context, attrs: AttributeSet) : DialogPreference(context, attrs)
