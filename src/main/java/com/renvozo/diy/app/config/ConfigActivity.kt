/*
 * Provides a settings screen whose preference entries share keys with the static getters in the
 * companion, which read the default shared preferences so other code can query the same values.
 * onCreate loads the preference XML, registers this activity as the change listener for each
 * entry, then replays the stored values through applyHost and onPreferenceChange so summaries and
 * enabled states match storage before any edit. onPreferenceChange formats summaries and keeps the
 * host and host-prefix entries in step, while applyHost checks a host's scheme and derives the
 * prefix from it. Values captured when the activity is constructed are compared on back press, and
 * any difference ends the process after a short delay instead of leaving the screen.
 */
package com.renvozo.diy.app.config

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Process
import android.preference.EditTextPreference
import android.preference.Preference
import android.preference.PreferenceManager
import android.preference.SwitchPreference
import android.provider.Settings
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import com.renvozo.diy.MeituDiy
import com.renvozo.diy.R
import com.renvozo.diy.app.web.core.launcher.WebIntentFactory
import com.renvozo.diy.util.DebugConfig
import com.renvozo.diy.util.IntParser
import com.renvozo.diy.network.WeakActivityCallback
import com.renvozo.diy.widget.toast.ToastHelper
import com.renvozo.library.account.open.MTAccount
import com.renvozo.library.application.BaseApplication
import com.renvozo.library.util.io.SpUtils
import java.io.File
import java.util.regex.Pattern

class ConfigActivity : AppCompatPreferenceActivity(), Preference.OnPreferenceChangeListener {
    /**
     * Ends the current process by killing its own pid; posted from onBackPressed once settings
     * have changed.
     */
    private object ProcessKiller : Runnable {
        override fun run() {
            Process.killProcess(Process.myPid())
        }
    }

    /**
     * Passes the activity on only while it is not finishing, so a callback arriving after the
     * screen closes does nothing.
     */
    class AccountLogoutCallback constructor(activity: Activity) : WeakActivityCallback<Activity>(activity) {
        override fun onCallback(activity: Activity) {
            if (activity.isFinishing) {
                return
            }
            MTAccount.d(activity)
        }
    }


    companion object ConfigSettings {
        fun openConfig(context: Context) {
            context.startActivity(Intent(context, ConfigActivity::class.java))
        }

        /**
         * Looks up this app's own package name and opens the system App Info page for it through a
         * package-scheme URI; a NameNotFoundException is only printed, so no page opens in that
         * case.
         */
        fun openAppDetail(activity: Context) {
            try {
                val pkgName = activity.packageManager.getPackageInfo(activity.packageName, 0).packageName
                // Open the specific App Info page:
                val intent = Intent()
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                val uri = Uri.fromParts("package", pkgName, null)
                intent.data = uri
                activity.startActivity(intent)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }

        /**
         * When the is_debug key has never been stored, the default is whether a file exists at
         * DebugFile.path().
         */
        val isDebug: Boolean
            get() {
                return PreferenceManager.getDefaultSharedPreferences(BaseApplication.a())
                        .getBoolean("is_debug", File(DebugFile.path()).exists())
            }

        val isLogEnabled: Boolean
            get() {
                return PreferenceManager.getDefaultSharedPreferences(BaseApplication.a())
                        .getBoolean("common_lib_log", false)
            }

        val isSelectAllEnabled: Boolean
            get() {
                return PreferenceManager.getDefaultSharedPreferences(BaseApplication.a())
                        .getBoolean("album_select_all", false)
            }

        /**
         * Stored as text because an EditTextPreference writes it; an empty or non-numeric value
         * falls back to -1 through parseLongOrDefault.
         */
        val staffId: Long
            get() {
                var id = PreferenceManager.getDefaultSharedPreferences(BaseApplication.a())
                        .getString("service_staff_id", "")
                return parseLongOrDefault(id,-1)
            }

        val hostPrefix: String
            get() = PreferenceManager.getDefaultSharedPreferences(BaseApplication.a())
                    .getString("debug_host_prefix", "pre")

        val host: String
            get() = PreferenceManager.getDefaultSharedPreferences(BaseApplication.a())
                    .getString("debug_host", "http://pres.photoprint.example")

        val configInterval: Int
            get() {
                var interval = PreferenceManager.getDefaultSharedPreferences(BaseApplication.a())
                        .getString("get_config_interval", "http://pres.photoprint.example")
                return IntParser.parse(interval)
            }

        val alertInterval: Int
            get(){
                var interval = PreferenceManager.getDefaultSharedPreferences(BaseApplication.a())
                        .getString("alert_update_interval", "http://pres.photoprint.example")
                return IntParser.parse(interval)
            }

        val couponInterval: Int
            get(){
                var interval = PreferenceManager.getDefaultSharedPreferences(BaseApplication.a())
                        .getString("get_coupon_interval", "0")
                return IntParser.parse(interval)
            }

        /**
         * Returns the parsed value, or defaultValue when toLong throws: "42" gives 42, while "" or
         * "abc" gives the default (0 unless given).
         */
        fun parseLongOrDefault(num:String,defaultValue:Long = 0):Long{
            return try{
                num.toLong()
            }catch (e:NumberFormatException){
                e.printStackTrace()
                defaultValue
            }
        }
    }

    /**
     * All preference fields are assigned in onCreate by key lookup and are used with !!
     * afterwards, so they must not be touched before onCreate runs.
     */
    private var selectAllPref: SwitchPreference ?= null
    private var debugPref: SwitchPreference ?= null

    private var logPref: SwitchPreference ?= null
    private var hostPrefixPref: EditTextPreference ?= null

    private var hostPref: EditTextPreference ?= null

    private var staffIdPref: EditTextPreference ?= null

    private var configIntervalPref: EditTextPreference ?= null

    private var alertIntervalPref: EditTextPreference ?= null

    private lateinit var showCouponIntervalPref: EditTextPreference

    /**
     * Set at the end of onCreate; onMenuItemSelected ignores menu taps during the first second
     * after it.
     */
    private var createTime: Long = 0

    /**
     * Stays false while onCreate replays stored values, so the change toast appears only for the
     * first real edit and is then switched off again.
     */
    private var showChangeToast = false

    // Values at start, compared on exit to detect changes
    private val initSelectAll = ConfigSettings.isSelectAllEnabled
    /**
     * These initialisers run at construction, before onCreate, so they hold the stored values as
     * they were when the screen opened.
     */
    private val initDebug = ConfigSettings.isDebug
    private val initLogEnabled = ConfigSettings.isLogEnabled
    private val initHostPrefix = ConfigSettings.hostPrefix
    private val initHost = ConfigSettings.host
    private val initStaffId = ConfigSettings.staffId
    private val initConfigInterval = ConfigSettings.configInterval
    private val initAlertInterval = ConfigSettings.alertInterval
    private val initCouponInterval = ConfigSettings.couponInterval

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            this.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * When hasChangedSettings is true, the activity is not finished normally; the release call
     * runs and the process is killed 100 ms later.
     */
    override fun onBackPressed() {
        if (hasChangedSettings()) {
            MeituDiy.release()
            // Settings changed: kill the process shortly after
            val handler = Handler()
            // Handler() binds to the calling thread's looper, here the main thread, so
            // ProcessKiller runs there after the delay.
            handler.postDelayed(ProcessKiller, 100)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Returning true lets the framework store the new value; only the host branch can return false
     * and so reject an edit.
     */
    override fun onPreferenceChange(preference: Preference, value: Any): Boolean {
        if (showChangeToast) {
            showChangeToast = false
            ToastHelper.getInstance().show(R.string.config_toast_change)
        }
        // Turning debug off disables the log, host and host-prefix entries, and turning it on
        // enables them again; onCreate calls this with the stored flag to set their initial state.
        if (preference == debugPref) {
            if (value == true) {
                logPref!!.setEnabled(true)
                hostPref!!.setEnabled(true)
                hostPrefixPref!!.setEnabled(true)
            } else {
                logPref!!.setEnabled(false)
                hostPref!!.setEnabled(false)
                hostPrefixPref!!.setEnabled(false)
            }
            // Any debug toggle, including the replay in onCreate, writes a null string for the
            // meiyin_config entry under that table name via SpUtils.
            SpUtils.putString("meiyin_table_name", "meiyin_config", null)
        } else if (preference == hostPrefixPref) {
            val s = value.toString()
            if (TextUtils.isEmpty(s)) {
                hostPrefixPref!!.setSummary("正式环境（http）")
                hostPref!!.setSummary("http://s.photoprint.example")
                hostPref!!.setText("http://s.photoprint.example")
            } else {
                hostPrefixPref!!.setSummary("${s}环境（http）")
                hostPref!!.setSummary("http://" + s + "s.photoprint.example")
                hostPref!!.setText("http://" + s + "s.photoprint.example")
            }
        } else if (preference == hostPref) {
            return applyHost(value.toString(), ConfigSettings.hostPrefix)
        } else if(preference == staffIdPref){
            // Uses the default of 0 here, so an empty entry and any value of zero or less both
            // show the unspecified summary.
            var staffId = ConfigSettings.parseLongOrDefault(value.toString())
            if(staffId<=0){
                staffIdPref!!.setSummary("未指定")
            }else{
                staffIdPref!!.setSummary("${staffId}")
            }
        }else if(preference == alertIntervalPref){
            // A value of zero or less shows the 30-minute text in the summary; a positive value is
            // shown as that number of minutes.
            var interval = IntParser.parse(value.toString())
            if(interval<=0){
                alertIntervalPref?.setSummary("30分钟")
            }else{
                alertIntervalPref?.setSummary("${interval} 分钟")
            }
        }else if(preference == configIntervalPref){
            var interval = IntParser.parse(value.toString())
            if(interval<=0){
                configIntervalPref?.setSummary("12h")
            }else{
                configIntervalPref?.setSummary("${interval} 分钟")
            }
        }else if(preference == showCouponIntervalPref){
            var interval = IntParser.parse(value.toString())
            if(interval<=0){
                showCouponIntervalPref?.setSummary("24h")
            }else{
                showCouponIntervalPref?.setSummary("${interval} 分钟")
            }
        }
        return true
    }

    /**
     * The order matters: preferences must be found and bound before the replay calls below use
     * them with !!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.pref_general)
        selectAllPref = findPreference("album_select_all") as SwitchPreference
        debugPref = findPreference("is_debug") as SwitchPreference
        logPref = findPreference("common_lib_log") as SwitchPreference
        hostPref = findPreference("debug_host") as EditTextPreference
        hostPrefixPref = findPreference("debug_host_prefix") as EditTextPreference
        staffIdPref = findPreference("service_staff_id") as EditTextPreference
        alertIntervalPref = findPreference("alert_update_interval") as EditTextPreference
        configIntervalPref = findPreference("get_config_interval") as EditTextPreference
        showCouponIntervalPref = findPreference("get_coupon_interval") as EditTextPreference

        selectAllPref!!.setOnPreferenceChangeListener(this)
        debugPref!!.setOnPreferenceChangeListener(this)
        logPref!!.setOnPreferenceChangeListener(this)
        hostPref!!.setOnPreferenceChangeListener(this)
        hostPrefixPref!!.setOnPreferenceChangeListener(this)
        staffIdPref!!.setOnPreferenceChangeListener(this)
        alertIntervalPref!!.setOnPreferenceChangeListener(this)
        configIntervalPref!!.setOnPreferenceChangeListener(this)
        showCouponIntervalPref.setOnPreferenceChangeListener(this)

        // The switches take their state from DebugConfig rather than from the stored key, and that
        // state is then replayed so dependent entries are enabled to match.
        debugPref!!.setChecked(DebugConfig.isDebug())
        logPref!!.setChecked(DebugConfig.isLogEnabled())

        applyHost(ConfigSettings.host, ConfigSettings.hostPrefix)
        // Replaying through onPreferenceChange only fills in summaries and enabled states; the
        // returned value is ignored, so nothing is stored by these calls.
        onPreferenceChange(alertIntervalPref!!,ConfigSettings.alertInterval)
        onPreferenceChange(configIntervalPref!!,ConfigSettings.configInterval)

        onPreferenceChange(debugPref!!, DebugConfig.isDebug())
        onPreferenceChange(staffIdPref!!, ConfigSettings.staffId)
        onPreferenceChange(showCouponIntervalPref, ConfigSettings.couponInterval)
        // Set last so the one-second menu guard and the change toast both start only after setup
        // is done.
        createTime = System.currentTimeMillis()
        showChangeToast = true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.meiyin_config, menu)
        return true
    }

    /**
     * Taps within 1000 ms of createTime skip the when block and go straight to super. The
     * app-detail and login items return true; the JS debug item opens the page and still falls
     * through to super.
     */
    override fun onMenuItemSelected(featureId: Int, item: MenuItem): Boolean {
        if (System.currentTimeMillis() - createTime > 1000) {
            when (item.itemId) {
                R.id.meiyin_app_detail -> {
                    openAppDetail(this)
                    return true
                }
                R.id.meiyin_edit_user_info -> run {
                    MeituDiy.checkLogin(this, AccountLogoutCallback(this))
                    return true
                }
                R.id.meiyin_js_debug -> WebIntentFactory.open(this,
                        "file:///android_asset/js_debug.html", false, false, false, null, false)
                else -> {
                }
            }
        }

        return super.onMenuItemSelected(featureId, item)
    }

    private fun applyHost(host: String, hostPrefix: String): Boolean {
        if (TextUtils.isEmpty(host)) {
            if (TextUtils.isEmpty(hostPrefix)) {
                hostPrefixPref!!.setSummary("正式环境（http）")
                hostPref!!.setSummary("http://s.photoprint.example")
                hostPref!!.setText("http://s.photoprint.example")
            } else {
                hostPrefixPref!!.setSummary("${hostPrefix}环境（http）")
                hostPref!!.setSummary("http://" + hostPrefix + "s.photoprint.example")
                hostPref!!.setText("http://" + hostPrefix + "s.photoprint.example")
            }
        } else {

            // Checked before any summary is changed, so a rejected host leaves both entries as
            // they were.
            if (!host.startsWith("http://") && !host.startsWith("https://")) {
                Toast.makeText(this, "前端Host必须以http://或https://打头", Toast.LENGTH_SHORT).show()
                return false
            }
            hostPref!!.setSummary(host)
            // Extract the environment prefix from the host
            val pattern = Pattern.compile("^https?://(.*?)s.photoprint.example$")
            // matches() needs the whole host to fit, so group 1 holds everything between the
            // scheme and the domain tail: with pre in that position group 1 is pre, and with
            // nothing there it is empty.
            val matcher = pattern.matcher(host)
            if (matcher.matches()) {


                // An empty capture marks production; the summary then shows http or https
                // according to the host's scheme, and the prefix text is cleared.
                var subenv = if (matcher.groupCount() < 1) null else matcher.group(1)
                if (TextUtils.isEmpty(subenv)) {
                    if (host.startsWith("https")) {
                        hostPrefixPref!!.setSummary("正式环境（https）")
                    } else {
                        hostPrefixPref!!.setSummary("正式环境（http）")
                    }
                    hostPrefixPref!!.setText("")
                } else {
                    if (host.startsWith("https")) {
                        hostPrefixPref!!.setSummary(subenv!! + "环境（https）")
                    } else {
                        hostPrefixPref!!.setSummary(subenv!! + "环境（http）")
                    }
                    hostPrefixPref!!.setText(subenv)
                }
            } else {
                if (host.startsWith("https")) {
                    hostPrefixPref!!.setSummary("未知环境（https）")
                } else if (host.startsWith("http")) {
                    hostPrefixPref!!.setSummary("未知环境（http）")
                } else {
                    hostPrefixPref!!.setSummary("未知环境")
                }
                // A host outside the known domain pattern still gets saved, but the prefix entry
                // is reset to pre and its summary marks the environment as unknown.
                hostPrefixPref!!.setText("pre")
            }

        }
        return true
    }

    /**
     * Runs after the content view exists, which the Toolbar insertion below depends on.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        val content = findViewById<View>(android.R.id.list)
        // Climbs three parents above the preference list and casts the result to LinearLayout; a
        // different layout nesting would throw here.
        val container = content.parent.parent.parent as LinearLayout
        val toolbar = Toolbar(this)
        toolbar.setBackgroundResource(R.drawable.meiyin_tool_bar_bottom_line_bg)
        toolbar.setNavigationOnClickListener { this.onBackPressed() }
        toolbar.setTitle(R.string.title_activity_settings)
        // Inserted at index 0 so it sits above the list; -1 is MATCH_PARENT for the width, and the
        // height comes from the top-bar dimension.
        container.addView(toolbar, 0, LinearLayout.LayoutParams(-1, resources.getDimensionPixelSize(R.dimen.meiyin_top_bar_height)))
        // With home-as-up enabled, the up arrow reaches onOptionsItemSelected as android.R.id.home
        // and is routed to onBackPressed.
        this.setSupportActionBar(toolbar)
        val ab = supportActionBar
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * Rereads every getter and compares it with the snapshot taken at construction; any single
     * difference among the nine values counts as a change.
     */
    private fun hasChangedSettings(): Boolean {
        return initDebug != ConfigSettings.isDebug
                || initLogEnabled != ConfigSettings.isLogEnabled
                || initSelectAll != ConfigSettings.isSelectAllEnabled
                || initStaffId != ConfigSettings.staffId
                || initHostPrefix != ConfigSettings.hostPrefix
                || initHost != ConfigSettings.host
                || initConfigInterval != ConfigSettings.configInterval
                || initAlertInterval != ConfigSettings.alertInterval
                || initCouponInterval != ConfigSettings.couponInterval
    }
}
