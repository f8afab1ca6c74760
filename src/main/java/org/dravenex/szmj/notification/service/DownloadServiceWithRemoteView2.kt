/*
 * Runs file downloads as a started service and shows each one in a notification whose id is the
 * hash of its URL. A start command queues a DownloadInfo on a shared executor. The worker streams
 * the HTTP body to storage and never touches the notification itself. Instead it posts Start,
 * Progress, Success and Failure events through a main-looper Handler, where handleDownloadMessage
 * and updateNotification rewrite one shared builder. Notification buttons send broadcasts back to
 * the service's receiver, which sets the per-URL flag in downloadFlags that the worker polls after
 * every read, and events are relayed to the UI through LocalBroadcastManager.
 */
package org.dravenex.szmj.notification.service

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.util.Log
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.content.res.ResourcesCompat
import androidx.documentfile.provider.DocumentFile
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.io.File
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

import org.dravenex.szmj.R

import app.io.DocumentHelper
import app.io.PathUtils
import app.io.StoragePaths
import app.io.FileOps
import app.net.FileHelper
import app.net.NetworkUtils
import app.styleable.ChannelManager
import app.styleable.ExecutorHolder
import app.util.ToastHelper
import org.dravenex.szmj.notification.event.ResumeEvent
import org.dravenex.szmj.notification.event.CancelEvent
import org.dravenex.szmj.notification.event.DownloadEvent
import org.dravenex.szmj.notification.event.DownloadInfo
import org.dravenex.szmj.notification.event.FailureEvent
import org.dravenex.szmj.notification.event.ProgressEvent
import org.dravenex.szmj.notification.event.PauseEvent
import org.dravenex.szmj.notification.event.StartEvent
import org.dravenex.szmj.notification.event.SuccessEvent

class DownloadServiceWithRemoteView2 : Service() {
    /**
     * Delivers events posted by worker threads on the main looper, so every builder and
     * notification update runs on one thread. The service is held weakly so that a queued message
     * does not keep a destroyed service reachable. Once the service is collected, the message is
     * dropped.
     */
    private class ServiceHandler(service: Service) : Handler(Looper.getMainLooper()) {
        /***
         * 防止Service泄露的WeakReference
         * */
        private val service: WeakReference<Service>

        override fun handleMessage(msg: Message) {
            Log.i("DownloadServiceWithRV2",msg.toString());
            if (service.get() == null) return;
            (service.get() as DownloadServiceWithRemoteView2?)?.run {
                handleDownloadMessage(msg)
            }

            super.handleMessage(msg)
        }

        init {
            this.service = WeakReference(service);
        }
    }

    private lateinit var notificationManager: NotificationManager
    private lateinit var builder: NotificationCompat.Builder
    private lateinit var handler: Handler
    /**
     * Filled once by loadBitmaps, which must run before the builder's first RemoteViews reads it.
     */
    private lateinit var iconBitmaps: Map<Int, Bitmap>

    /**
     * 监听BroadcastReceiver
     */
    private val receiver = object : BroadcastReceiver() {
        // Handles the commands sent by the notification buttons, which createPendingIntent builds
        // from ActionType, and a status query from the UI. It runs on the main thread like the
        // Handler, so its builder changes never interleave with those of handleDownloadMessage.
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "Notification_Broadcast_Action" -> {
                    Log.e("DownloadServiceWithRV2", "BR: "+intent.getIntExtra(
                        "Param_Extra_Command_Id", -1
                    ))

                    // Each branch either yields an event, which is shown and broadcast after the
                    // when, or returns early when nothing more is needed.
                    val event = when (intent.getIntExtra(
                        "Param_Extra_Command_Id", -1
                    )) {
                        // Pause command: setting the URL's flag to true makes the worker loop
                        // flush and break at its next read, which keeps the partial file for a
                        // later Range request. The notification is cancelled here and then
                        // re-posted under the same id by updateNotification, as a pause notice
                        // whose tap intent resumes the download.
                        256 -> {
                            val fileInfo =
                                intent.getParcelableExtra<DownloadInfo?>("Param_Extra_Parcelable")
                            if (fileInfo == null || fileInfo.url.isEmpty()) {
                                ToastHelper.showToast(this@DownloadServiceWithRemoteView2, "暂停下载出错，下载链接已失效！")
                                return
                            }
                            val hashCode = fileInfo.url.hashCode()

                            FileHelper.displayName(fileInfo.fileName)
                            ToastHelper.showToast(this@DownloadServiceWithRemoteView2, "暂停下载...")
                            setDownloadFlag(hashCode, true)
                            builder.setAutoCancel(true)
                            notificationManager.cancel(hashCode)
                            PauseEvent(fileInfo)
                        }

                        // Resume command, the tap intent of the pause notice: it queues the same
                        // info with canContinue, so downloadFile sends a Range header. The
                        // worker's StartEvent rebuilds the notification, so only ResumeEvent is
                        // broadcast here.
                        257 -> {
                            val fileInfo = intent.getParcelableExtra<DownloadInfo?>("Param_Extra_Parcelable")
                            if (fileInfo == null || fileInfo.url.isEmpty()) {
                                ToastHelper.showToast(this@DownloadServiceWithRemoteView2, "继续下载出错，下载链接已失效！")
                                return
                            }
                            queueDownload(fileInfo, true)

                            sendLocalBroadcast(ResumeEvent(fileInfo))
                            return
                        }

                        // Stop command, sent by the cancel button: it sets the same flag as pause
                        // so the worker ends, but the notification becomes a cancelled notice and
                        // offers no resume.
                        258 -> {
                            val fileInfo =
                                intent.getParcelableExtra<DownloadInfo?>("Param_Extra_Parcelable")
                            if (fileInfo == null || fileInfo.url.isEmpty()) {
                                ToastHelper.showToast(this@DownloadServiceWithRemoteView2, "停止下载出错，下载链接已失效！")
                                return
                            }
                            val hashCode = fileInfo.url.hashCode()
                            setDownloadFlag(hashCode, true)
                            notificationManager.cancel(hashCode)
                            CancelEvent(fileInfo)
                        }

                        // Sent by the success notification's delete intent when the user dismisses
                        // that notice; it only clears that id, with no event and no broadcast.
                        259 -> {
                            val fileInfo =
                                intent.getParcelableExtra<DownloadInfo?>("Param_Extra_Parcelable")
                            if (fileInfo == null || fileInfo.url.isEmpty()) {
                                ToastHelper.showToast(this@DownloadServiceWithRemoteView2, "取消通知出错，下载链接已失效！")
                                return
                            }
                            val hashCode = fileInfo.url.hashCode()
                            notificationManager.cancel(hashCode)
                            return
                        }

                        else -> return
                    }

                    // updateNotification runs before the broadcast; for a PauseEvent this re-posts
                    // the id that was cancelled above.
                    updateNotification(event)
                     sendLocalBroadcast(event)
                }

                "UI_Broadcast_Action" -> {
                    when (intent.getIntExtra(
                        "Param_Extra_Command_Id",
                        -1
                    )) {
                        // Answers command 352 with command 304, carrying countPaused(). The reply
                        // goes through the global sendBroadcast, not the local manager used for
                        // download events.
                        352 -> {
                            val uiStatusIntent = Intent().apply {
                                action = "Service_Broadcast_Action"
                                putExtra(
                                    "Param_Extra_Command_Id",
                                    304
                                )
                                putExtra(
                                    "Param_Extra_Int",
                                    countPaused()
                                )
                            }
                            sendBroadcast(uiStatusIntent)
                        }
                    }
                }
            }
        }
    }

    /**
     * 统计未暂停的下载数，供UI页面查询
     */
    private fun countPaused() = downloadFlags.values.count { !it }

    private val filenamePrefix = "filename="
    /**
     * Per-download stop flag keyed by url.hashCode(). It is false while a worker may run and true
     * once pause, stop or onDestroy asks the worker to end. Success and Failure remove the entry.
     * Two URLs with equal hash codes share one flag and one notification id.
     */
    private val downloadFlags = ConcurrentHashMap<Int, Boolean>()

    /**
     * Writes go through this lock, while isPaused reads the concurrent map without it; a missing
     * key reads as not paused.
     */
    @Synchronized
    private fun setDownloadFlag(hashCode: Int, flag: Boolean) {
        downloadFlags[hashCode] = flag
    }

    private fun isPaused(url: String) = downloadFlags[url.hashCode()] ?: false

    @Synchronized
    private fun setDownloadFlagByUrl(url: String, flag: Boolean) {
        downloadFlags[url.hashCode()] = flag
    }

    /**
     * createPendingIntent maps these to command ids: PAUSE is 256, RESUME 257, STOP 258 and CANCEL
     * 259. The receiver switches on the same numbers.
     */
    enum class ActionType {
        TYPE_PAUSE, TYPE_STOP, TYPE_RESUME, TYPE_CANCEL
    }

    /**
     * On API 26 and above the notification is posted through startForeground, so the service runs
     * in the foreground. If that call throws, it falls back to a plain notify with the same id.
     */
    private fun showNotification(id: Int, notification: Notification) {
        // sdk>=26使用前台服务
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                startForeground(id, notification)
            } catch (e: Exception) {
                e.printStackTrace()
                notificationManager.notify(id, notification)
            }
        } else {
            notificationManager.notify(id, notification)
        }
    }

    override fun onBind(intent: Intent): IBinder? = null

    /**
     * Order matters here. loadBitmaps must run before createNotificationBuilder, whose default
     * RemoteViews reads iconBitmaps. notificationManager must be set before
     * createNotificationChannel uses it.
     */
    override fun onCreate() {
        super.onCreate()

        loadBitmaps()
        toggleReceiver(true)
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }

        builder = createNotificationBuilder()
        handler = ServiceHandler(this)
    }

    override fun onDestroy() {
        releaseResources()
        super.onDestroy()
    }

    /**
     * Only two actions are acted on. Any other action, or a null intent, falls through to the
     * default return value of Service.onStartCommand.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.e("DownloadServiceWithRV2", "DownloadServiceWithRV2: onStartCommand..." + intent?.action)
        when (intent?.action ?: "") {
            "Service_Command_Start_Download" -> createDownload(intent)
            "Service_Command_Stop_Service" -> stopSelf()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Setting every flag to true makes any running worker stop after its next read. The executor
     * is then cleared, and all notifications are removed, including the foreground one through
     * stopForeground(true).
     */
    private fun releaseResources() {
        iconBitmaps.forEach { (_, bitmap) ->
            if (bitmap != null && !bitmap.isRecycled) {
                bitmap.recycle()
            }
        }

        toggleReceiver(false)
        downloadFlags.keys.forEach {
            setDownloadFlag(it, true)
        }

        ExecutorHolder.clear()

        builder.setAutoCancel(true)
        builder.setOngoing(false)
        notificationManager.also {
            it.cancelAll()
        }
        stopForeground(true)
    }

    /**
     * 创建下载通知的默认RemoteViews
     * */
    private fun createRemoteViews() = RemoteViews(packageName, R.layout.item_download_notification2)
        .apply {
            // Placeholder texts for the expanded layout before any progress arrives; StartEvent
            // and ProgressEvent later replace this view with fresh RemoteViews.
            setTextViewText(R.id.tvStatus, "准备下载")
            setTextViewText(R.id.tvSpeed, "0.0KB/s")
            setTextViewText(R.id.tvProgress, "0.0%")
            setTextViewText(R.id.tvTextProgress, "0KB/0KB")

            setImageViewBitmap(R.id.ivBig, iconBitmaps[R.drawable.download_cloud_blue_48])
            setBitmap(R.id.btnPause, "setCompoundDrawables", iconBitmaps[R.drawable.download_pause_blue_24])
            setProgressBar(R.id.pbProgress, 100, 0, false)
        }

    /**
     * 在onStartCommand()调用
     * */
    private fun createDownload(intent: Intent?) {

        Log.e("DownloadServiceWithRV2", "DownloadServiceWithRV2: createDownload().....")

        // A missing extra or an empty URL only shows a toast, so the service keeps running with
        // nothing queued.
        val param = intent?.getParcelableExtra<DownloadInfo>("Key_Download_File_Info")

        if (param == null || param.url.isEmpty()) {
            val msg = "错误【onStartCommand】: 下载参数错误!"
            Log.e("DownloadServiceWithRV2", msg)
            ToastHelper.showToast(this, "错误：下载参数错误!")
            return
        }

        queueDownload(param)
    }

    /**
     * 在onCreate()调用
     * */
    private fun createNotificationBuilder(): NotificationCompat.Builder {
        val contentView = createRemoteViews()

        // One builder is shared by every download. Each event changes it and posts it under its
        // own URL-hash id, so settings that a later event does not reset, such as the content
        // intent, delete intent, auto-cancel and ongoing, carry over to the next notification
        // built.
        return NotificationCompat.Builder(this, "My_Download_Channel_2")
            .setWhen(System.currentTimeMillis()) // 通知产生的时间，会在通知信息里显示
            .setOngoing(true)  // 通知一旦出现就不会自己消除，必须用代码清除通知
            .setAutoCancel(false)
            .setSmallIcon(R.drawable.ic_notification_download)
            .setColor(ResourcesCompat.getColor(this.resources, R.color.main, this.theme))
            .setDefaults(Notification.DEFAULT_LIGHTS)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentTitle("准备下载（点按下拉查看详情）")
            .setContentText("0KB/0KB")
            .setProgress(100, 0, false)
            .setCustomBigContentView(contentView)
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            return
        }
        // Uses the same channel id as the builder. When a channel with this id already exists,
        // Android keeps the user's importance and light settings.
        val channel = NotificationChannel(
            "My_Download_Channel_2",
            "My_Download_Name_2",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        channel.canBypassDnd()//可否绕过，免打扰模式
        channel.enableLights(true)//闪光
        channel.shouldShowLights()//是否会闪光
        channel.lightColor = Color.GREEN//指定闪光是的灯光颜色
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        channel.setShowBadge(true)//桌面launcher消息角标
        channel.setBypassDnd(true)//设置可以绕过，免打扰模式
        notificationManager.createNotificationChannel(channel)
    }

    private fun createPendingIntent(
        type: ActionType,
        info: DownloadInfo?
    ): PendingIntent {
        // Must match the command ids the receiver switches on.
        val command = when (type) {
            ActionType.TYPE_PAUSE -> 256
            ActionType.TYPE_STOP -> 258
            ActionType.TYPE_RESUME -> 257
            ActionType.TYPE_CANCEL -> 259
        }

        val intent = Intent().apply {
            action = "Notification_Broadcast_Action"
            putExtra("Param_Extra_Command_Id", command)
            putExtra("Param_Extra_Parcelable", info)
        }

        Log.e("DownloadServiceWithRV2","intentType = ${type.name}, command = $command")

        //sdk>=31,pending的构建需要加一个参数!加上FLAG_IMMUTABLE
        var flag = if (type == ActionType.TYPE_CANCEL) PendingIntent.FLAG_ONE_SHOT else PendingIntent.FLAG_UPDATE_CURRENT
       // Cancel uses FLAG_ONE_SHOT and the others use FLAG_UPDATE_CURRENT, so a matching pending
       // intent gets the new extras. API 31 and above require an explicit mutability flag, so
       // FLAG_IMMUTABLE is added there.
       if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){
           flag = flag or PendingIntent.FLAG_IMMUTABLE
       }

        // The request code mixes the URL hash with the command, so each download gets a distinct
        // pending intent per button. For example, hash 1000 with pause 256 gives 31*1000+256 =
        // 31256. Int overflow wraps, and a null info gives the bare command.
        return PendingIntent.getBroadcast(
            this,// 上下文
            31 * (info?.url?.hashCode() ?: 0) + command,// 每个下载、每个命令各一个
            intent,
            flag
        )
    }


    /**
     * 把下载任务放入线程池执行
     * */
    private fun queueDownload(info: DownloadInfo, canContinue: Boolean = false) {
        ToastHelper.showToast(this@DownloadServiceWithRemoteView2, "已加入下载队列...", false)
        // Runs off the main thread on ExecutorHolder's executor; the lambda holds the service
        // until the task ends.
        ExecutorHolder.executor().execute { runDownloadTask(this@DownloadServiceWithRemoteView2, info, canContinue) }
    }

    companion object {
        /**
         * Resets the flag to false before downloading. Otherwise a true flag left by an earlier
         * pause or stop of the same URL would end the new run at once.
         */
        private fun runDownloadTask(
            downloadService: DownloadServiceWithRemoteView2,
            downFileInfo: DownloadInfo, canContinue: Boolean,
        ) {
            downloadService.setDownloadFlagByUrl(downFileInfo.url, false)
            downloadService.downloadFile(downFileInfo,canContinue)
        }
    }


    /**
     * Relays an event to in-process listeners under command 305. The service's own receiver is
     * registered through Context.registerReceiver, so it does not get these.
     */
    private fun sendLocalBroadcast(event: DownloadEvent) {
        Intent().apply {
            action = "Service_Broadcast_Action"
            putExtra("Param_Extra_Command_Id", 305)
            putExtra("Param_Extra_Parcelable", event)
        }.also {
            LocalBroadcastManager.getInstance(
                applicationContext
            ).sendBroadcast(it)
        }
    }

    /**
     * This is the only bridge from the worker to the main thread. Events go into the message
     * bundle under the key that handleDownloadMessage reads.
     */
    private fun postToHandler(downloadEvent: DownloadEvent) {
        val msg = handler.obtainMessage()
        msg.data.putParcelable("Key_Download_File_Info", downloadEvent)
        handler.sendMessage(msg)
    }

    // runs inside worker thread
    private fun downloadFile(info: DownloadInfo,canContinue:Boolean) {
        // Runs on an executor thread and reports only through postToHandler. It posts a
        // StartEvent, then ProgressEvents, usually ending in a SuccessEvent or FailureEvent. A
        // pause or stop ends the loop without a final event.
        Log.e("DownloadServiceWithRV2","downloadFile..........")
        var downFileInfo = info
        val url = downFileInfo.url
        val fileName = downFileInfo.fileName
        // When starting fresh and the given file does not exist, the info reported in events is
        // rebuilt with a name taken from the URL. The write target below is still chosen from the
        // original info.fileName.
        if (!canContinue && !File(fileName).exists()) {
            val fn = FileHelper.fileNameFromUrl(url)
            downFileInfo = DownloadInfo(url, fn)
        }

        // 发送 onDownloadStart 事件给Handler
        postToHandler(StartEvent(downFileInfo, canContinue))

        try {
            NetworkUtils.installDefaultSslFactory(url);

            val httpUrlConnection = URL(url).openConnection() as HttpURLConnection
            if (canContinue) {
                // The resume offset is the current length of the partial file, and a missing file
                // has length 0. For example, 2048 bytes on disk give the header bytes=2048-, and
                // no file gives bytes=0-.
                val downloadedLength = File(PathUtils.toStoragePath(downFileInfo.fileName)).length()
                val header = "bytes=" + downloadedLength + "-"
                //设置已下载的长度
                httpUrlConnection.setRequestProperty("Range", header)
            }

            //设置请求超时
            httpUrlConnection.connectTimeout = 15_000

            // Reading responseCode opens the connection. Only 404 is turned into a failure here;
            // any other status goes on to read the body.
            val responseCode = httpUrlConnection.responseCode;
            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                postToHandler(FailureEvent(downFileInfo, "Http错误码: 404"))
                httpUrlConnection.disconnect()
                return
            }

            // A pause or stop that arrived while connecting ends the task before any file is
            // opened, and no event is posted.
            if (isPaused(url)) {
                httpUrlConnection.disconnect()
                return
            }

            // An empty file name means the name comes from the Content-Disposition header or, if
            // that gives none, from the URL.
            val downloadTarget = if (info.fileName.isEmpty()) {
                resolveDownloadTarget(httpUrlConnection.getHeaderField("content-disposition"), url)
            } else {
                info.fileName
            }

            if (downloadTarget.isNullOrEmpty()) {
                postToHandler(FailureEvent(downFileInfo, "获取下載文件名失败"))
                httpUrlConnection.disconnect()
                return
            }

            if(!PathUtils.canCreate( downloadTarget)){
                postToHandler(FailureEvent(downFileInfo, "創建下載文件失败"))
                httpUrlConnection.disconnect()
                return;
            }

            // startDownload...
            logResponseHeaders(httpUrlConnection);

            // contentLength is -1 when the length is unknown, and both -1 and 0 take the else
            // branch below. For a 206 reply the header gives only the remaining bytes, so total
            // and percent count this session's bytes, not the whole file.
            val totalSize = (httpUrlConnection.contentLength).toLong()
            val inputStream = httpUrlConnection.getInputStream()

            // From here on, events carry the resolved target path. The output is opened for
            // appending only when resuming and the server answered 206; otherwise the file is
            // written from the start.
            downFileInfo = DownloadInfo(url, downloadTarget)

            // 服务器忽略Range时返回整个文件，须从头写入
            val outputStream = PathUtils.openOutput(downFileInfo.fileName, canContinue && responseCode == HttpURLConnection.HTTP_PARTIAL)
                ?:  run {
                    postToHandler(FailureEvent(downFileInfo, "获取文件下载流失败"))
                    inputStream.close()
                    httpUrlConnection.disconnect()
                    return
                }

            //3.接收流然后写文件----保存文件----使用io流
            var result = 0;
            var total = 0L
            var totalPerSec = 0L

            // A 1 KB read buffer; the flag and the timing are checked after every read.
            val b = ByteArray(1024)
            // startPoint gives the elapsed whole seconds sent in events. prevPointMs and
            // prevPointSize mark the last progress report, so the speed covers only the bytes
            // received since then.
            val startPoint = Date()
            var curPointMs = startPoint
            var prevPointMs = curPointMs.time
            var prevPointSize = 0L
            var pastTime = 0L

            if (totalSize > 0) {
                // Stops when exactly totalSize bytes are counted or when the stream ends. If the
                // stream ends short, the loop exits with no Success or Failure event.
                while (total != totalSize && inputStream.read(b).also { result = it } != -1) {

                    outputStream.write(b, 0, result)
                    total += result

                    curPointMs = Date()
                    pastTime = curPointMs.time - prevPointMs
                    val paused = isPaused(url)

                    // On the last chunk it posts a final progress event, when not paused and time
                    // has passed since the last report. It then posts a SuccessEvent with the
                    // expected size, even if the flag turned true on this chunk.
                    if (total >= totalSize) {
                        println("....100%: timeUsed = $pastTime")
                        if (!paused && pastTime > 0) {
                            val time = ((curPointMs).time - (startPoint).time) / 1_000
                            totalPerSec = ((total - prevPointSize) * 1_000 / pastTime)
                            postToHandler(ProgressEvent(downFileInfo, total, totalSize, time, totalPerSec))
                        }

                        postToHandler(SuccessEvent(downFileInfo, totalSize))
                        break
                    } else if (pastTime >= 500) {
                        if (!paused) {
                            val time = ((curPointMs).time - (startPoint).time) / 1_000
                            totalPerSec = ((total - prevPointSize) * 1_000 / pastTime)
                            postToHandler(ProgressEvent(downFileInfo, total, totalSize, time, totalPerSec))
                        }

                        // The marks move forward even when paused, though the loop breaks right
                        // after.
                        prevPointMs = (curPointMs).time
                        prevPointSize = total
                    }

                    // Flushing keeps the written bytes on disk for a later Range resume.
                    if (paused) {
                        outputStream.flush()
                        break
                    }
                }
            } else {
                // Unknown length: reads until the stream ends or a pause arrives, reporting at the
                // same 500 ms rate.
                while (inputStream.read(b).also { result = it } != -1) {
                    outputStream.write(b, 0, result)
                    total += result

                    curPointMs = Date()
                    pastTime = curPointMs.time - prevPointMs
                    val paused = isPaused(url)

                    if (pastTime >= 500) {
                        if (!paused) {
                            val time = ((curPointMs).time - (startPoint).time) / 1_000
                            totalPerSec = ((total - prevPointSize) * 1_000 / pastTime)
                            postToHandler(ProgressEvent(downFileInfo, total, totalSize, time, totalPerSec))
                        }

                        prevPointMs = (curPointMs).time
                        prevPointSize = total
                    }

                    if (paused) {
                        outputStream.flush()
                        break
                    }
                }

                outputStream.flush()
                val time = ((curPointMs).time - (startPoint).time) / 1_000
                // Posts one last progress event with the speed of the final interval, or 0 if no
                // time passed.
                totalPerSec = if (pastTime > 0) ((total - prevPointSize) * 1_000 / pastTime) else 0L
                postToHandler(ProgressEvent(downFileInfo, total, totalSize, time, totalPerSec))
                // result is -1 only when the stream ended. A pause breaks after a positive read,
                // so it posts no success, and an empty body posts none either.
                if (total > 0 && result == -1)
                    postToHandler(SuccessEvent(downFileInfo, total))
            }

            httpUrlConnection.disconnect()
            inputStream.close()
            outputStream.close()
        } catch (e : Exception) {
            // Any exception, whether from connecting, reading or writing, becomes a FailureEvent
            // carrying the info as last set. A null message gets a fallback reason.
            e.printStackTrace();
            Log.e("DownloadServiceWithRV2","DownloadService == ${e.message}");
            postToHandler(FailureEvent(downFileInfo, e.message ?: "未知错误"))
        }
    }

    /**
     * Prints the status and every response header to standard output.
     */
    private fun logResponseHeaders(connection: HttpURLConnection) {
        val responseCode = connection.responseCode;
        val responseMsg = connection.responseMessage;
        val headerFields = connection.headerFields;
        var line = "responseCode = $responseCode , $responseMsg"
        println(line)
        headerFields.forEach { entry ->
            line = entry.key + " -> " + entry.value.joinToString(", ")
            println(line)
        }
    }

    /**
     * Builds an absolute target path from a Content-Disposition value. Spaces and both kinds of
     * quotes are first stripped from the whole header. Then the text after filename= is taken and
     * cut to its last path segment. For example, attachment; filename="../x/My App.apk" becomes
     * ../x/MyApp.apk and then MyApp.apk, prefixed with StoragePaths.base(). If the name comes out
     * empty, FileHelper.defaultFileName(url) is used. If that is empty too, it returns null and
     * downloadFile posts a failure.
     */
    private fun resolveDownloadTarget(headerField: String?, url: String): String? {
        var fileName = ""
        if (!headerField.isNullOrEmpty()) {
            val specialChars = "[ \"']"
            var disposition: String = headerField.replace(specialChars.toRegex(), "")
            val startIndex = disposition.indexOf(this.filenamePrefix)
            if (startIndex != -1) {
                disposition = disposition.substring(startIndex + this.filenamePrefix.length)
                fileName = lastPathSegment(disposition)
            }
        }

        if (fileName.isEmpty()) fileName = FileHelper.defaultFileName(url)

        if (fileName.isEmpty()) {
            Log.e("DownloadServiceWithRV2", "getDownloadTarget() gets a EMPTY fileName!!!")
            return null
        }

        println("getDownloadTarget(): $fileName")

        return StoragePaths.base() + fileName
    }

    /**
     * Drops everything up to the last slash and then up to the last backslash, so a/b\c.apk gives
     * c.apk. A name of . or .. becomes empty, so the caller falls back to the URL.
     */
    private fun lastPathSegment(name: String): String {
        val segment = name.substringAfterLast('/').substringAfterLast('\\')
        return if (segment == "." || segment == "..") "" else segment
    }

    /**
     * Handles worker events on the main thread. Start, Success and Failure update the notification
     * and are then broadcast to the UI. Progress and Cancel return before the broadcast. Success
     * and Failure drop the URL's flag, so countPaused no longer counts that URL.
     */
    private fun handleDownloadMessage(msg: Message) {
        val info = msg.data.getParcelable<DownloadEvent>("Key_Download_File_Info")
            ?: return

        val hashCode = info.info.url.hashCode()
        FileHelper.displayName(info.info.fileName)

        when (info) {
            is StartEvent -> {
                Log.e("DownloadServiceWithRV2", "...StartDownloadEvent...")
                ToastHelper.showToast(this, "开始下载...")

                updateNotification(info)
            }

            is ProgressEvent -> {
                // The progress text here is only logged; -1 marks an unknown total.
                val progress = if (info.total == -1L) {
                    ""
                } else {
                    FileHelper.progressText(info.downloaded, info.total)
                }

                Log.e("DownloadServiceWithRV2","...ProgressDownloadEvent: ${info.info.url} ->$progress")

                updateNotification(info)
                return
            }

            is SuccessEvent -> {
                Log.e("DownloadServiceWithRV2","...SuccessDownloadEvent[${info.info.fileName}]...")
                ToastHelper.showToast(this, "成功下载：\n保存位置：${info.info.fileName}")
                downloadFlags.remove(hashCode)

                // Set before the build so that the success notice carries auto-cancel.
                builder.setAutoCancel(true)
                updateNotification(info)
            }

            is FailureEvent -> {
                Log.e("DownloadServiceWithRV2","...FailureDownloadEvent...${" 原因：" + info.reason}")
                ToastHelper.showToast(this, "下载失败...")

                // The id is cancelled first and then re-posted as a failure notice. Auto-cancel is
                // set only after the build, so it affects the next notification built from the
                // shared builder.
                notificationManager.cancel(hashCode)
                updateNotification(info)
                downloadFlags.remove(hashCode)

                builder.setAutoCancel(true)
            }

            is CancelEvent -> {
                Log.e("DownloadServiceWithRV2","...CancelDownloadEvent...")
                ToastHelper.showToast(this, "取消下载...")

                // A CancelEvent arriving here only clears the notification and is not broadcast.
                builder.setAutoCancel(true)
                notificationManager.cancel(hashCode)
                return
            }

            else -> return
        }

        // 发送广播通知主界面
        sendLocalBroadcast(info)
        return
    }


    /**
     * Keys are the second element of each pair and values are the bitmaps decoded from the first.
     * Lookups therefore use the _48 ids, while the images come from the _24 drawables.
     */
    private fun loadBitmaps() {
        iconBitmaps = listOf(
            FileHelper.loadBitmap(R.drawable.ic_download_cloud_blue_24) to R.drawable.download_cloud_blue_48,
            FileHelper.loadBitmap(R.drawable.ic_download_continue_blue_24) to R.drawable.download_continue_blue_48,
            FileHelper.loadBitmap(R.drawable.ic_download_file_blue_24) to R.drawable.download_file_blue_48
        ).associateBy({ it.second }, { it.first })
    }

    private fun toggleReceiver(on: Boolean) {
        if(on){
            val action = IntentFilter().apply {
                addAction("Notification_Broadcast_Action")
                addAction("UI_Broadcast_Action")
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, action, RECEIVER_NOT_EXPORTED)
            else registerReceiver(receiver, action)
        }else{
            unregisterReceiver(receiver)
        }
    }


    /**
     * Rewrites the shared builder for one event and posts it under url.hashCode(). Nothing is
     * shown while FileHelper.isReady returns false, and other event types return without posting.
     */
    private fun updateNotification(event: DownloadEvent) {
        Log.e("DownloadServiceWithRV2",event.javaClass.toString())

        if(!FileHelper.isReady(this)){
            return
        }

        val hashCode = event.info.url.hashCode()
        var status = FileHelper.displayName(event.info.fileName)

        when (event) {
            is CancelEvent -> {
                builder.setSmallIcon(R.drawable.ic_notification_download)
                builder.setLargeIcon(iconBitmaps[R.drawable.download_cancel_blue_24_2])
                builder.setContentTitle("下载被取消")//Cancelled
                builder.setContentText("文件：$status")
                builder.setProgress(0, 0, false)
                builder.setCustomBigContentView(null)
            }

            is PauseEvent -> {
                builder.setSmallIcon(R.drawable.ic_notification_download)
                builder.setLargeIcon(iconBitmaps[R.drawable.download_continue_blue_48])
                builder.setContentTitle("下载被暂停，是否还继续下载？")//Pause
                builder.setContentText("点击后可继续下载：$status")
                builder.setProgress(0, 0, false)
                // Tapping the pause notice sends the resume command 257 with this info.
                builder.setContentIntent(createPendingIntent(ActionType.TYPE_RESUME, event.info))
                builder.setCustomBigContentView(null)
            }

            is FailureEvent -> {
                builder.setSmallIcon(R.drawable.ic_notification_download_fail)
                builder.setLargeIcon(iconBitmaps[R.drawable.download_fail_blue_48])
                builder.setContentTitle("下载 $status 失败！")
                builder.setContentText("失败详情：${event.reason}")//Failure
                builder.setProgress(0, 0, false)
                builder.setCustomBigContentView(null)
            }

            is SuccessEvent -> {
                // 清除通知时发送取消命令
                val intent =
                    createPendingIntent(ActionType.TYPE_CANCEL, event.info)

                // A finished notice is no longer ongoing, so the user can swipe it away.
                // Dismissing it then fires the delete intent, command 259, which cancels this id.
                builder.setOngoing(false)
                builder.setSmallIcon(R.drawable.ic_notification_done)
                builder.setLargeIcon(iconBitmaps[R.drawable.download_file_blue_48])
                builder.setContentTitle(status)
                builder.setContentText("下载完成 · ${ToastHelper.formatSize(event.size)}")//SUCCESS
                builder.setProgress(0, 0, false)
                builder.setCustomBigContentView(null)
                builder.setDeleteIntent(intent)
            }

            is StartEvent -> {
                val appFileName = "${StoragePaths.base()}${ ChannelManager.getData()?.newapp?.appname?.trim()}"
                val tvAppFileName = "${StoragePaths.base()}${ ChannelManager.getData()?.newapptv?.appname?.trim()}"
                // A fresh start deletes earlier copies at two paths named from ChannelManager
                // data, while a resume keeps the partial file that the Range request continues. A
                // null name is interpolated as the text null, so the path ends in null.
                if (event.resumed) {
                    // 继续下载时保留已下载的部分
                } else if(PathUtils.usesDocumentTree()){
                    if (DocumentHelper.exists(appFileName)) {
                        val old: DocumentFile? = DocumentHelper.find(appFileName)
                        old?.delete()
                    }
                    if (DocumentHelper.exists(tvAppFileName)) {
                        val old: DocumentFile? = DocumentHelper.find(tvAppFileName)
                        old?.delete()
                    }
                }else {
                    if (FileOps.exists(appFileName)) {
                        // Paths that do not contain storage are mapped through
                        // PathUtils.toStoragePath before deleting.
                        val p = if (appFileName.indexOf("storage") < 0) PathUtils.toStoragePath(
                            appFileName
                        ) else appFileName
                        File(p).deleteRecursively()
                    }
                    if (FileOps.exists(tvAppFileName)) {
                        val p = if (tvAppFileName.indexOf("storage") < 0) PathUtils.toStoragePath(
                            tvAppFileName
                        ) else tvAppFileName
                        File(p).deleteRecursively()
                    }
                }

                // Resets what earlier events left on the shared builder: the pause notice's resume
                // intent, a success notice's finished state, and the timestamp.
                builder.setWhen(System.currentTimeMillis())
                builder.setContentIntent(null) // 新的下载不带先前暂停下载的继续命令
                builder.setOngoing(true)
                builder.setAutoCancel(false)

                builder.setSmallIcon(R.drawable.ic_notification_download)
                builder.setContentTitle("准备下载（点按下拉查看详情）")
                builder.setContentText("0KB/0KB")
                builder.setProgress(100, 0, false)

                status = "准备下载"
                // Fresh RemoteViews, with the pause and stop buttons bound to this URL's pending
                // intents. The bar stays indeterminate until the first progress event.
                val rv = RemoteViews(packageName, R.layout.item_download_notification2).apply {
                    setTextViewText(R.id.tvStatus, status)
                    setTextViewText(R.id.tvSpeed, "0.0KB/s")
                    setTextViewText(R.id.tvProgress, "0KB")
                    setTextViewText(R.id.tvTextProgress, "0KB/0KB")
                    setImageViewBitmap(R.id.ivBig, iconBitmaps[R.drawable.download_cloud_blue_48])
                    setProgressBar(R.id.pbProgress, 100, 0, true)
                    setOnClickPendingIntent(
                        R.id.btnPause,
                        createPendingIntent(ActionType.TYPE_PAUSE, event.info)
                    )
                    setOnClickPendingIntent(
                        R.id.btnCancel,
                        createPendingIntent(ActionType.TYPE_STOP, event.info)
                    )
                }
                builder.setCustomBigContentView(rv)
            }

            is ProgressEvent -> {
                // For example, 512000 of 2048000 bytes gives 51200000/2048000 = 25 percent. A
                // total of 0 or -1 gives 0 percent and an empty progress text, and -1 also selects
                // the unknown-size string below.
                val progress = if (event.total > 0L) {
                    FileHelper.progressText(event.downloaded, event.total)
                } else {
                    ""
                }

                val isIndeterminate = false
                val percent = if (event.total > 0) ((event.downloaded * 100) / event.total).toInt() else 0
                val speedTxt = ToastHelper.formatSpeed(event.speed)
                val sizeText = if (event.total >= 0L )
                    getString(R.string.download_text_progress, ToastHelper.formatSize(event.downloaded), ToastHelper.formatSize(event.total))
                else
                    getString(R.string.download_text_progress_with_unknown_total_size, ToastHelper.formatSize(event.downloaded))
                // Marked as finished once downloaded reaches a non-negative total, as on the last
                // progress event before a SuccessEvent.
                status = if(event.total >= 0L && event.downloaded >= event.total) "下载完成：$status" else  status


                builder.setContentTitle(status)
                builder.setContentText(sizeText)
                builder.setProgress(100, percent, isIndeterminate)

                val rv = RemoteViews(packageName, R.layout.item_download_notification2).apply {
                    setTextViewText(R.id.tvStatus, status)
                    setTextViewText(R.id.tvSpeed, speedTxt)
                    setTextViewText(R.id.tvProgress, progress)
                    setTextViewText(R.id.tvTextProgress, sizeText)
                    setImageViewBitmap(R.id.ivBig, iconBitmaps[R.drawable.download_cloud_blue_48])
                    setProgressBar(R.id.pbProgress, 100, percent, isIndeterminate)
                    setOnClickPendingIntent(
                        R.id.btnPause,
                        createPendingIntent(ActionType.TYPE_PAUSE, event.info)
                    )
                    setOnClickPendingIntent(
                        R.id.btnCancel,
                        createPendingIntent(ActionType.TYPE_STOP, event.info)
                    )
                }
                builder.setCustomBigContentView(rv)
            }

            else -> return
        }

        // The id is the URL hash, so each event replaces the previous notification for that
        // download.
        showNotification(hashCode, builder.build())

    }
}
