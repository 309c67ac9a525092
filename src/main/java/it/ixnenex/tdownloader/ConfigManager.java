/*
 * Singleton that downloads the app's JSON configuration, keeps lookups derived from it and answers
 * per-URL questions for the browser. fetchConfig fetches the config over one shared OkHttp client
 * with a disk cache and parses it with Gson. applyConfig then copies interval values into
 * PreferenceStore, rebuilds the pattern-keyed maps and user agents, and requests every script URL,
 * calling onScriptsLoaded for each one. getBlockedDialog, fetchSiteScript and getUserAgentForUrl
 * match a URL against the URL-encoded regex keys of those maps. checkDeviceRegistration sets
 * serviceEnabled, which isUrlAllowed consults for URLs that match its built-in pattern or an extra
 * pattern.
 */
package it.ixnenex.tdownloader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import it.ixnenex.AppLogger;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import it.ixnenex.AnalyticsTracker;
import it.ixnenex.CrashReporter;
import it.ixnenex.tdownloader.model.BlockedSiteDialogInfo;
import it.ixnenex.tdownloader.model.ConfigAppData;
import it.ixnenex.tdownloader.model.JavascriptCustomInject;
import it.ixnenex.tdownloader.download2.PreferenceStore;
import it.ixnenex.tdownloader.download2.SchedulerProvider;
import it.ixnenex.tdownloader.download2.TransferUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONObject;

public class ConfigManager {
    private Context context;
    /**
     * Used for every request in this class, so all of them share the disk cache and the dispatcher
     * limits set in the constructor.
     */
    private OkHttpClient httpClient;
    /**
     * Null until the first successful fetchConfig response, and replaced as a whole by each later
     * successful response.
     */
    public ConfigAppData config;
    /**
     * True while a config request is in flight, so overlapping fetchConfig calls return at once;
     * it is cleared in both callbacks.
     */
    private boolean fetching;
    /**
     * Epoch milliseconds of the last successful config apply. 0 means never, and in that case the
     * six-hour throttle is skipped.
     */
    private long lastConfigTime;
    private ConfigListener listener;
    /**
     * Keys are URL-encoded regexes from the config, decoded as UTF-8 before each match. Values are
     * script URLs and may be null.
     */
    private HashMap<String, String> scriptUrlByPattern = new HashMap<>();
    private HashMap<String, JavascriptCustomInject> injectByPattern = new HashMap<>();
    /**
     * Set to true only when a key equals the MD5 hex of the guid plus the fixed suffix. Nothing in
     * this class sets it back to false.
     */
    private boolean serviceEnabled = false;
    /**
     * Defaults to true. A non-empty config value leaves it true only when that value equals
     * "true", ignoring case.
     */
    private boolean mediaSourceScriptEnabled = true;
    /**
     * Null until a config supplies a non-empty value, so getDesktopUserAgent can return null.
     */
    private String desktopUserAgent;
    private String mobileUserAgent;
    private static ConfigManager instance;

    /**
     * The cache lives in the private app directory ConfigAppDir and holds up to 10 MiB. The
     * logging interceptor runs at level NONE, so it records nothing.
     */
    private ConfigManager(Context context) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.followRedirects(true);
        this.context = context;
        File file = context.getDir("ConfigAppDir", context.MODE_PRIVATE);
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        int cacheSize = 10 * 1024 * 1024; // 10 MiB
        Cache cache = new Cache(file, cacheSize);
        builder.cache(cache);
        builder.addInterceptor(interceptor);
        httpClient = builder.build();
        final int RUNNING_REQUESTS = 5;
        // The dispatcher limit applies to calls started with enqueue. The blocking execute() calls
        // in loadScript are not held back by it.
        httpClient.dispatcher().setMaxRequests(RUNNING_REQUESTS);
    }

    /**
     * Created lazily with the application context, without locking.
     */
    public static ConfigManager getInstance() {
        if (instance == null)
            instance = new ConfigManager(TDownloadedApplication.getAppContext());
        return instance;
    }

    /**
     * onConfigReady goes to the listener passed to the fetchConfig call that started the request,
     * posted on the main-thread scheduler. onScriptsLoaded goes to the stored field once for each
     * script request, on the computation thread that finished it.
     */
    public interface ConfigListener {
        void onConfigReady();

        void onScriptsLoaded();
    }

    public interface ResponseCallback {
        void onSuccess(String content);

        void onError();
    }

    /**
     * Takes one of three paths. A stored guid with a stored server key is checked offline and the
     * method returns without any request. A stored guid without a key is sent to the registration
     * endpoint. With no guid, a new UUID is generated, saved and then sent.
     */
    public void checkDeviceRegistration() {
        String guid = PreferenceStore.getInstance(context, "tdownloader_preference").get("tdownloader_guid_created_local", String.class, "");
        if (!guid.equalsIgnoreCase("")) {
            String key = PreferenceStore.getInstance(context, "tdownloader_preference").get("tdownloader_guid_created_server_check", String.class, "");
            if (!key.equalsIgnoreCase("")) {
                AppLogger.log("SERVICE not need call server");
                // The expected key is the MD5 hex of the guid followed by a fixed suffix, compared
                // ignoring case.
                String keyValue = TransferUtils.toMd5Hex(guid + "ENBD");
                if (keyValue != null && keyValue.equalsIgnoreCase(key)) {
                    AppLogger.log("SERVICE enable service");
                    serviceEnabled = true;
                }
                // Returns even when the stored key does not match, so a stored key that does not
                // match is never sent to the server again.
                return;
            }
        } else {
            guid = UUID.randomUUID().toString();
            // The new guid is saved before the request, so if the request fails the next call
            // reuses it instead of creating another.
            PreferenceStore.getInstance(context, "tdownloader_preference").put("tdownloader_guid_created_local", guid);
        }
        AppLogger.log("SERVICE need to call service check");
        // The registration server, one setting read here only: system property "shell.register",
        // else the real address.
        String url = System.getProperty("shell.register", "https://analytics.vendor.example") + "/AnalyticsService.svc/regDevice?guid=" + guid + "&bundleId=android.example.vendor.amerigo&v=" + String.valueOf(138) + "&lang=" + TransferUtils.getCountryCode(TDownloadedApplication.getInstance().getApplicationContext()).toLowerCase();
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        Request request = builder.build();
        // guid is reassigned in the else branch, so it is not effectively final and the callback
        // cannot capture it directly.
        String deviceGuid = guid;
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // A non-200 status ends silently. A missing "result" or "key" field makes
                    // getString throw, and the exception is reported in the catch.
                    if (response.code() == 200) {
                        String content = "";
                        if (response.body() != null)
                            content = response.body().string();
                        JSONObject resp = new JSONObject(content);
                        AppLogger.log("SERVICE response server" + content);
                        String result = resp.getString("result");
                        if (result.equalsIgnoreCase("ok")) {
                            String key = resp.getString("key");
                            // The server key is stored whether or not it matches. Every later call
                            // therefore takes the offline path and checks this same key.
                            PreferenceStore.getInstance(context, "tdownloader_preference").put("tdownloader_guid_created_server_check", key);
                            String keyValue = TransferUtils.toMd5Hex(deviceGuid + "ENBD");
                            if (keyValue != null && keyValue.equalsIgnoreCase(key)) {
                                AnalyticsTracker.getInstance(context).logServiceCheckOn();
                                AppLogger.log("SERVICE enable service");
                                serviceEnabled = true;
                            } else {
                                AnalyticsTracker.getInstance(context).logServiceCheckOff();
                            }
                        }
                    }
                } catch (Exception ex) {
                    CrashReporter.logException(ex);
                }
            }
        });
    }

    /**
     * Runs a blocking call on whichever thread subscribes. It emits true for a 2xx response, false
     * for any other status, and an error for I/O or URL failures. The body is never read.
     */
    Single<Boolean> loadScript(String url) {
        return Single.create(emitter -> {
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            Call call = httpClient.newCall(request);
            try {
                Response response = call.execute();
                try {
                    if (response.isSuccessful()) {
                        // Logs whether the response came from the network, from the cache, or from
                        // both when a conditional request was revalidated.
                        if (response.networkResponse() != null && response.networkResponse().isSuccessful())
                            Log.d("configApp", "response config network: " + response.networkResponse().toString());
                        if (response.cacheResponse() != null && response.cacheResponse().isSuccessful())
                            Log.d("configApp", "response config cache: " + response.cacheResponse().toString());
                        emitter.onSuccess(true);
                    } else
                        emitter.onSuccess(false);
                } finally {
                    // The response is closed in finally because the body is never consumed.
                    // Without this the connection is not released.
                    response.close();
                }
            } catch (Exception ex) {
                emitter.onError(ex);
            }
        });
    }

    /**
     * Called only from fetchConfig's response callback, after config is set. If
     * getJavascriptCustomInject returns null, the loop throws and the exception ends in
     * fetchConfig's catch.
     */
    @SuppressLint("CheckResult")
    private void applyConfig() {
        // Stores the minimum minutes between interstitials and between referral reminders for
        // other code to read.
        PreferenceStore.getInstance(TDownloadedApplication.getInstance().getApplicationContext(), "tdownloader_preference").put("tdownloader_time_in_min_beetwen_interstitial", config.getMinTimeInMinutesBetweenInterstitial());
        PreferenceStore.getInstance(TDownloadedApplication.getInstance().getApplicationContext(), "tdownloader_preference").put("tdownloader_time_min_beetwen_referral_dialog", config.getMinTimeInMinutesBetweenReferralReminder());
        // A missing or empty user agent leaves the previous value in place, so an agent from an
        // older config survives.
        if (config.getUserAgentMobile() != null && !config.getUserAgentMobile().isEmpty())
            mobileUserAgent = config.getUserAgentMobile();
        if (config.getUserAgentDesktop() != null && !config.getUserAgentDesktop().isEmpty())
            desktopUserAgent = config.getUserAgentDesktop();
        if (config.getWelcomeSite() != null)
            config.getWelcomeSite();
        // Both maps are cleared and rebuilt from the same list, so after this method they share
        // the same keys. A repeated pattern keeps its last entry in both maps.
        injectByPattern.clear();
        for (JavascriptCustomInject inj : config.getJavascriptCustomInject())
            injectByPattern.put(inj.getPattern(), inj);
        scriptUrlByPattern.clear();
        for (JavascriptCustomInject inj : config.getJavascriptCustomInject())
            scriptUrlByPattern.put(inj.getPattern(), inj.getUrl());
        if (config.getEnableMediaSourceScript() != null && !config.getEnableMediaSourceScript().isEmpty())
            mediaSourceScriptEnabled = config.getEnableMediaSourceScript().equalsIgnoreCase("true");
        // The list holds the frames script, then the media script, then each inject URL. Nulls are
        // skipped and duplicates are kept.
        List<String> script = new ArrayList<>();
        if (config.getUrlJavascriptHandleFrames() != null)
            script.add(config.getUrlJavascriptHandleFrames());
        if (config.getUrlJavascriptHandleMedia() != null)
            script.add(config.getUrlJavascriptHandleMedia());
        for (JavascriptCustomInject inj : config.getJavascriptCustomInject())
            if (inj.getUrl() != null)
                script.add(inj.getUrl());
        // flatMap subscribes each request on the computation scheduler, so the requests run in
        // parallel and results arrive in completion order. A failed request becomes false, so one
        // bad URL does not end the stream.
        Observable.just(script).flatMapIterable(urls -> {
            return urls;
        }).flatMap(s -> {
            return loadScript(s.toString()).toObservable().onErrorReturnItem(false).subscribeOn(SchedulerProvider.getInstance().computationScheduler());
        }).subscribe(r -> {
            if (r != null)
                AppLogger.log("end load script: " + String.valueOf(r));
            if (listener != null)
                listener.onScriptsLoaded();
        });
    }

    /**
     * Returns null when there is no config yet or the config has no extra pattern.
     */
    public String getAdditionalBlockPattern() {
        if (config != null && config.getAdditionalPatternBlockSite() != null)
            return config.getAdditionalPatternBlockSite();
        return null;
    }

    public ConfigAppData getConfig() {
        return config;
    }

    public String getDesktopUserAgent() {
        return desktopUserAgent;
    }

    /**
     * Uses the first pattern whose decoded regex matches the whole URL, in HashMap iteration
     * order, which is unspecified. Any exception, such as a bad regex, gives null. When there is
     * no match, or the match passes every check below, the result is also null.
     */
    public BlockedSiteDialogInfo getBlockedDialog(String url, String country, boolean allUserAllowed) {
        try {
            boolean isMatched = false;
            JavascriptCustomInject inject = null;
            for (String pattern : injectByPattern.keySet()) {
                if (!isMatched && Pattern.compile(URLDecoder.decode(pattern, "UTF-8")).matcher(url).matches()) {
                    isMatched = true;
                    inject = injectByPattern.get(pattern);
                }
            }
            if (isMatched) {
                // A matched inject returns its dialog when it is marked blocked or when
                // allUserAllowed is true, in either case before the country check.
                if (inject != null && inject.isBlocked())
                    return inject.getBlockedDialog();
                if (inject != null && allUserAllowed)
                    return inject.getBlockedDialog();
                // Countries are compared after the country is upper-cased. With allowed [IT, ES]
                // and country "fr", "FR" is not in the set, so the dialog is returned. A null
                // country or an empty list returns null.
                if (inject != null && inject.getAllowedCountries() != null && !inject.getAllowedCountries().isEmpty()) {
                    Set<String> allowedCountry = new HashSet<>(inject.getAllowedCountries());
                    if (country != null && !allowedCountry.contains(country.toUpperCase()))
                        return inject.getBlockedDialog();
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Exactly one of onSuccess or onError is called, on an OkHttp thread when a request is made;
     * with no patterns loaded, onError at once.
     */
    public void fetchSiteScript(String url, ResponseCallback callback) {
        boolean isMatched = false;
        String script = "";
        try {
            for (String pattern : scriptUrlByPattern.keySet()) {
                // Once a pattern has matched, later keys are still iterated but not tested. The
                // whole URL must match the regex, not just part of it.
                if (!isMatched && Pattern.compile(URLDecoder.decode(pattern, "UTF-8")).matcher(url).matches()) {
                    isMatched = true;
                    script = scriptUrlByPattern.get(pattern);
                }
            }
            if (isMatched) {
                Request.Builder builder = new Request.Builder();
                // A null or malformed script URL makes builder.url throw, and the outer catch
                // turns that into onError.
                builder.url(script);
                Request request = builder.build();
                httpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        callback.onError();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            // Any status other than 504 is passed to onSuccess with its body,
                            // error pages included. OkHttp answers with 504 when a request
                            // restricted to the cache cannot be served.
                            if (response.code() != 504) {
                                String body = response.body().string();
                                response.body().close();
                                callback.onSuccess(body);
                            } else
                                callback.onError();
                        } finally {
                            response.close();
                        }
                    }
                });
            } else
                callback.onError();
        } catch (Exception ex) {
            callback.onError();
        }
    }

    /**
     * With no config or no frames script URL, this starts a config fetch for the stored listener,
     * if there is one, and then fails at once. The caller must ask again after the config arrives.
     */
    public void fetchBaseScript(ResponseCallback callback) {
        if (config == null || config.getUrlJavascriptHandleFrames() == null) {
            if (listener != null)
                fetchConfig(listener);
            callback.onError();
            return;
        }
        Request.Builder builder = new Request.Builder();
        builder.url(config.getUrlJavascriptHandleFrames());
        // FORCE_NETWORK skips the disk cache for this request, so the script is always downloaded
        // fresh.
        builder.cacheControl(CacheControl.FORCE_NETWORK);
        Request request = builder.build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.code() != 504) {
                        String body = response.body().string();
                        response.body().close();
                        if (body != null)
                            callback.onSuccess(body);
                        else
                            callback.onError();
                    } else
                        callback.onError();
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * Works like fetchBaseScript for the media script, but a missing config does not start a
     * fetch.
     */
    public void fetchUserScript(ResponseCallback callback) {
        if (config == null || config.getUrlJavascriptHandleMedia() == null) {
            callback.onError();
            return;
        }
        Request.Builder builder = new Request.Builder();
        builder.url(config.getUrlJavascriptHandleMedia());
        builder.cacheControl(CacheControl.FORCE_NETWORK);
        Request request = builder.build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.code() != 504) {
                        String body = response.body().string();
                        response.body().close();
                        callback.onSuccess(body);
                    } else
                        callback.onError();
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * Falls back to a fixed mobile browser user agent when the config supplied none.
     */
    public String getDefaultUserAgent() {
        if (mobileUserAgent == null || mobileUserAgent.isEmpty())
            return "Mozilla/5.0 (iPhone; CPU iPhone OS 13_3_1 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/13.0.5 Mobile/15E148 Safari/604.1x";
        else
            return mobileUserAgent;
    }

    /**
     * Returns "" before any config has loaded. After that it returns whatever the config holds,
     * which may be null.
     */
    public String getReferralLink() {
        if (config != null)
            return config.getReferralLinkWithPlaceholders();
        else
            return "";
    }

    /**
     * Returns the userAgent of the first matching inject, which may be null. When nothing matches,
     * or anything throws, it returns the default agent instead. It iterates the keys of
     * scriptUrlByPattern but reads injectByPattern, and relies on both maps having the same keys.
     */
    public String getUserAgentForUrl(String url) {
        try {
            for (String pattern : scriptUrlByPattern.keySet()) {
                if (Pattern.compile(URLDecoder.decode(pattern, "UTF-8")).matcher(url).matches()) {
                    String userAgent = injectByPattern.get(pattern).getUserAgent();
                    AppLogger.log("user agent for site: " + url + " -> " + userAgent);
                    return userAgent;
                }
            }
        } catch (Exception ex) {
        }
        String userAgent = getDefaultUserAgent();
        AppLogger.log("user agent for site: " + url + " -> " + userAgent);
        return userAgent;
    }

    /**
     * A URL that fully matches the built-in pattern or additionalPattern is allowed only when
     * serviceEnabled is true. Every other URL is allowed.
     */
    public boolean isUrlAllowed(String url, String additionalPattern) {
        try {
            // The built-in pattern is stored URL-encoded and is decoded and compiled again on
            // every call.
            Pattern mPattern = Pattern.compile(URLDecoder.decode("(https%3F%3A%5C%2F%5C%2F)%3F(www%5C.)%3Fm.youtube%5C.com%5C%2F%3F%5BA-Za-z0-9_%2F.-%5D%7B1%2C1000%7D(%5C%3F(%5B%5Cw-%5D%2B%3D%5B%5Cw-%5D%2B%26%3F)*)%3F", "UTF-8"));
            Matcher mMatch = mPattern.matcher(url);
            Matcher addMatch = null;
            if (additionalPattern != null) {
                // An invalid additionalPattern throws PatternSyntaxException, which the catch
                // below does not handle, so it reaches the caller.
                Pattern addPattern = Pattern.compile(additionalPattern);
                addMatch = addPattern.matcher(url);
            }
            boolean isYoutubeLink = mMatch.matches() || (addMatch != null && addMatch.matches());
            if (isYoutubeLink) {
                return serviceEnabled;
            } else
                return true;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            CrashReporter.logException(e);
            return false;
        }
    }

    public boolean isMediaSourceScriptEnabled() {
        return mediaSourceScriptEnabled;
    }

    public void fetchConfig(ConfigListener listener) {
        // The listener is stored even when the method then returns early. That stored listener is
        // the one later used for onScriptsLoaded and by fetchBaseScript.
        this.listener = listener;
        if (fetching)
            return;
        if (lastConfigTime > 0) {
            Date date = new Date();
            // The throttle is 6 × 3600 × 1000 = 21,600,000 ms. For example, with lastConfigTime
            // 1,000,000 and now 21,000,000, the gap is 20,000,000 ≤ 21,600,000, so no request is
            // made.
            long timeForNewConfig = 6 * 3600 * 1000;
            if (date.getTime() - lastConfigTime <= timeForNewConfig)
                return;
        }
        fetching = true;
        Request.Builder builder = new Request.Builder();
        // The config server, one setting read here only: system property "browser.config", else
        // the real address.
        builder.url(System.getProperty("browser.config", "https://config.appconfig.example/android/amerigo/config.json"));
        Request request = builder.build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failure only clears the flag. lastConfigTime stays as it was, so the next call
                // retries immediately.
                fetching = false;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Cleared before parsing, so a parse error also allows an immediate retry.
                fetching = false;
                try {
                    if (response.isSuccessful()) {
                        if (response.networkResponse() != null && response.networkResponse().isSuccessful())
                            Log.d("configApp", "response config network: " + response.networkResponse().toString());
                        if (response.cacheResponse() != null && response.cacheResponse().isSuccessful())
                            Log.d("configApp", "response config cache: " + response.cacheResponse().toString());
                        String body = response.body().string();
                        // config is assigned before applyConfig runs. If applyConfig throws,
                        // config holds the new data while the maps may be only partly rebuilt.
                        config = new Gson().fromJson(body, ConfigAppData.class);
                        applyConfig();
                        Completable.fromRunnable(() -> {
                            // This listener is the parameter of the fetchConfig call that started
                            // the request, not the field, so a caller that replaced the field
                            // later does not get this notification.
                            if (listener != null)
                                listener.onConfigReady();
                        }).subscribeOn(SchedulerProvider.getInstance().mainThreadScheduler()).observeOn(SchedulerProvider.getInstance().mainThreadScheduler()).subscribe();
                        // Set only after the config has been parsed and applied without an
                        // exception, which is what starts the six-hour throttle.
                        lastConfigTime = new Date().getTime();
                    }
                } catch (
                        Exception ex) {
                    CrashReporter.logException(ex);
                } finally {
                    response.close();
                }
            }
        });
    }
}
