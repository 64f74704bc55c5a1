/*
 * Mirrors Firebase Remote Config parameters into public static atomic fields that the rest of the
 * app reads directly or through small getters. triggerFetch records the application context and
 * requests defaults and a fetch-and-activate. On a successful completion, onFetchComplete runs
 * loadConfigValues and then downloadResources. loadConfigValues flattens every parameter to a
 * string in a ContentValues and hands it to DataContentProvider in the main process.
 * applyRemoteValues then converts each key with the typed getters into its field. The shared state
 * is appContext plus the fields; triggerFetch must set appContext before the provider notification
 * and the downloads can run.
 */
package app.overlay;

import android.content.ContentValues;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import com.dalnonia.dalnonia.DataContentProvider;
import com.dalnonia.dalnonia.DalnoniaApplication;
import com.dalnonia.dalnonia.R;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds the Firebase Remote Config values in static fields.
 *
 * Lifecycle:
 * 1. RemoteConfigManager.triggerFetch(context) starts a fetch.
 * 2. When it succeeds, all values are collected and applied to the fields.
 * 3. Other components read the fields or the static getter methods.
 */
public class RemoteConfigManager {

    // ═════════════════════════════════════════════════════════════
    //  Keys of the remote config values
    // ═════════════════════════════════════════════════════════
    private static final String FIELD_IBLK          = "iBlk";
    /**
     * Each constant is looked up verbatim in the ContentValues built by loadConfigValues, whose
     * keys are the Remote Config parameter names; a key with no matching parameter makes its field
     * fall to false, 0 or null on the next apply.
     */
    private static final String FIELD_ADS5          = "ads5";
    private static final String FIELD_IBLK_LAND2    = "iblkInLand2";
    private static final String FIELD_ADS_EN_V2     = "adsn2";
    private static final String FIELD_ADS_B6        = "adsb6";
    private static final String FIELD_FADS_B4       = "fadsb4";
    private static final String FIELD_TAPPX         = "tappx";
    private static final String FIELD_MIN_IBLK      = "minIBlkBefAds";
    private static final String FIELD_SAW_SAC       = "adsWaitSAC";
    private static final String FIELD_AD_BG_COL     = "adsBBkgCol";
    private static final String FIELD_AD_BRD_COL    = "adsBrdCol";
    private static final String FIELD_AD_BRD_PAD    = "adsBrdPad";
    private static final String FIELD_BADS_BRD_COL  = "badsBrdCol";
    private static final String FIELD_BADS_BRD_SIZE = "badsBrdSize";
    private static final String FIELD_BADS_TYPE     = "badsType";
    private static final String FIELD_SURVEY_MIN_SESSIONS = "mstssboft";
    private static final String FIELD_FIRST_ADSCR   = "aftscronadspft4";
    private static final String FIELD_MAX_KAR       = "maxKeepAdAround";
    private static final String FIELD_AD_MIN_NNR    = "adMinNoNeedRefetch";
    private static final String FIELD_AD_TBEC       = "adTBEC";
    private static final String FIELD_AD_TTRALS     = "adTTRALS";
    private static final String FIELD_RATING_CARDS  = "ratingCardCount";
    private static final String FIELD_COUNT_TO_ADS  = "countToAds";
    private static final String FIELD_RATE_GO_TO_PLAY = "rateGoToPlay";
    private static final String FIELD_ADMOB_ID_FT   = "admobidft";
    private static final String FIELD_AD_MOB_ID_FT_BANNER   = "admobidftbanner";
    private static final String FIELD_AD_MOB_ID_FT_BANNER_BIG   = "admobidftbannerbig";

    /**
     * These keys are read by the same typed getters as the ones above; the grouping has no effect
     * on how or when they are applied.
     */
    private static final String FIELD_RATE_FREQ     = "rateFreq";
    private static final String FIELD_RATE_TINT      = "rateTIntSec";
    private static final String FIELD_RD_DONOT_ASK   = "RtDoNotAskAg";
    private static final String FIELD_VIDEO_RECORDING  = "vidRec";
    private static final String FIELD_IMP_AUTO = "impAuto";
    private static final String FIELD_PDF_WM   = "pdfWM";
    private static final String FIELD_FFACEEX  = "fFaceEx";
    private static final String FIELD_FVRECPROMO  = "fVRecPromo";
    private static final String FIELD_TBVRPROMO   = "tBVRPromo";
    private static final String FIELD_HOW_TO_RATE = "howToRate";
    private static final String FIELD_LEADERBOARD_ENABLED = "lboardEn";
    private static final String FIELD_CONSENT_EEA = "cenEEA";
    private static final String FIELD_DSATGDPR = "dsatgdpr";
    private static final String FIELD_AEPIA = "aepia";
    private static final String FIELD_TTWFCART = "ttwfcart";
    private static final String FIELD_SPAOSS = "spaoss";
    private static final String FIELD_APOAOMN = "apoaomn";
    private static final String FIELD_ETFFSS = "etffss";
    private static final String FIELD_PRO_ADS_ENABLED = "proadsen";
    private static final String FIELD_TATPI = "tatpi";
    private static final String FIELD_ETFAPS = "etfaps";
    private static final String FIELD_GLAE = "glae";
    private static final String FIELD_MYIP = "myip";
    private static final String FIELD_NTPS = "ntps";
    private static final String FIELD_NTPST = "ntpst";
    private static final String FIELD_DSSFVP = "dssfvp";
    private static final String FIELD_HBFP = "hbfp";
    private static final String FIELD_DVQMBR = "dvqmbrs";
    private static final String FIELD_CTTMS = "cttms";
    private static final String FIELD_TTWAC = "ttwac";
    private static final String FIELD_BUFAP = "bufap";
    private static final String FIELD_BUFFS = "buffs";
    private static final String FIELD_BUFGR = "bufgr";
    private static final String FIELD_ASRV  = "asrv";
    private static final String FIELD_MTBABR = "mtbabr";
    private static final String FIELD_MTBNAR = "mtbnar";
    private static final String FIELD_IGCTS = "igcts";
    private static final String FIELD_TTSMP = "ttsmp";
    private static final String FIELD_TTSPM = "ttspm";
    private static final String FIELD_IOTSCBO = "iotscbo";
    private static final String FIELD_TTWAFAE = "ttwafae";
    private static final String FIELD_TTCUUAS = "ttcuuas";
    private static final String FIELD_IFFE = "iffe";
    private static final String FIELD_SSDO = "ssdo";
    private static final String FIELD_SSBAOR2 = "ssbaor2";
    private static final String FIELD_SUBBFFT = "subbfft";
    private static final String FIELD_TTWBDBB = "ttwbdbb";
    private static final String FIELD_DSMFO = "dsmfo";
    private static final String FIELD_TPASC = "tpasc";
    private static final String FIELD_CTAPI = "ctapi";
    private static final String FIELD_SPNL = "spnl";
    private static final String FIELD_SPFTL = "spftl";
    private static final String FIELD_SJTPAA = "sjtpaa";
    private static final String FIELD_HOWINSTAS = "howinstas";
    private static final String FIELD_MPBWC = "mpbwc";
    private static final String FIELD_MPBSLAWC = "mpbslawc";
    private static final String FIELD_UOO = "uoo";
    private static final String FIELD_SSAOON = "ssaoon";
    private static final String FIELD_SUI = "sui";
    /**
     * These two keys feed serverAddress and minVersionForCloud, which have no initial value, so
     * before the first apply serverAddress is null and minVersionForCloud is 0.
     */
    private static final String FIELD_SERVER_ADDRESS = "dalnonia_server_address";
    private static final String FIELD_MIN_VERSION_FOR_CLOUD = "dalnonia_min_version_for_cloud";
    private static final String FIELD_WM_TOP_PDF = "wm_top_pdf";
    private static final String FIELD_RCAAOR = "rcaaor";
    private static final String FIELD_UIHRC = "uihrc";
    private static final String FIELD_ADS_ENABLED = "adsEn";
    private static final String FIELD_ADS_REMOVAL_OFFER = "adsRemOffer";
    private static final String FIELD_AGREEMENT_LAUNCH_STATE = "agrLaunchState";
    private static final String FIELD_BIG_BANNER_ADD_DELAY = "bbAddDelay";
    private static final String FIELD_SHARE_SPECIAL = "shareSpecial";
    private static final String FIELD_SIGN_IN_PROMPT_DELAY = "signInPromptDelay";
    private static final String FIELD_SHAPES_REFRESH = "shapesRefresh";
    private static final String FIELD_DISABLE_SERVICE_ON_RECONFIG = "disSrvOnReconf";
    private static final String FIELD_SIMPLIFIED_FIRST_SCREEN = "simpleFirstScreen";
    private static final String FIELD_COUNTER_TICK = "counterTick";
    private static final String FIELD_CLOSE_DELAY = "closeDelay";
    private static final String FIELD_QUICK_ALARM = "quickAlarm";
    private static final String FIELD_FIRST_TIME_CARDS = "firstTimeCards";




    // ═════════════════════════════════════════════════════════
    //  Thread-safe static fields (populated from Firebase)
    // ═════════════════════════════════════════════════════════
    public static final AtomicReference<Context> appContext = new AtomicReference<>(null);
    /**
     * Initial values hold only until applyRemoteValues first runs in this process; after that
     * every field holds what the fetched map gave, including the fallback false, 0 or null of the
     * getters when a key is absent.
     */
    public static final AtomicBoolean   blockInterstitial = new AtomicBoolean(false);  // iBlk
    public static final AtomicBoolean   showAds5 = new AtomicBoolean(false);  // ads5
    public static final AtomicBoolean   adsEnabledV2 = new AtomicBoolean(false);  // adsn2
    public static final AtomicBoolean   adsB6 = new AtomicBoolean(false);  // adsb6
    public static final AtomicBoolean   fadsB4 = new AtomicBoolean(false);  // fadsb4
    public static final AtomicBoolean   tappx = new AtomicBoolean(false);  // tappx
    public static final AtomicBoolean   iblkInLand2 = new AtomicBoolean(false);  // iblkInLand2
    /**
     * Example: if the map lacks minIBlkBefAds, getIntValue returns 0, so this 10 is replaced by 0
     * rather than kept.
     */
    public static final AtomicInteger   minBlockBeforeAds = new AtomicInteger(10);  // minIBlkBefAds
    public static final AtomicLong      adsWaitSac = new AtomicLong(86400L);  // adsWaitSAC
    public static final AtomicInteger   adsBannerBgColor = new AtomicInteger(0);  // adsBBkgCol
    public static final AtomicInteger   adsBannerColor = new AtomicInteger(0);  // adsBrdCol
    public static final AtomicInteger   adsBannerPadding = new AtomicInteger(0);  // adsBrdPad
    public static final AtomicInteger   badsBannerColor = new AtomicInteger(0);  // badsBrdCol
    public static final AtomicInteger   badsBannerSize = new AtomicInteger(0);  // badsBrdSize
    public static final AtomicInteger   badsType = new AtomicInteger(0);  // badsType
    public static final AtomicInteger   surveyMinSessions = new AtomicInteger(5);  // mstssboft
    /**
     * The -1 here and in adTbec, rateFreq and iotscbo is only the value before the first apply;
     * the getters never produce -1 themselves, so after an apply a -1 can come only from the
     * parameter.
     */
    public static final AtomicLong      firstScreenAdDelay = new AtomicLong(-1);  // aftscronadspft4
    /**
     * TimeUnit turns 55 hours into 198000 seconds, and the next line turns 55 minutes into 3300
     * seconds; both are later set through getLongValue, which applies no unit conversion to the
     * remote number.
     */
    public static final AtomicLong      maxKeepAdAround = new AtomicLong(TimeUnit.HOURS.toSeconds(55L));  // maxKeepAdAround  (in seconds)
    public static final AtomicLong      adMinNoNeedRefetch = new AtomicLong(TimeUnit.MINUTES.toSeconds(55L));  // adMinNoNeedRefetch (in seconds)
    public static final AtomicLong      adTbec = new AtomicLong(-1);  // adTBEC
    public static final AtomicLong      adTtrals = new AtomicLong(2000L);  // adTTRALS


    /**
     * These two are AtomicReference<Integer> rather than AtomicInteger; applyRemoteValues
     * autoboxes the int from getIntValue, so after an apply they hold a non-null Integer, 0 for a
     * missing key.
     */
    public static final AtomicReference<Integer> ratingCardCount = new AtomicReference<>(30);  // ratingCardCount
    public static final AtomicReference<Integer> countToAds = new AtomicReference<>(40);  // countToAds
    public static final AtomicBoolean rateGoToPlay = new AtomicBoolean(false);  // rateGoToPlay
    /**
     * With no initial value, these three hold null until applied, and getStringValue also yields
     * null for a missing key, so readers must handle null.
     */
    public static final AtomicReference<String> admobIdFt = new AtomicReference<>();  // admobidft
    public static final AtomicReference<String> admobIdFtBanner = new AtomicReference<>();  // admobidftbanner
    public static final AtomicReference<String> admobIdFtBannerBig = new AtomicReference<>();  // admobidftbannerbig
    public static final AtomicInteger rateFreq = new AtomicInteger(-1);   //rateFreq
    public static final AtomicLong rateTintSec = new AtomicLong(43200L);  //rateTIntSec
    public static final AtomicInteger rtDoNotAskAgain = new AtomicInteger(3);  //RtDoNotAskAg
    public static final AtomicBoolean videoRecording = new AtomicBoolean(true);  // vidRec
    public static final AtomicBoolean impAuto = new AtomicBoolean(false);  // impAuto
    /**
     * The no-argument AtomicBoolean constructor starts at false, as with leaderboardEnabled,
     * rcaaor and uihrc.
     */
    public static final AtomicBoolean pdfWatermark = new AtomicBoolean();  // pdfWM
    public static final AtomicReference<String> fFaceEx = new AtomicReference<>();  // fFaceEx
    public static final AtomicInteger fVideoRecPromo = new AtomicInteger(10);  // fVRecPromo
    public static final AtomicLong tbVrPromo = new AtomicLong(86400L);  // tBVRPromo
    /**
     * Starts as the empty string, which downloadResources treats as nothing to download; an apply
     * replaces it with the parameter text, or with null when the key is absent.
     */
    public static final AtomicReference<String> howToRate = new AtomicReference<>("");  // howToRate
    public static final AtomicBoolean leaderboardEnabled = new AtomicBoolean();  // lboardEn
    public static final AtomicReference<String> consentEeaMessage = new AtomicReference<>("request is not in EEA");  // cenEEA
    public static final AtomicBoolean   dsatGdpr = new AtomicBoolean(true);  //  dsatgdpr
    public static final AtomicBoolean   aepia = new AtomicBoolean(false);  //  aepia
    public static final AtomicLong      ttwfcart = new AtomicLong(86400);  //  ttwfcart
    public static final AtomicBoolean   spaossFlag = new AtomicBoolean(false);  //  spaoss
    public static final AtomicBoolean   apoaomn = new AtomicBoolean(false);  //  apoaomn
    public static final AtomicInteger etffss = new AtomicInteger(86400);   //etffss
    public static final AtomicBoolean proAdsEnabled = new AtomicBoolean(false);  //  proadsen
    public static final AtomicLong tatpi = new AtomicLong(1000L);  //  tatpi
    public static final AtomicLong etfaps = new AtomicLong(86400L);  //  etfaps
    public static final AtomicReference<String> glae = new AtomicReference<>();  // glae
    public static final AtomicReference<String> myip = new AtomicReference<>();  // myip
    public static final AtomicReference<String> ntps = new AtomicReference<>();  // ntps
    public static final AtomicInteger ntpst = new AtomicInteger(5000);  // ntpst
    public static final AtomicInteger dssfvp = new AtomicInteger(1000);  // dssfvp
    public static final AtomicInteger hbfp = new AtomicInteger(50);  // hbfp
    /**
     * The default text is stored and replaced as an opaque string and is never parsed in this
     * class.
     */
    public static final AtomicReference<String> dvqmbrs = new AtomicReference<>("1080:10,0:6");  // dvqmbrs
    public static final AtomicInteger cttms = new AtomicInteger(500);  // cttms
    public static final AtomicInteger ttwac = new AtomicInteger(300);  // ttwac
    /**
     * buildResourceUrl joins names onto bufap and buildFallbackUrl onto buffs; bufgr and
     * serverBaseUrl are only stored in this class.
     */
    public static final AtomicReference<String> bufap = new AtomicReference<>("https://app.example/resources");  // bufap
    public static final AtomicReference<String> buffs = new AtomicReference<>("https://app.example/resources");  // buffs
    public static final AtomicReference<String> bufgr = new AtomicReference<>("https://app.example/resources");  // bufgr
    public static final AtomicReference<String> serverBaseUrl = new AtomicReference<>("https://app.example");  // asrv
    public static final AtomicInteger mtbabr = new AtomicInteger(30*1000);  // mtbabr
    public static final AtomicInteger mtbnar = new AtomicInteger(30*1000);  // mtbnar
    public static final AtomicInteger igcts = new AtomicInteger(86400);   //igcts
    public static final AtomicInteger ttsmp = new AtomicInteger(1400);   //ttsmp
    public static final AtomicInteger ttspm = new AtomicInteger(200);   //ttspm
    public static final AtomicInteger iotscbo = new AtomicInteger(-1);   //iotscbo
    /**
     * 12*3600*1000 is evaluated in int arithmetic as 43200000, well below Integer.MAX_VALUE;
     * remote values for it pass through getIntValue, which narrows longs to int.
     */
    public static final AtomicInteger ttwafae = new AtomicInteger(12*3600*1000);   //ttwafae
    public static final AtomicInteger ttcuuas = new AtomicInteger(600);   //ttcuuas
    public static final AtomicBoolean iffe = new AtomicBoolean(false);  //  iffe
    public static final AtomicBoolean ssdo = new AtomicBoolean(false);  //  ssdo
    public static final AtomicBoolean ssbaor2 = new AtomicBoolean(false);  //  ssbaor2
    public static final AtomicBoolean subbfft = new AtomicBoolean(false);  //  subbfft
    public static final AtomicLong ttwbdbb = new AtomicLong(500);   //ttwbdbb
    public static final AtomicInteger dsmfo = new AtomicInteger(0);   //dsmfo
    public static final AtomicBoolean tpasc = new AtomicBoolean(false);  //  tpasc
    public static final AtomicBoolean ctapi = new AtomicBoolean(false);  //  ctapi
    public static final AtomicBoolean spnl = new AtomicBoolean(false);  //  spnl
    public static final AtomicBoolean spftl = new AtomicBoolean(false);  //  spftl
    public static final AtomicBoolean sjtpaa = new AtomicBoolean(true);  //  sjtpaa
    public static final AtomicReference<String> howInstAs = new AtomicReference<>();  //  howinstas
    public static final AtomicLong mpbwc = new AtomicLong(0);   //mpbwc
    public static final AtomicLong mpbslawc = new AtomicLong(0);   //mpbslawc
    public static final AtomicInteger uoo = new AtomicInteger(2);   //uoo
    public static final AtomicBoolean ssaoon = new AtomicBoolean(false);  //  ssaoon
    public static final AtomicBoolean sui = new AtomicBoolean(false);  //  sui
    /**
     * serverAddress and minVersionForCloud are filled from dalnonia_server_address and
     * dalnonia_min_version_for_cloud.
     */
    public static final AtomicReference<String> serverAddress = new AtomicReference<>();
    public static final AtomicLong minVersionForCloud = new AtomicLong();

    public static final AtomicReference<String> wmTopPdf = new AtomicReference<>();
    public static final AtomicBoolean rcaaor = new AtomicBoolean();  //  rcaaor
    public static final AtomicBoolean uihrc = new AtomicBoolean();  //  uihrc
    public static final AtomicBoolean adsEnabled = new AtomicBoolean(false);  //  adsEn
    public static final AtomicBoolean adsRemovalOfferEnabled = new AtomicBoolean(false);  //  adsRemOffer
    /**
     * 0 starts capture and shows the last on-boarding page, 1 starts capture and opens the list,
     * 2 goes on with on-boarding.
     */
    public static final AtomicInteger agreementLaunchState = new AtomicInteger(2);  //  agrLaunchState
    /**
     * Like every long field, this is copied from the parameter unchanged, so the remote number
     * must already be in the unit the field expects.
     */
    public static final AtomicLong bigBannerAddDelay = new AtomicLong(1000L);  //  bbAddDelay (in milliseconds)
    public static final AtomicBoolean shareSpecialEnabled = new AtomicBoolean(false);  //  shareSpecial
    public static final AtomicInteger signInPromptDelaySeconds = new AtomicInteger(86400);  //  signInPromptDelay
    public static final AtomicLong shapesRefreshSeconds = new AtomicLong(86400L);  //  shapesRefresh
    public static final AtomicBoolean disableServiceOnReconfig = new AtomicBoolean(false);  //  disSrvOnReconf
    public static final AtomicBoolean simplifiedFirstScreen = new AtomicBoolean(false);  //  simpleFirstScreen
    public static final AtomicInteger counterTickMillis = new AtomicInteger(1000);  //  counterTick
    public static final AtomicLong closeDelayMillis = new AtomicLong(500L);  //  closeDelay
    public static final AtomicBoolean quickAlarmEnabled = new AtomicBoolean(false);  //  quickAlarm
    public static final AtomicBoolean showFirstTimeCards = new AtomicBoolean(false);  //  firstTimeCards


    // ═════════════════════════════════════════════════════════
    //  Remote config fetch
    // ═════════════════════════════════════════════════════════

    /**
     * Starts a Firebase Remote Config fetch and applies the values
     * once it completes.
     */
    public static void triggerFetch(Context context) {
        try {
            // Keeping the application context rather than the caller's lets the static field
            // outlive the calling activity or service; a null context throws here and ends in the
            // catch below, leaving every field unchanged.
            appContext.set(context.getApplicationContext());
            FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            // The defaults request is not awaited before the fetch starts.
            firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
            Task<Boolean> fetchTask = firebaseRemoteConfig.fetchAndActivate();
            // The complete listener runs on the main thread for success and failure alike, and
            // onFetchComplete filters on isSuccessful; a Task listener added after the task has
            // finished still fires, so attaching after starting the fetch is sound.
            fetchTask.addOnCompleteListener(TaskExecutors.MAIN_THREAD, task -> onFetchComplete(firebaseRemoteConfig, task));
            // A failed fetch also reaches the complete listener above, which then does nothing.
            fetchTask.addOnFailureListener(TaskExecutors.MAIN_THREAD, RemoteConfigManager::logFetchFailure);
        } catch (Exception e) {
            // Synchronous failures while setting up the fetch are logged and swallowed, so callers
            // never see an exception.
            CrashLogger.logException(e, "au", "triggerFetch", null);
        }
    }

    /**
     * Called when the remote config fetch completes.
     *
     * On success, validates the stored fetch settings, loads the
     * values and downloads updated resources.
     */
    public static void onFetchComplete(FirebaseRemoteConfig remoteConfig, Task<Boolean> fetchTask) {
        if (fetchTask.isSuccessful()) {
            // Reads the fetch metadata, which checks the stored fetch settings: a negative fetch
            // timeout or minimum fetch interval throws. That throw is outside the try below, so
            // it leaves this listener and skips loading values.
            remoteConfig.getInfo().getConfigSettings();
            try {
                // Values are read from the singleton instance, the same one triggerFetch used,
                // rather than from the remoteConfig argument.
                loadConfigValues(FirebaseRemoteConfig.getInstance());
                // Downloads start only after the fields are applied, because downloadResources
                // reads fFaceEx and howToRate; an exception from either step is dropped without
                // logging.
                downloadResources();
            } catch (Exception e) { }
        }
    }

    /**
     * Collects every parameter value, preferring the active value
     * over the default one, passes them to the content provider in
     * the main process and applies them.
     */
    public static void loadConfigValues(FirebaseRemoteConfig remoteConfig) {
        // getAll covers the keys of both the active and the default values; the active value
        // takes precedence over the default one.
        Map<String, FirebaseRemoteConfigValue> configMap = remoteConfig.getAll();
        // Every value goes in as text through asString, so typed parsing is left to the getters in
        // applyRemoteValues.
        ContentValues data = new ContentValues();
        for (Map.Entry<String, FirebaseRemoteConfigValue> entry : configMap.entrySet())
            data.put(entry.getKey(), entry.getValue().asString());
        // Only the main process forwards the map to DataContentProvider; other processes still
        // apply it below to their own copies of the static fields, since statics are per process.
        if (DalnoniaApplication.isMainProcess) {
            Context ctx = appContext.get();
            if (ctx != null)
                DataContentProvider.notifyConfigurationChanged(ctx, data);
        }
        // Runs whether or not the notification happened, so this process always receives the new
        // values.
        applyRemoteValues(data);
    }

    /**
     * Copies each typed value into its field in a fixed order inside one try; an exception stops
     * the sequence there, leaving later fields with their previous values, and is only logged.
     * Missing keys do not throw, because the getters turn them into false, 0 or null.
     */
    static public void applyRemoteValues(ContentValues data) {
        try {
            AppUtils.getCurrentProcessName(appContext.get());
            blockInterstitial.set(getBooleanValue(data, FIELD_IBLK));
            showAds5.set(getBooleanValue(data, FIELD_ADS5));
            iblkInLand2.set(getBooleanValue(data, FIELD_IBLK_LAND2));
            adsEnabledV2.set(getBooleanValue(data, FIELD_ADS_EN_V2));
            adsB6.set(getBooleanValue(data, FIELD_ADS_B6));
            fadsB4.set(getBooleanValue(data, FIELD_FADS_B4));
            tappx.set(getBooleanValue(data, FIELD_TAPPX));
            // Integer keys go through getAsLong and then intValue. Example: "25" sets 25; "1.5" or
            // a missing key gives 0; "5000000000" is narrowed to 705032704.
            minBlockBeforeAds.set(getIntValue(data, FIELD_MIN_IBLK));
            adsWaitSac.set(getLongValue(data, FIELD_SAW_SAC));
            adsBannerBgColor.set(getIntValue(data, FIELD_AD_BG_COL));
            adsBannerColor.set(getIntValue(data, FIELD_AD_BRD_COL));
            adsBannerPadding.set(getIntValue(data, FIELD_AD_BRD_PAD));
            badsBannerColor.set(getIntValue(data, FIELD_BADS_BRD_COL));
            badsBannerSize.set(getIntValue(data, FIELD_BADS_BRD_SIZE));
            badsType.set(getIntValue(data, FIELD_BADS_TYPE));
            surveyMinSessions.set(getIntValue(data, FIELD_SURVEY_MIN_SESSIONS));
            firstScreenAdDelay.set(getLongValue(data, FIELD_FIRST_ADSCR));
            maxKeepAdAround.set(getLongValue(data, FIELD_MAX_KAR));
            adMinNoNeedRefetch.set(getLongValue(data, FIELD_AD_MIN_NNR));
            adTbec.set(getLongValue(data, FIELD_AD_TBEC));
            adTtrals.set(getLongValue(data, FIELD_AD_TTRALS));
            // ratingCardCount and countToAds receive a boxed Integer that is never null, because
            // getIntValue always returns a primitive.
            ratingCardCount.set(getIntValue(data, FIELD_RATING_CARDS));
            countToAds.set(getIntValue(data, FIELD_COUNT_TO_ADS));
            rateGoToPlay.set(getBooleanValue(data, FIELD_RATE_GO_TO_PLAY));
            // String fields take the raw parameter text; a missing key stores null, replacing any
            // initial value such as the ones given to howToRate or dvqmbrs.
            admobIdFt.set(getStringValue(data, FIELD_ADMOB_ID_FT));
            admobIdFtBanner.set(getStringValue(data, FIELD_AD_MOB_ID_FT_BANNER));
            admobIdFtBannerBig.set(getStringValue(data, FIELD_AD_MOB_ID_FT_BANNER_BIG));

            rateFreq.set(getIntValue(data, FIELD_RATE_FREQ));
            rateTintSec.set(getLongValue(data, FIELD_RATE_TINT));
            rtDoNotAskAgain.set(getIntValue(data, FIELD_RD_DONOT_ASK));
            videoRecording.set(getBooleanValue(data, FIELD_VIDEO_RECORDING));
            impAuto.set(getBooleanValue(data, FIELD_IMP_AUTO));
            pdfWatermark.set(getBooleanValue(data, FIELD_PDF_WM));
            fFaceEx.set(getStringValue(data, FIELD_FFACEEX));
            fVideoRecPromo.set(getIntValue(data, FIELD_FVRECPROMO));
            tbVrPromo.set(getLongValue(data, FIELD_TBVRPROMO));
            howToRate.set(getStringValue(data, FIELD_HOW_TO_RATE));
            leaderboardEnabled.set(getBooleanValue(data, FIELD_LEADERBOARD_ENABLED));
            consentEeaMessage.set(getStringValue(data, FIELD_CONSENT_EEA));
            dsatGdpr.set(getBooleanValue(data, FIELD_DSATGDPR));
            aepia.set(getBooleanValue(data, FIELD_AEPIA));
            ttwfcart.set(getLongValue(data, FIELD_TTWFCART));
            spaossFlag.set(getBooleanValue(data, FIELD_SPAOSS));
            apoaomn.set(getBooleanValue(data, FIELD_APOAOMN));
            etffss.set(getIntValue(data, FIELD_ETFFSS));
            proAdsEnabled.set(getBooleanValue(data, FIELD_PRO_ADS_ENABLED));
            tatpi.set(getLongValue(data, FIELD_TATPI));
            etfaps.set(getLongValue(data, FIELD_ETFAPS));
            glae.set(getStringValue(data, FIELD_GLAE));
            myip.set(getStringValue(data, FIELD_MYIP));
            ntps.set(getStringValue(data, FIELD_NTPS));
            ntpst.set(getIntValue(data, FIELD_NTPST));
            dssfvp.set(getIntValue(data, FIELD_DSSFVP));
            hbfp.set(getIntValue(data, FIELD_HBFP));
            dvqmbrs.set(getStringValue(data, FIELD_DVQMBR));
            cttms.set(getIntValue(data, FIELD_CTTMS));
            ttwac.set(getIntValue(data, FIELD_TTWAC));
            bufap.set(getStringValue(data, FIELD_BUFAP));
            buffs.set(getStringValue(data, FIELD_BUFFS));
            bufgr.set(getStringValue(data, FIELD_BUFGR));
            serverBaseUrl.set(getStringValue(data, FIELD_ASRV));
            mtbabr.set(getIntValue(data, FIELD_MTBABR));
            mtbnar.set(getIntValue(data, FIELD_MTBNAR));
            igcts.set(getIntValue(data, FIELD_IGCTS));
            ttsmp.set(getIntValue(data, FIELD_TTSMP));
            ttspm.set(getIntValue(data, FIELD_TTSPM));
            iotscbo.set(getIntValue(data, FIELD_IOTSCBO));
            ttwafae.set(getIntValue(data, FIELD_TTWAFAE));
            ttcuuas.set(getIntValue(data, FIELD_TTCUUAS));
            iffe.set(getBooleanValue(data, FIELD_IFFE));
            ssdo.set(getBooleanValue(data, FIELD_SSDO));
            ssbaor2.set(getBooleanValue(data, FIELD_SSBAOR2));
            subbfft.set(getBooleanValue(data, FIELD_SUBBFFT));
            ttwbdbb.set(getLongValue(data, FIELD_TTWBDBB));
            dsmfo.set(getIntValue(data, FIELD_DSMFO));
            tpasc.set(getBooleanValue(data, FIELD_TPASC));
            ctapi.set(getBooleanValue(data, FIELD_CTAPI));
            spnl.set(getBooleanValue(data, FIELD_SPNL));
            spftl.set(getBooleanValue(data, FIELD_SPFTL));
            sjtpaa.set(getBooleanValue(data, FIELD_SJTPAA));
            howInstAs.set(getStringValue(data, FIELD_HOWINSTAS));
            mpbwc.set(getLongValue(data, FIELD_MPBWC));
            mpbslawc.set(getLongValue(data, FIELD_MPBSLAWC));
            uoo.set(getIntValue(data, FIELD_UOO));
            ssaoon.set(getBooleanValue(data, FIELD_SSAOON));
            sui.set(getBooleanValue(data, FIELD_SUI));
            serverAddress.set(getStringValue(data, FIELD_SERVER_ADDRESS));
            minVersionForCloud.set(getLongValue(data, FIELD_MIN_VERSION_FOR_CLOUD));
            wmTopPdf.set(getStringValue(data, FIELD_WM_TOP_PDF));
            rcaaor.set(getBooleanValue(data, FIELD_RCAAOR));
            uihrc.set(getBooleanValue(data, FIELD_UIHRC));
            adsEnabled.set(getBooleanValue(data, FIELD_ADS_ENABLED));
            adsRemovalOfferEnabled.set(getBooleanValue(data, FIELD_ADS_REMOVAL_OFFER));
            // The value is stored without a range check; a missing key gives 0, which is one of
            // the states documented on the field.
            agreementLaunchState.set(getIntValue(data, FIELD_AGREEMENT_LAUNCH_STATE));
            bigBannerAddDelay.set(getLongValue(data, FIELD_BIG_BANNER_ADD_DELAY));
            shareSpecialEnabled.set(getBooleanValue(data, FIELD_SHARE_SPECIAL));
            signInPromptDelaySeconds.set(getIntValue(data, FIELD_SIGN_IN_PROMPT_DELAY));
            shapesRefreshSeconds.set(getLongValue(data, FIELD_SHAPES_REFRESH));
            disableServiceOnReconfig.set(getBooleanValue(data, FIELD_DISABLE_SERVICE_ON_RECONFIG));
            simplifiedFirstScreen.set(getBooleanValue(data, FIELD_SIMPLIFIED_FIRST_SCREEN));
            counterTickMillis.set(getIntValue(data, FIELD_COUNTER_TICK));
            closeDelayMillis.set(getLongValue(data, FIELD_CLOSE_DELAY));
            quickAlarmEnabled.set(getBooleanValue(data, FIELD_QUICK_ALARM));
            showFirstTimeCards.set(getBooleanValue(data, FIELD_FIRST_TIME_CARDS));
        } catch (Exception e) {
            // Logs under the same first tag as triggerFetch; nothing is rethrown, so a partial
            // apply is not reported to the caller.
            CrashLogger.logException(e, "au", "RemoteConfig", null);
        }
    }

    /**
     * Downloads the resources named by the remote configuration,
     * once the terms and privacy policy were accepted.
     */
    public static void downloadResources() {
        // Returns early when triggerFetch has not yet stored a context.
        Context ctx = appContext.get();
        if (ctx == null)
            return;
        // Nothing is downloaded until the stored preference shows that terms and privacy were
        // accepted; a later successful fetch reaches this check again.
        if (!Preferences.isAgreedTermsAndPrivacy(ctx))
            return;
        FileDownloader.getCachedFile(ctx, fFaceEx.get());
        String howToRate = getHowToRate();
        // An empty howToRate means nothing to download, and because the initial value is empty,
        // nothing is fetched for it until a parameter supplies a name.
        if (!howToRate.isEmpty())
            FileDownloader.getCachedFile(ctx, howToRate);
        // Shape downloads are requested last, after both single files.
        FrameShape.downloadShapesAsync(ctx);
    }

    /**
     * Before the first apply this returns true, the field's initial value; after an apply with the
     * key missing it returns false.
     */
    public static boolean isDsatGdpr() {
        return dsatGdpr.get();
    }

    /**
     * Returns the boolean stored under the key, or {@code false}
     * when it is missing.
     *
     * @param prefs the remote config values
     * @param fieldName the key
     */
    public static boolean getBooleanValue(ContentValues prefs, String fieldName) {
        // A missing key makes getAsBoolean return null, and returning that as a boolean
        // auto-unboxes it, which throws the NullPointerException caught here; a null prefs also
        // lands here.
        try {
            return prefs.getAsBoolean(fieldName);
        } catch (NullPointerException e) {
            return false;
        }
    }
    /**
     * Returns the integer stored under the key, or {@code 0}
     * when it is missing.<p>
     * @param prefs the remote config values
     * @param fieldName the key
     * */
    public static int getIntValue(ContentValues prefs, String fieldName) {
        try {
            // getAsLong returns null for a missing key or for text that is not a whole number, and
            // both cases fall through to 0.
            Long ret = prefs.getAsLong(fieldName);
            // intValue keeps only the low 32 bits, so values outside the int range wrap rather
            // than clamp.
            if (ret != null)
                return ret.intValue();
        } catch (NullPointerException e) { }
        return 0;
    }

    /**
     * Same lookup as getIntValue without the narrowing, so it returns 0 for a missing or
     * non-numeric value.
     */
    public static long getLongValue(ContentValues prefs, String fieldName) {
        try {
            Long ret = prefs.getAsLong(fieldName);
            if (ret != null)
                return ret;
        } catch (NullPointerException e) { }
        return 0;
    }
    /**
     * Returns the stored text unchanged, or null for a missing key; the catch only matters for a
     * null prefs.
     */
    public static String getStringValue(ContentValues prefs, String fieldName) {
        try {
            return prefs.getAsString(fieldName);
        } catch (NullPointerException e) {
            return null;
        }
    }

    public static int getBadsBannerSize() {
        return badsBannerSize.get();
    }

    public static String getConsentEeaMessage() {
        return consentEeaMessage.get();
    }

    public static String getHowToRate() {
        return howToRate.get();
    }

    /**
     * Widens the int field to long for callers.
     */
    public static long getTtwac() {
        return ttwac.get();
    }

    /**
     * Returns -1 until the first apply, and afterwards the parameter value or 0.
     */
    public static long getAdTbec() {
        return adTbec.get();
    }

    /**
     * Builds the full URL for a remote resource by appending the
     * file name to the resource base URL.
     *
     * @param resourceName the file name (and optionally a path)
     *                     of the resource
     * @return the fully qualified URL
     */
    public static String buildResourceUrl(String resourceName) {
        // Adds exactly one slash between the parts: base B with name shapes/a.png gives
        // B/shapes/a.png, and a base ending in a slash or a name starting with one yields two
        // slashes.
        return new StringBuilder().append(bufap.get()).append("/").append(resourceName).toString();
    }

    /**
     * Builds the full URL for a resource on the fallback base URL.
     *
     * @param resourceName the file name
     * @return the fully qualified URL
     */
    public static String buildFallbackUrl(String resourceName) {
        // Same join as buildResourceUrl; the two differ only in the base read, buffs here instead
        // of bufap.
        return new StringBuilder().append(buffs.get()).append("/").append(resourceName).toString();
    }

    public static boolean isVideoRecording() {
        return videoRecording.get();
    }

    public static void logFetchFailure(Exception exception) {
    }

    public static boolean isSjtpaa() {
        return sjtpaa.get();
    }

    public static boolean isSubbfft() {
        return subbfft.get();
    }

    /**
     * Reads adsEnabled (adsEn), which is a separate parameter from adsEnabledV2 (adsn2) and the
     * other ad flags.
     */
    public static boolean areAdsEnabled() {
        return adsEnabled.get();
    }

    public static boolean useSimplifiedFirstScreen() {
        return simplifiedFirstScreen.get();
    }

    public static long getCloseDelayMillis() {
        return closeDelayMillis.get();
    }


}
