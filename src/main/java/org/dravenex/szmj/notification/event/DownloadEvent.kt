package org.dravenex.szmj.notification.event

import android.os.Parcel
import android.os.Parcelable

/**
 * A download's events; each kind is written with its name, so the one CREATOR, which the kinds
 * inherit, reads back the right kind.
 */
sealed class DownloadEvent(val info: DownloadInfo) : Parcelable {
    protected open fun numbers(): LongArray = LongArray(0)

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(javaClass.simpleName)
        info.writeToParcel(dest, flags)
        dest.writeLongArray(numbers())
        dest.writeString((this as? FailureEvent)?.reason)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DownloadEvent> {
            override fun createFromParcel(source: Parcel): DownloadEvent {
                val kind = source.readString()
                val info = DownloadInfo.CREATOR.createFromParcel(source)
                val n = source.createLongArray() ?: LongArray(0)
                val reason = source.readString() ?: ""
                return when (kind) {
                    "StartEvent" -> StartEvent(info, n[0] == 1L)
                    "ProgressEvent" -> ProgressEvent(info, n[0], n[1], n[2], n[3])
                    "SuccessEvent" -> SuccessEvent(info, n[0])
                    "FailureEvent" -> FailureEvent(info, reason)
                    "CancelEvent" -> CancelEvent(info)
                    "PauseEvent" -> PauseEvent(info)
                    else -> ResumeEvent(info)
                }
            }

            override fun newArray(size: Int) = arrayOfNulls<DownloadEvent>(size)
        }
    }
}

/** resumed: a paused download goes on from the part already written. */
class StartEvent(info: DownloadInfo, val resumed: Boolean = false) : DownloadEvent(info) {
    override fun numbers() = longArrayOf(if (resumed) 1L else 0L)
}

/** Progress: bytes downloaded of total (-1 when unknown), seconds since the start, bytes a second. */
class ProgressEvent(info: DownloadInfo, val downloaded: Long, val total: Long, val time: Long, val speed: Long) : DownloadEvent(info) {
    override fun numbers() = longArrayOf(downloaded, total, time, speed)
}

class SuccessEvent(info: DownloadInfo, val size: Long) : DownloadEvent(info) {
    override fun numbers() = longArrayOf(size)
}

class FailureEvent(info: DownloadInfo, val reason: String = "未知错误") : DownloadEvent(info)

class CancelEvent(info: DownloadInfo) : DownloadEvent(info)

class PauseEvent(info: DownloadInfo) : DownloadEvent(info)

/** A paused download that was resumed. */
class ResumeEvent(info: DownloadInfo) : DownloadEvent(info)
