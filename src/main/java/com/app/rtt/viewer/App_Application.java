/*
 * Sets up the app process: applies locale, installs split and multidex support, and opens the
 * report and parameter Room databases, a four-thread executor and the shared settings. onCreate
 * then configures logging and folders and declares the SQLite tables, and only then runs
 * UpdateVersions. UpdateVersions migrates stored preferences step by step, keyed on the integer
 * "old_version", until it reaches the installed versionCode. Other code reaches this state through
 * the static instance, which onCreate assigns, and through the getters. The server list and
 * default server id are filled from JSON answers through the setServers and setDefaultServer
 * overloads.
 */
package com.app.rtt.viewer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;
import androidx.preference.PreferenceManager;
import androidx.room.Room;

import com.app.lgtlogin.Server;
import com.app.rtt.maps.MapCacheStorage;
import com.app.rtt.reports.WorkerHandler;
import com.app.rtt.reports.dao.ReportDb;
import com.app.rtt.settings.dao.TopParamsDb;
import com.app.sqlwrapper.SQL_DataBaseManager;
import com.app.sqlwrapper.SQL_DataBaseWrapper;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.CustomTools;
import com.lib.customtools.FileUtils;
import com.lib.customtools.WebApi;
import com.lib.locales.RegionUtils;
import com.lib.logger.ExceptionHandler;
import com.lib.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.config.Configuration;

public class App_Application extends Application implements androidx.work.Configuration.Provider {
	/**
	 * Log tag passed to every Logger call in this class.
	 */
	protected static final String Tag = "RTTViewer";
	/**
	 * Assigned in onCreate before the databases are built, so it is null until the process has
	 * created the application.
	 */
	public static App_Application instance;
	/**
	 * Room database "reports", built in onCreate with main-thread queries allowed, so callers may
	 * query it from the UI thread.
	 */
	private ReportDb database;
	private WorkerHandler workerHandler;
	private ExecutorService executorService;
	private SharedPreferences settings;
	/**
	 * Shared editor for the default preferences; most migration steps batch several puts on it and
	 * then commit.
	 */
	private SharedPreferences.Editor settings_editor;
	/**
	 * Created empty in onCreate and never replaced afterwards, so a reference from getServers()
	 * keeps seeing later setServers updates.
	 */
	private ArrayList<Server> servers;
	private TopParamsDb topParamsDb;
	/**
	 * Server id used until setDefaultServer overrides it; only held in memory, so each process
	 * start begins at 1.
	 */
	private int defaultServer = 1;
	/**
	 * In-memory flag with no preference backing, reset to false on every process start.
	 */
	private boolean writeCatalogForNewApiChecked = false;
	private boolean writeMapForNewApiChecked = false;
	
	/**
	 * Runs before onCreate. The locale is applied to the base context before super stores it, so
	 * the wrapped context already carries it.
	 */
	@Override
	protected void attachBaseContext(Context base) {
		Commons.ContextUtils.setLocale(base);
		super.attachBaseContext(base);
		// SplitCompat needs the attached base context, so it is installed only after
		// super.attachBaseContext.
		SplitCompat.install(base);
		MultiDex.install(this);
	}

	/**
	 * WorkManager starts on its first use with this configuration: the manifest declares no start-up provider.
	 * The app's own process, named after the package, runs the work at once (where the host leaves the process name
	 * of the manifest unset, WorkManager would otherwise take it for a secondary process and only hand the work to
	 * the job scheduler).
	 */
	@Override
	public androidx.work.Configuration getWorkManagerConfiguration() {
		return new androidx.work.Configuration.Builder().setDefaultProcessName(getPackageName()).build();
	}

	/**
	 * Returns null if called before onCreate has run.
	 */
	public static App_Application getInstance() {
		return instance;
	}

	public ReportDb getReportDatabase() {
		return this.database;
	}

	public WorkerHandler getWorkerHandler() {
		return workerHandler;
	}
	
	public ExecutorService getExecutorService() {
		return this.executorService;
	}
	
	public TopParamsDb getTopParamsDb() {
		return topParamsDb;
	}
	
	public SharedPreferences getSettings() {
		return settings;
	}


	/**
	 * Applies the night mode only when the user has stored "user_night_modes"; if the key is
	 * absent, the current mode is left unchanged.
	 */
	private void setDayNightMode() {
		if (settings.contains("user_night_modes")) {
			Logger.d(Tag, "Set night mode. User mode is detected", false);
			Commons.setNightMode(settings.getBoolean("user_night_modes", false));
		}
	}

	public ArrayList<Server> getServers() {
		return servers;
	}
	
	/**
	 * Replaces the contents of the existing list instead of the reference, so lists already handed
	 * out by getServers() see the new servers.
	 */
	public void setServers(ArrayList<Server> servers) {
		this.servers.clear();
		this.servers.addAll(servers);
	}

	/**
	 * Expects {"servers": [[id, a, b, c], ...]}, where each inner array gives an int at index 0
	 * and three strings, and the fifth Server argument is always empty. A null, empty or
	 * unparsable answer, or one whose "servers" is missing or null, leaves the list empty.
	 * Requires onCreate to have run, since the list it fills is created there.
	 */
	public void setServers(String answer) {
		ArrayList<Server> servers = new ArrayList<>();

		if (answer != null && !answer.isEmpty()) {
			JSONObject st = null;
			JSONArray serv = null;
			try {
				st = new JSONObject(answer);
				if (!st.isNull("servers")) {
					serv = st.getJSONArray("servers");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (serv != null) {
				// The whole loop shares one try, so a malformed entry stops parsing there; entries
				// added before it are kept. For [[1,"a","b","c"],[2]], only server 1 is stored.
				try {
					for (int i = 0; i < serv.length(); i++) {
						JSONArray jsInfo = serv.getJSONArray(i);
						if (jsInfo != null) {
							servers.add(new Server(jsInfo.getInt(0), jsInfo.getString(1), jsInfo.getString(2), jsInfo.getString(3), ""));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Runs on every path, including failures, so a bad answer clears any previous servers.
		this.servers.clear();
		this.servers.addAll(servers);
	}

	public int getDefaultServer() {
		return defaultServer;
	}

	public void setDefaultServer(int defaultServer) {
		this.defaultServer = defaultServer;
	}

	/**
	 * Reads the int "defaultserver" from the answer. If the key is missing or null, or the JSON
	 * does not parse, the current default is kept.
	 */
	public void setDefaultServer(String answer) {
		ArrayList<Server> servers = new ArrayList<>();

		if (answer != null && !answer.isEmpty()) {
			JSONObject st = null;
			try {
				st = new JSONObject(answer);
				if (!st.isNull("defaultserver")) {
					int def_server = st.getInt("defaultserver");
					this.defaultServer = def_server;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Create main application
	 */
	@Override
	public void onCreate() {
		// Order matters here: settings must be loaded before MapCacheStorage.configure reads them
		// and before setDayNightMode and the logger setup use them.
		Commons.initLocale(this);
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
		this.settings = PreferenceManager.getDefaultSharedPreferences(this);
		this.settings_editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		File mapFolder = MapCacheStorage.configure(this, settings);
		// Stores the parent of the folder returned by configure as the map folder preference.
		settings_editor.putString("pref_map_folder", mapFolder.getParent());
		settings_editor.remove("pref_offline_map");
		// A stored map_param or map_param_night of 13 is reset to 1 on every start, not just
		// during a migration.
		if (settings.getInt("map_param", 1) == 13) {
			settings_editor.putInt("map_param", 1);
		}
		if (settings.getInt("map_param_night", 1) == 13) {
			settings_editor.putInt("map_param_night", 1);
		}
		settings_editor.apply();
		servers = new ArrayList<>();

		boolean log_mode = settings.getBoolean("pref_log_mode", false);
		
		// Published before the databases are built; the getters for them return null until the
		// Room builders below have run.
		App_Application.instance = this;
		this.database = Room.databaseBuilder(this, ReportDb.class, "reports")
				.allowMainThreadQueries()
				.build();

		this.topParamsDb = Room.databaseBuilder(this, TopParamsDb.class, "tparams")
				.allowMainThreadQueries()
				.build();
		this.workerHandler = new WorkerHandler();
		this.executorService = Executors.newFixedThreadPool(4);

		setDayNightMode();

		// Debug logging is on only for builds whose manifest marks the app debuggable.
		Logger.setDebugLogging((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		Logger.setFileLogging(log_mode);
		Logger.setFileName("md");
		// Stays "n/a" if the package manager cannot find this package.
		String version = "n/a";
		try {
			version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.e("Create string", "", e, false);
		}
		Logger.setAppVersion(version);
		Logger.setContext(this.getApplicationContext());
		String file_path = settings.getString("pref_app_folder","");
		// With no stored app folder, the default app path is created if missing and then stored
		// with commit, so later reads in this start already see it.
		if (file_path == null || file_path.equals("")) {
			Logger.v(Tag, file_path, false);
			file_path = Commons.getAppPath(getApplicationContext());
			File appPath = new File(file_path);
			if (!appPath.exists())
				appPath.mkdir();
			settings_editor.putString("pref_app_folder", file_path);
			settings_editor.commit();
			Logger.setFilePath(file_path);
		} else {
			File appPath = new File(file_path);
			if (!appPath.exists())
				appPath.mkdir();
			Logger.setFilePath(file_path);
			// When FileUtils requires the newer storage API and a tree URI was stored under
			// "app_folder_tree", the logger also gets that URI as its log folder.
			if (FileUtils.isNewApiRequired()) {
				if (!settings.getString("app_folder_tree", "").isEmpty()) {
					Logger.setLogFolder(Uri.parse(settings.getString("app_folder_tree", "")));
				}

			}
		}

		Logger.v(Tag, "App folder is: " + file_path, false);
		
		// Uncaught exceptions go to the logger's handler only when file logging is on.
		if (log_mode)
			Thread.setDefaultUncaughtExceptionHandler(ExceptionHandler.inContext(this));
		Logger.d(Tag, "Number of threads on start app: " + Thread.activeCount(), false);
		Logger.v(Tag, "Map cache is: " + Configuration.getInstance().getOsmdroidTileCache(), false);
		// mapsforge
        file_path = settings.getString("pref_mapsforge_folder", "");

		// An empty mapsforge folder falls back to the same default app path used for the app
		// folder.
		if (file_path == null || file_path.equals("")) {
			file_path = Commons.getAppPath(getApplicationContext());
			File appPath = new File(file_path);
			if (!appPath.exists())
				appPath.mkdir();			
			settings_editor.putString("pref_mapsforge_folder", file_path);
			settings_editor.commit();
		}

		String pref_export_folder = settings.getString("pref_export_folder", "");
		// An empty export folder also falls back to the default app path.
		if (pref_export_folder == null || pref_export_folder.isEmpty()) {
			String pathToAppFolder = Commons.getAppPath(getApplicationContext());
			File appPath = new File(pathToAppFolder);
			if (!appPath.exists())
				appPath.mkdir();			
			settings_editor.putString("pref_export_folder", pathToAppFolder);
			settings_editor.commit();
		}
		Logger.v(Tag, "Mapsforge folder is: " + file_path, false);
		
		// database init part - Start
		Map<String, String> columns = new HashMap<>();

        columns.put("table_stat_objects", "( "+
                "_id integer primary key autoincrement, "+
                "stat_id text not null, "+
                "stat_type tinyint not null, "+
				"stat_code text not null, "+
				"stat_name text not null, "+
				"stat_pic text not null, "+
				"stat_lat text not null, "+
				"stat_lon text not null"+
                ");");

		columns.put("table_params_web", "( "+
                "_id integer primary key autoincrement, "+
                "web_param_code text not null, "+
                "web_param_name text not null, "+
                "web_param_date datetime"+
                ");");

        columns.put("table_dev_params", "( "+
                "_id integer primary key autoincrement, "+
                "param_code text not null, "+
                "param_dev text not null"+
                ");");

        columns.put("table_header_params", "( "+
                "_id integer primary key autoincrement, "+
                "header_row int not null, "+
				"header_row_enable tinyint not null, "+
                "header_row_show_in_hide tinyint not null, "+
			    "header_table_header tinyint not null, " +
				"header_table_values text not null"+
                ");");

        // Must come before UpdateVersions, whose steps run SQL through SQL_DataBaseWrapper against
        // these tables.
        SQL_DataBaseManager.initialize(getApplicationContext(), "md_db", columns, 1);
        // database init part - Finish

		this.UpdateVersions();

		// super.onCreate is called last, after the setup and migrations have finished.
		super.onCreate();
	}
	
	/**
	 * Each step tests "old_version" (default 5 when unset), updates preferences and stores a
	 * higher version. The next step then reads the committed value, so one start can pass through
	 * many steps. Example: a stored 14 becomes 16 at the 14 step, 17 at the 15/16 step, 20 at the
	 * "<= 19" step, and so on. new_version is -1 when the package lookup fails.
	 */
	private void UpdateVersions() {
		int new_version;

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			new_version = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.e(Tag, "", e, false);
			new_version = -1; 
		}

		// On a first install, the defaults and the three SQL tables are filled, and old_version is
		// set straight to the installed versionCode. That makes the numbered steps below skip
		// whenever that code is higher than each step's threshold.
		if (settings.getBoolean("first_start", true)) {
			set_map_defaults();

			set_web_param_table(this);
			
			set_param_table();

			set_header_param_table();

			settings_editor.putBoolean("pref_auto_check_updates", true);
			
			settings_editor.putInt("old_version", new_version);
			
			settings_editor.putBoolean("statobjs_show_hide", false);
			settings_editor.putBoolean("first_start", false);

			settings_editor.commit();
			
		}
		
		// Copies the credentials to the "pref_lgt_" keys and commits before removing the old keys,
		// so they are stored under the new names before the old ones go.
		if (settings.getInt("old_version", 5) == 5) {
			String tmp_login = settings.getString("pref_login", "");
			String tmp_pswd = settings.getString("pref_password", "");
			settings_editor.putString("pref_lgt_login", tmp_login);
			settings_editor.putString("pref_lgt_passwd", tmp_pswd);
			settings_editor.putInt("old_version", 8);
			settings_editor.commit();
			settings_editor.remove("pref_login");
			settings_editor.remove("pref_password");
			settings_editor.commit();
		}

		// Versions 6 and 7 need no changes and jump straight to 8.
		if (settings.getInt("old_version", 5) > 5 && settings.getInt("old_version", 5) < 8) {
			settings_editor.putInt("old_version", 8);
			settings_editor.commit();
		}
		
		if (settings.getInt("old_version", 5) == 8) {
			settings_editor.putInt("map_type", 1);
			settings_editor.putInt("map_param", 1);
			settings_editor.putBoolean("pref_hdpi_map", false);
			settings_editor.putInt("old_version", 9);
			settings_editor.commit();
		}
		
		if (settings.getInt("old_version", 5) == 9) {
			settings_editor.putBoolean("statobjs_show_hide", false);
			// reset_update writes through its own editor and commits at once, separately from
			// settings_editor.
			this.reset_update(settings, true);			
			settings_editor.putInt("old_version", 10);
			settings_editor.commit();
		}

		if (settings.getInt("old_version", 5) == 10) {					
			settings_editor.putInt("old_version", 11);
			settings_editor.commit();
		}

		// Refills the three SQL tables, then moves to 12.
		if (settings.getInt("old_version", 5) == 11) {
			set_web_param_table(this);
			
			set_param_table();

			set_header_param_table();

			settings_editor.putInt("old_version", 12);
			settings_editor.commit();
		}
		
		if (settings.getInt("old_version", 5) == 12) {
			settings_editor.putInt("old_version", 13);
			settings_editor.commit();
		}

		if (settings.getInt("old_version", 5) == 13) {
			settings_editor.putInt("old_version", 14);
			settings_editor.commit();
		}

		// Strips the last path segment from the mapsforge folder. "/storage/x/maps/a.map" splits
		// into "", "storage", "x", "maps", "a.map" and becomes "/storage/x/maps". A path with no
		// slash keeps its only segment. The stored version ends at 16, not 15.
		if (settings.getInt("old_version", 5) == 14) {					
			settings_editor.putInt("old_version", 15);
			String pref_path = settings.getString("pref_mapsforge_folder", "");
			String new_path = "";
			if (pref_path.equals("")) {
				new_path = Commons.getAppPath(getApplicationContext());
			} else {
				String[] old_path = pref_path.split("/");
				if (old_path.length != 0){
					new_path = old_path[0];
					for (int i = 1; i < old_path.length - 1; i++) {
						new_path = new_path + "/" +old_path[i];
					}
				}
			}
			settings_editor.putString("pref_mapsforge_folder", new_path);
			settings_editor.commit();
			settings_editor.putInt("old_version", 16);
			settings_editor.commit();
		}						

		// Turns stored label values of two list preferences into index strings: screen lock to
		// "0", "1" or "2", and alert type to "0" through "5". An alert value that is not
		// recognised becomes "5", and an empty value is left alone. The inner commits also write
		// the pending version 18, but the version finally stored is 17.
		if (settings.getInt("old_version", 5) == 15 || settings.getInt("old_version", 5) == 16) {					
			settings_editor.putInt("old_version", 18);
			String old_val = settings.getString("pref_block_screen", "");

			if (!old_val.equals("")) {
				if (old_val.equals("Не блокировать")) {
					settings_editor.putString("pref_block_screen", "0").commit();
				}
				if (old_val.equals("Портрет")) {
					settings_editor.putString("pref_block_screen", "1").commit();
				}
				if (old_val.equals("Ландшафт")) {
					settings_editor.putString("pref_block_screen", "2").commit();
				}
 			}

			old_val = settings.getString("pref_signalling_alert_type", "");
			if (!old_val.equals("")) {
				if (old_val.equals("Email")) {
					settings_editor.putString("pref_signalling_alert_type", "0").commit();
				} else if (old_val.equals("SMS")) {
					settings_editor.putString("pref_signalling_alert_type", "1").commit();
				} else if (old_val.equals("Telegram")) {
					settings_editor.putString("pref_signalling_alert_type", "2").commit();
				} else if (old_val.equals("Viber")) {
					settings_editor.putString("pref_signalling_alert_type", "3").commit();
				} else if (old_val.equals("ВКонтакте")) {
					settings_editor.putString("pref_signalling_alert_type", "4").commit();
				} else if (old_val.equals("Спрашивать при установке")) {
					settings_editor.putString("pref_signalling_alert_type", "5").commit();
				} else {
					settings_editor.putString("pref_signalling_alert_type", "5").commit();
				}
			}

			settings_editor.putInt("old_version", 17);
			settings_editor.commit();
		}

		// Clears both parameter tables before refilling them, since the insert helpers add rows
		// unconditionally and would otherwise duplicate them. Stored credentials mark
		// "first_alert" as false.
		if (settings.getInt("old_version", 5) <= 19) {					
			SQL_DataBaseWrapper.ExecuteQuery("DELETE FROM table_params_web;");
			SQL_DataBaseWrapper.ExecuteQuery("DELETE FROM table_dev_params;");
			set_web_param_table(this);			
			set_param_table();

			String tmp_login = settings.getString("pref_lgt_login", "");
			String tmp_pswd = settings.getString("pref_lgt_passwd", "");
			if (tmp_login.length() != 0 && tmp_pswd.length() != 0) {
				settings_editor.putBoolean("first_alert", false);
				settings_editor.commit();
			}

			settings_editor.putInt("old_version", 20);
			settings_editor.commit();
		}	

		// Only on SDK levels above 29: any app or mapsforge folder without write access is
		// replaced by the default app path. A replaced map folder also sets "change_map".
		if (settings.getInt("old_version", 5) <= 25 && Build.VERSION.SDK_INT > 29) {						
			String tmp_app_folder = settings.getString("pref_app_folder", "");
			String tmp_map_pref = settings.getString("pref_mapsforge_folder", "");

			if (tmp_app_folder != null && tmp_app_folder.trim().length() != 0) {
				if (!CustomTools.is_write_access(tmp_app_folder)) {
					String file_path = Commons.getAppPath(getApplicationContext());
					settings_editor.putString("pref_app_folder", file_path);
					File appPath = new File(file_path);
					if (!appPath.exists())
						appPath.mkdir();					
				}
			}
			if (tmp_map_pref != null && tmp_map_pref.trim().length() != 0) {
				if (!CustomTools.is_write_access(tmp_map_pref)) {
					String file_path = Commons.getAppPath(getApplicationContext());
					settings_editor.putString("pref_mapsforge_folder", file_path);
					File appPath = new File(file_path);
					if (!appPath.exists())
						appPath.mkdir();					
					settings_editor.putBoolean("change_map", true);
				}			     
			}
			
			settings_editor.putInt("old_version", 29);
			settings_editor.commit();
		}

		// Sets country "en" only when no country is stored and "first_alert" is already false. The
		// export folder is reset to the default app path in every case.
		if (settings.getInt("old_version", 5) < 34) {
			if (!settings.contains("pref_country")) {
				if (!settings.getBoolean("first_alert", true)) {
					// Goes through a separate editor and commits at once, leaving the entries
					// pending on settings_editor untouched.
					settings.edit().putString("pref_country", "en")
							.commit();
				}
			}
			String file_path = Commons.getAppPath(getApplicationContext());
			settings_editor.putString("pref_export_folder", file_path);

			settings_editor.putInt("old_version", 34);
			settings_editor.commit();
		}

		// Exactly 45 derives the theme and invert switch from the current night mode when no user
		// choice exists, then moves to 49. Below 45 instead forces day mode and stops at 45; the
		// "< 49" step then finds the key present and only raises the version to 49. That path
		// skips the reset_update call.
		if (settings.getInt("old_version", 5) == 45) {
			if (!settings.contains("user_night_modes")) {
				settings_editor.putBoolean("user_night_modes", Commons.isNightMode(this));
				settings_editor.putString("pref_theme", Commons.isNightMode(this) ? "1" : "0");
				if (Commons.isNightMode(this)) {
					settings_editor.putBoolean("invert_switch", true);
				}
			}
			this.reset_update(settings, true);
			settings_editor.putInt("old_version", 49);
			settings_editor.commit();
		} else if (settings.getInt("old_version", 5) < 45) {
			settings_editor.putBoolean("user_night_modes", false);
			settings_editor.putString("pref_theme", "0");
			settings_editor.putInt("old_version", 45);
			settings_editor.commit();
		}


		if (settings.getInt("old_version", 5) < 49) {
			if (!settings.contains("user_night_modes")) {
				settings_editor.putBoolean("user_night_modes", false);
				settings_editor.putString("pref_theme", "0");
			}
			settings_editor.putInt("old_version", 49);
			settings_editor.commit();
		}

		// Only when the domain preference is ".com". A system country of "ru" together with a
		// stored country of "ru" switches the domain to ".ru" and the region to Russia. Any other
		// case derives the region from the stored country code.
		if (settings.getInt("old_version", 5) < 63) {
			if (WebApi.getDomainPreference(getApplicationContext()).equals(".com")) {
				String systemCountryCode;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					systemCountryCode = Resources.getSystem().getConfiguration().getLocales().get(0).getCountry();
				} else {
					systemCountryCode = Resources.getSystem().getConfiguration().locale.getCountry();
				}
				if (systemCountryCode.equalsIgnoreCase("ru") && settings.getString("pref_country", "").equalsIgnoreCase("ru")) {
					settings_editor.putString("pref_domain", ".ru");
					settings_editor.putString("pref_region", RegionUtils.RUSSIA);
					settings_editor.commit();
				} else {
					settings_editor.putString("pref_region", RegionUtils.getRegionByCountryCode(settings.getString("pref_country", "")));
					settings_editor.commit();
				}
			}
			settings_editor.putInt("old_version", 63);
			settings_editor.commit();
		}

		// Maps map_param values 9 and 10 back to 1 for day and night, and rewrites "pref_theme"
		// from the stored night-mode choice.
		if (settings.getInt("old_version", 5) < 76) {
			settings_editor.remove("pref_auto_update_position");
			if (settings.getInt("map_param", 1) == 9 || settings.getInt("map_param", 1) == 10) {
				settings_editor.putInt("map_param", 1);
			}
			if (settings.getInt("map_param_night", 1) == 9 || settings.getInt("map_param_night", 1) == 10) {
				settings_editor.putInt("map_param_night", 1);
			}
			if (settings.contains("user_night_modes")) {
				boolean isNight = settings.getBoolean("user_night_modes", false);
				settings_editor.putString("pref_theme", isNight ? "1" : "0");
			}

			this.reset_update(settings, true);
			settings_editor.putInt("old_version", 76);
			settings_editor.commit();
		}

		// Final catch-up: any version still below the installed code resets the update state and
		// stores that code. That also covers the versions between the numbered steps.
		if (settings.getInt("old_version", 5) < new_version) {
			this.reset_update(settings, true);
			settings_editor.putInt("old_version", new_version);
			settings_editor.commit();
		}
	}

	/**
	 * Uses its own editor and commits synchronously. It clears the flags, texts and timestamps
	 * kept for an available update, and sets whether the changes should be shown.
	 */
	private void reset_update(SharedPreferences settings, boolean show_changes) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("update_available", false);
		editor.putString("update_params", "");
		editor.putString("update_last_error", "");
		editor.putLong("update_timestamp", 0L);
		editor.putLong("update_prompt_snooze_until", 0L);
		editor.putBoolean("update_result_pending_display", false);
		editor.putBoolean("is_updating", false);
		editor.putBoolean("show_update_changes", show_changes);
		editor.commit();
	}
	
	/**
	 * Called only on first start; day and night map type and parameter start at 1, and the HDPI
	 * map is off.
	 */
	private void set_map_defaults() {
		settings_editor.putInt("map_type", 1);
		settings_editor.putInt("map_type_night", 1);
		settings_editor.putInt("map_param", 1);
		settings_editor.putInt("map_param_night", 1);
		settings_editor.putBoolean("pref_hdpi_map", false);							
		
		settings_editor.commit();
	}
	
	/**
	 * Public and static, so other classes can rebuild the table. It creates the table if absent
	 * and then appends 19 rows that pair a code with a label read from resources in the context's
	 * language. Each call adds rows again, so callers that refill it first delete the old rows.
	 */
	public static void set_web_param_table(Context context) {
		// Создание таблицы для настроек
		String query = "CREATE TABLE IF NOT EXISTS table_params_web( _id integer primary key autoincrement, "+ 
				"web_param_code text not null, " +
				"web_param_name text not null, " +
				"web_param_date datetime" +
				");";
				
		SQL_DataBaseWrapper.ExecuteQuery(query);		

		// Наполнение данными таблицы настроек
		query = "INSERT INTO table_params_web (web_param_name, web_param_code) VALUES ('" + context.getString(R.string.param_latitude) + "', 'lat'),('"+
				context.getString(R.string.param_longitude) + "', 'lng' ),('"+
				context.getString(R.string.param_device) + "', 'device'),('"+
				context.getString(R.string.param_device_name) + "', 'devname'),('"+				
				context.getString(R.string.param_user) + "', 'username' ),('"+
				context.getString(R.string.param_last_update_date) + "', 'd' ),('"+
				context.getString(R.string.param_last_update_time) + "', 't' ),('"+
				context.getString(R.string.device_info_difftime) + "', 'diff_time' ),('"+
				context.getString(R.string.param_speed) + "', 'speed'),('"+
				context.getString(R.string.param_azimuth) + "', 'azimuth' ),('"+
				context.getString(R.string.param_high) + "', 'altitude' ),('"+
				context.getString(R.string.param_battery) + "', 'battery'),('"+
				context.getString(R.string.device_info_perbattery) + "', 'perbattery'),('"+
				context.getString(R.string.device_info_intbattery) + "', 'intbattery'),('"+
				context.getString(R.string.device_info_extbattery1) + "', 'extbattery'),('"+
				context.getString(R.string.param_MCC) + "', 'mcc' ),('"+
				context.getString(R.string.param_MNC) + "', 'mnc' ),('"+
				context.getString(R.string.param_LAC) + "', 'lac' ),('"+
				context.getString(R.string.param_Cell_ID) + "', 'cellid' )";
		SQL_DataBaseWrapper.ExecuteQuery(query);	
	}
	
	/**
	 * Appends 18 rows with param_dev '0', the same codes as the web table except "devname". Like
	 * set_web_param_table, it inserts without checking for existing rows.
	 */
	private void set_param_table() {
		// Создание таблицы для параметров устройств
		String query = "CREATE TABLE IF NOT EXISTS table_dev_params( _id integer primary key autoincrement, "+ 
				"param_code text not null, " +
				"param_dev text not null" +
				");";
				
		SQL_DataBaseWrapper.ExecuteQuery(query);
		// Наполнение данными таблицы параметров устройств
		query = "INSERT INTO table_dev_params (param_code, param_dev) VALUES ('lat', '0'),('lng', '0'),('device', '0'),('"+
				"username', '0'),('"+
				"d', '0'),('"+
				"t', '0'),('"+
				"diff_time', '0'),('"+
				"speed', '0'),('"+
				"azimuth', '0'),('"+
				"altitude', '0'),('"+
				"battery', '0'),('"+
				"perbattery', '0'),('"+
				"intbattery', '0'),('"+
				"extbattery', '0'),('"+
				"mcc', '0'),('"+
				"mnc', '0'),('"+
				"lac', '0'),('"+
				"cellid', '0')";
		
		SQL_DataBaseWrapper.ExecuteQuery(query);
	}
	
	/**
	 * Inserts two header rows. Row 1 is enabled, shown when hidden, not a table header, and lists
	 * device, d and t. Row 2 is enabled, not shown when hidden, is a table header, and lists
	 * speed, azimuth and altitude. The column lists are stored as text.
	 */
	private void set_header_param_table() {
		// Создание таблицы для заголовков
		String query = "CREATE TABLE IF NOT EXISTS table_header_params( _id integer primary key autoincrement, "+
				"header_row int not null, " +
				"header_row_enable tinyint not null, " +
				"header_row_show_in_hide tinyint not null, " +
				"header_table_header tinyint not null, " +
				"header_table_values text not null" +
				");";
				
		SQL_DataBaseWrapper.ExecuteQuery(query);
		// Наполнение данными таблицы заголовков устройств
		query = "INSERT INTO table_header_params (" +
				"header_row, " +
				"header_row_enable, " +
				"header_row_show_in_hide, " +
				"header_table_header, " +
				"header_table_values" +
				") VALUES "+
				"(1, 1, 1, 0, '{\"data\":[{\"col\"=\"device\"},  {\"col\"=\"d\"}, {\"col\"=\"t\"}]}')"+
				",(2, 1, 0, 1, '{\"data\":[{\"col\"=\"speed\"},  {\"col\"=\"azimuth\"}, {\"col\"= \"altitude\"}]}')"+
				";";
		
		SQL_DataBaseWrapper.ExecuteQuery(query);
	}

	public boolean isWriteCatalogForNewApiChecked() {
		return writeCatalogForNewApiChecked;
	}

	public void setWriteCatalogForNewApiChecked(boolean writeCatalogForNewApiChecked) {
		this.writeCatalogForNewApiChecked = writeCatalogForNewApiChecked;
	}

	public boolean isWriteMapForNewApiChecked() {
		return writeMapForNewApiChecked;
	}

	public void setWriteMapForNewApiChecked(boolean writeMapForNewApiChecked) {
		this.writeMapForNewApiChecked = writeMapForNewApiChecked;
	}
}
