/*
 * A list fragment shows media entries in a vertical RecyclerView, plays an entry by starting
 * PlayerZxMediaActivity, and downloads an entry through the host ZxyyActivity. The list starts
 * from a copy of ChannelManager.mediaBeans taken when the fragment is built, and updateList can
 * later replace what the adapter shows. The media type comes in through the arguments bundle in
 * onCreate and is forwarded to the player. The adapter exists only after onViewCreated, so
 * updateList must not be called before the view is created.
 */
package org.dravenex.szmj.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import bean.MediaBean
import app.styleable.ChannelManager
import download.DownloadCallback
import org.dravenex.szmj.activity.PlayerZxMediaActivity
import org.dravenex.szmj.activity.ZxyyActivity
import org.dravenex.szmj.adapter.MediaRecyclerAdapter
import org.dravenex.szmj.databinding.ItemRecyclerviewBinding
import ui.show
import app.net.Logger
import app.net.PathHelper
import app.net.UrlUtils

class TabFragmentForMedia : Fragment() {

    companion object {
        /**
         * Passing the type through arguments rather than a constructor keeps it when the system
         * recreates the fragment.
         */
        fun newInstance(mediaType: Int): TabFragmentForMedia {
            val fragment = TabFragmentForMedia()
            val args = Bundle()
            args.putInt("MediaType", mediaType)
            fragment.arguments = args
            return fragment
        }
    }

    private var mediaType = 0
    private lateinit var binding: ItemRecyclerviewBinding
    /**
     * addAll copies the elements present at construction, so later changes to
     * ChannelManager.mediaBeans do not reach this list.
     */
    private val mediaList: MutableList<MediaBean> = mutableListOf<MediaBean>().apply { addAll(ChannelManager.mediaBeans) }
    private lateinit var adapter: MediaRecyclerAdapter
    /**
     * The host context is stored here by onAttach.
     */
    private var listener: OnGetArticleListListener? = null

    interface OnGetArticleListListener

    private fun initRecyclerView() {
        // Clicks open the player and download requests go to the host activity; both read
        // mediaType as it is when the event fires.
        adapter = MediaRecyclerAdapter(requireContext(), object : MediaRecyclerAdapter.OnItemActionListener {
            override fun onItemClick(position: Int, bean: MediaBean) {
                val intent = Intent()
                intent.setClass(requireActivity(), PlayerZxMediaActivity::class.java)
                // Play type 0 is sent together with the full item url, not a combined download
                // link.
                intent.putExtra("MediaPlayType", 0)
                intent.putExtra("MediaType", mediaType)
                intent.putExtra("MediaTitle", bean.title + " " + bean.subtitle)
                intent.putExtra("MediaUrl", bean.url)
                startActivity(intent)
            }

            override fun onItemDownload(bean: MediaBean) {
                (activity as ZxyyActivity?)?.apply {
                    requestDownload(object : DownloadCallback {
                        override fun onDownloadReady() {
                            // The download link is built from the current channel's base url plus
                            // the item's relative url, so an absent or empty channel url stops
                            // here with a message.
                            val url = ChannelManager.currentChannel()?.url
                            if (url.isNullOrEmpty()) {
                                this@apply.show("通道意外出现错误！")
                                return
                            }

                            val mediaUrl = PathHelper.encode(url)
                            var downloadUrl = UrlUtils.buildUrl(baseUrl = mediaUrl, path = bean.url)
                            Logger.log("* Zxys download link = $downloadUrl")

                            // First dot in the last path segment, so "v1.2/song.mp3" gives ".mp3".
                            val suffixIndex = bean.url.indexOf(".", bean.url.lastIndexOf('/') + 1)
                            val suffix = if (suffixIndex == -1) {
                                ""
                            } else {
                                bean.url.substring(suffixIndex)
                            }
                            // Title "A", subtitle "B", url "x.mp3" gives "A_B.mp3"; an empty
                            // subtitle gives "A.mp3".
                            var fileName = bean.title
                            fileName += if (bean.subtitle.isEmpty()) {
                                suffix
                            } else {
                                "_${bean.subtitle}$suffix"
                            }
                            // The actual download is passed as a lambda to
                            // runWithStoragePermission instead of being started directly.
                            runWithStoragePermission({
                                downloadFile(downloadUrl, fileName)
                            })
                        }

                        override fun onPermissionDenied() {
                            this@apply.show("没有获取访问存储空间的权限，不能下载文件。")
                        }
                    })
                }
            }
        })
        binding.recyclerView.apply {
            layoutManager = LinearLayoutManager(requireContext()).apply {
                orientation = LinearLayoutManager.VERTICAL
            }

            addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))

            // With no item animator, the full refresh in updateList redraws rows without change
            // animations.
            itemAnimator = null

            adapter = this@TabFragmentForMedia.adapter
        }

        // The first fill happens here, once the adapter exists.
        updateList(mediaList)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host that does not implement the interface fails at attach time with a clearer
            // message than the default cast error.
            listener = context as OnGetArticleListListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement OnGetArticleListListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments, or no "MediaType" key, the type stays 0.
        mediaType = arguments?.getInt("MediaType") ?: 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = ItemRecyclerviewBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRecyclerView()
    }

    /**
     * Calling this before onViewCreated throws UninitializedPropertyAccessException, because
     * adapter is lateinit.
     */
    fun updateList(lstMedia: List<MediaBean>) {
        adapter.setData(lstMedia)
        // Every row is rebound, because the whole list may be replaced.
        adapter.notifyDataSetChanged()
    }
}
