/*
 * Shows msg as a long toast from any Context.
 */
package app.ui

import android.content.Context
import app.util.ToastHelper

fun Context.showToast(msg: String) = ToastHelper.showToast(this, msg)
