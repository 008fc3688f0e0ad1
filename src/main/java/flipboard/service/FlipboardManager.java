package flipboard.service;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import flipboard.core.R;
import flipboard.model.SectionPageTemplate;

/**
 * The app's one manager: the signed-in user, the client of the app's server, the page templates it sent, and the
 * device facts the pages lay themselves out by. Created by the application at start.
 */
public class FlipboardManager {
    /** The running app's manager, set when the application starts. */
    public static FlipboardManager instance;

    private final Context appContext;
    private final FlapClient flapClient;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private User user = new User();
    private List<SectionPageTemplate> sectionTemplates = new ArrayList<>();

    public FlipboardManager(Context appContext) {
        this.appContext = appContext;
        String baseUrl = System.getProperty("flap.baseUrl", appContext.getString(R.string.flap_base_url));
        this.flapClient = new FlapClient(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/");
    }

    public static FlipboardManager instance() { return instance; }
    public static FlipboardManager getInstance() { return instance; }

    public Context getAppContext() { return appContext; }
    public Resources getResources() { return appContext.getResources(); }
    public FlapClient getFlapClient() { return flapClient; }
    public User getUser() { return user; }
    public SectionRepository getSectionRepository() { return user; }

    /** Signs in the user the server describes (the stand-in's user is always signed in). */
    public void setUser(User user) { this.user = user; }

    public boolean isTablet() { return getResources().getBoolean(R.bool.is_tablet); }
    public boolean isPhone() { return !isTablet(); }
    public boolean isImagesEdgeToEdge() { return false; }
    public boolean isSearchEnabled() { return true; }
    public boolean isProminenceOverrideHidden() { return true; }
    public boolean isDiscoModGridEnabled() { return false; }

    public void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
        else mainHandler.post(runnable);
    }

    public synchronized List<SectionPageTemplate> getSectionTemplates() { return sectionTemplates; }
    public synchronized void setSectionTemplates(List<SectionPageTemplate> templates) { this.sectionTemplates = templates; }

    public synchronized SectionPageTemplate findSectionTemplate(String name) {
        for (SectionPageTemplate template : sectionTemplates) {
            if (template.getName().equals(name)) return template;
        }
        return null;
    }
}
