/*
 * Holds the app-wide state of the process. That is the server client built from a configured base
 * address, the current User, the server-sent page templates and service configurations, and
 * helpers created on demand that share the client. Methods that touch the mutable maps, lists and
 * lazily built helpers hold the instance lock. Work for the UI goes through runOnUiThread, which
 * runs at once on the main thread or posts to a main-looper Handler. Server loads such as
 * refreshUser and fetchCommentary run on Rx IO threads and report failures only to the log.
 */
package flipboard.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import flipboard.core.R;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.SectionPageTemplate;
import flipboard.util.FLLog;
import links.LinkStyle;

/**
 * The app's one manager: the signed-in user, the client of the app's server, the page templates it sent, and the
 * device facts the pages lay themselves out by. Created by the application at start.
 */
public class FlipboardManager {
    /** The running app's manager, set when the application starts. */
    public static FlipboardManager instance;

    /**
     * The application context, used for resources, strings, colours and preferences.
     */
    private final Context appContext;
    private final FlapClient flapClient;
    /**
     * Bound to the main looper, so runnables posted through it always run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts as an empty User until setUser or refreshUser replaces it, so getUser gives null only
     * if setUser was handed null.
     */
    private User user = new User();
    private List<SectionPageTemplate> sectionTemplates = new ArrayList<>();
    /**
     * Keyed by service id; configServiceById also inserts defaults here, so a lookup by id can
     * grow the map.
     */
    private final Map<String, ConfigService> configServices = new HashMap<>();
    private ContentDrawerApi contentDrawerApi;
    private FeedContentManager feedContentManager;

    public FlipboardManager(Context appContext) {
        this.appContext = appContext;
        // A JVM system property, when set, takes precedence over the string resource.
        String baseUrl = System.getProperty("flap.baseUrl", appContext.getString(R.string.flap_base_url));
        // Ensures a trailing slash, because FlapClient appends relative paths directly: base "x"
        // becomes "x/", so "v1/user" joins as "x/v1/user".
        this.flapClient = new FlapClient(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/");
    }

    public static FlipboardManager instance() { return instance; }
    public static FlipboardManager getInstance() { return instance; }

    public Context getAppContext() { return appContext; }
    public Resources getResources() { return appContext.getResources(); }
    public FlapClient getFlapClient() { return flapClient; }
    public User getUser() { return user; }
    /**
     * The User serves as the SectionRepository, so both getters return the same object.
     */
    public SectionRepository getSectionRepository() { return user; }

    /** Signs in the user the server describes (the stand-in's user is always signed in). */
    public void setUser(User user) { this.user = user; }

    /** The app's resources. */
    public Resources getAppResources() { return getResources(); }
    /** How links in text are set off from the words around them. */
    public LinkStyle getLinkStyle() { return LinkStyle.BOLD; }
    /** Whether this is the briefing edition, which opens links in its own reader. */
    public boolean isBriefingPlus() { return false; }
    /** Whether the section header floats over the top of full-bleed content (so that content keeps clear of it). */
    public boolean usesOverlayActionBar() { return true; }

    /** The configured service whose items come from {@code domain} (or a subdomain of it), or null. */
    public synchronized ConfigService configServiceForDomain(String domain) {
        // A null domain matches no service.
        if (domain == null) return null;
        for (ConfigService service : configServices.values()) {
            if (service.domains == null) continue;
            for (String serviceDomain : service.domains) {
                // Matches the exact domain or any subdomain: "m.x.y" matches "x.y", while the dot
                // check keeps "wx.y" from matching. If several services claim the domain, the
                // first one met in HashMap order is returned.
                if (domain.equals(serviceDomain) || domain.endsWith("." + serviceDomain)) return service;
            }
        }
        return null;
    }

    /**
     * Read from a boolean resource, so the answer follows the resource qualifiers of the current
     * configuration.
     */
    public boolean isTablet() { return getResources().getBoolean(R.bool.is_tablet); }
    public boolean isPhone() { return !isTablet(); }
    public boolean isImagesEdgeToEdge() { return false; }
    public boolean isSearchEnabled() { return true; }
    public boolean isProminenceOverrideHidden() { return true; }
    public boolean isDiscoModGridEnabled() { return false; }

    public void runOnUiThread(Runnable runnable) {
        // Runs inline when already on the main thread, so it keeps its order with the caller's
        // code; from any other thread it is queued behind pending main-thread work.
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
        else mainHandler.post(runnable);
    }

    /** The client of the server (the calls for acting on items and sections are its {@code api()}). */
    public FlapClient networkClient() { return flapClient; }

    public synchronized ContentDrawerApi getContentDrawerApi() {
        // Created once on first use and then reused; the lock keeps two threads from building two
        // instances.
        if (contentDrawerApi == null) contentDrawerApi = new ContentDrawerApi(flapClient);
        return contentDrawerApi;
    }

    public synchronized FeedContentManager getFeedContentManager() {
        if (feedContentManager == null) feedContentManager = new FeedContentManager(this);
        return feedContentManager;
    }

    public User currentUser() { return user; }
    public boolean isLargeScreen() { return isTablet(); }

    /** Runs on the main thread: now when called there, else as soon as the main thread is free. */
    public void runOnMainThread(Runnable runnable) { runOnUiThread(runnable); }
    /**
     * Despite its name, it runs inline when called on the main thread, just like runOnMainThread.
     */
    public void postOnMainThread(Runnable runnable) { runOnUiThread(runnable); }

    /** The app's default preferences. */
    public SharedPreferences getSharedPreferences() {
        // packageName + "_preferences" is the file name of the default shared preferences, so this
        // opens the same store.
        return appContext.getSharedPreferences(appContext.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /** The services the configuration describes. */
    public synchronized void setConfigServices(List<ConfigService> services) {
        // Replaces the whole set, including defaults that configServiceById added earlier; a
        // duplicate id keeps the last service in the list.
        configServices.clear();
        for (ConfigService service : services) configServices.put(service.id, service);
    }

    /** The configuration of a service; one the configuration lacks gets the app's defaults. */
    public synchronized ConfigService configServiceById(String id) {
        ConfigService service = configServices.get(id);
        if (service == null) {
            // A missing id gets a new service named with the shared alert title string. It is
            // stored, so later calls return the same object until setConfigServices replaces the
            // map.
            service = new ConfigService(id, appContext.getString(R.string.shared_alert_title));
            configServices.put(id, service);
        }
        return service;
    }

    public ConfigService getConfigService(String id) { return configServiceById(id); }

    /** Whether opening sections of this service needs a sign-in to it first. */
    public synchronized boolean isServiceLoginRequired(String service) {
        ConfigService config = configServices.get(service);
        // An unknown service needs no login, and unlike configServiceById this adds nothing to the
        // map.
        return config != null && config.loginRequired;
    }

    /** The user was not loaded from the server yet. */
    public boolean needsUserRefresh() { return user.getUid() == null; }

    /** Loads the user from the server again, off the main thread. */
    public void refreshUser() {
        // Runs on an IO thread, and setUser runs on that thread too because nothing moves the
        // result to the main thread; on failure the current user stays and the error is only
        // logged.
        Single.fromCallable(flapClient::fetchUser)
            .subscribeOn(Schedulers.io())
            .subscribe(this::setUser, error -> Log.w(FLLog.tag, "user refresh failed", error));
    }

    /** The app's accent colour, which names and links in attributions are drawn in. */
    public int themeColor() { return ContextCompat.getColor(appContext, R.color.brand_red); }

    /** The address of the badge image of a service, or null when the configuration has none. */
    public synchronized String getServiceBadgeUrl(String service) {
        // A null service short-circuits before the map lookup.
        ConfigService config = service != null ? configServices.get(service) : null;
        return config != null ? config.badgeURL : null;
    }

    private NetworkService networkService;
    private AccountManager accountManager;

    /** The server's calls as streams. */
    public synchronized NetworkService getNetworkService() {
        // Built once over the shared client and reused for the manager's lifetime.
        if (networkService == null) networkService = new NetworkService(flapClient);
        return networkService;
    }

    public NetworkService getFlapService() { return getNetworkService(); }

    public User getCurrentUser() { return user; }

    public synchronized AccountManager getAccountManager() {
        // Built with this manager on first request, under the manager's lock.
        if (accountManager == null) accountManager = new AccountManager(this);
        return accountManager;
    }

    public String getBadgeUrl(String service) { return getServiceBadgeUrl(service); }

    /**
     * Asks the server for the activity around the items of these social ids (the counts of the profile or magazine
     * behind them) and hands it to {@code onResult} on the main thread; a failed call is logged.
     */
    public void fetchCommentary(List<String> socialActivityIds, Consumer<CommentaryResult> onResult) {
        // Joins the ids with commas, so [a, b] gives "a,b". The whole string is then encoded, so
        // the commas travel as %2C; an empty list sends an empty oid.
        StringBuilder ids = new StringBuilder();
        for (String id : socialActivityIds) {
            if (ids.length() > 0) ids.append(',');
            ids.append(id);
        }
        // The explicit type argument fixes get's T. The request runs on an IO thread and onResult
        // is called on the main thread.
        Observable.fromCallable(() -> flapClient.<CommentaryResult>get(
                        "v1/social/metrics?oid=" + URLEncoder.encode(ids.toString(), "UTF-8"), CommentaryResult.class))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onResult, error -> Log.w(FLLog.tag, "commentary fetch failed", error));
    }

    /**
     * Returns the stored list itself rather than a copy; the lock covers only the read of the
     * field.
     */
    public synchronized List<SectionPageTemplate> getSectionTemplates() { return sectionTemplates; }
    /**
     * Keeps the given list object itself as the templates.
     */
    public synchronized void setSectionTemplates(List<SectionPageTemplate> templates) { this.sectionTemplates = templates; }

    public synchronized SectionPageTemplate findSectionTemplate(String name) {
        for (SectionPageTemplate template : sectionTemplates) {
            // A linear search in list order: the first template with an equal name wins, and null
            // comes back when none matches.
            if (template.getName().equals(name)) return template;
        }
        return null;
    }

    /** The settings the comments screen reads. */
    public static class Settings {
        /** Comments from the open social web (type "activity") can be replied to and liked. */
        public boolean fediverseEnabled = true;
        /** The user muted the open social web: its comments can't be liked. */
        public boolean isMuted;
    }

    /**
     * One Settings per manager, whose public fields any holder can change in place.
     */
    private final Settings settings = new Settings();

    public Settings getSettings() { return settings; }

    /** A label for a kind of comment ("activity": from the open social web), or null for the app's own. */
    public String getTypeLabel(String type) {
        // The literal is compared first, so a null type yields null rather than throwing.
        return "activity".equals(type) ? appContext.getString(R.string.type_label_activity) : null;
    }
}
