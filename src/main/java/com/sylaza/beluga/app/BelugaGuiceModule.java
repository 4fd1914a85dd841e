/*
 * Wires the app's dependency graph for Guice. configure() binds one BelugaConfig subclass chosen
 * by the compile-time CONFIG_TYPE, exposes the application as the @FromApplication Context, and
 * scopes the caches, managers, periodic runners and other services as singletons, so activities
 * and services share one instance of each. The @Provides methods build what Guice cannot construct
 * directly: Android system services from the application context, resource ids under @Named keys,
 * the shared HTTP client, and the ordered hook lists for the background service. Several providers
 * read the stored application, so the module must be given the running BelugaApplication before
 * the injector is built. Production or debug keys are chosen by comparing the installed package's
 * signing certificates with a stored debug signature.
 */
package com.sylaza.beluga.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.sqlite.SQLiteDatabase;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;

import com.sylaza.beluga.R;
import com.sylaza.beluga.annotations.FromApplication;
import com.sylaza.beluga.annotations.FromRootActivity;
import com.sylaza.beluga.annotations.NotificationSounds;
import com.sylaza.beluga.annotations.UseProdKeys;
import com.sylaza.beluga.auth.AuthenticationManager;
import com.sylaza.beluga.auth.CookieUtil;
import com.sylaza.beluga.auth.ReloginPeriodicRunner;
import com.sylaza.beluga.base.Clock;
import com.sylaza.beluga.base.SystemClock;
import com.sylaza.beluga.cache.ContactsCache;
import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.cache.NewsCache;
import com.sylaza.beluga.cache.PendingSendUpdate;
import com.sylaza.beluga.cache.PodsCache;
import com.sylaza.beluga.cache.SendUpdateManager;
import com.sylaza.beluga.cache.UsersCache;
import com.sylaza.beluga.common.BelugaCookieStore;
import com.sylaza.beluga.common.BelugaHttpClient;
import com.sylaza.beluga.common.BelugaHttpClients;
import com.sylaza.beluga.common.BelugaHttpRequestProcessor;
import com.sylaza.beluga.common.BelugaWakeLockManager;
import com.sylaza.beluga.common.KeyedAsyncTaskExecutor;
import com.sylaza.beluga.database.DbCache;
import com.sylaza.beluga.database.GetSetContactsPeriodicRunner;
import com.sylaza.beluga.database.PodsDatabaseSupplier;
import com.sylaza.beluga.database.PodsDbOpenHelper;
import com.sylaza.beluga.debug.BelugaLog;
import com.sylaza.beluga.debug.BelugaLogPeriodicReporter;
import com.sylaza.beluga.debug.BelugaSessionLog;
import com.sylaza.beluga.emoji.EmojiRange;
import com.sylaza.beluga.emoji.Emojis;
import com.sylaza.beluga.emoji.EmoticonRange;
import com.sylaza.beluga.emoji.Emoticons;
import com.sylaza.beluga.flurry.BelugaFlurry;
import com.sylaza.beluga.images.ImageCache;
import com.sylaza.beluga.location.BelugaLocationManager;
import com.sylaza.beluga.news.GetNewsPeriodicRunner;
import com.sylaza.beluga.notify.BelugaNotificationManager;
import com.sylaza.beluga.notify.NotificationSound;
import com.sylaza.beluga.ops.BelugaServiceOperation;
import com.sylaza.beluga.prefs.BelugaSharedPreferences;
import com.sylaza.beluga.prefs.UserSettingPrefsSynchronizer;
import com.sylaza.beluga.push.PushManager;
import com.sylaza.beluga.push.c2dm.C2DMRegistrar;
import com.sylaza.beluga.push.mqtt.MqttRegistrar;
import com.sylaza.beluga.server.BackgroundRefreshRunner;
import com.sylaza.beluga.server.BelugaServiceHandlerHook;
import com.sylaza.beluga.server.BelugaServiceHook;
import com.sylaza.beluga.server.BelugaServiceQueueHook;
import com.sylaza.beluga.server.IBelugaService;
import com.facebook.android.Facebook;
import com.google.common.collect.ImmutableList;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.FactoryProvider;
import com.google.inject.name.Named;

import java.io.File;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;

/**
 * Let Guice know about the Android context and create bindings
 * that you can share between your activities and services.
 */
public class BelugaGuiceModule extends AbstractModule
{
    /**
     * Selects which BelugaConfig subclass bindBelugaConfig binds; only the value held in
     * CONFIG_TYPE has any effect.
     */
    private enum ConfigType
    {
        PRODUCTION_REAL,
        PRODUCTION_WHITE_LIST,
        AUTOMATION,
        DEVEL_SERVER,
        LOCAL_SERVER,
    }

    /**
     * Compared as a string against Signature.toCharsString() in provideUseDebugSigning, so it must
     * be in exactly that character form or a debug-signed build would be treated as production.
     */
    private static final String DEBUG_APPLICATION_SIGNATURES =
        "308201e53082014ea00302010202044cbce3af300d06092a864886f70d01010505003037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f6964204465627567301e170d3130313031393030313735315a170d3131313031393030313735315a3037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f696420446562756730819f300d06092a864886f70d010101050003818d00308189028181009c18e321cd181f9e896d2cb385a1ef56aa44ae3863e5cbd663a5b72f5d51aba6f8e39ce84da4572e88aee60cf9180717c71886044cc8413d926a4dcb9b4bf5c7403e339a7554e0724ba8ec64816713e46d880d1dfb5773b67952ac56d3b2b565351ee16ec2befa092b5bab8e56d3f14e15deafd4122ca4849f7d00397610dd990203010001300d06092a864886f70d0101050500038181008e153c4460391999a3758200ac200499f50979b69c64cf75fe7c47a2fcf951711abc12ac59decb506963cf9d106b10f3195159fc99be806ce46b5536728d086cc6a74299b0854fc3655b341c8c03a4ad5b84915592535a13ff84251a2e28863072ccfbf447079b1cc96d811662673502a147886f6b8b9e691f39265f42ef49d8";

    /**
     * Fixed at compile time; changing it swaps the server URIs, cookie domain, push support and
     * whitelist rules for the whole app through the single BelugaConfig binding.
     */
    private static final ConfigType CONFIG_TYPE = ConfigType.PRODUCTION_REAL;

    /**
     * Kept so providers that need the application itself (preferences, package manager, gestures,
     * service hooks, service stub) can reach it without an injected Context.
     */
    private final BelugaApplication app;

    BelugaGuiceModule(BelugaApplication application) {
        this.app = application;
    }

    @Override
    protected void configure()
    {
        bindBelugaConfig();

        // Binding the application instance under @FromApplication gives the system-service
        // providers below a context that outlives any activity.
        bind(Context.class).annotatedWith(FromApplication.class).toInstance(app);

        // Every class bound in this block is Singleton-scoped, so one instance is shared across
        // activities and services for the injector's lifetime; dropping a scope would give each
        // injection point its own cache or manager and split their state.
        bind(CookieUtil.class).in(Singleton.class);
        bind(PodsCache.class).in(Singleton.class);
        bind(NewsCache.class).in(Singleton.class);
        bind(SendUpdateManager.class).in(Singleton.class);
        bind(BelugaSharedPreferences.class).in(Singleton.class);
        bind(UsersCache.class).in(Singleton.class);
        bind(ContactsCache.class).in(Singleton.class);
        bind(KeyedAsyncTaskExecutor.class).in(Singleton.class);
        bind(BelugaNotificationManager.class).in(Singleton.class);
        bind(ImageCache.class).in(Singleton.class);
        bind(BelugaLocationManager.class).in(Singleton.class);
        bind(BelugaCookieStore.class).in(Singleton.class);
        bind(PodsDbOpenHelper.class).in(Singleton.class);
        bind(DataCache.class).in(Singleton.class);
        bind(DbCache.class).in(Singleton.class);
        // Linking the interfaces to the concrete classes means code asking for CookieStore gets
        // the singleton BelugaCookieStore, and code asking for HttpClient gets the client built by
        // provideHttpClient.
        bind(CookieStore.class).to(BelugaCookieStore.class);
        bind(HttpClient.class).to(BelugaHttpClient.class);
        bind(Clock.class).to(SystemClock.class).in(Singleton.class);
        bind(PodsDatabaseSupplier.class).in(Singleton.class);
        bind(GetSetContactsPeriodicRunner.class).in(Singleton.class);
        bind(ReloginPeriodicRunner.class).in(Singleton.class);
        bind(BackgroundRefreshRunner.class).in(Singleton.class);
        bind(GetNewsPeriodicRunner.class).in(Singleton.class);
        bind(PushManager.class).in(Singleton.class);
        bind(BelugaFlurry.class).in(Singleton.class);
        bind(BelugaHttpRequestProcessor.class).in(Singleton.class);
        bind(C2DMRegistrar.class).in(Singleton.class);
        bind(MqttRegistrar.class).in(Singleton.class);
        bind(VersionUpgradeManager.class).in(Singleton.class);
        bind(Emojis.class).in(Singleton.class);
        bind(Emoticons.class).in(Singleton.class);
        // Assisted-inject factory: calls on PendingSendUpdate.Factory create PendingSendUpdate
        // objects that mix caller-supplied arguments with injected ones.
        bind(PendingSendUpdate.Factory.class).toProvider(FactoryProvider.newFactory(PendingSendUpdate.Factory.class,
                PendingSendUpdate.class));
        bind(BelugaWakeLockManager.class).in(Singleton.class);
        bind(AuthenticationManager.class).in(Singleton.class);
        bind(BelugaLog.class).in(Singleton.class);
        bind(BelugaLogPeriodicReporter.class).in(Singleton.class);
        bind(BelugaCacheCleaner.class).in(Singleton.class);
        bind(BelugaSessionLog.class).in(Singleton.class);
        bind(BelugaActivityBroadcaster.class).in(Singleton.class);
        bind(UserSettingPrefsSynchronizer.class).in(Singleton.class);
    }

    private void bindBelugaConfig() {
        Class<? extends BelugaConfig> configClass;
        switch (CONFIG_TYPE) {
            case PRODUCTION_REAL:
                configClass = BelugaProductonConfigReal.class;
                break;
            case PRODUCTION_WHITE_LIST:
                configClass = BelugaProductionConfigWithWhitelist.class;
                break;
            case AUTOMATION:
                configClass = BelugaAutomationConfig.class;
                break;
            case DEVEL_SERVER:
                configClass = BelugaDevelServerConfig.class;
                break;
            case LOCAL_SERVER:
                configClass = BelugaLocalServerConfig.class;
                break;
            default:
                // Reached only if a ConfigType constant has no case above; throwing stops the
                // injector from being built without any config.
                throw new RuntimeException("Unknown config type " + CONFIG_TYPE);
        }
        // One config instance per injector, shared by every consumer such as provideHttpClient.
        bind(BelugaConfig.class).to(configClass).in(Singleton.class);
    }

    /**
     * Built once with the config's user agent and the shared cookie store, so cookies stored by
     * one request are sent on later requests from any caller.
     */
    @Provides
    @Singleton
    public BelugaHttpClient provideHttpClient(
            BelugaApplication app,
            BelugaCookieStore cookieStore,
            BelugaConfig belugaConfig) {
        return BelugaHttpClients.newBelugaHttpClient(belugaConfig.getUserAgent(), app, cookieStore);
    }

    /**
     * Not scoped: each injection asks the singleton PodsDatabaseSupplier, so any reuse of the
     * database object is up to the supplier.
     */
    @Provides
    public SQLiteDatabase provideDatabase(PodsDatabaseSupplier dbSupplier)
    {
        return dbSupplier.get();
    }

    /**
     * Taken from the application context, not an activity, so the manager stays valid after the
     * injecting activity is gone; the connectivity and power providers below follow the same
     * pattern.
     */
    @FromApplication
    @Provides
    public NotificationManager provideNotificationManager(@FromApplication Context context)
    {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @FromApplication
    @Provides
    public ConnectivityManager provideConnectivityManager(@FromApplication Context context)
    {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @FromApplication
    @Provides
    public PowerManager providePowerManager(@FromApplication Context context)
    {
        return (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    @FromApplication
    @Provides
    public SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Provides
	@Named("R.raw.notification_sound")
    public int provideNotificationSound()
    {
        return R.raw.beluga_default_v3;
    }

    @Provides
    @Named("R.drawable.notification_icon")
    public int provideNotificationIconResource()
    {
        return R.drawable.notification_icon;
    }

    @Provides
    @Named("R.raw.swoosh")
    public int provideSendSoundResource()
    {
        return R.raw.swoosh;
    }

    /**
     * Built once, in a fixed order: the six bundled raw sounds first, then a "custom" entry backed
     * by a file on external storage; each entry is identified by its name string.
     */
    @NotificationSounds
    @Provides
    @Singleton
    public List<NotificationSound> provideNotificationSounds()
    {
        ImmutableList.Builder<NotificationSound> sounds = ImmutableList.builder();
        sounds.add(new NotificationSound("beluga_default_v3", R.raw.beluga_default_v3));
        sounds.add(new NotificationSound("beluga_default_v4", R.raw.beluga_default_v4));
        sounds.add(new NotificationSound("beluga_default_v5", R.raw.beluga_default_v5));
        sounds.add(new NotificationSound("beluga_default_v6", R.raw.beluga_default_v6));
        sounds.add(new NotificationSound("beluga_default_v7", R.raw.beluga_default_v7));
        sounds.add(new NotificationSound("facebook_ringtone_pop", R.raw.facebook_ringtone_pop));

        // special support for custom sounds set manually.
        sounds.add(new NotificationSound("custom", new File("/sdcard/beluga_notification.ogg")));

        return sounds.build();
    }

    /**
     * Not scoped, so a new list is built on each injection, though the runners it reads are
     * singletons. Hooks stay in this order: the app's own, contacts, background refresh, relogin,
     * then news.
     */
    @Provides
    public List<BelugaServiceHandlerHook> provideBelugaServiceHooks(BelugaApplication app,
            GetSetContactsPeriodicRunner setContactsPeriodicRunner,
            ReloginPeriodicRunner reloginPeriodicRunner,
            GetNewsPeriodicRunner getNewsPeriodicRunner,
            BackgroundRefreshRunner backgroundRefreshRunner) {
        return ImmutableList.of(app.getServiceHandlerHookForApp(),
                setContactsPeriodicRunner.getHook(),
                backgroundRefreshRunner.getHandlerHook(),
                reloginPeriodicRunner.getHook(),
                getNewsPeriodicRunner.getHook());
    }

    /**
     * Only the background refresh runner contributes a queue hook.
     */
    @Provides
    public List<BelugaServiceQueueHook> provideBelugaServiceQueueHooks(
            BackgroundRefreshRunner backgroundRefreshRunner) {
        return ImmutableList.of(backgroundRefreshRunner.getQueueHook());
    }

    /**
     * Shares its name with the handler-hook provider but returns a different type, so Guice treats
     * them as separate keys; this list holds only the application's service hook and is built
     * once.
     */
    @Provides
    @Singleton
    public List<BelugaServiceHook> provideBelugaServiceHooks()
    {
        return ImmutableList.of(app.getServiceHook());
    }

    /**
     * Built once from the raw gestures resource; nothing here loads the library's contents.
     */
    @Provides
    @Singleton
    public GestureLibrary provideGestureLibrary() {
        GestureLibrary lib = GestureLibraries.fromRawResource(app, R.raw.gestures);
        return lib;
    }

    /**
     * Flags 0 request no extra data such as signatures; a NameNotFoundException propagates, so the
     * injection that needs PackageInfo fails.
     */
    @Provides
    public PackageInfo providePackageInfo(PackageManager packageManager) throws PackageManager.NameNotFoundException {
    	return packageManager.getPackageInfo("com.sylaza.beluga", 0);
    }

    @Provides
    public PackageManager providePackageManager()
    {
        return app.getPackageManager();
    }

    @Provides
    @Singleton
    public Facebook provideFacebook(@UseProdKeys boolean useProdKeys) {
        return new Facebook(useProdKeys ? "YOUR_FACEBOOK_APP_ID" : "YOUR_FACEBOOK_DEBUG_APP_ID");
    }

    /**
     * Returns true (production keys) unless a signature of the installed package equals
     * DEBUG_APPLICATION_SIGNATURES. Example: a debug-signed build has one matching signature, so
     * the loop returns false. If the package lookup throws NameNotFoundException, the catch is
     * empty and the method falls through to true.
     */
    @Provides
    @UseProdKeys
    public boolean provideUseDebugSigning() {
        try {
            PackageManager pm = app.getPackageManager();
            PackageInfo pi;
            pi = pm.getPackageInfo("com.sylaza.beluga", PackageManager.GET_SIGNATURES);
            Signature[] signatures = pi.signatures;
            for (Signature signature : signatures) {
                String sig = signature.toCharsString();
                // signed with the debug key: use the debug keys
                if (DEBUG_APPLICATION_SIGNATURES.equals(sig)) {
                    return false;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return true;
    }

    /**
     * The unqualified Context is whatever the injector supplies at the injection point. For an
     * Activity nested in parent activities the loop climbs getParent() to the top, so a child
     * activity hosted in one parent yields that parent; any other context is returned as given.
     */
    @Provides
    @FromRootActivity
    Context provideRootActivityContext(Context context) {
        if (context instanceof Activity) {
            Activity currentContext = (Activity)context;
            while (currentContext.getParent() != null) {
                currentContext = currentContext.getParent();
            }

            return currentContext;
        }

        return context;
    }

    /**
     * Not scoped, so every injection gets a new Handler; the no-argument constructor ties it to
     * the looper of the thread doing the injection.
     */
    @Provides
    public Handler provideHandler()
    {
        return new Handler();
    }

    /**
     * Uses the root activity context, so operations started from a nested activity are bound to
     * the top-level one.
     */
    @Provides
    public BelugaServiceOperation provideBelugaServiceOperation(@FromRootActivity Context context, Handler handler)
    {
        return new BelugaServiceOperation(context, handler);
    }

    /**
     * Same construction with the application context, qualified so both kinds can be injected side
     * by side.
     */
    @Provides
    @FromApplication
    public BelugaServiceOperation provideBelugaServiceOperationFromApplication(@FromApplication Context context, Handler handler)
    {
        return new BelugaServiceOperation(context, handler);
    }

    @Provides
    @FromApplication
    public AudioManager provideAudioManager(@FromApplication Context applicationContext)
    {
        return (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);
    }

    @Provides
    @FromApplication
    public android.app.AlarmManager provideAlarmManager(@FromApplication Context applicationContext)
    {
        return (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Uses the unqualified Context rather than the application one, unlike the other
     * system-service providers.
     */
    @Provides
    public ClipboardManager provideClipboardManager(Context context)
    {
        return (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /**
     * Only the minimal emoji range set is offered for injection.
     */
    @Provides
    public List<EmojiRange> provideEmojiRanges()
    {
        return Emojis.RANGE_MINIMAL;
    }

    @Provides
    public List<EmoticonRange> provideEmoticonRanges()
    {
        return Emoticons.RANGES;
    }

    /**
     * The binder stub comes from the application, letting the service's stub be injected where
     * needed.
     */
    @Provides
    public IBelugaService.Stub provideBelugaServiceStub()
    {
        return app.getBelugaServiceStub();
    }
}
