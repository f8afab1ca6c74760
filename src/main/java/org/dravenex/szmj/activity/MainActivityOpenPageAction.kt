package org.dravenex.szmj.activity

import web.PageRequest

/**
 * Deferred action that opens the page at the captured url when invoked.
 */
internal class MainActivityOpenPageAction(private val activity: MainActivity, private val url: String) : () -> Unit {

    override fun invoke() {
        activity.openPage(PageRequest(url))
    }

}
