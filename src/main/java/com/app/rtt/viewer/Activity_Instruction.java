/*
 * Shows a list of help topics from a preference XML under an app-compat toolbar, each opening a
 * dialog whose layout is filled with HTML-formatted strings. onCreate first reads the launching
 * intent's where_from extra to open one help dialog at once, then wires a click listener on each
 * topic preference to CreateHelp. CreateHelp reads is_bundle when it builds a dialog, so a dialog
 * opened from the extra finishes the activity on cancel while every later dialog only dismisses
 * itself. A download receiver is registered in onResume and released in onPause.
 */
package com.app.rtt.viewer;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

/**
 * PreferenceActivity does not derive from AppCompatActivity, so an AppCompatDelegate supplies
 * toolbar-as-action-bar support; the suppressed warnings come from the deprecated framework
 * preference API.
 */
@SuppressWarnings("deprecation")
public class Activity_Instruction extends PreferenceActivity
{
	protected static final String Tag = "RTTViewer_Activity_Instruction";
	
	private AppCompatDelegate mDelegate;
    private SharedPreferences settings;
	/**
	 * True only while onCreate opens the dialog requested by the intent; CreateHelp copies it at
	 * dialog creation to decide whether cancelling finishes the activity.
	 */
	private boolean is_bundle;
    /**
     * Set in onResume and handed back in onPause, so each registration is paired with an
     * unregistration.
     */
    private BroadcastReceiver downloadReceiver;

    private void setSupportActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    /**
     * Created lazily on first use and reused afterwards, so all calls share one delegate.
     */
    private AppCompatDelegate getDelegate() {
        if (mDelegate == null) {
            mDelegate = AppCompatDelegate.create(this, null /* callback */);
        }
        return mDelegate;
    }

    /**
     * The locale is applied to the base context before the activity attaches to it, so resources
     * resolve in the chosen language. SplitCompat.installActivity then makes code and resources
     * from installed feature splits available to this activity.
     */
    @Override protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		Commons.initLocale(this);
        addPreferencesFromResource(R.xml.instruction);
        // The app bar layout is added on top of the preference list inside the content frame,
        // which is why the list gets top padding below.
        getLayoutInflater().inflate(R.layout.app_bar, (ViewGroup) findViewById(android.R.id.content));
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getString(R.string.app_name));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        int padding_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        int bottom_padding_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        int padding_top_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int)getResources().getDimension(R.dimen.app_toolbar_dimen), getResources().getDisplayMetrics());
        TypedValue tv = new TypedValue();
        // The toolbar dimension is only a fallback; when the theme defines actionBarSize, that
        // height in pixels replaces it so the first list item starts below the overlaid toolbar.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            padding_top_px = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        getListView().setPadding(padding_px, padding_top_px, padding_px, bottom_padding_px);
		
		settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext()); 
		
		// Help screen
		try
		{
			this.is_bundle = true;  
			final Bundle extras = getIntent().getExtras();  
			// getInt returns 0 when the key is absent, so extras without where_from open the
			// signalling help, and values other than 0 and 1 open nothing. With no extras at all,
			// getExtras returns null and the NullPointerException is caught.
			final int where_from = extras.getInt("where_from");  
			if(where_from == 0)  
			{ 
				CreateHelp(R.layout.signalling_help, getString(R.string.signalling_help_dlg_title));
			}  
			else if(where_from == 1)  
			{  
				CreateHelp(R.layout.viewer_help, getString(R.string.viewer_help_dlg_title));
			} 
		}  
		catch(final NullPointerException e)  
		{   
			this.is_bundle = false;  
			Logger.e(Tag, "", e, false);  
		}  
		// Cleared after the startup dialog is built, so dialogs opened later from the list only
		// dismiss on cancel.
		this.is_bundle = false;
		// Each key must exist in R.xml.instruction; a missing one makes findPreference return null
		// and setting the listener throw.
		final Preference instr_app_goal = findPreference("instr_app_goal");
		// Each listener returns true to mark the click as handled.
		instr_app_goal.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
                @Override
                public boolean onPreferenceClick(final Preference preference){
					
					CreateHelp(R.layout.app_goal_help, getString(R.string.instr_app_goal_title));
					return true;
				}
		});	
		
		final Preference instr_getting_started = findPreference("instr_getting_started");
		instr_getting_started.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override  
			public boolean onPreferenceClick(final Preference preference)
			{	
				CreateHelp(R.layout.getting_started_help, getString(R.string.instr_getting_started_text));
				return true;
			}  
		});  
		
		final Preference instr_viewer = findPreference("instr_viewer");
		instr_viewer.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override  
			public boolean onPreferenceClick(final Preference preference)
			{	
				CreateHelp(R.layout.viewer_help, getString(R.string.viewer_help_dlg_title));
				return true;
			}  
		});  
		
		final Preference instr_tracks_mode = findPreference("instr_tracks");
		instr_tracks_mode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override  
			public boolean onPreferenceClick(final Preference preference)
			{	
				CreateHelp(R.layout.tracks_help, getString(R.string.instr_tracks_mode));
				return true;
			} 
		});  

		final Preference instr_offlinemap = findPreference("instr_offline_map");
		instr_offlinemap.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override  
			public boolean onPreferenceClick(final Preference preference)
			{	
				CreateHelp(R.layout.offline_map_help, getString(R.string.offlinemap_help_dlg_title));
				return true;
			} 
		});  

	}
	
	/**
	 * Inflates the given layout and fills its HTML text views, chosen by comparing table_id with
	 * known layouts, then shows it in a cancelable dialog titled dlg_name. Layouts not matched
	 * below are shown exactly as inflated.
	 */
	public void CreateHelp(final int table_id, final String dlg_name)
	{
		View dlg_view;
		LayoutInflater dialog_inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		dlg_view = dialog_inflater.inflate(table_id, null, false);
		// Read once because several layouts format the monitoring platform into their strings.
		final String monm_platf = WebApi.getMonitoringPlatform(this);
		
		//Trackmode hyperlink
		if(table_id == R.layout.viewer_help)  
		{  
			TextView help_text = dlg_view.findViewById(R.id.viewer_help_bottom_text);  
			help_text.setText(Html.fromHtml(getString(R.string.viewer_help_bottom_text))); 
			
			help_text = dlg_view.findViewById(R.id.viewer_help_trackmode); 
			help_text.setText(Html.fromHtml(getString(R.string.viewer_help_trackmode_text))); 
			// Opens the tracks help as a second dialog over this one. By then onCreate has
			// returned, so is_bundle is false and cancelling it only dismisses it.
			help_text.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					
					CreateHelp(R.layout.tracks_help, getString(R.string.instr_tracks_mode));
				}
			});
			
		} 		
		if(table_id == R.layout.tracks_help)  
		{  
			TextView help_text = dlg_view.findViewById(R.id.help_tracks_mode);
			help_text.setText(Html.fromHtml(getString(R.string.help_tracks_mode_text)));
		}
		if(table_id == R.layout.app_goal_help)
		{
			TextView help_text = dlg_view.findViewById(R.id.goal_text);
			help_text.setText(Html.fromHtml(getString(R.string.instr_app_goal_message_top, monm_platf)));
			help_text = dlg_view.findViewById(R.id.app_func_text);
			help_text.setText(Html.fromHtml(getString(R.string.instr_app_goal_message_funcs)));
		}
		if(table_id == R.layout.getting_started_help)
		{
			String host = monm_platf;
            // The main domain gets an HTTPS link built from the configured domain path; any other
            // host gets a plain http link to its own index.php.
            final String link = WebApi.equalMainDomain(host) ?
				(WebApi.getHttpsDomainPath(this) + "/default.php?ch=soft&pid=rttandr") :
				("http://" + host + "/index.php?mod=soft&pid=rttandr");
            TextView help_text = dlg_view.findViewById(R.id.getting_started);
			// LinkMovementMethod makes the anchors in the formatted text clickable.
			help_text.setMovementMethod(LinkMovementMethod.getInstance());
			help_text.setText(Html.fromHtml(getString(R.string.insrt_getting_started_message, host, link)));
		}
		
		if(table_id == R.layout.offline_map_help)  
		{
			TextView help_text = dlg_view.findViewById(R.id.map_description);
			help_text.setText(Html.fromHtml(getString(R.string.offlinemap_help_text)));
		}
		if(table_id == R.layout.signalling_help)  
		{
			TextView help_text = dlg_view.findViewById(R.id.signalling_help_create);
			help_text.setText(Html.fromHtml(getString(R.string.signalling_help_create, monm_platf)));
		}
						
		final Dialog text_dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light);    
		text_dialog.setTitle(dlg_name);  
		text_dialog.setContentView(dlg_view);  
		text_dialog.setCancelable(true);
		// Back cancels the dialog, but touches outside it don't.
		text_dialog.setCanceledOnTouchOutside(false);
		// Copied into a final local so the cancel listener keeps the value from creation time
		// rather than the field's later value.
		final boolean finish_on_cancel = is_bundle;
		
		text_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
		{
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				// Only the dialog opened from the intent closes the whole activity, returning to
				// the caller.
				if(finish_on_cancel) finish();
				else text_dialog.dismiss();
			}
		});
		
		text_dialog.show();
	}
	
    /**
     * Both only delegate to the framework; the activity keeps no extra instance state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
    }
	
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
	
	@Override
    public void onResume() 
	{
		Logger.i(Tag, "onResume", false);
		super.onResume();
        // The returned receiver is stored so onPause unregisters the same instance.
        downloadReceiver = Commons.registerDownloadReceivr(this);
    }
	
	@Override
	public void onPause() 
	{
		Logger.i(Tag, "onPause", false);
        super.onPause();
		Commons.unregisterDownloadReceiver(this, downloadReceiver);
    }
	
};
