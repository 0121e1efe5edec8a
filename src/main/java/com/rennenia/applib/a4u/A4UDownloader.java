/*
 * Keeps the host app's catalogue data, settings and images in step with a remote server, running
 * as an IntentService so the work runs off the main thread. onHandleIntent reads the app type and
 * calls update, which first does a full sync of the host app, then light syncs and image checks
 * for related app ids, then the same for a second id range offset by 0x1000. The full sync writes
 * the "Feat" bitmask that isFeatureEnabled reads, so it must run before the other steps. All steps
 * share one lazily loaded SharedPreferences. A config broadcast is sent only when the full sync
 * stored new data.
 */
package com.rennenia.applib.a4u;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.rennenia.applib.R;
import com.rennenia.applib.helpers.EventLogger;
import com.rennenia.applib.helpers.PrefsHelper;
import com.rennenia.applib.recom.RecomUpdater;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class A4UDownloader extends IntentService {

	/**
	 * Set from the full sync's result and read afterwards to decide whether to broadcast.
	 */
	private boolean updated = false;
	/**
	 * The bit tested in "Feat"; with the default of 14 (binary 1110) this bit is clear, so the
	 * feature stays off until the server sends a value with bit 0x01 set.
	 */
	private int featureMask = 0x01;
	
	public A4UDownloader() {
		super("A4UDownloader Service");

	}

	
	private SharedPreferences prefs;

	private SharedPreferences getPrefs() {
		if(prefs == null) {
			prefs = PrefsHelper.getPreferences(this);
		}
		return prefs;
	}
	
	private void downloadImages(Context context,int appId, byte appType)
	{
		// Takes the first two characters of the locale string, so "en_US" becomes "EN"; a locale
		// string shorter than two characters makes substring throw.
		String lang = context.getResources().getConfiguration().locale.toString().substring(0,2).toUpperCase();
		// app ids from the recommendation list, else from the database
		int ids[] = null;
		if(isFeatureEnabled())
		{
			String recommended = getPrefs().getString("APPSFORYOULIST", "");
			// Values of two characters or fewer count as no list, and the database lookup below is
			// used instead.
			if(recommended.length()>2)
			{
				ids = AppData.parseAppIds(recommended,appId);
			}
		}
		
		if(ids == null || ids.length == 0)
		{
			ids = A4UDatabase.getAppIds(context,appId,lang);
			
		}
		if(ids != null)
		for(int id : ids)
		{
			// Each related app is light-synced before its image check; the result is ignored.
			syncApp(context, id, appType, false);
			//get mtime
			JsonDownloader downFile = new JsonDownloader();
			JSONObject json = downFile.fetch("http://a.apps-server.example/imgs/mtime.php", new String[]{"AppId"},new String[]{""+id});
			// The defaults make a missing or failed mtime reply always trigger a download, because
			// 0 < Long.MAX_VALUE.
			long serverTs = Long.MAX_VALUE;
			long localTs = 0;
			if(json!=null && json.has("mtime"))
			{
			try {
				serverTs = json.getLong("mtime");
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			File dir = context.getDir("apps4u",MODE_PRIVATE);
			
			File imgLocalFile = new File(dir,"pic"+id);					
			
				if(imgLocalFile.exists())
				{
					localTs = imgLocalFile.lastModified();
				}
			}
			if(localTs < serverTs)
			{
				Log.d("DownImg", "Downloadin");
				ImageDownloader download = new ImageDownloader(context, "http://a.apps-server.example/imgs/pic", Bitmap.CompressFormat.PNG,id);
				download.execute(new Void[0]);
			}
			else
			{
				Log.d("DownImg", "NOT");
			}

		}
	}
	
	/**
	 * Returns true only when the server answers type 1 and every store succeeds. A failed fetch
	 * leaves json null, and that exception is caught and logged like any other, returning false. A
	 * full sync identifies the app by package name and reports library and app versions. A light
	 * sync identifies it by id.
	 */
	private boolean syncApp(Context context, int appId, byte appType, boolean fullSync)
	{
		int appVersion = A4UDatabase.getAppVersion(this, appId);
		JsonDownloader downFile = new JsonDownloader();

		JSONObject json = null;
		
		String platform = "GP";
		// Type 2 maps to "AM" and type 1 to "SA"; any other value keeps "GP".
		switch(appType)
		{
			case 2:
				platform = "AM";
				break;
			case 1:
				platform = "SA";
				break;
		}
		
		if(fullSync)
		{
			String pck = context.getPackageName();
			int libversion = getResources().getInteger(R.integer.appLibVersion);
			int versionCode = getVersionCode();
			String versionName = getVersionName();
			json = downFile.fetch("http://a.apps-server.example/mobile/sync.php", new String[]{"Package","ver","myself","Platform","ApplibVersion","versionCode","versionName"}, new String[]{""+pck, ""+appVersion,"1",platform,""+libversion, ""+versionCode, versionName});
		}
		else
		{
			json = downFile.fetch("http://a.apps-server.example/mobile/sync.php", new String[]{"appid","ver","myself","Platform"}, new String[]{""+appId, ""+appVersion,"0",platform});
		}
		
		try
		{
			JSONObject result = json.getJSONObject("result");
			if(result.getInt("type") == 1)
			{
				JSONObject app = json.getJSONObject("app");
				AppData appData = null;
				if(fullSync)
					appData=AppData.fromFullJson(app);
				else
					appData=AppData.fromJson(app);
				
				A4UDatabase.execSql(context, appData.getAppQuery());
				A4UDatabase.insert(context, "Apps", appData.getAppValues());
				if(fullSync)
				{
					//Features
					if(app!=null)
					{
						if(app.has("Feat"))
						{
							// AutoRecomTimeout is only rewritten when "Feat" is present. Its value
							// is in seconds and stored in milliseconds, e.g. 3600 becomes
							// 3,600,000. When absent it resets to 86400000 ms, which is 24 hours.
							int bitFeats=app.getInt("Feat");
							getPrefs().edit().putInt("Feat",bitFeats).commit();
							if(app.has("AutoRecomTimeout"))
							{
								getPrefs().edit().putLong("AutoRecomTimeout", (1000 * app.getLong("AutoRecomTimeout"))).commit();
							}
							else
							{
								getPrefs().edit().putLong("AutoRecomTimeout", 86400000L).commit();
							}
						}
						if(app.has("UpdateDelay"))
						{
							// Also converted from seconds to milliseconds.
							getPrefs().edit().putLong("UpdateDelay", (1000 * app.getLong("UpdateDelay"))).commit();
						}
					}
					//Features end 
					//Ads
					if(json.has("ads"))
					{	
						// The table is emptied first so it holds exactly the server's current
						// list; a malformed entry is logged and skipped without stopping the rest.
						A4UDatabase.execSql(context, "DELETE FROM Advertisments");
						JSONArray ads = json.getJSONArray("ads");
						for(int i=0;i<ads.length();i++)
						{
							try
							{
								Advertisement ad = new Advertisement(ads.getJSONObject(i));
								A4UDatabase.insert(context, "Advertisments", ad.getValues());
							}
							catch(JSONException ex)
							{
								Log.e("Ads","Error encoding ads: "+ ex.getLocalizedMessage());
							}
						}
					}
					//Ads end
				}
				// Translations are stored in both full and light syncs.
				if(json.has("trans")){
					JSONArray trans = json.getJSONArray("trans");
					for(int i=0;i<trans.length();i++)
					{
						appData.addTranslation(trans.getJSONObject(i));
					}
					
					A4UDatabase.execSql(context, appData.getTranslationsQuery());
					ContentValues[] cv = appData.getTranslationValues();
					if(cv!=null) {
						A4UDatabase.insertAll(context,"Translations",cv);
					}
				}
				return true;
			}
			else
			{
				Log.d("Downloader ","Nothing to update");
			}
		}
		catch(Exception ex)
		{
			Log.w("Downloader err","Error durning download: "+ex.getLocalizedMessage());			
		}
		return false;
	}
	
	
	private void downloadFa4uImages(Context context,int appId, byte appType)
	{
		String lang = context.getResources().getConfiguration().locale.toString().substring(0,2).toUpperCase();
		int ids[] = A4UDatabase.getAppIds(context,appId,lang);
		if(ids != null)
		for(int id : ids)
		{
			syncApp(context, id, appType, false);
			// The sync above uses the original id, while the mtime query, file name and download
			// use the offset id, e.g. 5 becomes 4101 and file "pic4101".
			id+=0x1000;
			//get mtime
			JsonDownloader downFile = new JsonDownloader();
			JSONObject json = downFile.fetch("http://a.apps-server.example/fa4u/mtime.php", new String[]{"AppId"},new String[]{""+id});
			long serverTs = Long.MAX_VALUE;
			long localTs = 0;
			if(json!=null && json.has("mtime"))
			{
			try {
				serverTs = json.getLong("mtime");
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			File dir = context.getDir("apps4u",MODE_PRIVATE);
			
			File imgLocalFile = new File(dir,"pic"+id);					
			
				if(imgLocalFile.exists())
				{
					localTs = imgLocalFile.lastModified();
				}
			}
			if(localTs < serverTs)
			{
				Log.d("DownImg", "FA4U Downloadin");
				ImageDownloader download = new ImageDownloader(context, "http://a.apps-server.example/fa4u/pic", Bitmap.CompressFormat.JPEG,id,true);
				download.execute(new Void[0]);
			}
			else
			{
				Log.d("DownImg", "NOT");
			}

		}
	}
	
	private boolean isFeatureEnabled()
	{
		// True only when every bit of featureMask is set in "Feat"; with mask 1, a value of 15
		// enables it and 14 does not.
		return (getPrefs().getInt("Feat", 14)&featureMask)==featureMask;
	}
	
	private boolean isRecomDue()
	{
		// With no stored generation time the default 0 makes the first check due whenever the
		// feature is on.
		return isFeatureEnabled() && System.currentTimeMillis() - (getPrefs().getLong("LAST_RECOM_GENERATION", 0)) > getRecomTimeout();
	}
	
	private long getRecomTimeout()
	{
		return getPrefs().getLong("AutoRecomTimeout",86400000L);
	}
	
	/**
	 * The timestamp is stored before the service starts, so the next due check waits a full
	 * timeout whatever the updater does.
	 */
	private void startRecomUpdater()
	{
		//Store the timestamp of the last recom generation
		getPrefs().edit().putLong("LAST_RECOM_GENERATION", System.currentTimeMillis()).commit();
		Intent updater = new Intent(this,RecomUpdater.class);
		startService(updater);
	}
	
	/**
	 * Falls back to 0, and getVersionName to "0", when package info can't be read.
	 */
	private int getVersionCode(){
		try{
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		}
		catch(Exception ex){
			return 0;
		}
	}
	
	private String getVersionName(){
		try{
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch(Exception ex){
			return "0";
		}
	}
	/**
	 * Any exception in the sequence stops the remaining steps and is reported through EventLogger
	 * instead of being thrown. The fa4u step receives appId+0x1000 as its lookup id.
	 */
	public void update(Context context, byte appType)
	{
		try{
	//Get Apps
		updated = syncApp(context,AppData.getAppId(context), appType, true);
		int appId = AppData.getAppId(context);
		downloadImages(context, appId, appType);
		//fa4u
		downloadFa4uImages(context, appId+0x1000, appType);
		
		//if recom timeout
		if(isFeatureEnabled() && PrefsHelper.isRecomAllowed(getApplicationContext()) && isRecomDue() )
		{
			startRecomUpdater();
		}
		
		if(updated)
		{
			sendBroadcast(new Intent("a4u_config_updated"));
		}
		}
		catch(Exception ex)
		{
			EventLogger.getInstance(context).sendEvent("Exception", "A4UD_update", ex.getMessage(), 1L);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent!=null)
		{
			// A missing extra gives type 0, which syncApp sends as platform "GP".
			byte appType = intent.getByteExtra("APP_TYPE", (byte) 0);
			update(this,appType);
			Log.d("Starting Service", "Start");
		}		
	}
}
