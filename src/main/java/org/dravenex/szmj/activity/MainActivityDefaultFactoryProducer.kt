/*
 * Adapts a ComponentActivity into a no-argument function that reads its
 * defaultViewModelProviderFactory each time it is invoked, not when it is constructed.
 */
package org.dravenex.szmj.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * Supplies the activity's default ViewModel factory.
 */

class MainActivityDefaultFactoryProducer(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory
    {
        return activity.defaultViewModelProviderFactory
    }

}
