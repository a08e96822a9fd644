/*
 * Shows one mushaf, or its info pages, in a ViewPager whose positions run backwards from page
 * numbers, so page = mushafTotal - position. onCreate builds the Mushaf from either loose
 * view-intent extras or a parcelable extra. It then sets the download and cancel icons, applies
 * info-mode hiding and attaches the adapter. onStart restores the saved position and the favorite,
 * and onPause stores the position. Each page change updates the page, juz and surah labels and may
 * toast a hizb mark. Downloads start through DownloadService and end through a close-download
 * broadcast that this activity also receives, while the pickers and the index screen move the
 * pager by position.
 */
package com.mivorix.mushaf.mushafapplication

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.mivorix.mushaf.mushafapplication.data.Hizb
import com.mivorix.mushaf.mushafapplication.data.Joz2
import com.mivorix.mushaf.mushafapplication.data.Mushaf
import com.mivorix.mushaf.mushafapplication.data.Sora
import com.mivorix.mushaf.mushafapplication.helpers.FavoriteManager
import com.mivorix.mushaf.mushafapplication.helpers.OnImageClickListner
import com.mivorix.mushaf.mushafapplication.helpers.SharedPref
import com.mivorix.mushaf.mushafapplication.info.MushafInfoIndexActivity
import com.mivorix.mushaf.mushafapplication.services.DownloadService
import com.mivorix.mushaf.mushafapplication.utilities.CrashlyticsLogger
import com.mivorix.mushaf.mushafapplication.utilities.FileUtility
import com.google.android.material.snackbar.Snackbar

import java.io.File

import timber.log.Timber

/**
 * Toolbar taps all arrive through the single onClick, and image taps from other screens arrive
 * through onImageClickedListner, which toggles the overlay.
 */
class MainActivity : AppCompatActivity(), View.OnClickListener, OnImageClickListner {

    companion object {
        /**
         * Holds the most recently created MainActivity until it is destroyed, so other screens
         * can report image taps without a direct reference.
         */
        var onImageClickListner: OnImageClickListner? = null
    }

    private lateinit var crashlyticsLogger: CrashlyticsLogger
    /**
     * Number of pages shown: mushaf.pages, or infoPages in info mode, or the view intent's page
     * count, which defaults to 604. Every conversion between page number and pager position
     * subtracts from it.
     */
    private var mushafTotal: Int = 0
    private lateinit var mSectionsPagerAdapter: SectionsPagerAdapter
    /**
     * In this class only the eye icon and the broadcast follow this flag. Its starting value is
     * read from SharedPref in onCreate.
     */
    private var nightModeOn = false
    /**
     * Goes into preference keys, directory lookups and favorite storage, and the special names
     * "app" and "khatm" change the toolbar in info mode. A null name becomes the text "null"
     * wherever it is put into a string template.
     */
    private var mushafName: String? = null
    /**
     * True when the info pages are shown instead of the text pages. It switches the page count,
     * download size, preference key suffix and index screen, and it hides the juz and surah
     * labels.
     */
    private var isInfo = false
    /**
     * Holds a pager position, not a page number. -1 means no favorite is set, and since no
     * position equals it the star stays off.
     */
    private var favPageNumber = -1
    private lateinit var mushaf: Mushaf
    private lateinit var intentFilter: IntentFilter
    /**
     * Set once a result from the index screen has moved the pager, and never reset. From then on
     * openPage leaves the current position alone instead of restoring the saved one.
     */
    private var fromIndex: Boolean = false
    /**
     * Reacts only to the close-download action. It brings back the download icon, then rechecks
     * the files so that a finished download hides both icons. confirmCancel sends this same
     * action, so a cancel started here also passes through this receiver.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            println("messagee: ${intent.action}")
            if ("com.mivorix.mushaf.mushafapplication.closeDownload" == intent.action) {
                updateDownloadButton(false)
                checkForDownloadedMushaf()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Full screen and keep the screen on while this activity is shown.
        this.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setClickListeners()
        onImageClickListner = this
        crashlyticsLogger = CrashlyticsLogger(this)
        findViewById<ImageView>(R.id.img_fav).tag = 0

        // Defaults to off when nothing is stored. The cast assumes SharedPref returns a Boolean
        // for this key.
        nightModeOn = SharedPref.getData(this, "action_night_mode", false) as Boolean
        updateNightView(nightModeOn)
        if (intent != null) {
            // A view intent carries loose extras: a missing page count falls back to 604 and a
            // missing size to 0. This path always opens text pages, never info pages.
            if (intent.action == Intent.ACTION_VIEW) {
                mushafName = intent.getStringExtra("name")
                mushafTotal = intent.getIntExtra("pages", 604)
                mushaf = Mushaf(
                    name = mushafName,
                    arabicName = intent.getStringExtra("arabicName"),
                    pages = mushafTotal,
                    mushafUrl = intent.getStringExtra("url"),
                    mushafSize = intent.getIntExtra("totalSize", 0)
                )
                isInfo = false
            } else {
                // Any other intent must carry the parcelable under "mushaf_extra", and the !!
                // throws if it is absent. In info mode infoPages must also be non-null for the
                // next lines.
                mushaf = intent.getParcelableExtra<Mushaf>("mushaf_extra")!!
                isInfo = intent.getBooleanExtra("is_info", false)
                mushafName = mushaf.name
                // In info mode the page count comes from infoPages, so all page arithmetic and the
                // file-count check use that number.
                mushafTotal = if (isInfo) mushaf.infoPages!! else mushaf.pages!!
            }
        } else {
            crashlyticsLogger.logData("getIntent returns null")
            finish()
        }
        crashlyticsLogger.logToFile(mushaf.toString())
        // Order matters. The saved running flag sets download/cancel first, the completion check
        // after it can hide both when all files already exist, and info mode's hiding comes last.
        updateDownloadButton(SharedPref.getData(this, "is_service_running", false) as Boolean)
        checkForDownloadedMushaf()
        if (isInfo) {
            findViewById<TextView>(R.id.txt_joz2).visibility = View.GONE
            findViewById<TextView>(R.id.txt_surah).visibility = View.GONE
            findViewById<TextView>(R.id.txt_page).layoutParams =
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                )
            // The "app" info pages hide the list, favorite, download, cancel and night icons,
            // leaving share and refresh. "khatm" hides only the index icon.
            if (mushafName == "app") {
                findViewById<ImageView>(R.id.img_list).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.img_fav).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.img_download).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.img_cancel).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.night_view).visibility = View.INVISIBLE
            } else if (mushafName == "khatm") {
                findViewById<ImageView>(R.id.img_list).visibility = View.INVISIBLE
            }
        }
        // Registered here and unregistered in onDestroy, so the receiver stays active for the
        // activity's whole lifetime, not just while it is visible.
        intentFilter = IntentFilter("com.mivorix.mushaf.mushafapplication.closeDownload")
        registerReceiver(broadcastReceiver, intentFilter)
        setUpViewPager()
    }

    private fun setUpViewPager() {
        // The adapter gets the Mushaf and isInfo. Its currentFragment, nextFragment and
        // prevFragment are later used by the night toggle.
        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager, mushaf, isInfo)

        // Set up the ViewPager with the sections adapter.
        findViewById<ViewPager>(R.id.container).adapter = mSectionsPagerAdapter

        // Only onPageSelected does any work, so the labels change only when the pager's selection
        // changes.
        findViewById<ViewPager>(R.id.container).addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Converts the position back to a page number. With 604 pages, position 0 shows
            // "604/604" and position 603 shows "1/604". The star is checked by position, while the
            // juz, surah and hizb updates take the page number and run only for text pages.
            @SuppressLint("SetTextI18n")
            override fun onPageSelected(position: Int) {
                updateStarImage(position)
                Timber.d("onPageSelected: ${mushafTotal - position}")
                findViewById<TextView>(R.id.txt_page).text =
                    "${mushafTotal - position}/$mushafTotal"
                if (!isInfo) {
                    updateJoz2Text(mushafTotal - position)
                    updateSurahText(mushafTotal - position)
                    updateHizb(mushafTotal - position)
                }
            }

        })
    }

    /**
     * All toolbar views share this activity's onClick, which dispatches by view id.
     */
    private fun setClickListeners() {
        findViewById<TextView>(R.id.txt_page).setOnClickListener(this)
        findViewById<ImageView>(R.id.img_fav).setOnClickListener(this)
        findViewById<ImageView>(R.id.img_list).setOnClickListener(this)
        findViewById<ImageView>(R.id.img_download).setOnClickListener(this)
        findViewById<ImageView>(R.id.img_cancel).setOnClickListener(this)
        findViewById<ImageView>(R.id.night_view).setOnClickListener(this)
        findViewById<ImageView>(R.id.refresh).setOnClickListener(this)
        findViewById<TextView>(R.id.txt_joz2).setOnClickListener(this)
        findViewById<ImageView>(R.id.img_share).setOnClickListener(this)
        findViewById<TextView>(R.id.txt_surah).setOnClickListener(this)
    }

    /**
     * Shows a toast only when the page exactly equals a mark's page; pages between marks show
     * nothing. Each label joins an optional quarter sign with the hizb string and the hizb number,
     * and every eighth entry also names the juz that starts there. The table is rebuilt on each
     * call.
     */
    private fun updateHizb(page: Int) {
        val hizbs = arrayOf(
            Hizb(this, 5, "¼ ${getString(R.string.hizb)} 1"),
            Hizb(this, 7, "½ ${getString(R.string.hizb)} 1"),
            Hizb(this, 9, "¾ ${getString(R.string.hizb)} 1"),
            Hizb(this, 11,"${getString(R.string.hizb)} 2"),
            Hizb(this, 14, "¼ ${getString(R.string.hizb)} 2"),
            Hizb(this, 17, "½ ${getString(R.string.hizb)} 2"),
            Hizb(this, 19, "¾ ${getString(R.string.hizb)} 2"),
            Hizb(this, 22, "${getString(R.string.hizb)} 3 - الجزء 2"),
            Hizb(this, 24, "¼ ${getString(R.string.hizb)} 3"),
            Hizb(this, 27, "½ ${getString(R.string.hizb)} 3"),
            Hizb(this, 29, "¾ ${getString(R.string.hizb)} 3"),
            Hizb(this, 32, "${getString(R.string.hizb)} 4"),
            Hizb(this, 34, "¼ ${getString(R.string.hizb)} 4"),
            Hizb(this, 37, "½ ${getString(R.string.hizb)} 4"),
            Hizb(this, 39, "¾ ${getString(R.string.hizb)} 4"),
            Hizb(this, 42, "${getString(R.string.hizb)} 5 - الجزء 3"),
            Hizb(this, 44, "¼ ${getString(R.string.hizb)} 5"),
            Hizb(this, 46, "½ ${getString(R.string.hizb)} 5"),
            Hizb(this, 49, "¾ ${getString(R.string.hizb)} 5"),
            Hizb(this, 51, "${getString(R.string.hizb)} 6"),
            Hizb(this, 54, "¼ ${getString(R.string.hizb)} 6"),
            Hizb(this, 56, "½ ${getString(R.string.hizb)} 6"),
            Hizb(this, 59, "¾ ${getString(R.string.hizb)} 6"),
            Hizb(this, 62, "${getString(R.string.hizb)} 7 - الجزء 4"),
            Hizb(this, 64, "¼ ${getString(R.string.hizb)} 7"),
            Hizb(this, 67, "½ ${getString(R.string.hizb)} 7"),
            Hizb(this, 69, "¾ ${getString(R.string.hizb)} 7"),
            Hizb(this, 72, "${getString(R.string.hizb)} 8"),
            Hizb(this, 74, "¼ ${getString(R.string.hizb)} 8"),
            Hizb(this, 77, "½ ${getString(R.string.hizb)} 8"),
            Hizb(this, 79, "¾ ${getString(R.string.hizb)} 8"),
            Hizb(this, 82, "${getString(R.string.hizb)} 9 – الجزء 5"),
            Hizb(this, 84, "¼ ${getString(R.string.hizb)} 9"),
            Hizb(this, 87, "½ ${getString(R.string.hizb)} 9"),
            Hizb(this, 89, "¾ ${getString(R.string.hizb)} 9"),
            Hizb(this, 92, "${getString(R.string.hizb)} 10"),
            Hizb(this, 94, "¼ ${getString(R.string.hizb)} 10"),
            Hizb(this, 97, "½ ${getString(R.string.hizb)} 10"),
            Hizb(this, 100, "¾ ${getString(R.string.hizb)} 10"),
            Hizb(this, 102, "${getString(R.string.hizb)} 11 - الجزء 6"),
            Hizb(this, 104, "¼ ${getString(R.string.hizb)} 11"),
            Hizb(this, 106, "½ ${getString(R.string.hizb)} 11"),
            Hizb(this, 109, "¾ ${getString(R.string.hizb)} 11"),
            Hizb(this, 112, "${getString(R.string.hizb)} 12"),
            Hizb(this, 114, "¼ ${getString(R.string.hizb)} 12"),
            Hizb(this, 117, "½ ${getString(R.string.hizb)} 12"),
            Hizb(this, 119, "¾ ${getString(R.string.hizb)} 12"),
            Hizb(this, 121, "${getString(R.string.hizb)} 13 - الجزء 7"),
            Hizb(this, 124, "¼ ${getString(R.string.hizb)} 13"),
            Hizb(this, 126, "½ ${getString(R.string.hizb)} 13"),
            Hizb(this, 129, "¾ ${getString(R.string.hizb)} 13"),
            Hizb(this, 132, "${getString(R.string.hizb)} 14"),
            Hizb(this, 134, "¼ ${getString(R.string.hizb)} 14"),
            Hizb(this, 137, "½ ${getString(R.string.hizb)} 14"),
            Hizb(this, 140, "¾ ${getString(R.string.hizb)} 14"),
            Hizb(this, 142, "${getString(R.string.hizb)} 15 - الجزء 8"),
            Hizb(this, 144, "¼ ${getString(R.string.hizb)} 15"),
            Hizb(this, 146, "½ ${getString(R.string.hizb)} 15"),
            Hizb(this, 148, "¾ ${getString(R.string.hizb)} 15"),
            Hizb(this, 151, "${getString(R.string.hizb)} 16"),
            Hizb(this, 154, "¼ ${getString(R.string.hizb)} 16"),
            Hizb(this, 156, "½ ${getString(R.string.hizb)} 16"),
            Hizb(this, 158, "¾ ${getString(R.string.hizb)} 16"),
            Hizb(this, 162, "${getString(R.string.hizb)} 17 - الجزء 9"),
            Hizb(this, 164, "¼ ${getString(R.string.hizb)} 17"),
            Hizb(this, 166, "½ ${getString(R.string.hizb)} 17"),
            Hizb(this, 170, "¾ ${getString(R.string.hizb)} 17"),
            Hizb(this, 173, "${getString(R.string.hizb)} 18"),
            Hizb(this, 175, "¼ ${getString(R.string.hizb)} 18"),
            Hizb(this, 177, "½ ${getString(R.string.hizb)} 18"),
            Hizb(this, 179, "¾ ${getString(R.string.hizb)} 18"),
            Hizb(this, 182, "${getString(R.string.hizb)} 19 - الجزء 10"),
            Hizb(this, 184, "¼ ${getString(R.string.hizb)} 19"),
            Hizb(this, 187, "½ ${getString(R.string.hizb)} 19"),
            Hizb(this, 189, "¾ ${getString(R.string.hizb)} 19"),
            Hizb(this, 192, "${getString(R.string.hizb)} 20"),
            Hizb(this, 194, "¼ ${getString(R.string.hizb)} 20"),
            Hizb(this, 196, "½ ${getString(R.string.hizb)} 20"),
            Hizb(this, 199, "¾ ${getString(R.string.hizb)} 20"),
            Hizb(this, 201, "${getString(R.string.hizb)} 21 - الجزء 11"),
            Hizb(this, 204, "¼ ${getString(R.string.hizb)} 21"),
            Hizb(this, 206, "½ ${getString(R.string.hizb)} 21"),
            Hizb(this, 209, "¾ ${getString(R.string.hizb)} 21"),
            Hizb(this, 212, "${getString(R.string.hizb)} 22"),
            Hizb(this, 214, "¼ ${getString(R.string.hizb)} 22"),
            Hizb(this, 217, "½ ${getString(R.string.hizb)} 22"),
            Hizb(this, 219, "¾ ${getString(R.string.hizb)} 22"),
            Hizb(this, 222, "${getString(R.string.hizb)} 23 - الجزء 12"),
            Hizb(this, 224, "¼ ${getString(R.string.hizb)} 23"),
            Hizb(this, 226, "½ ${getString(R.string.hizb)} 23"),
            Hizb(this, 228, "¾ ${getString(R.string.hizb)} 23"),
            Hizb(this, 231, "${getString(R.string.hizb)} 24"),
            Hizb(this, 233, "¼ ${getString(R.string.hizb)} 24"),
            Hizb(this, 236, "½ ${getString(R.string.hizb)} 24"),
            Hizb(this, 238, "¾ ${getString(R.string.hizb)} 24"),
            Hizb(this, 242, "${getString(R.string.hizb)} 25 - الجزء 13"),
            Hizb(this, 244, "¼ ${getString(R.string.hizb)} 25"),
            Hizb(this, 247, "½ ${getString(R.string.hizb)} 25"),
            Hizb(this, 249, "¾ ${getString(R.string.hizb)} 25"),
            Hizb(this, 252, "${getString(R.string.hizb)} 26"),
            Hizb(this, 254, "¼ ${getString(R.string.hizb)} 26"),
            Hizb(this, 256, "½ ${getString(R.string.hizb)} 26"),
            Hizb(this, 259, "¾ ${getString(R.string.hizb)} 26"),
            Hizb(this, 262, "${getString(R.string.hizb)} 27 - الجزء 14"),
            Hizb(this, 264, "¼ ${getString(R.string.hizb)} 27"),
            Hizb(this, 267, "½ ${getString(R.string.hizb)} 27"),
            Hizb(this, 270, "¾ ${getString(R.string.hizb)} 27"),
            Hizb(this, 272, "${getString(R.string.hizb)} 28"),
            Hizb(this, 275, "¼ ${getString(R.string.hizb)} 28"),
            Hizb(this, 277, "½ ${getString(R.string.hizb)} 28"),
            Hizb(this, 280, "¾ ${getString(R.string.hizb)} 28"),
            Hizb(this, 282, "${getString(R.string.hizb)} 29 - الجزء 15"),
            Hizb(this, 284, "¼ ${getString(R.string.hizb)} 29"),
            Hizb(this, 287, "½ ${getString(R.string.hizb)} 29"),
            Hizb(this, 289, "¾ ${getString(R.string.hizb)} 29"),
            Hizb(this, 292, "${getString(R.string.hizb)} 30"),
            Hizb(this, 294, "¼ ${getString(R.string.hizb)} 30"),
            Hizb(this, 297, "½ ${getString(R.string.hizb)} 30"),
            Hizb(this, 299, "¾ ${getString(R.string.hizb)} 30"),
            Hizb(this, 302, "${getString(R.string.hizb)} 31 - الجزء 16"),
            Hizb(this, 304, "¼ ${getString(R.string.hizb)} 31"),
            Hizb(this, 306, "½ ${getString(R.string.hizb)} 31"),
            Hizb(this, 309, "¾ ${getString(R.string.hizb)} 31"),
            Hizb(this, 312, "${getString(R.string.hizb)} 32"),
            Hizb(this, 315, "¼ ${getString(R.string.hizb)} 32"),
            Hizb(this, 317, "½ ${getString(R.string.hizb)} 32"),
            Hizb(this, 319, "¾ ${getString(R.string.hizb)} 32"),
            Hizb(this, 322, "${getString(R.string.hizb)} 33  - الجزء 17"),
            Hizb(this, 324, "¼ ${getString(R.string.hizb)} 33"),
            Hizb(this, 326, "½ ${getString(R.string.hizb)} 33"),
            Hizb(this, 329, "¾ ${getString(R.string.hizb)} 33"),
            Hizb(this, 332, "${getString(R.string.hizb)} 34"),
            Hizb(this, 334, "¼ ${getString(R.string.hizb)} 34"),
            Hizb(this, 336, "½ ${getString(R.string.hizb)} 34"),
            Hizb(this, 339, "¾ ${getString(R.string.hizb)} 34"),
            Hizb(this, 342, "${getString(R.string.hizb)} 35 - الجزء 18"),
            Hizb(this, 344, "¼ ${getString(R.string.hizb)} 35"),
            Hizb(this, 347, "½ ${getString(R.string.hizb)} 35"),
            Hizb(this, 350, "¾ ${getString(R.string.hizb)} 35"),
            Hizb(this, 352, "${getString(R.string.hizb)} 36"),
            Hizb(this, 354, "¼ ${getString(R.string.hizb)} 36"),
            Hizb(this, 356, "½ ${getString(R.string.hizb)} 36"),
            Hizb(this, 359, "¾ ${getString(R.string.hizb)} 36"),
            Hizb(this, 362, "${getString(R.string.hizb)} 37 - الجزء 19"),
            Hizb(this, 364, "¼ ${getString(R.string.hizb)} 37"),
            Hizb(this, 367, "½ ${getString(R.string.hizb)} 37"),
            Hizb(this, 369, "¾ ${getString(R.string.hizb)} 37"),
            Hizb(this, 371, "${getString(R.string.hizb)} 38"),
            Hizb(this, 374, "¼ ${getString(R.string.hizb)} 38"),
            Hizb(this, 377, "½ ${getString(R.string.hizb)} 38"),
            Hizb(this, 379, "¾ ${getString(R.string.hizb)} 38"),
            Hizb(this, 382, "${getString(R.string.hizb)} 39 - الجزء 20"),
            Hizb(this, 384, "¼ ${getString(R.string.hizb)} 39"),
            Hizb(this, 386, "½ ${getString(R.string.hizb)} 39"),
            Hizb(this, 389, "¾ ${getString(R.string.hizb)} 39"),
            Hizb(this, 392, "${getString(R.string.hizb)} 40"),
            Hizb(this, 394, "¼ ${getString(R.string.hizb)} 40"),
            Hizb(this, 396, "½ ${getString(R.string.hizb)} 40"),
            Hizb(this, 399, "¾ ${getString(R.string.hizb)} 40"),
            Hizb(this, 402, "${getString(R.string.hizb)} 41 - الجزء 21"),
            Hizb(this, 404, "¼ ${getString(R.string.hizb)} 41"),
            Hizb(this, 407, "½ ${getString(R.string.hizb)} 41"),
            Hizb(this, 410, "¾ ${getString(R.string.hizb)} 41"),
            Hizb(this, 413, "${getString(R.string.hizb)} 42"),
            Hizb(this, 415, "¼ ${getString(R.string.hizb)} 42"),
            Hizb(this, 418, "½ ${getString(R.string.hizb)} 42"),
            Hizb(this, 420, "¾ ${getString(R.string.hizb)} 42"),
            Hizb(this, 422, "${getString(R.string.hizb)} 43 - الجزء 22"),
            Hizb(this, 425, "¼ ${getString(R.string.hizb)} 43"),
            Hizb(this, 426, "½ ${getString(R.string.hizb)} 43"),
            Hizb(this, 429, "¾ ${getString(R.string.hizb)} 43"),
            Hizb(this, 431, "${getString(R.string.hizb)} 44"),
            Hizb(this, 433, "¼ ${getString(R.string.hizb)} 44"),
            Hizb(this, 436, "½ ${getString(R.string.hizb)} 44"),
            Hizb(this, 439, "¾ ${getString(R.string.hizb)} 44"),
            Hizb(this, 442, "${getString(R.string.hizb)} 45 - الجزء 23"),
            Hizb(this, 444, "¼ ${getString(R.string.hizb)} 45"),
            Hizb(this, 446, "½ ${getString(R.string.hizb)} 45"),
            Hizb(this, 449, "¾ ${getString(R.string.hizb)} 45"),
            Hizb(this, 451, "${getString(R.string.hizb)} 46"),
            Hizb(this, 454, "¼ ${getString(R.string.hizb)} 46"),
            Hizb(this, 456, "½ ${getString(R.string.hizb)} 46"),
            Hizb(this, 459, "¾ ${getString(R.string.hizb)} 46"),
            Hizb(this, 462, "${getString(R.string.hizb)} 47 - الجزء 24"),
            Hizb(this, 464, "¼ ${getString(R.string.hizb)} 47"),
            Hizb(this, 467, "½ ${getString(R.string.hizb)} 47"),
            Hizb(this, 469, "¾ ${getString(R.string.hizb)} 47"),
            Hizb(this, 472, "${getString(R.string.hizb)} 48"),
            Hizb(this, 474, "¼ ${getString(R.string.hizb)} 48"),
            Hizb(this, 477, "½ ${getString(R.string.hizb)} 48"),
            Hizb(this, 479, "¾ ${getString(R.string.hizb)} 48"),
            Hizb(this, 482, "${getString(R.string.hizb)} 49 - الجزء 25"),
            Hizb(this, 484, "¼ ${getString(R.string.hizb)} 49"),
            Hizb(this, 486, "½ ${getString(R.string.hizb)} 49"),
            Hizb(this, 488, "¾ ${getString(R.string.hizb)} 49"),
            Hizb(this, 491, "${getString(R.string.hizb)} 50"),
            Hizb(this, 493, "¼ ${getString(R.string.hizb)} 50"),
            Hizb(this, 496, "½ ${getString(R.string.hizb)} 50"),
            Hizb(this, 499, "¾ ${getString(R.string.hizb)} 50"),
            Hizb(this, 502, "${getString(R.string.hizb)} 51 - الجزء 26"),
            Hizb(this, 505, "¼ ${getString(R.string.hizb)} 51"),
            Hizb(this, 507, "½ ${getString(R.string.hizb)} 51"),
            Hizb(this, 510, "¾ ${getString(R.string.hizb)} 51"),
            Hizb(this, 513, "${getString(R.string.hizb)} 52"),
            Hizb(this, 515, "¼ ${getString(R.string.hizb)} 52"),
            Hizb(this, 517, "½ ${getString(R.string.hizb)} 52"),
            Hizb(this, 519, "¾ ${getString(R.string.hizb)} 52"),
            Hizb(this, 522, "${getString(R.string.hizb)} 53 - الجزء 27"),
            Hizb(this, 524, "¼ ${getString(R.string.hizb)} 53"),
            Hizb(this, 526, "½ ${getString(R.string.hizb)} 53"),
            Hizb(this, 529, "¾ ${getString(R.string.hizb)} 53"),
            Hizb(this, 531, "${getString(R.string.hizb)} 54"),
            Hizb(this, 534, "¼ ${getString(R.string.hizb)} 54"),
            Hizb(this, 536, "½ ${getString(R.string.hizb)} 54"),
            Hizb(this, 539, "¾ ${getString(R.string.hizb)} 54"),
            Hizb(this, 542, "${getString(R.string.hizb)} 55 - الجزء 28"),
            Hizb(this, 544, "¼ ${getString(R.string.hizb)} 55"),
            Hizb(this, 547, "½ ${getString(R.string.hizb)} 55"),
            Hizb(this, 550, "¾ ${getString(R.string.hizb)} 55"),
            Hizb(this, 553, "${getString(R.string.hizb)} 56"),
            Hizb(this, 554, "¼ ${getString(R.string.hizb)} 56"),
            Hizb(this, 558, "½ ${getString(R.string.hizb)} 56"),
            Hizb(this, 560, "¾ ${getString(R.string.hizb)} 56"),
            Hizb(this, 562, "${getString(R.string.hizb)} 57 - الجزء 29"),
            Hizb(this, 564, "¼ ${getString(R.string.hizb)} 57"),
            Hizb(this, 566, "½ ${getString(R.string.hizb)} 57"),
            Hizb(this, 569, "¾ ${getString(R.string.hizb)} 57"),
            Hizb(this, 572, "${getString(R.string.hizb)} 58"),
            Hizb(this, 575, "¼ ${getString(R.string.hizb)} 58"),
            Hizb(this, 577, "½ ${getString(R.string.hizb)} 58"),
            Hizb(this, 579, "¾ ${getString(R.string.hizb)} 58"),
            Hizb(this, 582, "${getString(R.string.hizb)} 59 - الجزء 30"),
            Hizb(this, 585, "¼ ${getString(R.string.hizb)} 59"),
            Hizb(this, 587, "½ ${getString(R.string.hizb)} 59"),
            Hizb(this, 589, "¾ ${getString(R.string.hizb)} 59"),
            Hizb(this, 591, "${getString(R.string.hizb)} 60"),
            Hizb(this, 594, "¼ ${getString(R.string.hizb)} 60"),
            Hizb(this, 596, "½ ${getString(R.string.hizb)} 60"),
            Hizb(this, 600, "¾ ${getString(R.string.hizb)} 60")
        )
        // The loop does not stop at a match, so a page listed more than once would toast each of
        // its labels.
        for (hizb in hizbs) {
            if (page == hizb.page) {
                Toast.makeText(this, hizb.name, Toast.LENGTH_SHORT).show()
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updateSurahText(page: Int) {
        // The literal "null" stays when no sura matches, for example a page before the first
        // sura's start page.
        findViewById<TextView>(R.id.txt_surah).text = "null"
        val surahs = Sora.soras
        // Each sura is checked two ways: the page is its start page, or the page lies strictly
        // between its start and the next sura's start. For example, if one sura starts on page 50
        // and the next on page 77, pages 50 to 76 show the first one, with page 50 matching
        // exactly.
        surahs.forEachIndexed { index, sora ->
            if (page == sora.page) {
                findViewById<TextView>(R.id.txt_surah).text = sora.name.getSurahString()
                // When the next sura starts on the same page, every sura starting there is joined
                // with "/" in list order. The text then shrinks to 15sp and the method returns;
                // three suras sharing the last page would read "A/B/C".
                if (Sora.soras[index + 1].page == sora.page) {
                    var text: String = Sora.soras[index].name.getSurahString()
                    var tempIndex = index + 1
                    // The bound of 114 stops the join at the end of the sura list.
                    while (tempIndex < 114 && Sora.soras[tempIndex].page == sora.page) {
                        text += "/" + Sora.soras[tempIndex].name.getSurahString()
                        tempIndex++
                    }
                    findViewById<TextView>(R.id.txt_surah).textSize = 15F
                    findViewById<TextView>(R.id.txt_surah).text = text
                    return
                }
            } else if (page > sora.page && page < Sora.soras[index + 1].page) {
                // page is in-between so select current page surah
                findViewById<TextView>(R.id.txt_surah).text = sora.name.getSurahString()
                if (Sora.soras[index + 1].page == sora.page) {
                    var text = Sora.soras[index].name.getSurahString()
                    var tempIndex = index + 1
                    while (Sora.soras[tempIndex].page == sora.page) {
                        text += "/" + Sora.soras[tempIndex].name.getSurahString()
                        tempIndex++
                    }
                    findViewById<TextView>(R.id.txt_surah).textSize = 15F
                    findViewById<TextView>(R.id.txt_surah).text = text
                    return
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updateJoz2Text(page: Int) {
        // Pages below 22 are juz 1 and pages from 582 on are juz 30, with no lookup. Other pages
        // search Joz2.joz2List, where an entry's index plus one is the juz number.
        when {
            page < 22 -> findViewById<TextView>(R.id.txt_joz2).text = "1/30"
            page >= 582 -> findViewById<TextView>(R.id.txt_joz2).text = "30/30"
            else -> {
                // The first and last entries are skipped. A page strictly between entry i and
                // entry i+1 gives juz i+1, and a page equal to any entry gives that entry's index
                // plus one. With 22 at index 1 and 42 at index 2, page 30 yields "2/30" and page
                // 42 yields "3/30".
                Joz2.joz2List.forEachIndexed { index, i ->
                    if (index == 0 || index == Joz2.joz2List.size - 1) {
                        // first and last entries are handled above
                    } else if (page > i && page < Joz2.joz2List[index + 1]) {
                        findViewById<TextView>(R.id.txt_joz2).text = "${index + 1}/30"
                        // The labelled return leaves updateJoz2Text itself, not just the forEach
                        // lambda.
                        return@updateJoz2Text
                    } else if (Joz2.joz2List.contains(page)) {
                        findViewById<TextView>(R.id.txt_joz2).text =
                            "${Joz2.joz2List.indexOf(page) + 1}/30"
                        return@updateJoz2Text
                    }
                }
                // Reached only when no entry in the search matched.
                findViewById<TextView>(R.id.txt_joz2).text = "30/30"
            }
        }
    }

    /**
     * Counts the files in each candidate directory; any directory holding at least the expected
     * page count hides both download icons. For example, 604 text pages need 604 or more files.
     * This method never shows the icons again, so both callers set them with updateDownloadButton
     * before calling it.
     */
    private fun checkForDownloadedMushaf() {
        FileUtility.getMushafDirs(this, mushafName.toString(), isInfo).forEach {
            // listFiles() returns null for a missing directory, which counts as not downloaded.
            if (File(it).listFiles() != null &&
                File(it).listFiles()!!.size >= (if (isInfo) mushaf.infoPages!! else mushaf.pages!!)
            ) {
                updateDownloadComplete(true)
            }
        }
    }

    /**
     * Compares a pager position, so favPageNumber must hold positions too; -1 never matches.
     */
    private fun updateStarImage(position: Int) {
        if (position == favPageNumber) findViewById<ImageView>(R.id.img_fav).setImageResource(R.drawable.star_on)
        else findViewById<ImageView>(R.id.img_fav).setImageResource(R.drawable.star_off)
    }

    override fun onDestroy() {
        unregisterReceiver(broadcastReceiver)
        // The identity check keeps a newer MainActivity's registration in place when an older
        // instance is destroyed after the newer one was created.
        if (onImageClickListner === this) onImageClickListner = null
        super.onDestroy()
    }

    override fun onPause() {
        // Saves the pager position, not the page number. The key is "last_page" plus the name,
        // plus "_info" in info mode, so text and info pages of the same mushaf keep separate
        // positions.
        SharedPref.save(
            this,
            "last_page$mushafName${if (isInfo) "_info" else ""}",
            findViewById<ViewPager>(R.id.container).currentItem
        )
        super.onPause()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start: after onCreate on first launch, and again each time the activity
        // comes back to the foreground, which reloads the favorite.
        openPage()
    }

    /**
     * Reads the favorite position and the saved position, which defaults to mushafTotal. It jumps
     * to the saved position unless the index screen has been used. A snackbar offering the
     * favorite appears only when the favorite is something other than mushafTotal and differs from
     * the saved position.
     */
    fun openPage() {
        favPageNumber = FavoriteManager.getFavoritePage(mushafName, this, mushafTotal, isInfo)
        val lastPage = SharedPref.getData(
            this,
            "last_page$mushafName${if (isInfo) "_info" else ""}",
            mushafTotal
        ) as Int
        if (!fromIndex) findViewById<ViewPager>(R.id.container).currentItem = lastPage
        if (favPageNumber != mushafTotal && lastPage != favPageNumber) {
            // The snackbar has empty text and only an action; tapping the action sets the pager to
            // the favorite position.
            Snackbar.make(findViewById<RelativeLayout>(R.id.main_content), "", Snackbar.LENGTH_SHORT)
                .setAction(
                    getString(R.string.goto_fav_page)
                ) {
                    findViewById<ViewPager>(R.id.container).currentItem = favPageNumber
                }.setTextColor(Color.WHITE)
                .show()
        }
    }

    /**
     * Dispatches by view id. Every tap, matched or not, ends with logEvent.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.img_fav -> updateFav()
            // Share and refresh are only broadcasts here; no receiver in this activity listens for
            // them.
            R.id.img_share -> sendBroadcast(Intent("action_share_page"))
            R.id.refresh -> {
                // Deletes the stored file for the current page, converting the position to a page
                // number first, then broadcasts so the page can reload. With 604 pages at position
                // 3, page 601 is deleted.
                val page = mushafTotal - findViewById<ViewPager>(R.id.container).currentItem
                mushafName?.let { FileUtility.deletePage(this, it, page, isInfo) }
                sendBroadcast(Intent("action_refresh"))
            }
            R.id.txt_page -> {
                crashlyticsLogger.addEvent("button", "page picker")
                showPicker(mushafTotal, true)
            }
            // The juz picker offers 1 to 30.
            R.id.txt_joz2 -> showPicker(30, false)
            R.id.img_cancel -> {
                crashlyticsLogger.addEvent("button", "cancel btn")
                confirmCancel()
            }
            R.id.img_list -> {
                crashlyticsLogger.addEvent("button", "img_list clicked")
                // Both index screens return their choice in "page_extra", which onActivityResult
                // reads. Request code 1 is not checked there.
                if (isInfo) startActivityForResult(
                    Intent(this, MushafInfoIndexActivity::class.java)
                        .putExtra("mushaf_name", mushaf.name), 1
                )
                else startActivityForResult(Intent(this, MushafIndexActivity::class.java), 1)
            }
            R.id.img_download -> {
                crashlyticsLogger.addEvent("button", "download btn")
                confirmDownload()
            }
            R.id.night_view -> {
                // Night mode is toggled locally and broadcast with its new value; this method does
                // not write it to SharedPref.
                nightModeOn = !nightModeOn
                updateNightView(nightModeOn)
                sendBroadcast(Intent("action_night_mode").apply { putExtra("extra_night_mode", nightModeOn) })
                // force to update fragments in background, completely.
                Timber.d("onClick-curr: ${(mSectionsPagerAdapter.currentFragment as? PlaceholderFragment)?.invalidate()}")
                Timber.d("onClick-next: ${(mSectionsPagerAdapter.nextFragment as? PlaceholderFragment)?.invalidate()}")
                Timber.d("onClick-prev: ${(mSectionsPagerAdapter.prevFragment as? PlaceholderFragment)?.invalidate()}")
            }
        }
        crashlyticsLogger.logEvent("main_activity_key")
    }

    private fun confirmCancel() {
        // On yes, it broadcasts close-download, which this activity's own receiver also gets, and
        // switches the icons back to download right away.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.stop_download_confirm))
            .setPositiveButton(getString(R.string.yes),
                DialogInterface.OnClickListener { di, _ ->
                    this.sendBroadcast(
                        Intent("com.mivorix.mushaf.mushafapplication.closeDownload")
                    )
                    updateDownloadButton(false)
                    di.dismiss()
                    crashlyticsLogger.addEvent("button", "download canceled")
                })
            .setNegativeButton(getString(R.string.no),
                DialogInterface.OnClickListener { di, _ ->
                    di.dismiss()
                    crashlyticsLogger.addEvent("button", "download not canceled")
                })
            .create()
            .show()
    }

    /**
     * Toggles the favorite for the current pager position. Tapping while on the favorite clears it
     * to -1 and removes it from storage; otherwise the current position replaces any previous
     * favorite, so favPageNumber holds at most one.
     */
    private fun updateFav() {
        val curPage = findViewById<ViewPager>(R.id.container).currentItem
        crashlyticsLogger.logData("favBtn clicked: $curPage")
        crashlyticsLogger.addEvent("button", "fav btn clicked")
        if (curPage == favPageNumber) {
            favPageNumber = -1
            FavoriteManager.removeFavoritePage(mushafName, this, isInfo)
            Toast.makeText(this, this.getString(R.string.fav_removed), Toast.LENGTH_SHORT).show()

        } else {
            favPageNumber = curPage
            // mushafName.toString() turns a null name into "null", so the favorite is stored under
            // that text.
            FavoriteManager.setFavorite(mushafName.toString(), curPage, this, isInfo)
            Toast.makeText(this, this.getString(R.string.fav_added), Toast.LENGTH_SHORT).show()
        }
        // Refreshes the star for the same position against the new favorite state.
        updateStarImage(curPage)
    }

    private fun updateNightView(nightModeOn: Boolean) {
        if (nightModeOn) findViewById<ImageView>(R.id.night_view).setImageResource(R.drawable.eye_on)
        else findViewById<ImageView>(R.id.night_view).setImageResource(R.drawable.eye_off)
    }

    /**
     * The title and size text depend on isInfo; the size shown is mushafSize or infoSize exactly
     * as carried by the Mushaf.
     */
    private fun confirmDownload() {
        AlertDialog.Builder(this).setTitle(
            if (!isInfo) {
                getString(R.string.download_mushaf_confirm)
            } else {
                getString(R.string.download_info_confirm)
            }
        )
            .setMessage(
                if (!isInfo) getString(R.string.file_size, "${mushaf.mushafSize}")
                else getString(R.string.file_size, "${mushaf.infoSize}")
            )
            .setPositiveButton(
                getString(R.string.yes),
                DialogInterface.OnClickListener { di, _ ->
                    DownloadService.startDownloadService(this, mushaf, isInfo)
                    // Switches to the cancel icon as soon as the service is asked to start,
                    // without waiting for any reply from it.
                    updateDownloadButton(true)
                    di.dismiss()
                })
            .setNegativeButton(getString(R.string.no),
                DialogInterface.OnClickListener { di, _ ->
                    di.dismiss()
                    crashlyticsLogger.addEvent("button", "download not confirmed")
                })
            .create()
            .show()
        // Logged when the dialog is shown, not when it is answered.
        crashlyticsLogger.logEvent("main_activity_key")
    }

    /**
     * The picker range is 1 to max. For pages the target position is mushafTotal minus the picked
     * number; for juz it is mushafTotal minus that juz's entry in Joz2.joz2List. With 604 pages,
     * page 1 becomes position 603; if juz 2's entry were 22, it would become position 582.
     */
    private fun showPicker(max: Int, isPage: Boolean) {
        val np = NumberPicker(this)
        np.minValue = 1
        np.maxValue = max
        val builder = FrameLayout(this)
        builder.addView(
            np, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER
            )
        )
        AlertDialog.Builder(this).setView(builder)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                np.clearFocus()
                // The clearFocus call just before this commits any number typed into the picker,
                // so np.value includes it.
                findViewById<ViewPager>(R.id.container).currentItem = if (!isPage) {
                    mushafTotal - Joz2.joz2List[np.value - 1]
                } else {
                    mushafTotal - np.value
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Flips the overlay between visible and gone on each image tap reported through the companion
     * listener.
     */
    override fun onImageClickedListner() {
        findViewById<RelativeLayout>(R.id.layout_overlay).apply {
            if (visibility == View.VISIBLE) visibility = View.GONE else visibility = View.VISIBLE
        }
    }

    /**
     * Keeps the download and cancel icons exclusive: while downloading only cancel shows,
     * otherwise only download shows.
     */
    private fun updateDownloadButton(downloading: Boolean) {
        if (downloading) {
            findViewById<ImageView>(R.id.img_download).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.img_cancel).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.img_download).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.img_cancel).visibility = View.INVISIBLE
        }
    }

    /**
     * Unlike updateDownloadButton, true hides both icons and false shows both.
     */
    private fun updateDownloadComplete(completed: Boolean) {
        if (completed) {
            findViewById<ImageView>(R.id.img_download).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.img_cancel).visibility = View.INVISIBLE
        } else {
            findViewById<ImageView>(R.id.img_download).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.img_cancel).visibility = View.VISIBLE
        }
    }

    /**
     * Any result that carries data moves the pager, whatever the request or result code. A missing
     * "page_extra" defaults to mushafTotal, which means position 0. With 604 pages, page 50
     * becomes position 554.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null) {
            findViewById<ViewPager>(R.id.container).currentItem =
                mushafTotal - data.getIntExtra("page_extra", mushafTotal)
            fromIndex = true
        }
    }

    /**
     * Returns the name unchanged; every surah label passes through it.
     */
    private fun String.getSurahString(): String = this

}
