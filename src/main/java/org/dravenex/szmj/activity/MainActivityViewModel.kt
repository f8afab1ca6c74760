/*
 * Keeps the url MainActivity last opened. Factory returns a new MainActivityViewModel for any
 * requested class through an unchecked cast.
 */
package org.dravenex.szmj.activity

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class MainActivityViewModel : ViewModel() {
    /** The page last opened, kept across recreation. */
    var pageUrl = ""

    class Factory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = MainActivityViewModel() as T
    }
}
