/*
 * Finds map and navigation apps that can show a point, lists them with their icons and labels in a
 * ListView, and launches the chosen one. buildAppAdapter queries PackageManager for geo: URI
 * handlers (type 1), then adds Navitel (type 2) and Yandex.Navigator (type 3) through their own
 * checks. chooseAndNavigate reuses the app saved in AppSettings or the only installed one, or else
 * shows a dialog whose list is backed by this adapter. navigate then builds an intent for the
 * app's type, starts it, and can finish the calling activity.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import app.model.AppSettings
import app.model.NavApp

import rhen.taxiandroid.comm.Session

/**
 * The list starts empty and is filled only when buildAppAdapter assigns its collected list to a
 * new instance.
 */
class NavAppAdapter(private val activity: Activity) : BaseAdapter() {
    private var apps: MutableList<NavApp> = ArrayList<NavApp>()
    /**
     * Linear scan that returns the first entry whose package matches, or null when none does.
     */
    fun findByPackage(packName: String): NavApp? {
        for (app in apps) if (app.packageName == packName) return app
        return null
    }

    override fun getItem(position: Int): NavApp {
        return apps[position]
    }

    fun getApps(): List<NavApp> {
        return apps
    }

    override fun getCount(): Int {
        return apps.size
    }

    /**
     * Every row reports id 0, so callers cannot tell rows apart by id.
     */
    override fun getItemId(position: Int): Long {
        return 0
    }

    /**
     * A recycled row view is reused as is, and a new one is inflated without a parent only when
     * none is passed in; both paths then get this position's icon and label.
     */
    override fun getView(pos: Int, v: View?, parent: ViewGroup): View {
        var v = v
        if (v == null) {
            val inflater = activity.layoutInflater
            v = inflater.inflate(R.layout.nav_app_item, null)
        }
        val na = getItem(pos)
        val im = v!!.findViewById<ImageView>(R.id.icon)
        im.setImageDrawable(na.icon)
        val ti = v.findViewById<TextView>(R.id.title)
        ti.text = na.label
        return v
    }

    companion object {
        /*
          The function finds all installed applications (from a specified list)
          that can build route to a point on the map.
         */
        fun buildAppAdapter(activity: Activity, session: Session?): NavAppAdapter {
            /*
                 geo:latitude,longitude
                 geo:latitude,longitude?z=zoom
                 geo:0,0?q=lat,lng(label)
                 geo:0,0?q=my+street+address
             */
            val i = Intent(Intent.ACTION_VIEW)
            // With a null session, lat and lon are the Int 0 and from is empty, so the URI becomes
            // geo:0,0 with an encoded "0,0()" query. With lat 55.7, lon 37.6 and from "A", the
            // query encodes "55.7,37.6(A)". The URI is only used to find apps that handle geo:
            // intents.
            val from = if (session == null) "" else session.getOrderManager().getCurrentOrder().from
            val lat = if (session == null) 0 else session.getOrderManager().getCurrentOrder().latitude
            val lon = if (session == null) 0 else session.getOrderManager().getCurrentOrder().longitude
            i.data = Uri.parse("geo:" + lat + "," + lon + "?" + "q=" + Uri.encode("" + lat + "," + lon + "($from)"))

            val pm = activity.packageManager
            // MATCH_DEFAULT_ONLY keeps only activities in CATEGORY_DEFAULT, which are the ones an
            // implicit intent can start.
            val resInfos = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY)
            val apps: MutableList<NavApp> = ArrayList<NavApp>()
            if (resInfos != null && resInfos.size > 0) {
                for (resInfo in resInfos) {
                    // Navitel and Yandex.Navigator are added separately below, Uber is skipped
                    if (resInfo.activityInfo.packageName == "com.navitel" ||
                            resInfo.activityInfo.packageName == "com.navitelnavigator" ||
                            resInfo.activityInfo.packageName == "ru.yandex.yandexnavi" ||
                            resInfo.activityInfo.packageName == "com.ubercab"
                    )
                        // Each remaining matching activity becomes its own type 1 entry, so a
                        // package with two matching activities is listed twice.
                        continue else apps.add(NavApp(resInfo.activityInfo.packageName,
                            resInfo.loadLabel(pm).toString(), resInfo.loadIcon(pm), 1))
                }
            }
            // Navitel is listed because its package is installed, whether or not it handles geo:
            // URIs. com.navitel is checked first, and com.navitelnavigator only when it is absent.
            // requireNotNull throws if the package has no applicationInfo.
            val navitelInfo = getPackageInfoOrNull("com.navitel", activity)
            if (navitelInfo != null) apps.add(NavApp(navitelInfo.packageName, "${navitelInfo.applicationInfo?.loadLabel(pm)}",
                    requireNotNull(navitelInfo.applicationInfo?.loadIcon(pm)), 2)) else {
                // Fall back to the alternative Navitel package
                val navigatorInfo = getPackageInfoOrNull("com.navitelnavigator", activity)
                if (navigatorInfo != null) apps.add(NavApp(navigatorInfo.packageName, "${navigatorInfo.applicationInfo?.loadLabel(pm)}",
                        requireNotNull(navigatorInfo.applicationInfo?.loadIcon(pm)), 2))
            }
            // Yandex.Navigator is listed only if one of its activities resolves this route action;
            // each match adds a type 3 entry.
            val yandexIntent = Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP")
            yandexIntent.setPackage("ru.yandex.yandexnavi")
            val yandexInfos = pm.queryIntentActivities(yandexIntent, PackageManager.MATCH_DEFAULT_ONLY)
            if (yandexInfos != null && yandexInfos.size > 0) {
                for (resInfo in yandexInfos) apps.add(NavApp(resInfo.activityInfo.packageName,
                        resInfo.loadLabel(pm).toString(), resInfo.loadIcon(pm), 3))
            }
            // The new adapter's list is replaced outright by the collected one.
            val ad = NavAppAdapter(activity)
            ad.apps = apps
            return ad
        }

        /**
         * Returns null instead of throwing when the package is not installed.
         */
        fun getPackageInfoOrNull(packagename: String, context: Context): PackageInfo? {
            val pm = context.packageManager
            return try {
                pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES)
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
        }

        /*
         App type: 1 - app handling geo: URIs
                   2 - Navitel
                   3 - Yandex.Navigator
         */
        fun navigate(
            act: Activity, na: NavApp, label: String,
            lat: Double, lon: Double, isExit: Boolean, isGoogle: Boolean
        ) {
            var i: Intent? = null
            // A zero in either coordinate counts as having no point. For example, lat 0.0 with lon
            // 37.6 just opens the app through its launch intent.
            if (na.type == 1) {
                if (lat == 0.0 || lon == 0.0) {
                    i = act.packageManager.getLaunchIntentForPackage(na.packageName)
                } else {
                    var geo = "geo:$lat,$lon?" +
                            "q=" + Uri.encode("$lat,$lon($label)")
                    // For a package whose name contains "google", the google.navigation:q form
                    // replaces the geo: URI when isGoogle is set.
                    if (isGoogle && na.packageName.contains("google")) geo = "google.navigation:q=$lat,$lon"
                    // Pinning the package sends the intent straight to the chosen app, with no
                    // system chooser.
                    i = Intent(Intent.ACTION_VIEW).setPackage(na.packageName)
                    i.data = Uri.parse(geo)
                }
                act.startActivity(i)
            } else if (na.type == 2) {
                // With no point, the Navitel main activity is started by explicit component, first
                // under com.navitel and then under com.navitelnavigator. A toast is shown only if
                // both attempts throw.
                if (lat == 0.0 || lon == 0.0) {
                    try {
                        i = Intent()
                        i.component = ComponentName("com.navitel",
                                "com.navitel.Navitel")
                        act.startActivity(i)
                    } catch (e: Exception) {
                        try {
                            i = Intent()
                            i.component = ComponentName("com.navitelnavigator",
                                    "com.navitelnavigator.Navitel")
                            act.startActivity(i)
                        } catch (e1: Exception) {
                            Toast.makeText(act, "Навител не установлен...", Toast.LENGTH_LONG).show()
                        }
                    }
                } else {
                    try {
                        // With a point, a google.navigation:ll URI goes to com.navitel only, and
                        // any exception from the start is swallowed.
                        val gmmIntentUri = Uri.parse("google.navigation:ll=$lat,$lon")
                        i = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                            .setPackage("com.navitel")
                        act.startActivity(i)
                    } catch (e: Exception) {
                    }
                }
            } else if (na.type == 3) {
                if (lat == 0.0 || lon == 0.0) {
                    i = act.packageManager.getLaunchIntentForPackage(na.packageName)
                } else {
                    // isGoogle selects the route-building action with lat_to/lon_to. Otherwise the
                    // show-point action is sent with lat/lon and zoom 13.
                    if (isGoogle) i = Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP")
                        .setPackage(na.packageName).putExtra("lat_to", lat)
                        .putExtra("lon_to", lon) else i = Intent("ru.yandex.yandexnavi.action.SHOW_POINT_ON_MAP")
                        .setPackage(na.packageName).putExtra("lat", lat)
                        .putExtra("lon", lon).putExtra("zoom", 13)
                }
                act.startActivity(i)
            }
            // Runs after any start attempt, including for a type other than 1 to 3, where nothing
            // was started.
            if (isExit) act.finish()
        }

        fun chooseAndNavigate(
            act: Activity, adapter: NavAppAdapter?,
            prefs: AppSettings, label: String, lat: Double,
            lon: Double, isExit: Boolean,
            isGoogle: Boolean
        ) {
            // An empty list ends with a toast. A null adapter skips this check.
            if (adapter != null && adapter.apps.size == 0) {
                Toast.makeText(act,
                        "Не установлено ни одной программы карт или навигации",
                        Toast.LENGTH_SHORT).show()
                return
            }
            var na: NavApp? = null
            // Use the only installed app, or the saved one if it is still installed
            if ("" == prefs.getMapAppPackage() &&
                    adapter!!.apps.size == 1 ||
                    ""
                            != prefs.getMapAppPackage()) {
                for (v in adapter!!.apps) if (v.packageName == prefs.getMapAppPackage() ||
                        adapter.apps.size == 1) na = v
                if (na == null) prefs.saveMapApp(null)
            }
            if (na == null) {
                val dialog = Dialog(act)
                dialog.setContentView(R.layout.choose_app_dialog)
                dialog.setTitle("Выберите программу")
                // The dialog's list shows the same adapter, so its rows match getItem positions.
                val list = dialog.findViewById<ListView>(R.id.appList)
                list.adapter = adapter
                list.onItemClickListener =
                        AdapterView.OnItemClickListener { _, _, position, _ ->
                            val v = adapter!!.getItem(position)
                            val cb: CheckBox = dialog.findViewById<CheckBox>(R.id.rememberChoice)
                            // The checkbox is read at click time. Leaving it unchecked clears the
                            // saved app, so the dialog comes back next time unless only one app is
                            // installed.
                            if (cb.isChecked) prefs.saveMapApp(v.packageName) else prefs.saveMapApp(null)
                            dialog.dismiss()
                            // The dialog is dismissed before navigate runs, since navigate may
                            // finish the activity when isExit is true.
                            navigate(
                                    act, v, label, lat,
                                    lon, isExit, isGoogle)
                        }
                dialog.show()
            } else {
                navigate(act, na, label, lat, lon, isExit, isGoogle)
            }
        }
    }
}
