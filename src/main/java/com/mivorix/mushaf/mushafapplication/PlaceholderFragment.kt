/*
 * Shows one page image of a mushaf, loading it from a local file when one exists and otherwise
 * downloading it over HTTP into that file before loading it. onCreate reads the fragment arguments
 * to work out the page number and its URL, onCreateView picks a storage directory or closes the
 * activity when there is none, and onViewCreated builds the Glide listener and broadcast receiver
 * and starts the first load. The receiver is registered only between onResume and onPause, and
 * answers night mode, refresh, connectivity and share broadcasts by reloading, redownloading or
 * sharing the page file. In night mode each loaded bitmap is color-inverted before it is shown.
 */
package com.mivorix.mushaf.mushafapplication

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.mivorix.mushaf.mushafapplication.data.Mushaf
import com.mivorix.mushaf.mushafapplication.helpers.SharedPref
import com.mivorix.mushaf.mushafapplication.utilities.CrashlyticsLogger
import com.mivorix.mushaf.mushafapplication.utilities.DownloadManager
import com.mivorix.mushaf.mushafapplication.utilities.FileUtility
import com.mivorix.mushaf.mushafapplication.utilities.Utility
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.perf.network.FirebasePerfUrlConnection

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

class PlaceholderFragment : Fragment() {
    private lateinit var img: ImageView
    private lateinit var loadedRequest: RequestListener<Bitmap>
    private lateinit var broadcastReceiver: BroadcastReceiver
    private lateinit var intentFilter: IntentFilter
    private var nightMode = false
    /**
     * Built once in onCreate from pageInt, so it always points at this fragment's page.
     */
    private lateinit var url: String
    private lateinit var crashlyticsLogger: CrashlyticsLogger
    /**
     * Shared request builder with both disk and memory caching off, so every load decodes the page
     * file as it is now, including one just rewritten by a download.
     */
    private lateinit var glide: RequestBuilder<Bitmap>
    /**
     * Holds the storage preference value at first; onCreateView then replaces it with the chosen
     * directory path.
     */
    private var location: String? = null
    private var mushafName: String? = null
    private lateinit var mushaf: Mushaf
    private var pageInt: Int = 0
    private var mushafTotal: Int = 0
    private var isInfo = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        crashlyticsLogger = CrashlyticsLogger(requireContext())
        // The timeout is in milliseconds, so a load gives up after ten seconds.
        val options = RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).timeout(10000)
        glide = Glide.with(this).applyDefaultRequestOptions(options).asBitmap().skipMemoryCache(true)
        location = SharedPref.getData(context!!, "storage_location", getString(R.string.external_storage), "remote_config_pref") as String
        val bundle = arguments
        if (null != bundle) {
            isInfo = bundle.getBoolean("is_info")
            mushaf = bundle.getParcelable("mushaf_extra")!!
            // isInfo selects which page count applies, so the page mapping below uses the info
            // page count for info fragments.
            mushafTotal = (if (isInfo) mushaf.infoPages else mushaf.pages)!!
            mushafName = mushaf.name
            // Pages are shown in reverse order of the sections
            pageInt = mushafTotal - bundle.getInt(ARG_SECTION_NUMBER) + 1
        }
        // Only these four actions reach the receiver built in onViewCreated; an action must be
        // added both here and in its when branch.
        intentFilter = IntentFilter().apply {
            addAction("action_night_mode")
            addAction("action_refresh")
            addAction("android.net.conn.CONNECTIVITY_CHANGE")
            addAction("action_share_page")
        }
        // Must run after the bundle is read, because getUrl depends on pageInt, isInfo and
        // mushafName.
        url = getUrl(pageInt)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_main, container, false)
        // Find Mushaf directory if it's saved on storage
        val mushafDirs = FileUtility.getMushafDirs(requireContext(), mushafName!!, isInfo)
        if (mushafDirs.isNotEmpty()) {
            // When the preference names external storage and a second directory exists, that
            // second one is used; in every other case the first one is used.
            if (getString(R.string.external_storage) == location && mushafDirs.size > 1) {
                location = mushafDirs[1]
                crashlyticsLogger.logData("location = ${location!!}")
            } else {
                try {
                    location = mushafDirs[0]
                    crashlyticsLogger.logData("location = ${location!!}")
                } catch (e: NullPointerException) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
                    Toast.makeText(context, getString(R.string.problem), Toast.LENGTH_SHORT).show()
                    requireActivity().finish()
                }
            }
            crashlyticsLogger.logToFile(location!!)
        } else {
            crashlyticsLogger.logToFile("No Storage found")
            FirebaseCrashlytics.getInstance().recordException(Throwable("Didn't find any storage"))
            Toast.makeText(context, getString(R.string.no_storage_found), Toast.LENGTH_SHORT).show()
            requireActivity().finish()
            // Returning no view means onViewCreated never runs, so img and broadcastReceiver stay
            // uninitialized; the isInitialized checks elsewhere rely on this.
            return null
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        img = view.findViewById(R.id.img)
        img.isDrawingCacheEnabled = false
        img.setOnClickListener {
            if (MainActivity.onImageClickListner != null) {
                MainActivity.onImageClickListner!!.onImageClickedListner()
            }
        }
        val fileName = if (mushafName != null) FileUtility.getFileName(mushafName!!, pageInt) else null
        val pageFile = FileUtility.getImageFile(requireActivity(), mushafName.toString(), fileName!!, isInfo)
        Timber.d("onViewCreated: $pageFile")
        // Logs each Glide failure and its causes to the crash log file; returning false lets Glide
        // go on and show the error drawable if one was set.
        loadedRequest = object : RequestListener<Bitmap> {
            override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Bitmap>, isFirstResource: Boolean): Boolean {
                Timber.d("onLoadFailed: load")
                crashlyticsLogger.logToFile(e?.localizedMessage ?: e.toString())
                for (cause: Throwable in e?.causes.orEmpty()) {
                    crashlyticsLogger.logToFile(cause.localizedMessage ?: cause.toString())
                }
                return false
            }

            override fun onResourceReady(resource: Bitmap, model: Any, target: Target<Bitmap>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                // Returning true tells Glide the listener has already set the image, so it won't
                // overwrite the inverted bitmap; returning false lets Glide show the original
                // bitmap as usual.
                if (nightMode) img.setImageBitmap(invert(resource))
                return nightMode
            }
        }
        // Read before the first load below, so the first page is already shown in the saved mode.
        nightMode = SharedPref.getData(context!!, "action_night_mode", false) as Boolean
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    "android.net.conn.CONNECTIVITY_CHANGE" -> if (Utility.isNetworkOnline(context) && img.drawable != null && !pageFile.exists()) {
                        Timber.d("onReceive: online")
                        downloadImage(FileUtility.getImageFile(requireActivity(), mushafName.toString(), fileName, isInfo), this@PlaceholderFragment.url)
                    }
                    "action_night_mode" -> {
                        nightMode = intent.getBooleanExtra("extra_night_mode", false)
                        SharedPref.save(context, "action_night_mode", nightMode)
                        // Reloads the same page so the listener can apply or drop the inversion
                        // using the new flag.
                        downloadImage(FileUtility.getImageFile(requireActivity(), mushafName.toString(), fileName, isInfo), this@PlaceholderFragment.url)
                    }
                    "action_refresh" -> {
                        // Unlike the other branches, this one downloads again even when the page
                        // file already exists, replacing it.
                        img.isDrawingCacheEnabled = false
                        img.setImageBitmap(null)
                        startDownloading(url, pageFile)
                    }
                    "action_share_page" -> FileUtility.sharePage(requireActivity(), pageFile)
                }
            }
        }
        downloadImage(pageFile, url)
    }

    private fun getUrl(page: Int): String {
        return if (isInfo) {
            String.format("http://pages.example/keraat/info/%s/%s.gif", mushafName, Utility.getPageString(page))
        } else {
            String.format("http://pages.example/keraat/%s/%s.gif", mushafName, Utility.getPageString(page))
        }
    }

    /**
     * Chooses between a local load and a download by whether the page file exists right now.
     */
    private fun downloadImage(pageFile: File, url: String) {
        if (pageFile.exists()) {
            loadFromFile(pageFile, url)
        } else {
            startDownloading(url, pageFile)
        }
    }

    private fun loadFromFile(pageFile: File, url: String) {
        glide.load(pageFile).listener(loadedRequest).into(img).clearOnDetach()
    }

    private fun startDownloading(urlString: String, pageFile: File) {
        Timber.d("startDownloading")
        // Runs on the default background dispatcher with no tie to the fragment lifecycle, so the
        // final Glide call may still happen after the view is gone.
        GlobalScope.launch {
            val url = URL(urlString)
            val connection: HttpURLConnection? = FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpURLConnection? // Opening the connection

            val deferred = async {
                try {
                    connection?.connect()
                    // Nothing is saved once the fragment is detached, because context is then
                    // null.
                    context?.let { DownloadManager(it, mushaf, isInfo).saveToFile(pageFile, connection!!.getInputStream()) }
                } catch (e: Exception) {
                    e.printStackTrace()
                    crashlyticsLogger.logToFile(e)
                }
            }
            deferred.await()
            withContext(Dispatchers.Main) {
                glide.load(pageFile).error(R.mipmap.ic_error).listener(loadedRequest).into(img).clearOnDetach()
            }
        }
    }

    /**
     * Draws src onto a new ARGB_8888 bitmap through a color filter and leaves the source
     * unchanged.
     */
    private fun invert(src: Bitmap): Bitmap {
        val height = src.height
        val width = src.width
        val bmpInverted = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bmpInverted)
        val paint = Paint()
        val ma = ColorMatrix()
        // A saturation of 1 leaves colors as they are, so preConcat below leaves the inversion
        // matrix unchanged.
        ma.setSaturation(1.0f)

        val maInverted = ColorMatrix()
        // Rows of the ColorMatrix give each output channel as -1 times that channel plus 255, with
        // alpha kept as is; for example, a pixel with RGB 200, 10, 0 becomes 55, 245, 255.
        maInverted.set(floatArrayOf(-1f, 0f, 0f, 0f, 255f, 0f, -1f, 0f, 0f, 255f, 0f, 0f, -1f, 0f, 255f, 0f, 0f, 0f, 1f, 0f))
        maInverted.preConcat(ma)

        val filter = ColorMatrixColorFilter(maInverted)

        paint.colorFilter = filter

        canvas.drawBitmap(src, 0f, 0f, paint)

        return bmpInverted
    }

    /**
     * Posts the redraw to the view's message queue so callers on any thread can use it; before
     * onViewCreated it does nothing.
     */
    fun invalidate() {
        if (this::img.isInitialized) {
            img.post { img.invalidate() }
        }
    }

    override fun onResume() {
        super.onResume()
        // Without storage the view, and with it the receiver, was never made.
        if (!this::broadcastReceiver.isInitialized) return
        ContextCompat.registerReceiver(requireContext(), broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onPause() {
        super.onPause()
        if (!this::broadcastReceiver.isInitialized) return
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is ignored here.
            requireContext().unregisterReceiver(broadcastReceiver)
        } catch (ignored: IllegalArgumentException) {
        }
    }

    companion object {
        private const val ARG_SECTION_NUMBER = "section_number"
        /**
         * Page mapping example: with a total of 10 pages, section 1 shows page 10 and section 10
         * shows page 1.
         */
        fun newInstance(sectionNumber: Int, mushaf: Mushaf, isInfo: Boolean): PlaceholderFragment {
            return PlaceholderFragment().apply {
                // These keys must match the ones onCreate reads; onCreate requires the parcelable
                // mushaf to be present.
                val args = Bundle()
                args.putInt(ARG_SECTION_NUMBER, sectionNumber)
                args.putParcelable("mushaf_extra", mushaf)
                args.putBoolean("is_info", isInfo)
                arguments = args
            }
        }
    }
}
