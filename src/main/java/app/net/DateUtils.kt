package app.net

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 日期时间工具类
 */
object DateUtils {
    private const val TAG = "DateUtils"

    // 常用格式化工具
    val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    /**
     * These shared SimpleDateFormat instances keep mutable state and are not thread-safe, so calls
     * from several threads at once need their own instance or outside locking.
     */
    val dateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.US)
    val timeFormat = SimpleDateFormat("HH:mm", Locale.US)
    val dateTimeMinuteFormat = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US)
    private val compactDateTimeFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
    private val compactDateTimeMillisFormat = SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US)
    private val shortCompactDateTimeFormat = SimpleDateFormat("yyMMddHHmmss", Locale.US)
    val compactDateFormat = SimpleDateFormat("yyyyMMdd", Locale.US)
    val isoDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    // 中文格式化
    private val chineseDateTimeFormat = SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒", Locale.CHINESE)
    private val chineseDateTimeMinuteFormat = SimpleDateFormat("yyyy年MM月dd日HH时mm分", Locale.CHINESE)

    // 其他格式
    private val hourFormat = SimpleDateFormat("HH:00", Locale.US)
    /**
     * Single-letter H, m and s also parse unpadded fields such as "9:3:7", and they format without
     * leading zeros.
     */
    private val slashDateTimeFormat = SimpleDateFormat("yyyy/MM/dd H:m:s", Locale.US)
    /**
     * SS is a minimum width for milliseconds, so 7 ms prints "07" while 123 ms still prints "123".
     */
    val dateTimeMillisFormat = SimpleDateFormat("yyyy/MM/dd,HH:mm:ss.SS", Locale.US)

    /**
     * 添加天数到指定日期
     * @param date 基础日期（为空时使用当前时间）
     * @param days 增加的天数
     * @return 新的日期对象
     */
    fun addDays(date: Date?, days: Int): Date {
        return Calendar.getInstance().apply {
            time = date ?: Date()
            // The input Date is left unchanged. The day count carries across month and year ends,
            // and negative values move backwards.
            add(Calendar.DAY_OF_MONTH, days)
        }.time
    }

    /**
     * 获取当前时间的格式化字符串
     * @param sdf 日期格式化器
     * @return 格式化后的时间字符串
     */
    fun formatNow(sdf: SimpleDateFormat): String = sdf.format(Date())

    /**
     * 格式化时间
     * @param time 时间对象
     * @param sdf 日期格式化器
     * @return 格式化后的时间字符串
     */
    fun formatTime(time: Date, sdf: SimpleDateFormat): String = sdf.format(time)

    /**
     * 格式化日期
     * @param date 日期对象
     * @param sdf 日期格式化器
     * @return 格式化后的日期字符串
     */
    fun formatDate(date: Date, sdf: SimpleDateFormat): String = sdf.format(date)

    /**
     * 格式化毫秒时间戳
     * @param milliseconds 毫秒时间戳
     * @param sdf 日期格式化器
     * @return 格式化后的时间字符串
     */
    fun formatMillis(milliseconds: Long, sdf: SimpleDateFormat): String = sdf.format(Date(milliseconds))

    /**
     * 解析日期字符串
     * @param date 日期字符串
     * @param format 日期格式化器
     * @return 解析后的日期对象，解析失败返回null
     */
    fun parseDate(date: String, format: SimpleDateFormat): Date? = try {
        // The parser is lenient by default, so out-of-range fields roll over instead of failing.
        // Text after the matched pattern is ignored.
        format.parse(date)
    } catch (e: ParseException) {
        null
    }

    /**
     * 解析日期字符串并返回毫秒时间戳
     * @param time 时间字符串
     * @param format 日期格式化器
     * @return 毫秒时间戳，解析失败返回0
     */
    fun parseMillis(time: String, format: SimpleDateFormat): Long {
        return try {
            // On failure this returns 0, which cannot be told apart from the epoch itself.
            format.parse(time)?.time ?: 0
        } catch (e: ParseException) {
            Logger.e(TAG, e.message ?: e::class.java.name)
            0
        }
    }
}
