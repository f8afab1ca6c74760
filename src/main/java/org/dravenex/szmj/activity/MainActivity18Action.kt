package org.dravenex.szmj.activity

import web.PageRequest

/**
 * Deferred action that opens a page for the captured string when invoked.
 */
internal class MainActivity18Action(private val activity: MainActivity, private val s: String) : () -> Unit {

    override fun invoke() {
        activity.openPage(PageRequest(s))
    }

}
