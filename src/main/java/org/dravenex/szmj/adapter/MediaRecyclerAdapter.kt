/*
 * Binds MediaBean rows from item_media to a title, subtitle and download button, and sends row
 * taps and download taps to the listener. setData sends no change notice, so shown rows change
 * only when the caller notifies the adapter or sets it afterwards.
 */
package org.dravenex.szmj.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import bean.MediaBean
import org.dravenex.szmj.R

class MediaRecyclerAdapter(private val context: Context, private val listener: OnItemActionListener) :
    RecyclerView.Adapter<MediaRecyclerAdapter.ViewHolder>() {

    interface OnItemActionListener {
        fun onItemClick(position: Int, bean: MediaBean)

        fun onItemDownload(bean: MediaBean)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tvTitle)
        val subtitle: TextView = view.findViewById(R.id.tvSubtitle)
        val download: Button = view.findViewById(R.id.btnDownload)
    }

    private val items = mutableListOf<MediaBean>()

    /**
     * Copies the list, so later changes to the source list are not seen.
     */
    fun setData(list: List<MediaBean>) {
        items.clear()
        items.addAll(list)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_media, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = items[position]
        holder.title.text = bean.title
        holder.subtitle.text = bean.subtitle
        // The position is read at tap time, so it follows moves since binding. The bean is the one
        // captured at bind time.
        holder.itemView.setOnClickListener { listener.onItemClick(holder.bindingAdapterPosition, bean) }
        // A download tap passes only the bean, without its position.
        holder.download.setOnClickListener { listener.onItemDownload(bean) }
    }

    override fun getItemCount() = items.size
}
