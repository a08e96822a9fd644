/*
 * Home screen: lists mushafs from DataViewModel, shows the saved favourite, and routes buttons to
 * external links, sharing, settings and MainActivity screens. onCreate wires the listeners, asks
 * once for logging consent, starts PageRefreshService, observes the list and the app-info page
 * count, then checks the rating prompt. Each onResume rebinds the favourite from SharedPref. Every
 * tap ends by logging the list_activity_key event, and most taps add an event first.
 */
package com.mivorix.mushaf.mushafapplication

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager

import com.mivorix.mushaf.mushafapplication.data.Constants
import com.mivorix.mushaf.mushafapplication.data.Mushaf
import com.mivorix.mushaf.mushafapplication.data.MushafAdapter
import com.mivorix.mushaf.mushafapplication.helpers.SharedPref
import com.mivorix.mushaf.mushafapplication.services.PageRefreshService
import com.mivorix.mushaf.mushafapplication.utilities.ApplicationInfo
import com.mivorix.mushaf.mushafapplication.utilities.CrashlyticsLogger
import com.mivorix.mushaf.mushafapplication.viewmodels.DataViewModel
import com.google.firebase.storage.FirebaseStorage
import com.vorlonsoft.android.rate.AppRate

import kotlinx.android.synthetic.main.mushafs_activity.*

import timber.log.Timber

class ListActivity : AppCompatActivity(), View.OnClickListener {

    private val WEB_URL = "http://www.mushaf-site.example"
    private val FACE_URL = "https://www.facebook.com/example.page"
    /**
     * Lazy, so the logger is created on first use inside a dialog or click handler, after the
     * activity exists.
     */
    private val crashlyticsLogger by lazy {CrashlyticsLogger(this)}
    internal val storage : FirebaseStorage by lazy {
        FirebaseStorage.getInstance()
    }
    /**
     * Fallback page count for the app-info entry; replaced whenever infoTotalPages emits.
     */
    var appInfoPages = 5
    /**
     * Lazy, so the view model is built with this activity only when onCreate first reads it.
     */
    val dataViewModel: DataViewModel by lazy {
        DataViewModel(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set first, because setClickListeners and the synthetic view
        // references below look up views in it.
        setContentView(R.layout.mushafs_activity)
        setClickListeners()
        requestLogPermission()
        // Runs on every onCreate, including recreations such as a rotation.
        startService(Intent(this@ListActivity, PageRefreshService::class.java))
        // Bound to this activity's lifecycle, so updates stop after destroy; each emission
        // overwrites the default of 5.
        dataViewModel.infoTotalPages.observe(this, Observer { appInfoPages = it })
        mushaf_rv.layoutManager = LinearLayoutManager(this@ListActivity)
        dataViewModel.getMushafs(this)
                .observe (this, Observer {mushafList ->
                    Timber.d("onCreate: ${mushafList[0].title}")
                    // A new MushafAdapter is built for each emitted list instead of updating the
                    // existing one.
                    mushaf_rv.adapter = MushafAdapter(this, mushafList)
                })

        rateApp()
    }

    private fun requestLogPermission() {
        // Runs only on first open. Either button stores true or false under
        // Constants.ENABLE_LOGGING, records an accept or reject event, then logs "log".
        if (ApplicationInfo.isFirstOpen(this)) {
            val alertDialog = AlertDialog.Builder(this)
                    .setPositiveButton(getString(R.string.ok)) { _, _ ->
                        SharedPref.save(this, Constants.ENABLE_LOGGING, true)
                        crashlyticsLogger.addEvent("accept", "true")
                        crashlyticsLogger.logEvent("log")
                    }
                    .setNegativeButton(getString(R.string.no)) { _, _ ->
                        SharedPref.save(this, Constants.ENABLE_LOGGING, false)
                        crashlyticsLogger.addEvent("reject", "false")
                        crashlyticsLogger.logEvent("log")
                    }
                    .setMessage(getString(R.string.log_confirmation))
                    .setCancelable(false)
                    .create()
            alertDialog.show()
            // The first-open flag is set as soon as the dialog is shown, not when a button is
            // pressed.
            ApplicationInfo.setFirstOpen(this)
        }
    }

    private fun rateApp() {
        // Zero install days and three launches: the prompt is allowed once the app has been
        // launched three times, whatever its install date. monitor() records this launch before
        // showRateDialogIfMeetsConditions reads the counters.
        AppRate.with(this)
                .setInstallDays(0)
                .setLaunchTimes(3)
                .setTitle(getString(R.string.app_rate))
                .setMessage(getString(R.string.app_rate_message))
                .setTextLater(getString(R.string.later))
                .setTextNever(getString(R.string.no_thanks))
                .setTextRateNow(getString(R.string.rate_now))
                .monitor()
        AppRate.showRateDialogIfMeetsConditions(this)
    }

    override fun onResume() {
        super.onResume()
        // Rebound on every resume, so a favourite changed while another screen was on top appears
        // when this one returns.
        setFavMushaf()
    }

    private fun setFavMushaf() {
        val mushaf = SharedPref.getFavMushaf(this)
        mushaf_star.visibility = View.VISIBLE
        mushaf_name.textSize = 15f
        mushaf_name.text = mushaf.arabicName
        mushaf_sub_name.text = mushaf.subName
        // Both listeners capture the mushaf read on this resume. They differ only in the is_info
        // extra: false here, true for the info button.
        mushaf_layout.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java)
                    .putExtra("mushaf_extra", mushaf)
                    .putExtra("is_info", false))
        }
        mushaf_info.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java)
                    .putExtra("mushaf_extra", mushaf)
                    .putExtra("is_info", true))
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.fb_button
            -> {
                crashlyticsLogger.addEvent("button","facebook button clicked")
                val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(FACE_URL))
                checkForIntent(webIntent)
            }
            R.id.web_button
            -> {
                crashlyticsLogger.addEvent("button", "web btn clicked")
                val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(WEB_URL))
                checkForIntent(webIntent)
            }
            R.id.share_button
            -> {
                crashlyticsLogger.addEvent("button","share btn clicked")
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                // The share text comes from the app_share string, with the store listing address
                // as its format argument.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_share, "https://play.google.com/store/apps/details?id=com.mivorix.mushaf.mushafapplication"))
                shareIntent.type = "text/plain"
                checkForIntent(shareIntent)
            }
            R.id.img_settings
            -> {
                crashlyticsLogger.addEvent("button","settings clicked")
                startActivity(Intent(this, SettingsActivity::class.java))
            }
            R.id.app_info
            -> {
                crashlyticsLogger.addEvent("button", "app info clicked")
                // Passes appInfoPages as the sixth Mushaf argument, so it sends 5 until
                // infoTotalPages emits. The help and khatm branches pass fixed literals in the
                // same position.
                startActivity(Intent(this, MainActivity::class.java)
                        .putExtra("mushaf_extra", Mushaf("app", "", "", 0, "", appInfoPages, false))
                        .putExtra("is_info", true))
            }
            R.id.whats_btn -> {
                openWhatsApp()
            }
            R.id.help_btn -> {
                startActivity(Intent(this, MainActivity::class.java)
                        .putExtra("mushaf_extra", Mushaf("nabtha", "", "", 0, "", 19, false))
                        .putExtra("is_info", true))
            }
            R.id.khatm_btn -> {
                startActivity(Intent(this, MainActivity::class.java)
                        .putExtra("mushaf_extra", Mushaf("khatm", "", "", 0, "", 3, false))
                        .putExtra("is_info", true))
            }
        }
        // Runs after whichever branch matched, and also for unmatched ids. The whats, help and
        // khatm taps log it without adding an event first.
        crashlyticsLogger.logEvent("list_activity_key")
    }

    private fun openWhatsApp() {
        val whatsAppUrl = "https://wa.me/15550100000"
        checkForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(whatsAppUrl)))
    }

    /**
     * When resolveActivity finds no handler, a no_app_found toast is shown and startActivity is
     * never called.
     */
    private fun checkForIntent(intent: Intent) {
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        } else {
            Toast.makeText(this@ListActivity, getString(R.string.no_app_found), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Every view registered here has a matching branch in onClick.
     */
    private fun setClickListeners() {
        web_button.setOnClickListener(this)
        fb_button.setOnClickListener(this)
        share_button.setOnClickListener(this)
        img_settings.setOnClickListener(this)
        app_info.setOnClickListener(this)
        whats_btn.setOnClickListener(this)
        help_btn.setOnClickListener(this)
        khatm_btn.setOnClickListener(this)
    }
}
