/*
 * Keeps a lock-guarded in-memory map of promos keyed by id, fills it lazily from the content
 * provider's stored rows, and keeps it in step with a signed promo list fetched over the network.
 * A refresh downloads the list, gets network time, checks the signature, builds topic keys from
 * language and country, keeps matching lines, drops promos no longer listed and downloads each new
 * promo's signed JSON, which handleCommand turns into an add, remove or refresh. storePromo writes
 * each promo to both the map and the provider, while removePromo and removeExpiredPromos delete
 * from both. For display, loadPromoAd purges expired promos, rotates through the map with
 * showCounter, and inflates either a native layout or a WebView, with listeners that log
 * impressions and handle taps.
 */
package app.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.ArrayMap;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.collection.ArraySet;

import com.dalnonia.dalnonia.AdsRemovalActivity;
import com.dalnonia.dalnonia.DataContentProvider;
import com.dalnonia.dalnonia.FastTrackActivity;
import com.dalnonia.dalnonia.R;
import com.dalnonia.dalnonia.YouTubeActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps promos in memory, refreshes them from the downloaded promo list
 * and shows them as ads.
 */
public class PromoManager {

    /**
     * Topic keys currently subscribed; notifyTopicChanges diffs against this set and then replaces
     * it whole, so the set itself is never changed in place.
     */
    public static final java.util.concurrent.atomic.AtomicReference<Set<String>> topics = new java.util.concurrent.atomic.AtomicReference<Set<String>>(new ArraySet<String>(0));

    /**
     * Guards promos and initialized. Because it is reentrant, handleCommand and readPromoEntries
     * can hold it while calling removePromo, which takes it again.
     */
    public static final java.util.concurrent.locks.Lock lock = new java.util.concurrent.locks.ReentrantLock();
    /**
     * In-memory promos keyed by id, mirrored in the content provider; every access to it here
     * happens while holding lock.
     */
    public static final Map<Long, Promo> promos = new ArrayMap<>();
    /**
     * Rotation counter: loadPromoAd passes its current value to pickPromo and then increments it,
     * so successive ads start the search one key further along.
     */
    public static int showCounter = 0;
    /**
     * Set before the stored promos are loaded, and the load swallows its exceptions, so a failed
     * load is not retried.
     */
    public static boolean initialized = false;

    /**
     * Returns an unexpired promo whose orientation fits, searching the keys in rotated order from
     * counter modulo the key count. If none fits, it falls back to the last unexpired promo of the
     * other orientation, or null. Each call also schedules a list refresh and loads stored promos
     * on first use.
     */
    public static Promo pickPromo(Context context, boolean isPortrait, int counter) {
        try {
            lock.lock();

            // Every pick starts a refresh of the promo list; whether the download waits is decided
            // inside schedulePromoRefresh by the one-shot bit flag.
            schedulePromoRefresh(context);

            if (!initialized) {
                initialized = true;
                initPromosInMemoryCache(context);
            }

            promos.size();

            if (promos.size() == 0) {
                return null;
            }

            int i = 0;
            // Keys are copied into a list so they can be picked by position.
            ArrayList<Long> keySet = new ArrayList<>(promos.keySet());
            int size = keySet.size();
            Promo returnPromo = null;

            do {
                // With three keys and counter 5 the loop visits indexes 2, 0 and 1, so each new
                // counter value starts one key further on.
                long key = keySet.get((counter + i) % keySet.size());
                Promo p = promos.get(key);

                String checkMessage = "Checking promo = " + p + " now = " + System.currentTimeMillis();

                // A promo whose expireTimestamp is not in the future is skipped here but left in
                // the map; removeExpiredPromos does the deleting.
                if (p != null && p.expireTimestamp > System.currentTimeMillis()) {

                    // A promo counts as portrait when its height is at most the hbfp remote value.
                    // With hbfp 100, a promo of height 90 matches only when isPortrait is true,
                    // and one of height 120 only when it is false.
                    if((p.height <= RemoteConfigManager.hbfp.get()) == isPortrait) {
                        String pickedMessage = "Picked promo to show promo = " + p;
                        return p;
                    } {
                        returnPromo = p;
                    }
                } else {
                    String expiredMessage = "Promo expired id = " + (p == null ? "null" : p.id);
                }
                i++;
            } while (i < size);

            return returnPromo;

        } finally {
            lock.unlock();
        }
    }

    /**
     * Builds topic keys from the app's language string and the device's country. It calls back at
     * once when the telephony network country is known. Otherwise it asks CountryDetector, but
     * only when a network is connected; with no country and no connection the callback is never
     * called.
     */
    public static void requestTopics(Context context, TopicsCallback callback) {

        String language = context.getString(R.string.language);

        String countryCode = "";
        TelephonyManager telephonyManager =
                ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager != null) {
            // getNetworkCountryIso gives the lower-case ISO code of the registered network, or an
            // empty string when there is none, which sends control to the fallback branch.
            countryCode = telephonyManager.getNetworkCountryIso();
        }

        if (countryCode != null && !countryCode.isEmpty()) {

            callback.onTopics(buildTopicKeys(language, countryCode));

        } else {

            if (AppUtils.isNetworkConnected(context)) {
                CountryDetector.fetchCountryCode(context, new CountryDetector.CountryCallback() {
                    @Override
                    public void onCountryCode(String countryCode) {
                        callback.onTopics(buildTopicKeys(language, countryCode));
                    }
                });
            }
        }
    }

    /**
     * Orders keys from most to least specific. For language "de" and country "at" the list is
     * ads:de:at, ads:de:, ads::at, ads:en:; for "en" the fallback is left out, giving three keys.
     */
    public static List<String> buildTopicKeys(String language, String countryCode) {

        List<String> topicKeys = new ArrayList<>();

        // language and country
        topicKeys.add(buildTopicKey(language, countryCode));

        // language only
        topicKeys.add(buildTopicKey(language, ""));

        // country only
        topicKeys.add(buildTopicKey("", countryCode));

        // English as fallback
        if (!language.equals("en")) {
            // The fallback key has an empty country, so only list lines whose country field is
            // empty match it.
            topicKeys.add(buildTopicKey("en", ""));
        }

        return topicKeys;
    }

    /**
     * Applies one command from a verified promo JSON: "a" adds a promo, "r" removes one, "f" sets
     * the skip-delay flag and refreshes now, "l" only sets the flag for the next refresh. Any
     * other command string does nothing. Numeric fields arrive as strings and are parsed later.
     */
    public static void handleCommand(Context context, long timeReceived, int version, String command, String promoS, String language, String country, String expire,
                                     String fetchHtml, String html, String description, String width, String height,
                                     String color, String intent, String url, String keywords) {

        // Only protocol versions up to 1 are handled; newer entries are dropped silently.
        if (version > 1) {
            // unsupported protocol version
            return;
        }

        // These fields are required for every command, even "r", "f" and "l", which use few of
        // them.
        if (promoS == null || html == null || expire == null || width == null || height == null || color == null) {
            return;
        }

        try {
            if ("a".equals(command)) {

                String promoId = promoS;

                // With fetch_html set, the inline html is ignored and the promo is stored only
                // after the remote file has been downloaded.
                if(fetchHtml != null && !fetchHtml.isEmpty()) {
                    // asynchronously download the html before adding the promo

                    Uri fetchHtmlUri = Uri.parse(fetchHtml);

                    // The last path segment serves as the local cache name and is later stored as
                    // the promo's fileResource, so removePromo can delete the file.
                    String filename = fetchHtmlUri.getLastPathSegment();

                    if (filename != null) {
                        // expire is parsed here as well as in storePromo; a non-numeric value
                        // throws and is logged by the outer catch.
                        final long expireAfter = Long.parseLong(expire);

                        final long elapsedTime = System.currentTimeMillis() - timeReceived;
                        final long delay = elapsedTime + expireAfter - System.currentTimeMillis();

                        FileDownloader.getFileWithCallback(context, filename, fetchHtml, delay, (cachedFile) -> {
                            addPromoFromFile(context, timeReceived, promoId, language, country, expire, width, height, color, intent, url, filename, keywords, cachedFile);
                        });
                    }
                } else {
                    // Inline promos pass the description through as the base64 native-ad JSON,
                    // with no file resource.
                    storePromo(context, timeReceived, promoId, language, country, expire, html, description, width, height, color, intent, url, null, keywords);
                }
            } else if ("r".equals(command)) {
                /**
                 * remove promo from cache
                 */
                try {
                    // The lock is taken here and again inside removePromo; the ReentrantLock
                    // allows the nested acquire.
                    lock.lock();

                    long promoId = Long.parseLong(promoS);
                    removePromo(context, promoId);

                } finally {
                    lock.unlock();
                }

            } else if ("f".equals(command)) {

                /**
                 * set flag to be refreshed
                 */

                Preferences.addBitFlags(context, 2L);
                // The flag just set makes this refresh start its download with no delay, and
                // schedulePromoRefresh clears the flag as it reads it.
                schedulePromoRefresh(context);

            } else if ("l".equals(command)) {

                /**
                 * set flag so that the next refresh skips the delay
                 */

                Preferences.addBitFlags(context, 2L);
            }
        } catch (Exception e) {
            // Catches failures of the whole command, such as a non-numeric id for "r" or a
            // non-numeric expire for "a".
            CrashLogger.logException(e, "xr", "handleNewPromoCommand", null);
        }
    }

    /**
     * Passes showCounter without incrementing it, so a check does not advance the rotation;
     * pickPromo still schedules a refresh.
     */
    public static boolean hasPromo(Context context) {
        return pickPromo(context, AppUtils.isPortraitMode(context), showCounter) != null;
    }

    /**
     * Does nothing when proAdsEnabled is false. isFullscreen is passed where loadPromoAd takes
     * isPortrait, and the ad view is added directly to viewGroup.
     */
    public static void loadPromoAdInto(android.view.ViewGroup viewGroup, boolean isFullscreen, Runnable onClose) {

        if (!RemoteConfigManager.proAdsEnabled.get()) {
            return;
        }
        PromoManager.loadPromoAd(viewGroup.getContext(), isFullscreen, viewGroup, null, onClose);
    }

    /**
     * Same gate; the result goes into promoView instead, with orientation taken from
     * AppUtils.isPortraitMode.
     */
    public static void requestPromoAd(Context context, PromoView promoView, Runnable onClose) {

        if (!RemoteConfigManager.proAdsEnabled.get()) {
            return;
        }
        PromoManager.loadPromoAd(context, AppUtils.isPortraitMode(context), null, promoView, onClose);
    }

    /**
     * Builds a Promo from string fields and writes it to promos and then to the content provider,
     * under the lock. html becomes caption, the base64 native JSON becomes description, and
     * provider becomes fileResource. A bad number or color is caught and logged; if it fails
     * before the put, nothing is stored.
     */
    public static void storePromo(Context context, long timeReceived, String promoS, String lang, String country,
                                  String expire, String html, String unifiedNativeAdJson, String width, String height,
                                  String color, String intent, String url, String provider, String keywords) {
        try {
            lock.lock();
            Promo p = new Promo();
            p.id = Long.parseLong(promoS);
            p.caption = html;
            p.description = unifiedNativeAdJson;
            p.intent = intent;
            p.url = url;
            p.fileResource = provider;
            p.keywords = keywords;
            p.width = Integer.parseInt(width);
            p.height = Integer.parseInt(height);
            // Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and throws
            // IllegalArgumentException otherwise, which the catch below handles.
            p.backgroundColor = Color.parseColor(color);

            long expireAfter = Long.parseLong(expire);

            // expireTimestamp is compared with the wall clock: pickPromo skips the promo after
            // this time and removeExpiredPromos deletes it.
            p.expireTimestamp = System.currentTimeMillis() - timeReceived + expireAfter;

            // Putting an id that already exists replaces the earlier promo.
            promos.put(Long.parseLong(promoS), p);

            if(p.description != null && !p.description.isEmpty()) {
                // The description is decoded and parsed only so that malformed JSON throws; the
                // throw jumps to the catch, so the provider insert below does not run.
                String nativeAdJson = new String(Base64.decode(p.description, 0));

                // validates the json
                JSONObject jsonObject = new JSONObject(nativeAdJson);
            }

            // Persisting the promo lets initPromosInMemoryCache restore it on a later start.
            DataContentProvider.insertWebCacheEntry(context, p, country, lang);
        } catch (Exception e) {
            CrashLogger.logException(e, "xr", "processAddNewPromo", null);
            String message = "Exception when processing promo e = " + e + "\n" + Log.getStackTraceString(e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Subscribes and unsubscribes only the differences between the stored set and the new list,
     * then stores the new list as a set. With stored {a, b} and new [b, c], a is unsubscribed, c
     * subscribed and {b, c} stored; duplicates in the new list collapse in the set.
     */
    public static void notifyTopicChanges(List<String> newTopics) {

        Set<String> toUnsubscribe = topics.get();

        for (String s : toUnsubscribe) {
            if (!newTopics.contains(s)) {
                TopicSubscriptionManager.unsubscribe(s);
            }
        }
        for (String s : newTopics) {
            if (!toUnsubscribe.contains(s)) {
                TopicSubscriptionManager.subscribe(s);
            }
        }
        topics.set(new ArraySet<String>(newTopics));
    }

    /**
     * Fills promos from the provider's stored rows. pickPromo and removeExpiredPromos call it
     * once, guarded by initialized, while already holding the lock. Exceptions are logged and
     * swallowed.
     */
    public static void initPromosInMemoryCache(Context context) {
        try {
            lock.lock();
            DataContentProvider.loadWebCacheEntries(context, promos);

            promos.size();
        } catch (Exception e) {
            CrashLogger.logException(e, "xr", "initPromosInMemoryCache", null);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Callback for a downloaded html file: reads it whole and stores the promo with the file name
     * as its resource, closing the stream even if storing throws. Only IOException is caught here;
     * storePromo catches its own failures.
     */
    public static void addPromoFromFile(Context context, long timeReceived, String promoS, String lang, String country, String expire, String width, String height, String color, String intent, String url, String filename, String keywords, File cachedFile) {
        try {
            FileInputStream is = new FileInputStream(cachedFile);
            try {
                // read the cached html
                String html = AppUtils.readStreamAsString(is);

                storePromo(context, timeReceived, promoS, lang, country, expire, html, null, width, height, color, intent, url, filename, keywords);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            CrashLogger.logException(e, "xr", "Error while opening cached html", null);
        }
    }

    /**
     * Starts the promo list download and uses up the skip-delay bit first. The preference is read,
     * the bit cleared, then the saved value tested, so a set flag shortens exactly one refresh. A
     * stored "6" has bit 2 set and gives delay 0; "4" does not, so the delay is etfaps seconds in
     * milliseconds.
     */
    public static void schedulePromoRefresh(Context context) {
        // Main-looper handler, passed on to NtpClient.requestTimeAsync with the time listener.
        Handler handler = new Handler(Looper.getMainLooper());

        String existingBitFlags = Preferences.getPref(context, "bit_flags");

        Preferences.clearBitFlags(context, 2L);

        // The ternary wraps the parse-and-mask, so a missing preference counts as the flag not
        // being set.
        boolean shouldOverrideDelay = (existingBitFlags == null ? 0L : Long.parseLong(existingBitFlags) & 2L) != 0L;

        FileDownloader.getFileWithCallback(context, "ad_promos.txt",
                RemoteConfigManager.buildResourceUrl("ad_promos.txt"),
                shouldOverrideDelay ? 0L : RemoteConfigManager.etfaps.get() * 1000L,
                (cachedFile) -> { scheduleFileCheck(context, handler, cachedFile); }
        );
    }

    /**
     * After the list downloads, requests network time; when it arrives the file's signature is
     * verified, and only a verified file goes on to topic resolution and parsing, with the network
     * time passed as capturedAt. On an NTP error nothing further happens in this refresh.
     */
    public static void scheduleFileCheck(Context context, Handler handler, File cachedFile) {
        // request the time, then verify the downloaded promo list
        NtpClient.requestTimeAsync(new NtpClient.TimeListener() {
            @Override
            public void onTime(long time) {

                System.currentTimeMillis();
                boolean verifySignedFile = SignatureVerifier.verifySignedFile(cachedFile);

                if (verifySignedFile) {

                    // The lambda parameter shadows the static topics field; it is the freshly
                    // built key list, not the subscribed set.
                    requestTopics(context, (topics) -> readPromoEntries(context, cachedFile, time, topics));
                }
            }

            @Override
            public void onError(Exception e) {

            }
        }, handler);
    }

    /**
     * Parses the list into entries keyed by promo id, keeping only those whose language and
     * country form one of the given topic keys. Then, under the lock, it removes every promo not
     * among the kept entries and downloads the JSON for each kept entry not yet in memory.
     */
    public static void readPromoEntries(Context context, File cachedFile, long capturedAt, List<String> subscribedTopicKeys) {

        androidx.collection.ArrayMap<Long, PromoEntry> entries = new androidx.collection.ArrayMap<>();

        try (FileInputStream fis = new FileInputStream(cachedFile)) {
            cachedFile.getPath();
            try (InputStreamReader ir = new InputStreamReader(fis)) {
                try (BufferedReader br = new BufferedReader(ir)) {

                    String line;
                    do {
                        line = br.readLine();
                        // Lines starting with "#" or a space are skipped; an empty line splits
                        // into one token and fails parseEntry's count.
                        if (line != null && !line.startsWith("#") && !line.startsWith(" ")) {
                            PromoEntry entry = parseEntry(context, line);

                            if (entry != null) {

                                // An entry matches only by its exact pair, so a line with lang
                                // "de" and an empty country yields ads:de: and matches the
                                // language-only key.
                                if (subscribedTopicKeys.contains(buildTopicKey(entry.lang, entry.country))) {
                                    // A repeated id keeps the line read last.
                                    entries.put(entry.promoId, entry);
                                } else {
                                    String message = "Ignoring promo due to topic: entry = " + entry;
                                }

                            }
                        }
                    } while (line != null);
                }
            }
        } catch (IOException e) {
            // After a read error the reconciliation below still runs, using whatever entries were
            // read before it.
            CrashLogger.logException(e, "xr", "Error while reading file with frame shape list", null);
        }

        try {
            lock.lock();

            // remove promos that are no longer listed
            ArrayList<Long> keySetCopy = new ArrayList<>();

            // Keys to drop are collected first because removePromo changes promos, which must not
            // happen while iterating its entry set.
            for(Map.Entry<Long, Promo> entry : promos.entrySet()) {
                if(!entries.containsKey(entry.getKey())) {
                    keySetCopy.add(entry.getKey());
                }
            }

            keySetCopy.size();

            for(Long key : keySetCopy) {
                removePromo(context, key);
            }

            for (PromoEntry i : entries.values()) {
                if (!promos.containsKey(i.promoId)) {

                    // Each new promo's signed JSON is fetched by the entry's json name with no
                    // delay; capturedAt, the network time, becomes its timeReceived.
                    FileDownloader.getFileWithCallback(context, i.json,
                            RemoteConfigManager.buildResourceUrl(i.json),
                            0L, (cachedFile1) -> {
                        processNewPromoEntry(context, capturedAt, cachedFile1);
                    });
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Handles one downloaded promo JSON: if the signature verifies, strips "#" lines, reads the
     * data object and forwards its fields to handleCommand. getString throws when any key is
     * missing, so every field must be present even if empty. After a verified attempt the file is
     * deleted whether or not it parsed; an unverified file is left in place.
     */
    public static void processNewPromoEntry(Context context, long timeReceived, File cachedFile) {

        final boolean verifySignedFile = SignatureVerifier.verifySignedFile(cachedFile);

        if(verifySignedFile) {
            String message = "Signature verified for file = " + cachedFile;
            try (FileInputStream fis = new FileInputStream(cachedFile)) {
                String onlyText = AppUtils.readLinesExcludingPrefix(fis, "#");

                JSONObject o = new JSONObject(onlyText).getJSONObject("data");

                // AdsVersion is stored as a string and parsed here; a non-numeric value ends in
                // the catch.
                int adsVersion = Integer.parseInt(o.getString("AdsVersion"));
                String com = o.getString("com");
                String id = o.getString("id");
                String lang = o.getString("lang");
                String cc = o.getString("cc");
                String exp = o.getString("exp");
                String fetchHtml = o.getString("fetch_html");
                String html = o.getString("html");
                String uaf = o.getString("uaf");
                String w = o.getString("w");
                String h = o.getString("h");
                String bkgc = o.getString("bkgc");
                String i = o.getString("i");
                String u = o.getString("u");
                String kw = o.getString("kw");

                handleCommand(context, timeReceived, adsVersion, com, id, lang, cc, exp, fetchHtml,
                        html, uaf, w, h, bkgc, i, u, kw);

            } catch (Exception e) {
                String errorMessage = "processNewPromoEntry exception e = " + e + "\n" + Log.getStackTraceString(e);
            } finally {
                cachedFile.delete();
            }
        }
    }

    /**
     * Splits one list line on "|" into exactly five fields: version, id, lang, country and json
     * name. "1|42|en|us|p42.json" gives id 42, lang en, country us, json p42.json. The version
     * must parse but is not kept. split drops trailing empty fields, so "1|42|en|us|" yields four
     * tokens and null, while "1|42|en||p42.json" keeps an empty country.
     */
    public static PromoEntry parseEntry(Context context, String line) {

        // format: version|id|lang|country|json

        final String regex = "\\|";

        String[] tokens = line.split(regex);

        if (tokens.length != 5) {
            return null;
        }

        try {
            int version = Integer.parseInt(tokens[0]);

            long id = Long.parseLong(tokens[1]);
            String lang = tokens[2];
            String country = tokens[3];
            String absoluteUrl = tokens[4];

            PromoEntry entry = new PromoEntry();
            entry.promoId = id;
            entry.lang = lang;
            entry.country = country;
            entry.json = absoluteUrl;

            return entry;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Purges expired promos, picks the next one in rotation and, if it has a caption plus an
     * intent or URL, inflates the promo layout asynchronously and passes the result to
     * inflatePromoView. Nothing happens when WebView is unavailable or no promo qualifies;
     * exceptions are logged.
     */
    @SuppressLint("InflateParams")
    public static void loadPromoAd(Context context, boolean isPortrait, final ViewGroup viewGroup, PromoView promoView, final Runnable onAdClickedCallback) {
        try {
            if(!AppUtils.isWebViewAvailable(context)) {
                return;
            }

            removeExpiredPromos(context);

            // Post-increment: pickPromo gets the current value and the next load starts one key
            // further on.
            final Promo promoToShow = pickPromo(context, isPortrait, showCounter++);

            // A promo with neither intent nor url is not shown, since a tap would have nothing to
            // open.
            if (promoToShow != null && promoToShow.caption != null && ((promoToShow.intent != null && !promoToShow.intent.isEmpty()) || (promoToShow.url != null && !promoToShow.url.isEmpty()))) {

                AsyncLayoutInflater inflater = new AsyncLayoutInflater(context);

                // The start time is taken before the asynchronous inflate and passed along to the
                // callback.
                final long currentTime = SystemClock.elapsedRealtime();

                inflater.inflate(R.layout.promo_horizontal, null, (view, resid, parent) -> {

                    inflatePromoView(currentTime, promoToShow, viewGroup, promoView, onAdClickedCallback, view, resid, parent);

                });

            }
        } catch (Exception e) {
            CrashLogger.logException(e, "xr", "loadPromoAd", null);
        }
    }

    /**
     * Fills the inflated container with a native ad view when the promo has a description, or else
     * with a WebView that renders the caption html. It then gives the container to promoView or
     * adds it to viewGroup, and sets a colored, stroked background. When both targets are null the
     * container is built but attached nowhere.
     */
    public static void inflatePromoView(long elapsedRealtime, Promo promoToShow, android.view.ViewGroup viewGroup, PromoView promoView, Runnable onAdClickedCallback, android.view.View view, int i, android.view.ViewGroup viewGroup2) {
        long finished = SystemClock.elapsedRealtime();

        android.view.ViewGroup adView = (android.view.ViewGroup) view;

        try {
            if(promoToShow.description != null && !promoToShow.description.isEmpty()) {
                String nativeAdJson = new String(Base64.decode(promoToShow.description, 0));

                PromoTouchListener onTouchListener = new PromoTouchListener(promoToShow, onAdClickedCallback);

                try {
                    // The native layout is inflated asynchronously, so its view joins adView after
                    // adView has already been handed on below.
                    new AsyncLayoutInflater(adView.getContext()).inflate(R.layout.ad_unified, null, (v, r, p) -> {
                        addAdView(nativeAdJson, adView, onTouchListener, v, r, p);
                    });
                } catch (Exception e2) {
                    CrashLogger.logException(e2, "xr", "jsonUnifiedNativeAd parsing", null);
                }

            } else if(promoToShow.caption != null && !promoToShow.caption.isEmpty()) {

                WebView webViewAd = new WebView(adView.getContext());

                // Together with the touch listener, which consumes every event, this keeps taps
                // from reaching the page content.
                webViewAd.setClickable(false);
                webViewAd.setFocusable(false);

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity= Gravity.CENTER;
                webViewAd.setLayoutParams(layoutParams);

                adView.addView(webViewAd);

                webViewAd.setVerticalScrollBarEnabled(false);
                webViewAd.setHorizontalScrollBarEnabled(false);

                // handles taps on the promo
                webViewAd.setOnTouchListener(new PromoTouchListener(promoToShow, onAdClickedCallback));

                WebSettings settings = webViewAd.getSettings();
                settings.setAppCacheEnabled(true);
                // LOAD_CACHE_ELSE_NETWORK serves resources the html refers to from the cache when
                // present, even if stale.
                settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                settings.setJavaScriptEnabled(true);
                settings.setJavaScriptCanOpenWindowsAutomatically(false);
                settings.setAppCachePath(adView.getContext().getApplicationContext().getCacheDir().getAbsolutePath());
                // The html is loaded from the in-memory string, not from a URL.
                webViewAd.loadData(promoToShow.caption, "text/html; charset=utf-8", "utf-8");

                webViewAd.addOnLayoutChangeListener(new ScaleOnLayoutListener());
            }

            if (promoView != null) {

                // The attach listener starts impression timing only once the container is actually
                // attached to a window.
                adView.addOnAttachStateChangeListener(new PromoAttachListener(promoToShow.id, promoView));
                promoView.secondaryViews.add(adView);
                promoView.notifyDataSetChanged();

            } else if (viewGroup != null) {
                viewGroup.addView(adView);
            }

            // The cast expects ad_banner_background to be a shape drawable; anything else throws
            // ClassCastException into the catch below.
            GradientDrawable backgroundDrawable = (GradientDrawable) AppCompatResources.getDrawable(adView.getContext(), R.drawable.ad_banner_background);

            if(backgroundDrawable != null) {
                backgroundDrawable.setColor(promoToShow.backgroundColor);
                backgroundDrawable.setStroke(RemoteConfigManager.getBadsBannerSize(), RemoteConfigManager.badsBannerColor.get());
                adView.setBackground(backgroundDrawable);
            }
        } catch (Exception e) {
            CrashLogger.logException(e, "xr", "loadPromoAd", null);
        }
    }

    /**
     * Callback for the native layout: binds the JSON fields into v, adds it to the container and
     * sets the tap listener on it. If binding throws JSONException, v is never added.
     */
    public static void addAdView(String nativeAdJson, android.view.ViewGroup adView, PromoTouchListener onTouchListener, android.view.View v, int r, android.view.ViewGroup p) {
        try {
            bindNativeAdViews(nativeAdJson, v);
            adView.addView(v);

            v.setOnTouchListener(onTouchListener);
        } catch (JSONException exception) {
            exception.getMessage();
            Log.getStackTraceString(exception);
        }
    }

    /**
     * Returns null both for a missing key and when getString throws.
     */
    public static String getJsonString(String key, JSONObject jsonObject) {
        try {
            return jsonObject.has(key) ? jsonObject.getString(key) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Fills the native layout from JSON: headline, body up to 90 characters, optional base64 icon,
     * call-to-action text up to 15 characters, optional star rating and optional colors. A missing
     * key hides its view or leaves it as inflated; only the first JSON parse throws to the caller.
     */
    public static void bindNativeAdViews(String nativeAdJson, android.view.View adView) throws JSONException {
        JSONObject ad = new JSONObject(nativeAdJson);

        String headline = getJsonString("headline", ad);
        String body = getJsonString("body", ad);
        String icon = getJsonString("icon", ad);
        String ca = getJsonString("ca", ad);
        String sr = getJsonString("sr", ad);

        String bkg = getJsonString("bkg", ad);
        String hc = getJsonString("hc", ad);
        String bc = getJsonString("bc", ad);

        // Binding views
        TextView textHeadline = adView.findViewById(R.id.headline).findViewById(R.id.primary);

        if (headline != null) {
            textHeadline.setText(headline);
        }

        TextView textBody = adView.findViewById(R.id.row_two).findViewById(R.id.secondary);

        if (body != null && body.length() <= 90) {
            textBody.setText(body);
        } else {
            textBody.setText("");
        }

        ImageView imageIcon = adView.findViewById(R.id.icon);

        try {
            if (icon != null) {
                // Takes a data URI or bare base64: for "data:image/png;base64,AAAA" only "AAAA" is
                // decoded, and with no comma indexOf gives -1, so the whole string is decoded.
                byte[] data = Base64.decode(icon.substring(icon.indexOf(",") + 1), 0);
                Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                imageIcon.setImageBitmap(bmp);
                imageIcon.setVisibility(android.view.View.VISIBLE);
            } else {
                imageIcon.setVisibility(android.view.View.GONE);
            }
        } catch (Exception ignored) {
            // Bad base64 hides the icon instead of failing the whole binding.
            imageIcon.setVisibility(android.view.View.GONE);
        }

        Button buttonCa = adView.findViewById(R.id.cta);

        // A missing or longer label hides the button rather than truncating it.
        if (ca != null && ca.length() <= 15) {
            buttonCa.setText(ca);
        } else {
            buttonCa.setVisibility(android.view.View.GONE);
        }

        try {
            android.view.ViewGroup wrapperRatingBar = adView.findViewById(R.id.wrapper_rating_bar);
            AppCompatRatingBar ratingBar = adView.findViewById(R.id.rating_bar);

            if (sr != null) {
                // A non-numeric rating throws before the visibility change, so the wrapper stays
                // as inflated.
                ratingBar.setRating(Float.parseFloat(sr));
                wrapperRatingBar.setVisibility(android.view.View.VISIBLE);
            } else {
                wrapperRatingBar.setVisibility(android.view.View.GONE);
            }
        } catch (NumberFormatException ignored) {
        }

        adView.findViewById(R.id.native_ad_view).setBackgroundColor(RemoteConfigManager.adsBannerColor.get());
        int nativeAdViewPadding = RemoteConfigManager.adsBannerPadding.get();
        adView.findViewById(R.id.native_ad_view).setPadding(nativeAdViewPadding, nativeAdViewPadding, nativeAdViewPadding, nativeAdViewPadding);

        try {
            if (bkg != null) {
                // Colors are decimal ARGB integers, so "-16777216" (0xFF000000) is opaque black;
                // the first bad value skips the remaining color settings.
                adView.setBackgroundColor(Integer.parseInt(bkg));
            }
            if (hc != null) {
                textHeadline.setTextColor(Integer.parseInt(hc));
            }
            if (bc != null) {
                textBody.setBackgroundColor(Integer.parseInt(bc));
            }
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Loads stored promos on first use, then deletes every promo whose expireTimestamp is before
     * now from both the provider and the map. Keys are gathered first so the map is not changed
     * while it is being iterated.
     */
    public static void removeExpiredPromos(Context context) {

        try {
            lock.lock();

            if (!initialized) {
                initialized = true;
                initPromosInMemoryCache(context);
            }

            if(promos.size() == 0) {
                return;
            }

            ArrayList<Long> keysToRemove = new ArrayList<>();

            for(Map.Entry<Long, Promo> promoEntry : promos.entrySet()) {
                if (promoEntry.getValue().expireTimestamp < System.currentTimeMillis()) {
                    keysToRemove.add(promoEntry.getKey());
                }
            }

            for(Long key : keysToRemove) {
                String message = "Removing expired promo id = " + key;
                DataContentProvider.deletePromo(context, key);
                promos.remove(key);
            }

        } finally {
            lock.unlock();
        }
    }

    /**
     * Deletes a promo's downloaded html file when it has one, then removes the promo from the map
     * and the provider. An unknown id skips the file step.
     */
    public static void removePromo(Context context, long promoId) {

        try {
            lock.lock();

            final Promo promoToDelete = promos.get(promoId);

            if(promoToDelete != null && promoToDelete.fileResource != null) {
                FileDownloader.deleteResource(context, promoToDelete.fileResource);
            }

            promos.remove(promoId);

            DataContentProvider.deletePromo(context, promoId);

        } finally {
            lock.unlock();
        }
    }

    /**
     * Builds keys of the form ads:lang:country, with null treated as empty, so ("en", null) gives
     * ads:en:. The same format is used for subscriptions and for matching list lines, so both must
     * keep to it.
     */
    public static String buildTopicKey(String lang, String country) {
        return "ads:" + (lang == null ? "" : lang) + ":" + (country == null ? "" : country);
    }

    /**
     * Receives the ordered topic keys built by requestTopics.
     */
    public interface TopicsCallback {
        public void onTopics(List<String> topics);
    }

    /**
     * One line of the promo list; json holds the resource name that readPromoEntries turns into a
     * download URL.
     */
    public static final class PromoEntry {

        public long promoId;
        public String lang;
        public String country;
        public String json;

        @Override
        public String toString() {
            return "" + "lang = " + lang + " country = " + country + " json = " + json;
        }
    }

    /**
     * Logs attach and detach of a shown promo and counts an impression only if it stays attached
     * for tatpi milliseconds. It holds promoView weakly so the listener does not keep it alive.
     */
    public static final class PromoAttachListener implements android.view.View.OnAttachStateChangeListener {
        public final WeakReference<PromoView> promoView;
        public final long promoId;
        public java.util.TimerTask timer;

        @Override
        public void onViewAttachedToWindow(android.view.View view) {
            Analytics.logAdsNoContext("promoAtt:" + promoId);

             // The application context is captured now, since the task runs later on the timer
             // thread, possibly after the view is gone.
             final android.content.Context appContext = view.getContext().getApplicationContext();

            timer = new java.util.TimerTask() {
                @Override
                public void run() {
                    Analytics.logAdsNoContext("promoImp:" + promoId);
                    Analytics.logPromoImpression(appContext);
                }
            };

            // Timer.schedule with a delay in milliseconds runs the task once; cancelling it first
            // means no impression is logged.
            TimerService.timer.schedule(timer, RemoteConfigManager.tatpi.get());

            PromoView promoView2 = this.promoView.get();
            if(promoView2 != null) {
                // When promoView runs this runnable, a hidden event is logged and the pending
                // impression is cancelled, even though the view stays attached.
                promoView2.pendingRunnable = () -> {
                    Analytics.logAdsNoContext("promoHidden:" + promoId);
                    cancelTimer();
                };
            }
        }

        @Override
        public void onViewDetachedFromWindow(android.view.View view) {
            Analytics.logAdsNoContext("promoDet:" + promoId);
            cancelTimer();
        }

        /**
         * Nulling the field makes later calls do nothing.
         */
        public final void cancelTimer() {
            if(timer != null) {
                timer.cancel();
                this.timer = null;
            }
        }

        public PromoAttachListener(long promoId, PromoView promoView) {
            this.promoId = promoId;
            this.promoView = new WeakReference<>(promoView);
        }
    }

    /**
     * Turns a short press into a promo open: logs it, then either starts an in-app screen for an
     * intent or opens the URL, and runs the click callback.
     */
    public static final class PromoTouchListener implements android.view.View.OnTouchListener {
        public final Promo promo;
        public final Runnable onClickAction;

        public float downX, downY;

        public PromoTouchListener(Promo promo, Runnable onAdClickedCallback) {
            this.promo = promo;
            this.onClickAction = onAdClickedCallback;
        }

        @Override
        public boolean onTouch(android.view.View view, android.view.MotionEvent event) {

            if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
            } else if (event.getAction() == android.view.MotionEvent.ACTION_UP) {

                final float dx = Math.abs(event.getX() - downX);
                final float dy = Math.abs(event.getY() - downY);

                // A tap is a release within 50 pixels of the press on each axis: down at (100,
                // 100) and up at (130, 140) gives dx 30 and dy 40, so it opens; up at (160, 100)
                // gives dx 60 and does not.
                if (dx < 50 && dy < 50) {

                    Analytics.logAdsNoContext("onPromoOpened:" + promo.id);
                    Analytics.logPromoOpened(view.getContext());

                    if (this.promo.intent != null && !this.promo.intent.isEmpty()) {

                        Context context = view.getContext().getApplicationContext();

                        String intentUrl = promo.intent;

                        if(intentUrl.startsWith("video://")) {
                            try {

                                String[] a = intentUrl.split("//");

                                if(a.length == 2) {
                                    YouTubeActivity.start(context, a[1]);
                                }

                            } catch (Exception e) {
                                CrashLogger.logException(e, "xr", "launchIntent video", null);
                            }

                        } else if(intentUrl.startsWith("record://")) {
                            FastTrackActivity.start(context);
                        } else if(intentUrl.startsWith("adsremover://")) {
                            AdsRemovalActivity.start(context);
                        }

                        // Runs for any non-empty intent, including schemes that matched no branch
                        // and started nothing.
                        AppUtils.runIfNotNull(onClickAction);

                    } else if(promo.url != null && !promo.url.isEmpty()) {
                        // The URL is used only when intent is null or empty, so intent takes
                        // precedence.
                        AppUtils.openUrl(view.getContext(), this.promo.url);

                        if(onClickAction != null) {
                            onClickAction.run();
                        }
                    }
                }
            }

            // Returning true consumes every event, so the view's own touch handling, including the
            // WebView's, never receives it.
            return true;
        }
    }
}
