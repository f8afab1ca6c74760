/*
 * Parcelable pair of a download's URL and file name; DownloadEvent writes it inline into its own
 * parcel and reads it back through CREATOR.
 */
package org.dravenex.szmj.notification.event

import android.os.Parcel
import android.os.Parcelable

data class DownloadInfo(val url: String, val fileName: String) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url)
        dest.writeString(fileName)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DownloadInfo> {
            // Reads back in the order written, url then fileName; a null string comes back as "".
            override fun createFromParcel(source: Parcel) = DownloadInfo(source.readString() ?: "", source.readString() ?: "")

            override fun newArray(size: Int) = arrayOfNulls<DownloadInfo>(size)
        }
    }
}
