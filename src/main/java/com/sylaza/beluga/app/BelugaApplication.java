package com.sylaza.beluga.app;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.sylaza.beluga.cache.PodsCache;
import com.sylaza.beluga.cache.UsersCache;
import com.sylaza.beluga.debug.BLog;
import com.sylaza.beluga.debug.BelugaLog;
import com.sylaza.beluga.debug.BelugaLogPeriodicReporter;
import com.sylaza.beluga.images.ImageCache;
import com.sylaza.beluga.push.PushManager;
import com.sylaza.beluga.server.AbstractBelugaServiceHandlerHook;
import com.sylaza.beluga.server.BelugaService;
import com.sylaza.beluga.server.BelugaServiceHandlerHook;
import com.sylaza.beluga.server.BelugaServiceHook;
import com.sylaza.beluga.server.IBelugaService;
import com.google.inject.Injector;
import com.google.inject.Module;

import java.util.List;

import org.apache.http.client.CookieStore;

import roboguice.application.RoboApplication;
import roboguice.inject.ContextScope;

/**
 * The application object: creates the injector from BelugaGuiceModule, starts and binds
 * BelugaService for the life of the process, and sets up the caches, push, logging and the saved
 * login cookie; it also drops cached images left unused for 3 hours.
 */
public class BelugaApplication extends RoboApplication {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set while BelugaService runs; operations started in-process use it directly.
     */
    private volatile IBelugaService.Stub belugaServiceStub;

    private PushManager pushManager;
    private BelugaCacheCleaner belugaCacheCleaner;

    private final BelugaServiceHook serviceHook = new BelugaServiceHook() {
        @SuppressWarnings("synthetic-access")
        @Override
        public void serviceStarted(IBelugaService.Stub service) {
            belugaServiceStub = service;
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public void serviceStopped(IBelugaService.Stub service) {
            if (belugaServiceStub == service) {
                belugaServiceStub = null;
            }
        }
    };

    /**
     * Called on a service queue thread. Push registration moves to the main thread; the user's data
     * is cleared before the logout result reaches the screen.
     */
    private final BelugaServiceHandlerHook serviceHandlerHook = new AbstractBelugaServiceHandlerHook() {
        @SuppressWarnings("synthetic-access")
        @Override
        public void afterLogin() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    pushManager.onLogin();
                }
            });
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public void afterLogout() {
            belugaCacheCleaner.clearAllUserData();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    pushManager.onLogout();
                }
            });
        }
    };

    /**
     * Only keeps the service bound; the stub comes through serviceHook.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        Injector injector = getInjector();
        ContextScope scope = injector.getInstance(ContextScope.class);
        // Singletons made here take the application as their context.
        scope.enter(this);
        try {
            BelugaConfig belugaConfig = injector.getInstance(BelugaConfig.class);
            // The debug log file is for builds that talk to test servers; the session logs are
            // uploaded in every run type.
            boolean debugLogging = belugaConfig.getRunType() != BelugaConfig.RunType.PROD;
            BelugaLog belugaLog = injector.getInstance(BelugaLog.class);
            BLog.setBelugaLog(belugaLog);
            belugaLog.setLogFileEnabled(debugLogging);
            injector.getInstance(BelugaLogPeriodicReporter.class).setEnabled(true);

            // The cookie store puts the saved login cookie back itself.
            injector.getInstance(CookieStore.class);

            UsersCache usersCache = injector.getInstance(UsersCache.class);
            usersCache.init();
            injector.getInstance(PodsCache.class).init(this, usersCache,
                    injector.getInstance(BelugaActivityBroadcaster.class));

            belugaCacheCleaner = injector.getInstance(BelugaCacheCleaner.class);
            pushManager = injector.getInstance(PushManager.class);
            pushManager.init();

            // Cached images idle for more than 3 hours are dropped, off the main thread.
            final ImageCache imageCache = injector.getInstance(ImageCache.class);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    imageCache.cleanOldImages();
                }
            }, "ImageCacheCleaner").start();
        } finally {
            scope.exit(this);
        }

        Intent serviceIntent = new Intent(this, BelugaService.class);
        startService(serviceIntent);
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void addApplicationModules(List<Module> modules) {
        modules.add(new BelugaGuiceModule(this));
    }

    /**
     * First in the handler-hook list.
     */
    public BelugaServiceHandlerHook getServiceHandlerHookForApp() {
        return serviceHandlerHook;
    }

    public BelugaServiceHook getServiceHook() {
        return serviceHook;
    }

    /**
     * Null until BelugaService has started.
     */
    public IBelugaService.Stub getBelugaServiceStub() {
        return belugaServiceStub;
    }
}
