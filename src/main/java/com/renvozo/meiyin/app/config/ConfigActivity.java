/*
 * Builds a debug settings screen from a preference XML resource and shows a readable summary for
 * each entry. Its static getters read the same default SharedPreferences for other code. In
 * onCreate every current value is snapshotted, then the summaries are filled with isInit set so
 * that nothing is written back, and the first-change flag is armed last. onPreferenceChange checks
 * and mirrors each edit, with the host and host-prefix entries kept in step with each other. On
 * leaving, hasChanged compares the snapshot with the stored values; any difference logs the user
 * out and ends the process instead of just closing the screen.
 */
package com.renvozo.meiyin.app.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Process;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.util.io.SpUtils;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.config.event.StartAccountManageEvent;
import com.renvozo.meiyin.app.web.base.utils.WebLaunchUtils;
import com.renvozo.meiyin.network.BaseLoginFinishCallback;
import com.renvozo.meiyin.util.Debug;
import com.renvozo.meiyin.util.NumberFormatUtil;
import com.renvozo.meiyin.widget.toast.CustomToast;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 配置
 */
public class ConfigActivity extends AppCompatPreferenceActivity implements Preference.OnPreferenceChangeListener {
    /**
     * 正式环境host
     */
    private static final String RELEASE_HTTP_HOST = "http://s.shop.example";
    /**
     * Default for the stored host; the part before s.shop.example is "pre", matching
     * DEBUG_DEFAULT_HOST_PREFIX, so the two defaults agree.
     */
    private static final String DEBUG_DEFAULT_HOST = "http://pres.shop.example";
    /**
     * 开发环境默认前缀
     */
    private static final String DEBUG_DEFAULT_HOST_PREFIX = "pre";

    /**
     * isDebug only checks whether a file exists at this external-storage path, and uses that as
     * the default when no is_debug value is stored.
     */
    private static final String DEBUG_CONFIG_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ConfigForTest_MY.xml";

    //<editor-fold desc="prefKeys">
    private static final String PREF_KEY_MEITU_LOG = "common_lib_log";
    /**
     * These keys must match the keys in pref_general, since onCreate finds each preference by
     * these strings and casts it.
     */
    private static final String PREF_KEY_SELECT_ALL = "album_select_all";
    private static final String PREF_KEY_DEBUG = "is_debug";
    private static final String PREF_KEY_HOST = "debug_host";
    private static final String PREF_KEY_HOST_PREFIX = "debug_host_prefix";
    private static final String PREF_KEY_SERVICE_STAFF_ID = "service_staff_id";
    private static final String PREF_KEY_INTERVAL_ALERT_UPDATE = "alert_update_interval";
    private static final String PREF_KEY_INTERVAL_GET_CONFIG = "get_config_interval";
    private static final String PREF_KEY_INTERVAL_GET_COUPON = "get_coupon_interval";


    //</editor-fold>

    //<editor-fold desc="Preferences">
    private SwitchPreference mLogPref;
    private SwitchPreference mDebugPref;
    private EditTextPreference mHostPref;
    private EditTextPreference mHostPrefixPref;
    private EditTextPreference mServiceStaffPref;
    private EditTextPreference mAlertUpdateIntervalPref;
    private EditTextPreference mPullConfigIntervalPref;
    private EditTextPreference mShowCouponIntervalPref;
    //</editor-fold>
    /**
     * onCreate 的状态
     */

    private boolean mIsAlbumShowSelectAllOnCreate;
    /**
     * Read once in onCreate, like the field above; hasChanged compares each of these with the
     * value stored when Back is pressed.
     */
    private boolean mIsDebugOnCreate;
    private boolean mIsMeituLibraryLogOnCreate;
    private String mDebugHostPrefixOnCreate;
    private String mDebugHostOnCreate;
    private long mServiceStaffIdOnCreate;
    private int mAlertUpdateInternalOnCreate;
    private int mPullConfigIntervalOnCreate;
    private int mCouponIntervalOnCreate;

    /**
     * Still false during onCreate's own onPreferenceChange calls, so those show no toast; set true
     * at the end of onCreate, then cleared by the first real edit, so the toast shows once.
     */
    private boolean mFirstChange;
    /**
     * Menu selections within 1000 ms of this time are ignored.
     */
    private long mCreateTimeStamp;

    /**
     * Stored as a string because the entry is an EditTextPreference; a missing key parses "0",
     * which the summaries treat as the default interval.
     */
    public static int getAlertUpdateInternal() {
        return NumberFormatUtil.parseInt(PreferenceManager
                .getDefaultSharedPreferences( BaseApplication.getInstance() )
                .getString( PREF_KEY_INTERVAL_ALERT_UPDATE , "0" ) );
    }

    /**
     * Falls back to DEBUG_DEFAULT_HOST only when nothing is stored; a stored empty string is
     * returned as is, and updateHost treats it as the release host.
     */
    public static String getDebugHost() {
        return PreferenceManager
                .getDefaultSharedPreferences( BaseApplication.getInstance() )
                .getString( PREF_KEY_HOST , DEBUG_DEFAULT_HOST );
    }

    public static String getDebugHostPrefix() {
        return PreferenceManager
                .getDefaultSharedPreferences( BaseApplication.getInstance() )
                .getString( PREF_KEY_HOST_PREFIX , DEBUG_DEFAULT_HOST_PREFIX );
    }

    public static int getPullConfigInterval() {
        return NumberFormatUtil.parseInt( PreferenceManager
                .getDefaultSharedPreferences( BaseApplication.getInstance() )
                .getString( PREF_KEY_INTERVAL_GET_CONFIG , "0" ) );
    }

    /**
     * With no stored id the text is "", which Long.parseLong rejects, so the result is -1;
     * onPreferenceChange shows any id not above zero as unspecified.
     */
    public static long getServiceStaffId() {
        return parseLong( PreferenceManager
                .getDefaultSharedPreferences( BaseApplication.getInstance() )
                .getString( PREF_KEY_SERVICE_STAFF_ID , "" ) , -1 );
    }

    public static int getShowCouponInterval() {
        return NumberFormatUtil.parseInt( PreferenceManager
                .getDefaultSharedPreferences( BaseApplication.getInstance() )
                .getString( PREF_KEY_INTERVAL_GET_COUPON , "0" ) );
    }

    /**
     * True when any of the nine snapshotted values differs from what is stored now; the strings
     * use TextUtils.equals, so two nulls count as equal.
     */
    private boolean hasChanged() {
        return mIsDebugOnCreate != isDebug() || mIsMeituLibraryLogOnCreate != isMeituLibraryLog() || mIsAlbumShowSelectAllOnCreate != isAlbumShowSelectAll()
                || mServiceStaffIdOnCreate != getServiceStaffId() || !TextUtils.equals( mDebugHostPrefixOnCreate , getDebugHostPrefix() ) || !TextUtils.equals( mDebugHostOnCreate , getDebugHost() )
                || mPullConfigIntervalOnCreate != getPullConfigInterval() || mAlertUpdateInternalOnCreate != getAlertUpdateInternal() || mCouponIntervalOnCreate != getShowCouponInterval();
    }

    public static boolean isAlbumShowSelectAll() {
        return PreferenceManager.getDefaultSharedPreferences( BaseApplication.getInstance() ).getBoolean( PREF_KEY_SELECT_ALL , false );
    }

    /**
     * The default is whether the config file exists, checked again on each call while no is_debug
     * value is stored.
     */
    public static boolean isDebug() {
        return PreferenceManager.getDefaultSharedPreferences( BaseApplication.getInstance() )
                .getBoolean( PREF_KEY_DEBUG , new File( DEBUG_CONFIG_FILE_PATH ).exists() );
    }

    public static boolean isMeituLibraryLog() {
        return PreferenceManager.getDefaultSharedPreferences( BaseApplication.getInstance() ).getBoolean( PREF_KEY_MEITU_LOG , false );
    }

    public static void launch( Context context ) {
        context.startActivity( new Intent( context , ConfigActivity.class ) );

    }

    /**
     * Opens the system app-details settings page for this package through a package: URI; if the
     * package lookup throws, the trace is printed and nothing opens.
     */
    public static void launchAppDetail( Context context ) {
        String packageName;
        try {
            packageName = context.getPackageManager().getPackageInfo( context.getPackageName() , 0 ).packageName;
            Intent intent = new Intent();
            intent.setAction( Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
            Uri uri = Uri.fromParts( "package" , packageName , null );
            intent.setData( uri );
            context.startActivity( intent );
        } catch ( PackageManager.NameNotFoundException e ) {
            e.printStackTrace();
        }

    }

    /**
     * Any text that won't parse, including an empty string or null (Long.parseLong throws
     * NumberFormatException for both), yields defaultValue.
     */
    public static long parseLong( String str , long defaultValue ) {
        try {
            return Long.parseLong( str );
        } catch ( NumberFormatException e ) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    private void setHost( String host ) {
        PreferenceManager.getDefaultSharedPreferences( this ).edit().putString( PREF_KEY_HOST , host ).apply();
    }

    private void setHostPrefix( String prefix ) {
        PreferenceManager.getDefaultSharedPreferences( this ).edit().putString( PREF_KEY_HOST_PREFIX , prefix ).apply();
    }

    private boolean updateHost( String host , boolean isInit ) {
        // An empty host stands for the release host; outside init, the prefix is cleared to match.
        if ( TextUtils.isEmpty( host ) ) {
            mHostPref.setSummary( RELEASE_HTTP_HOST );
            mHostPref.setText( RELEASE_HTTP_HOST );
            if ( isInit ) {
                return true;
            }
            mHostPrefixPref.setSummary( "正式环境（http）" );
            setHostPrefix( "" );
        } else if ( host.startsWith( "http://" ) || host.startsWith( "https://" ) ) {
            mHostPref.setSummary( host );
            if ( isInit ) {
                return true;
            }
            Pattern pattern = Pattern.compile( "^https?://(.*?)s.shop.example$" );
            Matcher matcher = pattern.matcher( host );
            // A host that does not match leaves the stored prefix and its summary untouched; only
            // the host summary changed above.
            if ( matcher.matches() ) {
                String subHostPrefix = null;
                if ( matcher.groupCount() >= 1 ) {
                    subHostPrefix = matcher.group( 1 );
                }
                if ( TextUtils.isEmpty( subHostPrefix ) ) {
                    if ( host.startsWith( "https" ) ) {
                        mHostPrefixPref.setSummary( "正式环境（https）" );
                    } else {
                        mHostPrefixPref.setSummary( "正式环境（http）" );
                    }
                    setHostPrefix( "" );
                } else {
                    if ( host.startsWith( "https" ) ) {
                        mHostPrefixPref.setSummary( subHostPrefix + "环境（https）" );
                    } else {
                        mHostPrefixPref.setSummary( subHostPrefix + "环境（http）" );
                    }
                    setHostPrefix( subHostPrefix );
                }
            }

        } else {
            Toast.makeText( this , "前端Host必须以http://或https://打头" , Toast.LENGTH_SHORT ).show();
            return false;
        }
        return true;

    }

    private void updateHostPrefix( String hostPrefix , boolean isInit ) {
        if ( TextUtils.isEmpty( hostPrefix ) ) {
            mHostPrefixPref.setSummary( "正式环境（http）" );
            if ( isInit ) {
            } else {
                mHostPref.setSummary( RELEASE_HTTP_HOST );
                mHostPref.setText( RELEASE_HTTP_HOST );
                setHost( RELEASE_HTTP_HOST );
            }
        } else {
            String host = "http://" + hostPrefix + "s.shop.example";
            mHostPrefixPref.setSummary( hostPrefix + "环境（http）" );
            if ( isInit ) {
            } else {
                mHostPref.setSummary( host );
                mHostPref.setText( host );
                setHost( host );
            }

        }
    }


    @Override
    public void onBackPressed() {
        //当某一个值发生改变时
        if ( hasChanged() ) {
            //退出登录
            MeiYin.logout();
            // The kill is posted 100 ms later on a Handler for the current thread, so logout
            // returns and this callback finishes before the process ends; on this path the
            // activity is never finished normally.
            new Handler().postDelayed( () -> Process.killProcess( Process.myPid() ) , 100 );
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate( @Nullable Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Every findPreference below is cast without a null check, so each key must exist in this
        // XML with the matching preference type.
        addPreferencesFromResource( R.xml.pref_general );
        SwitchPreference selectAllPref = (SwitchPreference) findPreference( PREF_KEY_SELECT_ALL );
        mDebugPref = (SwitchPreference) findPreference( PREF_KEY_DEBUG );
        mLogPref = (SwitchPreference) findPreference( PREF_KEY_MEITU_LOG );
        mHostPref = (EditTextPreference) findPreference( PREF_KEY_HOST );
        mHostPrefixPref = (EditTextPreference) findPreference( PREF_KEY_HOST_PREFIX );
        mServiceStaffPref = (EditTextPreference) findPreference( PREF_KEY_SERVICE_STAFF_ID );
        mAlertUpdateIntervalPref = (EditTextPreference) findPreference( PREF_KEY_INTERVAL_ALERT_UPDATE );
        mPullConfigIntervalPref = (EditTextPreference) findPreference( PREF_KEY_INTERVAL_GET_CONFIG );
        mShowCouponIntervalPref = (EditTextPreference) findPreference( PREF_KEY_INTERVAL_GET_COUPON );
        selectAllPref.setOnPreferenceChangeListener( this );
        mDebugPref.setOnPreferenceChangeListener( this );
        mLogPref.setOnPreferenceChangeListener( this );
        mHostPref.setOnPreferenceChangeListener( this );
        mHostPrefixPref.setOnPreferenceChangeListener( this );
        mServiceStaffPref.setOnPreferenceChangeListener( this );
        mAlertUpdateIntervalPref.setOnPreferenceChangeListener( this );
        mPullConfigIntervalPref.setOnPreferenceChangeListener( this );
        mShowCouponIntervalPref.setOnPreferenceChangeListener( this );
        // The switches take the Debug flags before the snapshot below reads the stored values.
        mDebugPref.setChecked( Debug.DEG );
        mLogPref.setChecked( Debug.MEITU_LIB_LOG );
        // 当前环境
        mIsAlbumShowSelectAllOnCreate = isAlbumShowSelectAll();
        mIsDebugOnCreate = isDebug();
        mIsMeituLibraryLogOnCreate = isMeituLibraryLog();
        mDebugHostPrefixOnCreate = getDebugHostPrefix();
        mDebugHostOnCreate = getDebugHost();
        mServiceStaffIdOnCreate = getServiceStaffId();
        mPullConfigIntervalOnCreate = getPullConfigInterval();
        mAlertUpdateInternalOnCreate = getAlertUpdateInternal();
        mCouponIntervalOnCreate = getShowCouponInterval();
        // With isInit true these only fill summaries and never write the host or prefix back, so
        // the snapshot just taken stays equal to the stored values.
        updateHostPrefix( getDebugHostPrefix() , true );
        updateHost( getDebugHost() , true );
        // Called directly to fill summaries and set which debug entries are enabled; mFirstChange
        // is still false, so no toast shows. The numbers are passed boxed and read back through
        // toString.
        onPreferenceChange( mAlertUpdateIntervalPref , mAlertUpdateInternalOnCreate );
        onPreferenceChange( mPullConfigIntervalPref , mPullConfigIntervalOnCreate );
        onPreferenceChange( mDebugPref , Debug.DEG );
        onPreferenceChange( mServiceStaffPref , mServiceStaffIdOnCreate );
        onPreferenceChange( mShowCouponIntervalPref , mCouponIntervalOnCreate );
        mCreateTimeStamp = System.currentTimeMillis();
        mFirstChange = true;
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        getMenuInflater().inflate( R.menu.meiyin_config , menu );
        return true;
    }

    @Override
    public boolean onMenuItemSelected( int featureId , MenuItem item ) {
        // Handle item selection
        if ( System.currentTimeMillis() - mCreateTimeStamp > 1000 ) {
            //进入后1S内不响应菜单
            int itemId = item.getItemId();
            if ( itemId == R.id.meiyin_app_detail ) {
                launchAppDetail( this );
                return true;
            }
            if ( itemId == R.id.meiyin_edit_user_info ) {
                // After login, LoginToManage posts an event to open account management.
                MeiYin.loginTo( this , new LoginToManage( this ) );
                return true;
            }
            if ( itemId == R.id.meiyin_js_debug ) {
                WebLaunchUtils.launch( this , "file:///android_asset/js_debug.html" , false , false , false , null , false );
            }
        }
        return super.onMenuItemSelected( featureId , item );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        if ( item.getItemId() == android.R.id.home ) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected( item );
    }

    @Override
    protected void onPostCreate( @Nullable Bundle savedInstanceState ) {
        super.onPostCreate( savedInstanceState );
        // Walks three parents up from the platform list view to the LinearLayout that holds it;
        // this relies on PreferenceActivity's layout being three levels deep with a LinearLayout
        // at the top.
        final LinearLayout root = (LinearLayout) findViewById( android.R.id.list ).getParent().getParent().getParent();
        final Toolbar bar = new Toolbar( this );
        bar.setBackgroundResource( R.drawable.meiyin_tool_bar_bottom_line_bg );
        bar.setNavigationOnClickListener( v -> onBackPressed() );
        bar.setTitle( R.string.title_activity_settings );
        // Index 0 puts the toolbar above the list, at the height of meiyin_top_bar_height.
        root.addView( bar , 0 , new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT
                , getResources().getDimensionPixelSize( R.dimen.meiyin_top_bar_height ) ) );
        // Must follow addView. Home-as-up then goes through onOptionsItemSelected to
        // onBackPressed, the same as a navigation click.
        setSupportActionBar( bar );
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
    }

    @Override
    public boolean onPreferenceChange( Preference preference , Object newValue ) {
        // Shows the restart notice once per screen, on the first user edit after onCreate.
        if ( mFirstChange ) {
            mFirstChange = false;
            CustomToast.getInstance().show( R.string.meiyin_config_toast_change );
        }
        if ( preference == mDebugPref ) {
            // This compares references; autoboxing and Boolean.valueOf return the shared
            // Boolean.TRUE constant, so a true switch matches.
            if ( Boolean.TRUE == newValue ) {
                mLogPref.setEnabled( true );
                mHostPref.setEnabled( true );
                mHostPrefixPref.setEnabled( true );
            } else {
                mLogPref.setEnabled( false );
                mHostPref.setEnabled( false );
                mHostPrefixPref.setEnabled( false );
            }
            // Writes null through SpUtils under meiyin_table_name and meiyin_config whenever the
            // debug switch is set, including the call from onCreate.
            SpUtils.putString( "meiyin_table_name" , "meiyin_config" , null );
            return true;
        } else if ( preference == mHostPrefixPref ) {
            updateHostPrefix( newValue.toString() , false );
            return true;
        } else if ( preference == mHostPref ) {
            // The only branch that can refuse an edit; false keeps the old stored host.
            return updateHost( newValue.toString() , false );
        } else if ( preference == mServiceStaffPref ) {
            // Ids that aren't numbers or aren't positive show as unspecified: "1024" shows 1024,
            // while "abc" parses to -1.
            long serviceStaffId = parseLong( newValue.toString() , -1 );
            if ( serviceStaffId > 0 ) {
                mServiceStaffPref.setSummary( String.valueOf( serviceStaffId ) );
            } else {
                mServiceStaffPref.setSummary( "未指定" );
            }
            return true;
        } else if ( preference == mAlertUpdateIntervalPref ) {
            int interval = NumberFormatUtil.parseInt( newValue.toString() );
            // Zero or less shows the default; "45" gives "45 分钟". The next two branches follow the
            // same rule with their own defaults.
            if ( interval <= 0 ) {
                mAlertUpdateIntervalPref.setSummary( "30分钟" );
            } else {
                mAlertUpdateIntervalPref.setSummary( interval + " 分钟" );
            }
            return true;
        } else if ( preference == mPullConfigIntervalPref ) {
            int interval = NumberFormatUtil.parseInt( newValue.toString() );
            if ( interval <= 0 ) {
                mPullConfigIntervalPref.setSummary( "12h" );
            } else {
                mPullConfigIntervalPref.setSummary( interval + " 分钟" );
            }
            return true;
        } else if ( preference == mShowCouponIntervalPref ) {
            int interval = NumberFormatUtil.parseInt( newValue.toString() );
            if ( interval <= 0 ) {
                mShowCouponIntervalPref.setSummary( "24h" );
            } else {
                mShowCouponIntervalPref.setSummary( interval + " 分钟" );
            }
            return true;
        } else {
            return true;
        }

    }

    /**
     * An inner class, so it also holds a reference to this activity besides the one passed to the
     * base callback.
     */
    class LoginToManage extends BaseLoginFinishCallback<Activity> {

        LoginToManage( Activity object ) {
            super( object );
        }

        @Override
        public void onLoginSuccess( final Activity object ) {
            // Posts nothing when the activity is already closing.
            if ( object.isFinishing() ) {
                return;
            }
            // Posts to the default EventBus, carrying the activity that started the login.
            EventBus.getDefault().post( new StartAccountManageEvent( object ) );
        }
    }
}
