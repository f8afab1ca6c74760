/*
 * A deferred action that opens a title in MainActivity, using showTitled or showPlain by the flag.
 * Both Ref holders are read when invoked, so later assignments to them are seen.
 */
package org.dravenex.szmj.activity

import kotlin.jvm.internal.Ref

internal class MainActivityTitleAction(private val useTitles: Boolean, private val activity: MainActivity, private val titleToOpen: Ref.ObjectRef<String>, private val parentTitle: Ref.ObjectRef<String>) : () -> Unit {
    override fun invoke() {
        if (useTitles)
            activity.showTitled(titleToOpen.element, parentTitle.element)
        else
            activity.showPlain(titleToOpen.element, parentTitle.element)
    }

}
