/*
 * Base for the app's screens. It hands FontScaleHelper.wrapWithFontScale's result to
 * attachBaseContext.
 */
package org.dravenex.szmj.activity

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import app.net.FontScaleHelper

open class SimpleBaseActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(FontScaleHelper.wrapWithFontScale(newBase))
    }
}
