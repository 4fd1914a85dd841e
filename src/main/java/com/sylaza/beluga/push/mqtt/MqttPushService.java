package com.sylaza.beluga.push.mqtt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;

import com.sylaza.beluga.auth.AuthPrefsUtil;
import com.sylaza.beluga.debug.BLog;
import com.sylaza.beluga.pods.User;
import com.sylaza.beluga.prefs.BelugaSharedPreferences;
import com.sylaza.beluga.prefs.PrefKeys;
import com.sylaza.beluga.push.PushManager;
import com.google.common.base.Objects;
import com.google.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import roboguice.service.RoboService;

public class MqttPushService extends RoboService {

    public static final String MQTT_CLIENT_ID = "Beluga";

    public static final String TAG = "MqttPushService";
    public static final String PREF_STARTED = "isStarted";
    public static final String PREF_RETRY = "retryInterval";

    // Constants
    static final String ACTION_START = "Beluga.START";
    static final String ACTION_STOP = "Beluga.STOP";
    static final String ACTION_KEEPALIVE = "Beluga.KEEP_ALIVE";
    static final String ACTION_RECONNECT = "Beluga.RECONNECT";

    // Keep alive interval - ping server every 28 minutes
    private static final long KEEP_ALIVE_INTERVAL = 1000 * 60 * 28;

    // Retry intervals, when the connection is lost.
    private static final long INITIAL_RETRY_INTERVAL = 1000 * 10;
    private static final long MAXIMUM_RETRY_INTERVAL = 1000 * 60 * 30;

    private final MqttLogger logger = new MqttLogger();

    // Preferences instance
    private SharedPreferences mPrefs;
    private static final String PREFERENCE = "com.sylaza.beluga.push.mqtt.MqttPushService";

    // We store in the preferences whether or not the service has been started
    // Whether the service is started.
    private volatile boolean mStarted;

    @Inject
    private BelugaSharedPreferences belugaSharedPreferences;

    @Inject
    private MqttRegistrar mqttRegistrar;

    @Inject
    private PushManager pushManager;

    @Inject
    private MqttConnectionManager mqttConnectionManager;

    @Inject
    private AuthPrefsUtil authPrefsUtil;

    /**
     * Handler run tasks on the main thread.
     */
    private Handler mainThreadHandler;

    @Override
	public void onCreate() {
		super.onCreate();
        logger.log("Creating service");

        mainThreadHandler = new Handler();

        logger.onCreate();

        // Get the preferences instance
        mPrefs = getSharedPreferences(PREFERENCE, MODE_PRIVATE);

        mqttConnectionManager.setService(this);

        /* If our process was reaped by the system for any reason we need
         * to restore our state with merely a call to onCreate.  We record
         * the last "started" value and restore it here if necessary. */
        handleCrashedService();
	}

	// Stops the connection if it is still active and releases the connection manager
	@Override
	public void onDestroy()
	{
        logger.log("Service destroyed (started=" + mStarted + ")");

        /* Stop the services, if it has been started */
		if (mStarted == true)
		{
            stop();
		}

        mqttConnectionManager.destroy();

        logger.onDestroy();

        super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);

        logger.log("Service started with intent=" + intent);
		
		// Do an appropriate action based on the intent.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_STOP.equals(action) == true)
			{
                stop();
                // stop() has already cleared mStarted, so the onDestroy that follows does not stop
                // a second time.
                stopSelf(); // Stop the service since it's no longer running
			}
            else if (ACTION_START.equals(action) == true)
			{
                start();
			}
            else if (ACTION_KEEPALIVE.equals(action) == true)
			{
                mqttConnectionManager.sendKeepAlive();
            }
            else if (ACTION_RECONNECT.equals(action) == true)
            {
                mqttConnectionManager.reconnectIfPossible();
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
    {
		// The service cannot be bound. It is driven only by the action intents handled in onStart.
		return null;
	}

	// reads whether or not the service has been started from the preferences
	private boolean wasStarted()
	{
		return mPrefs.getBoolean(PREF_STARTED, false);
	}

	// sets whether or not the services has been started in the preferences.
	private void setStarted(boolean started)
	{
		// commit() writes synchronously, so the flag is on disk before the process can be killed.
		// That lets handleCrashedService restore it.
		mPrefs.edit().putBoolean(PREF_STARTED, started).commit();	
		mStarted = started;
	}

	private synchronized void start()
	{
        logger.log("Starting service...");

		// Do nothing, if the service is already running.
		if (mStarted == true)
		{
            BLog.w(TAG, "Attempt to start connection that is already active");
			return;
		}

		// Establish an MQTT connection
        setStarted(true);
        mqttConnectionManager.connect();

        // Register a connectivity listener
		registerReceiver(mConnectivityChanged, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	private synchronized void stop()
	{
		// Do nothing, if the service is not running.
		if (mStarted == false)
		{
            BLog.w(TAG, "Attempt to stop connection not active.");
			return;
		}

        // stop receiving connectivity updates
		setStarted(false);
		unregisterReceiver(mConnectivityChanged);

		// cancel any pending reconnect
        cancelReconnect();

		// Disconnect from the MQTT server
        mqttConnectionManager.disconnect();
	}

	void startKeepAlives() {
		Intent i = new Intent();
		i.setClass(this, MqttPushService.class);
		i.setAction(ACTION_KEEPALIVE);
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
		// RTC_WAKEUP wakes the device. The first ping fires one interval from now, then every 28
		// minutes.
		alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,
				                System.currentTimeMillis() + KEEP_ALIVE_INTERVAL,
				                KEEP_ALIVE_INTERVAL, pi);
	}

	void stopKeepAlives() {
		Intent i = new Intent();
		i.setClass(this, MqttPushService.class);
		i.setAction(ACTION_KEEPALIVE);
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
		// Builds the same intent as startKeepAlives, so the same PendingIntent matches and the
		// repeating alarm is cancelled.
		alarmMgr.cancel(pi);
	}

	// Schedules a reconnect attempt, backing off the retry interval each time.
	void scheduleReconnect() {
		// Get the last used retry interval
		long interval = mPrefs.getLong(PREF_RETRY, INITIAL_RETRY_INTERVAL);

		// The stored value is multiplied before use, so the first delay after a reset is 40,000
		// ms, then 160,000 and 640,000, then capped at 1,800,000 (30 minutes). The grown value is
		// saved so the backoff continues across process restarts.
		interval = Math.min(interval * 4, MAXIMUM_RETRY_INTERVAL);

        logger.log("Rescheduling connection in " + interval + "ms.");
	
		// Save the new retry interval
		mPrefs.edit().putLong(PREF_RETRY, interval).commit();

		Intent i = new Intent();
		i.setClass(this, MqttPushService.class);
		i.setAction(ACTION_RECONNECT);
		// The PendingIntent matches the one built in cancelReconnect (same component, action and
		// request code 0), so cancelling finds it. Setting it again replaces any earlier reconnect
		// alarm instead of adding one.
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
		alarmMgr.set(AlarmManager.RTC_WAKEUP,
				     System.currentTimeMillis() + interval,
				     pi);
	}

	public void cancelReconnect() {
		Intent i = new Intent();
		i.setClass(this, MqttPushService.class);
		i.setAction(ACTION_RECONNECT);
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
		alarmMgr.cancel(pi);
	}

	void onConnected() {
		// Reset the reconnect timer, since we know the connection is good.
		long interval = mPrefs.getLong(PREF_RETRY, INITIAL_RETRY_INTERVAL);

		// The write is skipped when the interval is already the initial value, which avoids a disk
		// commit on every connect.
		if (interval != INITIAL_RETRY_INTERVAL) {
			mPrefs.edit().putLong(PREF_RETRY, INITIAL_RETRY_INTERVAL).commit();
		}
	}

    // This receiver listeners for network changes and updates the MQTT connection
	// accordingly
    private BroadcastReceiver mConnectivityChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignore connectivity changes while the service is not started
			if (mStarted == true) {
				// Get network info
				NetworkInfo info = (NetworkInfo)intent.getParcelableExtra (ConnectivityManager.EXTRA_NETWORK_INFO);
				NetworkInfo otherInfo = (NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
				boolean failover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
				boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

				// Is there connectivity?
				ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo ni = cm.getActiveNetworkInfo();

				boolean hasConnectivity;
				if(ni != null && ni.isConnected())
					hasConnectivity = true;
				else
					hasConnectivity = false;

				logger.log("Connectivity changed: connected=" + hasConnectivity);

				// If there is connectivity, try to connect to the server
				if (hasConnectivity)
				{
					mqttConnectionManager.reconnectIfPossible();
				}
				else
				{
					// if there is no connection, disconnect immediately
					mqttConnectionManager.disconnect();
					// This also drops a pending backoff alarm, so no reconnect fires while
					// offline. The next connectivity change brings it back.
					cancelReconnect();
				}
			}
		}
    };

    /**
     * Called when an MQTT message has arrived.
     *
     * @param content The content of the message that just came in.
     */
    public void onMqttUpdate(final String content)
    {
        // The Handler was created in onCreate, so the update runs on the thread that created the
        // service.
        mainThreadHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                onMqttUpdateOnMainThread(content);
            }
        });
    }

    /**
     * Handle the update on the main thread.
     *
     * @param content The content of the notification to handle.
     */
    private void onMqttUpdateOnMainThread(String content)
    {
        try
        {
            JSONTokener jt = new JSONTokener(content);
            JSONObject notificationJson = new JSONObject(jt);

            User meUser = authPrefsUtil.getMeUser();
            if (meUser == null)
            {
                BLog.d(TAG, "No me user set. Ignoring");
            }
            else
            {
                // A missing "uid", "_mqttid", "type", "msg" or "podid" throws JSONException. The
                // whole message is then logged and dropped.
                String userId = notificationJson.getString("uid");
                if (!Objects.equal(meUser.getId(), userId))
                {
                    BLog.d(TAG, "User id doesn't match. Ignoring. Logged-in user is " + meUser.getId() + ". Received update for userid " + userId + ".");
                }
                else
                {
                    String mqttId = notificationJson.getString("_mqttid");

                    // Skip messages that were already handled
                    String prevMqttId = belugaSharedPreferences.getString(PrefKeys.LAST_MQTT_ID, null);
                    if (!Objects.equal(mqttId, prevMqttId))
                    {
                        BelugaSharedPreferences.Editor editor = belugaSharedPreferences.edit();
                        editor.putString(PrefKeys.LAST_MQTT_ID, mqttId);
                        editor.commit();

                        String type = notificationJson.getString("type");
                        if ("update".equals(type))
                        {
                            String msg = notificationJson.getString("msg");
                            String podId = notificationJson.getString("podid");
                            boolean isPartial = notificationJson.optBoolean("partial", false);

                            pushManager.notifyNewUpdate(msg, podId, isPartial, notificationJson.getJSONObject("update"));
                        }
                        else if ("newpod".equals(type) || "addpod".equals(type))
                        {
                            String msg = notificationJson.getString("msg");
                            String podId = notificationJson.getString("podid");

                            pushManager.notifyNewPod(msg, podId);
                        }
                        else if ("newuser".equals(type))
                        {
                            String msg = notificationJson.getString("msg");
                            pushManager.notifyNewUser(msg);
                        }
                    }
                }
            }
        }
        catch (JSONException e)
        {
            BLog.i(TAG, "JSONException", e);
        }
    }

	/**
	 * Check if we were crashed previously, and if so, stop the keep alive
	 * pings and do a clean start.
	 */
	private void handleCrashedService() {
		// A new instance always starts with mStarted false. So when the saved flag says started,
		// start() does not return early and runs a full start.
		if (wasStarted() == true) {
			logger.log("Handling crashed service...");

			// stop the keep alives
			stopKeepAlives();

			// Do a clean start
			start();
		}
	}
}
