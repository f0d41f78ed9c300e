/*
 * Exercises PlatformUtils' device-facing calls inside a started game, checking results against
 * state set up through Robolectric shadows, ShadowBuild and ReflectionHelpers. Each test calls
 * start() first so PlatformUtils has a live activity. Preferences and device information are read
 * back as JSON strings. Alerts, SMS and deep actions are checked through the calls they make into
 * the engine, recorded by StartTest.engineLines. Contacts come from the nested provider,
 * registered under the real contacts authority.
 */
package com.quaratra.griffin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.quaratra.futurama.FUGameActivity;
import com.quaratra.futurama.GameStart;
import com.quaratra.futurama.StartTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxBitmap;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlatformUtilsTest {

    private static FUGameActivity start() {
        // Returns the activity that startGame brought up, for tests that need its services or
        // shadow.
        return GameStart.startGame().get();
    }

    private static JSONObject deviceInfo() throws Exception {
        // Parses a fresh JSON string on each call, so each assertion sees the device state at that
        // moment.
        return new JSONObject(PlatformUtils.getDeviceInfo());
    }

    @Test
    public void preferencesAreStoredAndEveryReadKeyIsReported() throws Exception {
        FUGameActivity game = start();
        PlatformUtils.setBooleanPreference("sound", true);
        PlatformUtils.setIntPreference("level", 7);
        PlatformUtils.setStringPreference("name", "Fry");
        assertTrue(PlatformUtils.getBooleanPreference("sound"));
        assertEquals(7, PlatformUtils.getIntPreference("level"));
        assertEquals("Fry", PlatformUtils.getStringPreference("name"));
        // A key never written reads as 0.
        assertEquals(0, PlatformUtils.getIntPreference("neverSet"));

        PlatformUtils.removePreference("name");
        // After removal a string key reads as the empty string, not null.
        assertEquals("", PlatformUtils.getStringPreference("name"));
        // The report lists every key read so far with its value as a string; removed and never-set
        // keys both report the text "null".
        JSONObject read = new JSONObject(PlatformUtils.getReadPrefsAsStrings());
        assertEquals("7", read.get("level"));
        assertEquals("null", read.get("name"));
        assertEquals("null", read.get("neverSet"));

        // The reset is only visible in SharedPreferences after commitPreferences writes it.
        PlatformUtils.resetPreferences();
        PlatformUtils.commitPreferences();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(game).getAll().isEmpty());
    }

    @Test
    public void deviceInfoCarriesIdsRunCountersReferrerIdfaAndMemory() throws Exception {
        // Clears any idfa left by an earlier test so the poll below waits for a value produced in
        // this run.
        PlatformUtils.setIdfa(null);
        FUGameActivity game = start();
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(48);
        // The referrer broadcast is delivered during the idle and later shows up as referrer_str.
        game.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test"));
        GameStart.idleFor(10);
        JSONObject info = deviceInfo();
        // Polls up to 250 times at 20 ms, about five seconds, until the idfa field is no longer
        // null.
        for (int i = 0; i < 250 && info.getJSONObject("android_identifiers").isNull("idfa"); i++) {
            Thread.sleep(20);
            info = deviceInfo();
        }

        assertEquals(PlatformUtils.getDeviceId(), info.getString("device_id"));
        // With no other source configured, the id is a random one, also listed under RANDOM_ID.
        assertEquals("TINY_RANDOM_ID", info.getString("identifier_type"));
        JSONObject ids = info.getJSONObject("android_identifiers");
        assertEquals(info.getString("device_id"), ids.getString("RANDOM_ID"));
        assertEquals("utm_source=test", ids.getString("referrer_str"));
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(game).getId(), ids.getString("idfa"));
        assertEquals(1, info.getInt("run_number"));
        assertEquals(48, info.getInt("memory_cap"));
        assertTrue(info.getLong("native_memory_cap") > 0 && info.getLong("starting_free_memory") > 0);
        assertTrue(info.has("ip_address") && !info.has("error"));

        // Setting up a second activity counts as a second run in both the overall counter and the
        // counter for this version.
        Robolectric.buildActivity(FUGameActivity.class).setup();
        assertEquals(2, deviceInfo().getInt("run_number"));
        assertEquals(2, deviceInfo().getInt("run_number_this_version"));

        assertEquals(Build.BOARD, new JSONObject(PlatformUtils.getExtraDeviceInfo()).getString("device_board"));
        assertEquals("beta/1.0 android/" + Build.VERSION.SDK_INT, PlatformUtils.getUserAgent());
        // isCharged follows Build.TAGS: false with release-keys and true with test-keys.
        ShadowBuild.setTags("release-keys");
        assertFalse(PlatformUtils.isCharged());
        ShadowBuild.setTags("test-keys");
        assertTrue(PlatformUtils.isCharged());
    }

    @Test
    public void deviceIdFallsBackInOrderAndTheCachedIdIsKept() throws Exception {
        FUGameActivity game = start();
        String cached = PlatformUtils.getDeviceId();
        TelephonyManager phone = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);

        shadowOf(phone).setDeviceId("356938035643809");
        // The cached id stays as device_id, and the newly computed candidate appears separately as
        // new_device_id, here the IMEI.
        assertEquals(cached, deviceInfo().getString("device_id"));
        assertEquals("356938035643809", deviceInfo().getString("new_device_id"));

        // An all-zero IMEI is passed over and the candidate falls back to ANDROID_ID.
        shadowOf(phone).setDeviceId("000000000000000");
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", deviceInfo().getString("new_device_id"));

        // This ANDROID_ID value is passed over as well, so the serial number is used next.
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SER42");
        assertEquals("SER42", deviceInfo().getString("new_device_id"));

        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "unknown");
        // With the serial "unknown" there is no candidate left, and the key is omitted entirely.
        assertFalse(deviceInfo().has("new_device_id"));

        // The hackedImei preference takes precedence over the sources checked above.
        PlatformUtils.setStringPreference("hackedImei", "hacked");
        assertEquals("hacked", deviceInfo().getString("new_device_id"));
        // Removing the cached identifier makes getDeviceId recompute, adopting the hacked value
        // and reporting the IMEI type.
        PlatformUtils.removePreference("identifier");
        assertEquals("hacked", PlatformUtils.getDeviceId());
        assertEquals("IMEI_ID", deviceInfo().getString("identifier_type"));
    }

    @Test
    public void clipboardReturnsTheCopiedTextAndEmptyReadsEmpty() {
        start();
        // An empty clipboard reads as the empty string rather than null.
        assertEquals("", PlatformUtils.readFromClipboard());
        PlatformUtils.copyToClipboard("Bite my shiny metal");
        assertEquals("Bite my shiny metal", PlatformUtils.readFromClipboard());
    }

    @Test
    public void systemAlertShowsTheButtonsAndReportsThePressedOne() {
        start();
        // Arguments are title, message, negative label, positive label and callback id; the engine
        // receives the id with the label of the pressed button.
        PlatformUtils.showAlertDialog("Quit?", "Really quit?", "No", "Yes", 42L);
        GameStart.idleFor(10);
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Quit?", shadowOf(alert).getTitle().toString());
        assertEquals("Really quit?", shadowOf(alert).getMessage().toString());
        assertEquals("Yes", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        GameStart.idleFor(10);
        assertTrue(StartTest.engineLines().contains("PlatformUtils.showSystemAlertCallback(42, No)"));

        // An empty negative label hides that button, leaving only the positive one.
        PlatformUtils.showAlertDialog("Saved", "Game saved", "", "OK", 43L);
        GameStart.idleFor(10);
        alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(View.GONE, alert.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameStart.idleFor(10);
        assertTrue(StartTest.engineLines().contains("PlatformUtils.showSystemAlertCallback(43, OK)"));
    }

    @Test
    public void outboundIntentsReachTheirApps() throws Exception {
        FUGameActivity game = start();
        PlatformUtils.sendEmail("fry@example.com", "Hello", "<b>Hi</b> there", true);
        // The started intent is a chooser; the mail intent itself travels in EXTRA_INTENT.
        Intent mail = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:fry@example.com", mail.getDataString());
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // With the HTML flag true the body is converted from markup, so the tags are dropped from
        // the text.
        assertEquals("Hi there", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        PlatformUtils.sendEmail("fry@example.com", "Hello", "<b>Hi</b>", false);
        mail = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // With the flag false the body is passed through unchanged.
        assertEquals("<b>Hi</b>", mail.getStringExtra(Intent.EXTRA_TEXT));

        // The Future is waited on for at most five seconds; the number is not put into the URI,
        // only the body extra is set.
        PlatformUtils.sendSMS("5550100", "Meet at Planet Express", 7L).get(5, TimeUnit.SECONDS);
        Intent sms = shadowOf(game).getNextStartedActivity();
        assertEquals("sms:", sms.getDataString());
        assertEquals("Meet at Planet Express", sms.getStringExtra("sms_body"));
        // The result reaches the engine only when processAsyncResults delivers the queued results
        // on this thread.
        PlatformUtils.processAsyncResults();
        assertTrue(StartTest.engineLines().contains("PlatformUtils.doNativeActionWithParameter(7, true)"));

        PlatformUtils.redirectToURL("https://example.com/news");
        Intent browser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/news", browser.getDataString());

        // The back key moves the task to the back instead of finishing the activity.
        PlatformUtils.handleBackKey();
        assertTrue(shadowOf(game).isTaskMovedToBack());

        // Opening settings goes through a command action that is logged under the BPC tag; the
        // idle lets it run before the log is searched.
        PlatformUtils.openSettings();
        GameStart.idleFor(10);
        String reached = "Execute Command Action: com.quaratra.griffin.open_settings command:"
                + "com.quaratra.griffin.actions.OpenSettingsAction";
        assertTrue(ShadowLog.getLogsForTag("BPC").stream().anyMatch(item -> item.msg.startsWith(reached)));
    }

    @Test
    public void textIsWrappedAndSizedForTheEngine() {
        start();
        // A larger font gives a taller line, and the same text wraps to more lines in one width.
        assertTrue(PlatformUtils.lineHeightForFont("sans-serif", 12, 0) < PlatformUtils.lineHeightForFont("sans-serif", 48, 0));
        String text = "Good news everyone the ship is ready";
        // At the same width of 160, doubling the font size must wrap the same text into more
        // lines.
        assertTrue(PlatformUtils.linesFromText(text, "sans-serif", 16, 160, 0).length
                < PlatformUtils.linesFromText(text, "sans-serif", 32, 160, 0).length);
        // The largest size whose line fits the height: one step more would not fit.
        int size = (int) PlatformUtils.getMaxFontSizeForHeight("sans-serif", 60, 40);
        assertTrue(lineHeight(size) <= 40);
        assertTrue(lineHeight(size + 1) > 40);
    }

    private static int lineHeight(int size) {
        // Builds the paint the same way the engine's bitmap code does; bottom minus top is the
        // full line extent.
        Paint.FontMetricsInt metrics = Cocos2dxBitmap.newPaint("sans-serif", size, 1).getFontMetricsInt();
        return metrics.bottom - metrics.top;
    }

    /** The device's contacts provider (the host's part): people are {id, name, numbers...}; 2 has a photo. */
    public static class Contacts extends ContentProvider {
        /**
         * Static and shared across tests, so a test must clear it before relying on its contents.
         */
        static final List<String[]> people = new ArrayList<String[]>();
        static byte[] photo;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Photo requests end in "photo" and carry the contact id as the second path segment;
            // only id "2" gets a row, every other id gets an empty cursor.
            if (uri.getLastPathSegment().equals("photo")) {
                MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.Contacts.Photo.PHOTO});
                if (uri.getPathSegments().get(1).equals("2")) cursor.addRow(new Object[] {photo});
                return cursor;
            }
            // Any URI other than the contacts list is answered as a phone-number query.
            boolean phones = !uri.equals(ContactsContract.Contacts.CONTENT_URI);
            // A list query uses the caller's projection, so that projection must have four columns
            // to match the rows below; addRow throws on a mismatch.
            MatrixCursor cursor = new MatrixCursor(phones ? new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER} : projection);
            for (String[] p : people) {
                if (!phones) cursor.addRow(new Object[] {p[0], p[1], 1, 0});
                // Phone rows come only from the person whose id ends the selection, so a selection
                // ending in " 1" yields that person's two numbers and nobody else's.
                for (int i = 2; phones && selection.endsWith(" " + p[0]) && i < p.length; i++) cursor.addRow(new Object[] {p[i]});
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void contactsComeWithTheirNumbersAndPhotos() {
        start();
        // Registers the provider under the real contacts authority and clears the static list,
        // which may hold people from an earlier test.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Contacts.people.clear();
        assertEquals(0, PlatformUtils.getContacts().length);

        Contacts.people.add(new String[] {"1", "Fry", "555-0100", "555-0101"});
        Contacts.people.add(new String[] {"2", "Leela", "555-0200"});
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Contacts.photo = png.toByteArray();
        // Each contact comes back as {id, name, numbers...}, in the provider's order.
        assertArrayEquals(Contacts.people.toArray(), PlatformUtils.getContacts());
        byte[] thumb = PlatformUtils.getThumbDataForContact("2");
        // The thumbnail bytes begin with the PNG signature, so the stored photo is returned
        // unchanged in format.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(thumb, 4));
        // A contact without a photo yields an empty array rather than null.
        assertEquals(0, PlatformUtils.getThumbDataForContact("1").length);
    }

    @Test
    public void deviceQueriesAnswerFromTheDevice() throws Exception {
        FUGameActivity game = start();
        assertFalse(PlatformUtils.isTablet());
        // isInstalled takes a regular expression, so the dots are escaped.
        assertTrue(PlatformUtils.isInstalled("com\\.quaratra\\..*"));
        assertTrue(PlatformUtils.hasGoogleBilling());
        assertFalse(PlatformUtils.hasAmazonBilling() || PlatformUtils.isKindleFire());
        String uuid = PlatformUtils.uuid3ForTransactionId("GPA.1234-5678");
        assertEquals("TC_SHORTENED_daf63e34-a7e0-3c4c-8edc-a682dbaa90de", uuid);
        // The same transaction id always maps to the same prefixed UUID.
        assertEquals(uuid, PlatformUtils.uuid3ForTransactionId("GPA.1234-5678"));
        TimeZone zone = TimeZone.getDefault();
        // The default zone is pinned to UTC for the formatting check and restored in finally, so
        // later tests keep their own zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // The argument is in seconds since the epoch, not milliseconds.
            assertEquals("09/13/20 12:26 PM", PlatformUtils.platformDateStringFromUTC(1600000000L));
        } finally {
            TimeZone.setDefault(zone);
        }

        // Registers 100 blocks, 50 free and 25 available; available bytes are 25 blocks of 4096
        // bytes, which is 102400.
        ShadowStatFs.registerStats(PlatformUtils.getStorageDir(), 100, 50, 25);
        assertEquals(25L * 4096, PlatformUtils.availableBytesOnDevice());
        FileOutputStream out = new FileOutputStream(new File(PlatformUtils.getStorageDir(), "save.dat"));
        out.write(new byte[] {1, 2, 3, 4, 5});
        out.close();
        // The path is resolved against the storage directory, so five written bytes read back as a
        // size of 5.
        assertEquals(5, PlatformUtils.fileSizeForPath("save.dat"));

        assertTrue(PlatformUtils.canVibrate());
        PlatformUtils.vibrate();
        // vibrate uses a fixed 1500 ms duration.
        assertEquals(1500, shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        PlatformUtils.acquireWakeLock();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        PlatformUtils.releaseWakeLock();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(PlatformUtils.isNetworkConnected());
    }

    @Test
    public void deviceQueriesFollowTheDeviceKind() {
        FUGameActivity game = start();
        // The xlarge screen qualifier alone turns isTablet true.
        RuntimeEnvironment.setQualifiers("+xlarge");
        assertTrue(PlatformUtils.isTablet());

        PackageInfo store = new PackageInfo();
        store.packageName = "com.amazon.venezia";
        // With the Amazon store package installed, both billing kinds are reported, but the device
        // is not yet a Kindle Fire.
        shadowOf(game.getPackageManager()).installPackage(store);
        assertTrue(PlatformUtils.hasGoogleBilling() && PlatformUtils.hasAmazonBilling());
        assertFalse(PlatformUtils.isKindleFire());
        // The Amazon manufacturer makes it a Kindle Fire, which then drops Google billing.
        ShadowBuild.setManufacturer("Amazon");
        assertTrue(PlatformUtils.isKindleFire() && PlatformUtils.hasAmazonBilling());
        assertFalse(PlatformUtils.hasGoogleBilling());

        shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(false);
        assertFalse(PlatformUtils.canVibrate());
        // A null active network counts as not connected.
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(PlatformUtils.isNetworkConnected());
    }
}
