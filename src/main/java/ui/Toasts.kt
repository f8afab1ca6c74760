/*
 * Lets any Context show a toast message by forwarding to showToast.
 */
package ui

import android.content.Context
import app.ui.showToast

fun Context.show(msg: String) = showToast(msg)
