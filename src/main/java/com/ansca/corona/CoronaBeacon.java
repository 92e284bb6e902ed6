/*
 * Sends a plugin usage ping as an HTTP POST through the Lua network.request function, carrying app
 * and device details in a Device-Info header. App version, label and Android ID are gathered once
 * on the UI thread into volatile static fields that start as "unknown", and didGetInfo records
 * that this finished. sendDeviceDataToBeacon checks permission and arguments, then waits 2 seconds
 * on the first call so that gathering can run. It then hands a task to the Lua runtime, which
 * builds the header and issues the request with the caller's listener. The method returns at once,
 * and the request happens later.
 */
package com.ansca.corona;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.util.HashMap;
import java.util.Map;

public class CoronaBeacon {

	// event values
	public static final String REQUEST = "request";
	public static final String IMPRESSION = "impression";
	public static final String DELIVERY = "delivery";
	
	// beacon api endpoint
	private static final String beaconApiEndpoint = "https://monetize-api.coronalabs.com/v1/plugin-beacon.json";
	
	// info gathered from Android APIs (must be dispatched to UI thread!)
	private static volatile String androidId = "unknown";
	/**
	 * These fields are written on the UI thread and read inside the runtime task. A value not yet
	 * fetched is sent as "unknown".
	 */
	private static volatile String appLabel = "unknown";
	private static volatile String appVersion = "unknown";
	
	private static volatile boolean didGetInfo = false;

	// android APIs
	private static void getDeviceInfo() {
		// With no current activity nothing is scheduled and didGetInfo stays false, so the next
		// send tries again with another delay.
		final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Context context = CoronaEnvironment.getApplicationContext();
					try {
						
						// get app version
						appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
						
						// get app label
						PackageManager packageManager = context.getApplicationContext().getPackageManager();
						ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
						if(applicationInfo != null) {
						    CharSequence label = packageManager.getApplicationLabel(applicationInfo);
						    if (label != null) {
						    	appLabel = label.toString();
						    }
						}
						
						// android device id
						androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
						
						didGetInfo = true;
						
					} catch (Exception e) {
						// The exception is rethrown on the UI thread before didGetInfo is set, so
						// later sends keep retrying the lookup.
						throw new RuntimeException(e);
					}
				}
			});
		}
	}
	
	// beacon api
	public static int sendDeviceDataToBeacon(final CoronaRuntimeTaskDispatcher runtimeTaskDispatcher, final String pluginName, final String pluginVersion, final String eventType, final String placementId, final JavaFunction networkListener) {
		
		// Without INTERNET permission it returns 0 before checking the arguments, so null names do
		// not throw in that case.
		if (CoronaEnvironment.getApplicationContext().checkCallingOrSelfPermission(android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
			return 0;
		}
		if (pluginName == null) {
			throw new IllegalArgumentException("ERROR: Plugin name cannot be null. This should match your plugins name, i.e. plugin.myplugin");
		}
		if (pluginVersion == null) {
			throw new IllegalArgumentException("ERROR: Plugin version cannot be null. This should match your plugins version number, i.e. 1.0");
		}
		if (eventType == null) {
			throw new IllegalArgumentException("ERROR: eventType cannot be null. This should be one of the following strings: 'request', 'impression' or 'delivery'");
		}

		// add a small delay before dispatching beacon ping
		// because the mobile device data depends on Android APIs that must be called on UI thread first,
		// which is an async operation
		long delay = 0;
		// The 2000 ms is a fixed wait, not a wait for completion. If the UI runnable has not
		// finished by then, the "unknown" defaults are sent.
		if(!didGetInfo) {
			getDeviceInfo();
			delay = 2000; // 2 seconds
		}
		
		// Handler() binds to the calling thread's Looper, so this must be called from a thread
		// that has one. The runnable then runs on that thread after the delay.
		Handler pluginBeaconHandler = new Handler();
		pluginBeaconHandler.postDelayed(new Runnable() {
		  @Override
		  public void run() {
				// The Lua work is handed to the runtime dispatcher, which later calls executeUsing
				// with the runtime whose LuaState is used below.
				runtimeTaskDispatcher.send( new CoronaRuntimeTask() {
					@Override
					public void executeUsing(CoronaRuntime runtime) {
						try {
							LuaState L = runtime.getLuaState();
							
							// construct device headers
							String osName = Build.MANUFACTURER.equals("Amazon") ? "Amazon" : "Android";
							String osVersion = Integer.toString(Build.VERSION.SDK_INT);
							Context context = CoronaEnvironment.getApplicationContext();
							// The display table is pushed, then pixelWidth is read and popped.
							// pixelHeight is read, then pop(2) removes it together with display,
							// leaving the stack as before.
							L.getGlobal("display");
							L.getField(-1, "pixelWidth");
							int deviceWidth = (int)L.toNumber(-1);
							L.pop(1);
							L.getField(-1, "pixelHeight");
							int deviceHeight = (int)L.toNumber(-1);
							L.pop(2);
							String deviceResolution = String.format(
									"%dx%d",
									deviceWidth,
									deviceHeight);

							// device info as key/value pairs
							Map<String, String> valuePairs = new HashMap<String, String>();
							valuePairs.put("app_name", appLabel);
							valuePairs.put("app_version", appVersion);
							valuePairs.put("app_bundle_id", context.getPackageName());
							valuePairs.put("device_manufacturer", Build.MANUFACTURER);
							valuePairs.put("device_model", Build.MODEL);
							valuePairs.put("device_resolution", deviceResolution);
							valuePairs.put("os_name", osName);
							valuePairs.put("os_version", osVersion);
							valuePairs.put("android_id", androidId);
							
							// beacon info
							valuePairs.put("sdk_version", "1.0");
							valuePairs.put("sdk_platform", "corona");
							valuePairs.put("name", pluginName);
							valuePairs.put("version", pluginVersion);
							
							// header string of "key=value;" entries
							String deviceInfo = "";
							// HashMap order is unspecified, so the order of pairs in the header
							// can vary. All 13 entries are joined as key=value;.
							for (String key: valuePairs.keySet()) {
								deviceInfo += String.format("%s=%s;", key, valuePairs.get(key));
							}
							// Drops the trailing ';'. The map always has 13 entries, so the string
							// is never empty here.
							deviceInfo = deviceInfo.substring(0, deviceInfo.length() - 1);
				
							// beacon endpoint with event type (and optional placement id)
							String beaconEventEndpoint = beaconApiEndpoint + "?event=" + eventType;
							// placementId is optional, and null leaves only the event parameter.
							if (placementId != null) {
								beaconEventEndpoint = beaconEventEndpoint + "&placement=" + placementId;
							}
							
							//Lua network request parameters
							L.getGlobal("network");
							L.getField(-1, "request");
							L.pushString(beaconEventEndpoint);
							L.pushString("POST");
							L.pushJavaFunction(networkListener);
							L.newTable();
							L.newTable();
							L.pushString("application/json");
							L.setField(-2, "Content-Type");
							L.pushString(deviceInfo);
							L.setField(-2, "Device-Info");
							// The headers table at -1 is stored into the params table at -2 under
							// "headers".
							L.setField(-2, "headers");
		
							// Calls with 4 arguments and no results, consuming the function and
							// its arguments. pop(1) then removes the network table.
							L.call(4, 0);
							L.pop(1);
						}
						catch (Exception ex) {
							// Failures while building or issuing the request are only printed and
							// are not retried.
							ex.printStackTrace();
						}
					}
		         }
				);
		  	}
		}, delay);
		
		// Returns 0 at once, and the ping runs later on the handler thread and in the runtime
		// task.
		return 0;
	}
}
