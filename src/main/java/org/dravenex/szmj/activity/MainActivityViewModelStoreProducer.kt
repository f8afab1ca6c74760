/*
 * A function object returning the activity's viewModelStore, read each time it is invoked.
 */
package org.dravenex.szmj.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class MainActivityViewModelStoreProducer(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke() = activity.viewModelStore

}
