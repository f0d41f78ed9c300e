package com.quaratra.griffin;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects device identifiers, build properties, network state and run counters for one app id.
 * Identifier lookups cache their results in preferences through PlatformUtils.
 */
public class DeviceConfig {

    private static final String LOGTAG = "DeviceConfig";

    public static enum DeviceIdentifierType {
	/**
	 * International Mobile Station Equipment Identity. Only for devices with SIMs.
	 */
	IMEI_ID,
	/**
	 * The Settings.Secure ANDROID_ID of the device.
	 */
	ANDROID_ID,
	/**
	 * The hardware serial number (android.os.Build.SERIAL).
	 */
        SERIAL_ID,
        /**
         * An identifier we store ourselves in a file.
         */
        TINY_RANDOM_ID,
        /**
         * An ID based on the device's Wi-Fi MAC address.
         */
        WIFI_ID,
    }

    /**
     * Only the first 30 characters are ever picked by getRandomId, because the index is taken
     * modulo 30.
     */
    private static final String ABC123 = "1234567890abcdefghijklmnopqrstuvw";
    private final static String TINY_RANDOM_ID_FILE = ".tinyid";

    // Display names indexed by NetworkInfo.getType() / NetworkInfo.getSubtype()
    static final String[] networkTypeStrings = {"mobile", "Wi-Fi", "MMS", "SUPL", "DUN", "high-priority", "WiMAX",
            "Bluetooth", "dummy", "Ethernet"};
    /**
     * Index 0 is "?", so an unknown or zero subtype adds nothing to the network description.
     */
    static final String[] networkSubtypeStrings = {"?", "GPRS", "EDGE", "UMTS", "CDMA", "1xEV-DO(0)", "1xEV-DO(A)",
            "1xRTT", "HSDPA", "HSUPA", "HSPA", "iDen", "1xEV-DO(B)", "LTE", "eHRPD", "HSPA+"};

    private Context context;

    private SharedPreferences appprefs;

    private String appId;

    private DeviceIdentifierType idtype;
	
    // This will return an empty string if we can't find the relevant version info for some reason.
    public String getSoftwareVersion() {
        String s="";
        try {
            PackageInfo pinfo;
            pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
            s = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return s;

    }

    /**
     * A null appId is rejected here, but setAppId can still set it to null later.
     */
    public DeviceConfig(Context ctx, String aid) {

	context = ctx;
	appprefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	appId = aid;
	if (appId == null)
	    {
		throw new RuntimeException("DeviceConfig requires an appId to be set.");
	    }
    }

    /**
     * Return the IMEI of the phone. If no IMEI is available, fall back to the
     * ANDROID ID, then the hardware serial, then a stored random id.
     * @return String - the device identifier.
     */
    public String getDeviceId() {
    	return this.getDeviceId(true);
    }
    
    /**
     * Fallback order is the "hackedImei" preference, then IMEI, ANDROID_ID, serial and finally the
     * stored random id. The random id never returns null, so the chain always ends with a value.
     * When useCache is false, nothing is read from or written to the "identifier" preferences.
     */
    public String getDeviceId(boolean useCache) {

    	// Get the previously cached ID, if there is one and if we're using the cached value:
        String id = null;
        if(useCache == true) {
        	id = PlatformUtils.getStringPreference("identifier");
        	String stype = PlatformUtils.getStringPreference("identifier_type");
        	// Both preferences must be non-empty; a stored id whose type is missing is recomputed.
        	// valueOf throws if the stored type is not a constant name, so renaming an enum
        	// constant breaks devices that already cached it.
        	if(!id.isEmpty() && !stype.isEmpty()) {
        		idtype = DeviceIdentifierType.valueOf(stype);
        		return id;
		}
        }
	id = PlatformUtils.getStringPreference("hackedImei");
	if(id.isEmpty()) {
	    id = getIMEI();
	}
        // A "hackedImei" override is labelled IMEI_ID just like a real IMEI.
        this.idtype = DeviceIdentifierType.IMEI_ID;
        if (id == null) {
            id = getAndroidId();
            this.idtype = DeviceIdentifierType.ANDROID_ID;
        }
        if (id == null) {
            id = getSerial();
            this.idtype = DeviceIdentifierType.SERIAL_ID;
        }
        if (id == null) {
            id = getRandomId();
            this.idtype = DeviceIdentifierType.TINY_RANDOM_ID;
        }
        if(useCache == true) {
        	PlatformUtils.setStringPreference("identifier", id);
        	PlatformUtils.setStringPreference("identifier_type", this.idtype.name());
        	PlatformUtils.commitPreferences();
        }
        return id;
    }

    public String getOsType() {
        return "android";
    }

    /**
     * Returns a JSONObject containing all of the available device IDs, or returns a JSONObject
     * wth a single "RANDOM_ID" entry if no ids are available
     */
    public JSONObject getAllIds() {
	return this.getAllIds(true);
    }

    /**
     * A debugging variant of getAllIds that can be instructed not to rely on the cache
     * @param useCache whether to read and write the cached ids
     * @return the available device ids
     */
    public JSONObject getAllIds(boolean useCache) {
	JSONObject idents = new JSONObject();
	if(useCache) {
		String cachedIds = PlatformUtils.getStringPreference("android_identifiers");
		if(!cachedIds.isEmpty()) {
			try {
				idents = new JSONObject(cachedIds);
				return idents;
			}
			catch (JSONException jsone) {
				// The cached value is unusable; continue on and collect the ids again
				jsone.printStackTrace();
			}
		}
	}

	// A JSONException on one put skips all the remaining ids, but whatever was collected so far is
	// still cached and returned.
	try {
	    String imei = getIMEI();
	    if (imei!=null) {
	        idents.put("IMEI_ID", imei);
	    }
	    String serial = getSerial();
	    if (serial!=null) {
		idents.put("SERIAL_ID", serial);
	    }

	    String androidid = getAndroidId();
	    if (androidid !=null) {
		idents.put("ANDROID_ID", androidid);
	    }

            // Generating the random id writes the id file as a side effect, even when other ids
            // exist.
            String randomid = getRandomId();
            if (randomid !=null) {
                idents.put("RANDOM_ID", getRandomId());
            }

            String wifiid = getMacAddress();
            if(wifiid != null) {
                idents.put("WIFI_ID", getMacAddress());
            }

	} catch (JSONException e) {
	    e.printStackTrace();
	}

	if(useCache) {
		PlatformUtils.setStringPreference("android_identifiers", idents.toString());
		PlatformUtils.commitPreferences();
	}

	return idents;
    }

    /**
     * Reuses the id from the file; otherwise builds 32 characters and persists them. For example,
     * Math.random() = 0.57 gives 57 % 30 = 27, which selects ABC123.charAt(27). The distribution
     * is uneven: 0 to 99 modulo 30 hits indices 0 to 9 four times and the rest three times. If
     * saving fails, a new id is generated on every call.
     */
    private String getRandomId() {
	String deviceID = readRandomID();
	if (deviceID == null) { // didn't find the file

	    StringBuffer buff = new StringBuffer();

	    for (int i = 0; i < 32; i++) {
		int randomChar = (int) (Math.random() * 100);
		int ch = randomChar % 30;
		buff.append(ABC123.charAt(ch));
	    }
	    deviceID = buff.toString().toLowerCase();
	    saveRandomID(deviceID);
	}
        return deviceID;
    }

    private String getAndroidId() {
	String androidId = Settings.Secure.getString(context
		.getContentResolver(), Settings.Secure.ANDROID_ID);
	// Empty values and one fixed value are treated as "no ANDROID_ID" so that the caller falls
	// through to the next source.
	if (androidId  == null || androidId.length() == 0 ||
		androidId.equals("9774d56d682e549c")) {
	    // empty or a known invalid id
	    Log.d(LOGTAG, "invalid ANDROID_ID detected, skipping");
	    androidId = null;
	}
	return androidId;
    }

    /**
     * Build.SERIAL is read inside a nested class so that field access is only reached after the
     * API level check in getSerial.
     */
    private class HardwareSerial {
        public String getSerial() {
            return Build.SERIAL;
        }
    }

    private String getSerial() {
	String result = null;
	// getOSVersion returns Build.VERSION.SDK as a string; parseInt throws NumberFormatException if
	// it is not numeric.
	if (Integer.parseInt(this.getOSVersion()) >= Build.VERSION_CODES.GINGERBREAD) { // Build.SERIAL needs API level 9

            result = new HardwareSerial().getSerial();
            // The string "unknown" counts as unavailable.
            if (result.equals("unknown"))
                {
                    result = null;
                }
	}
	if (result == null) {
	    Log.d(LOGTAG, "android.os.Build.SERIAL not available, skipping");
	}
        return result;
    }

    private String getIMEI() {
	String result;

	// Without the phone state permission, a previously cached id is reused only if its recorded
	// type is IMEI_ID. This keeps getAllIds from reporting an ANDROID_ID or random id under
	// IMEI_ID.
	if (PlatformUtils.canGetPhoneState() == false) {
	    // Without the phone state permission, do not try to read the IMEI. Return the
	    // cached identifier instead, but only if it is an IMEI.
		
	    result = PlatformUtils.getStringPreference("identifier");
	    
	    String stype = PlatformUtils.getStringPreference("identifier_type");
        if(stype.isEmpty() || DeviceIdentifierType.valueOf(stype) != DeviceIdentifierType.IMEI_ID) {
        	result = null;
        }
	} else {
		try {
			TelephonyManager tm = (TelephonyManager) 
				context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm == null) {
				result = null;
			}
			else {
				result = tm.getDeviceId();
				// Known bogus IMEIs. If the IMEI appears on this list, we discard it and
				// return null, the same as if the IMEI wasn't available.
				List<String> badIds = Arrays.asList(
					"000000000000000", "0", "unknown", "358673013795895", "012345678912345",
					"352005048247251", "356591000000222", "88508850885050", "123456789013579",
					"004999010640000", "null");
				// Null, empty, listed placeholder values and non-ASCII strings are all rejected
				// the same way, as absent.
				if ((result == null) ||
						 (result.length() == 0) ||
						 (badIds.contains(result)) ||
                                                 (!Charset.forName("US-ASCII").newEncoder().canEncode(result))) {
					// an invalid IMEI, return null, this'll just handle all the error cases
					Log.d(LOGTAG, "invalid IMEI detected, skipping");
					result = null;
				} 
			}
		} catch (SecurityException e) {
			Log.d(LOGTAG, "Unable to read IMEI: no permissions");
			result = null;
		}
	}
	return result;		
    }

    /**
     * Describes the active network, e.g. "Wi-Fi" or "mobile, LTE", or an empty string if
     * there is no active network.
     */
    public String getNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return "";
        }
        int networkType = networkInfo.getType();
        int networkSubtype = networkInfo.getSubtype();
        // Values outside the tables map to "?" instead of throwing.
        String networkTypeString = (networkType >= 0 && networkType < networkTypeStrings.length)
                ? networkTypeStrings[networkType] : "?";
        String subtypeString = (networkSubtype >= 0 && networkSubtype < networkSubtypeStrings.length)
                ? networkSubtypeStrings[networkSubtype] : "?";
        if (!subtypeString.equals("?")) {
            networkTypeString = networkTypeString + ", " + subtypeString;
        }
        return networkTypeString;
    }

    /**
     * Returns the Wi-Fi link speed in Mbps if connected over Wi-Fi and the connected access
     * point is among the scan results, otherwise -1.
     */
    public int getNetworkLinkMbps() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            List<ScanResult> scanResults = wifiManager.getScanResults();
            if (wifiInfo != null) {
                int linkSpeed = wifiInfo.getLinkSpeed();
                String bssid = wifiInfo.getBSSID();
                if (scanResults != null) {
                    ListIterator<ScanResult> i = scanResults.listIterator();
                    while (i.hasNext()) {
                        ScanResult scanResult = i.next();
                        // If scanResult.BSSID is null this throws, because the comparison is made
                        // on the scan entry.
                        if (scanResult.BSSID.equals(bssid)) {
                            Log.i(LOGTAG, "Wi-Fi link  " + bssid + "  " + scanResult.SSID + "  " + linkSpeed
                                    + " Mbps  " + scanResult.level + " dBm");
                            return linkSpeed;
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Any failure, including a missing Wi-Fi service, yields null.
     */
    public String getMacAddress(){
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            return wifiInfo.getMacAddress();
        } catch (Throwable e) {}
        return null;
    }

    /**
     * Increments both the overall counter and a counter keyed by the version name. If
     * getSoftwareVersion returns "", the key becomes "runnumber-", and every unknown version
     * shares it.
     */
    public void incrementRuns() {
	SharedPreferences.Editor e = appprefs.edit();

	int run = getRunNumber();
	int versionrun = getRunNumberThisVersion();
	versionrun++; run ++;
	e.putInt("runnumber-all",run);
	e.putInt("runnumber-" + this.getSoftwareVersion(),versionrun);
	e.commit();
    }
    public int getRunNumberThisVersion() {
	return appprefs.getInt("runnumber-" + this.getSoftwareVersion(),0);
    }
    public int getRunNumber() {
	return appprefs.getInt("runnumber-all",0);
    }
    public String getBoard() {
	return Build.BOARD;
    }

    public String getBrand() {
	return Build.BRAND;
    }

    public String getCpuAbi() {
	return Build.CPU_ABI;
    }

    public String getCpuAbi2() {
	return Build.CPU_ABI2;
    }

    public String getDevice() {
	return Build.DEVICE;
    }

    public String getDisplay() {
	return Build.DISPLAY;
    }

    public String getHardware() {
	return Build.HARDWARE;
    }

    public String getBuildId() {
	return Build.ID;
    }

    public String getManufacturer() {
	return Build.MANUFACTURER;
    }

    public String getModel() {
	return Build.MODEL;
    }

    public String getProduct() {
	return Build.PRODUCT;
    }

    public String getAppId() {
	return appId;
    }

    public String getInstallId() {
	return "01";
    }

    public ContentResolver getContentResolver() {
	return context.getContentResolver();
    }

    public String getLocale() {
	return Locale.getDefault().toString();
    }

    public String getLanguage() {
	return Locale.getDefault().getLanguage();
    }

    public String getOSVersion() {
        return Build.VERSION.SDK;
    }

    public static enum AndroidPlatformType {
        /**
         * A vanilla Android device or an Amazon device that doesn't have Venezia
         */
        GOOGLE,
        /**
         * An Android device with Venezia installed
         */
        GOOGLE_WITH_AMAZON,
        /**
         * A Kindle Fire or similar
         */
        AMAZON_KINDLE
    }

    /**
     * Returns AMAZON_KINDLE, GOOGLE_WITH_AMAZON or GOOGLE depending on the manufacturer and
     * whether the Amazon app store is installed.
     * @return the platform type
     */
    public AndroidPlatformType getPlatformType() {
	// An exact match on the manufacturer "Amazon" takes precedence over the store check.
	return getManufacturer().equals("Amazon") ? AndroidPlatformType.AMAZON_KINDLE :
            PlatformUtils.isInstalled("com.amazon.venezia") ? AndroidPlatformType.GOOGLE_WITH_AMAZON : AndroidPlatformType.GOOGLE;
    }

    /**
     * Whether Amazon billing is available on this platform
     * @return true for AMAZON_KINDLE and GOOGLE_WITH_AMAZON
     */
    public boolean hasAmazonBilling() {
        AndroidPlatformType apt = getPlatformType();
        return (apt == AndroidPlatformType.AMAZON_KINDLE) || (apt == AndroidPlatformType.GOOGLE_WITH_AMAZON);
    }

    /**
     * GOOGLE_WITH_AMAZON reports both billing kinds as available.
     */
    public boolean hasGoogleBilling() {
        AndroidPlatformType apt = getPlatformType();
        return (apt == AndroidPlatformType.GOOGLE_WITH_AMAZON) ||
               (apt == AndroidPlatformType.GOOGLE);
    }

    /**
     * Returns only the first line of the file, or null if the file is absent or unreadable.
     */
    private String readRandomID() {
	BufferedReader reader = null;
        String id = null;
	try
	    {
		File f = new File(getRandomIdPath());
		if (f.exists()) {
		    reader = new BufferedReader( new FileReader(getRandomIdPath()));
		} else {
		    return null;
		}
		id = reader.readLine();

	    } catch (FileNotFoundException d) {
		d.printStackTrace();
	    } catch (IOException e) {
		PlatformUtils.logException(e);

	    } finally {
		if (reader != null) {
		    try {
			reader.close();
		    } catch (IOException e) {
			PlatformUtils.logException(e);
		    }
		} else {
		    Log.d(LOGTAG, "no TINY_RANDOM_ID found");
		}
	    }

	return id;
    }

    /**
     * Write errors are only logged, so the caller keeps using the id it has in memory.
     */
    private void saveRandomID(String id) {
	try
	    {
		FileWriter fstream = new FileWriter(getRandomIdPath());
		BufferedWriter out = new BufferedWriter(fstream);
		out.write(id);
		out.close();
	    } catch (IOException e) {
		PlatformUtils.logException(e);
	    }

    }
    /**
     * The raw offset excludes daylight saving time. For example, UTC-5 gives -18000000 ms, which
     * is returned as -18000 s.
     */
    public int getTimeZoneOffset() {
	TimeZone tz = java.util.TimeZone.getDefault();
	int ms = tz.getRawOffset();
	int seconds = ms/1000;
	return seconds;
    }

    /**
     * Throws NullPointerException until getDeviceId has set idtype.
     */
    public String getIdType() {
	return idtype.name();
    }

    /**
     * Stored in external storage, so the id can be read by other apps and outlasts this app's own
     * data.
     */
    public static String getRandomIdPath() {
	return Environment.getExternalStorageDirectory() + "/" +
	    TINY_RANDOM_ID_FILE;
    }

    public void setAppId(String appId) {
	this.appId = appId;
    }

    /**
     * Uses available telephony APIs to determine the country in which the user is currently located,
     * falling back to the default locale.
     * @return the upper-case country code
     */
    public String getUserCountry() {
        // Checks the SIM country first, then the network country except on CDMA phones, then the
        // default locale. Any exception falls through to the locale.
        try {
            final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) {
                return simCountry.toUpperCase(Locale.US);
            }
            else if(tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // network country is not used on CDMA phones
                final String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) {
                    return networkCountry.toUpperCase(Locale.US);
                }
            }
        }
        catch (Exception e) {
        }
        Log.d(LOGTAG, "Unable to retrieve network country; falling back to locale");
        return Locale.getDefault().getCountry().toUpperCase(Locale.US);
    }

}
