package app.net

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources

/**
 * Returns Contexts or Resources whose configuration copies the given one with fontScale set, 1.0
 * by default, so text sizes ignore the system font setting.
 */
object FontScaleHelper {

    /**
     * 使用Context包装字体缩放配置
     * @param context 应用传入的Context
     * @param fontScale 需要缩放的字体尺寸，默认锁定字体缩放大小为1.0f
     */
    fun wrapWithFontScale(context: Context?, fontScale: Float = 1.0f): Context? {
        if (context == null) return null
        // Copying leaves the caller's configuration untouched.
        val configuration = Configuration(context.resources.configuration)
        configuration.fontScale = fontScale
        return context.createConfigurationContext(configuration)
    }

    /**
     * 使用Resources进行缩放配置
     * @param context 应用传入的Context
     * @param resources 需要缩放的资源文件
     * @param fontScale 需要缩放的字体尺寸，默认锁定字体缩放大小为1.0f
     */
    fun getResourcesWithFontScale(
        context: Context,
        resources: Resources,
        fontScale: Float = 1.0f
    ): Resources {
        val configuration = Configuration(resources.configuration)
        // When the scale already matches, the same Resources is returned and no new context is
        // created.
        return if (configuration.fontScale != fontScale) {
            configuration.fontScale = fontScale
            context.createConfigurationContext(configuration).resources
        } else {
            resources
        }
    }
}
