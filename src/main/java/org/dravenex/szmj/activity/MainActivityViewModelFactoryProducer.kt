/*
 * A singleton producer that creates a new MainActivityViewModel.Factory on every invocation.
 */
package org.dravenex.szmj.activity

import androidx.lifecycle.ViewModelProvider

internal object MainActivityViewModelFactoryProducer : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = MainActivityViewModel.Factory()
}
