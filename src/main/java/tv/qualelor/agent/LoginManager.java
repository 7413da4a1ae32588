/*
 * Drives the agent's login to the profile service as a small table-driven state machine and
 * applies the configuration the service returns. Each stimulus passes through handleStimulus,
 * which picks an action and a next state from two tables indexed by current state and stimulus.
 * Actions start ProfileNetworkService, report the version, or schedule a retry through a Timer
 * that posts back onto the handler. A login request is a two-stage exchange whose Messenger
 * replies feed LOGIN_SUCCESS, LOGIN_FAILURE or a logout-and-relogin pair back into the same
 * machine. The parameters stored by login() are shared by all these paths, and setContext must
 * come first because scheduling and sending both use the stored context.
 */
package tv.qualelor.agent;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class LoginManager {
    private static final String TAG = LoginManager.class.getSimpleName();

    /**
     * Each value doubles as a row index into the tables below, which have rows for only the first
     * three states. No entry in STATE_TRANSITIONS yields ATTEMPTING_LOGOUT, so the state never
     * reaches it.
     */
    private enum LoginState {
        LOGGED_OUT(0),
        ATTEMPTING_LOGON(1),
        LOGGED_IN(2),
        ATTEMPTING_LOGOUT(3);

        private final int value;

        LoginState(int value) {
            this.value = value;
        }

        public final int getValue() {
            return value;
        }

    }

    /**
     * Values are column indices into both tables, in declaration order.
     */
    private enum LoginStimulus {
        LOGIN_REQ(0),
        LOGOUT_REQ(1),
        LOGIN_SUCCESS(2),
        LOGIN_FAILURE(3),
        RELOGIN_REQ(4);

        private final int value;

        LoginStimulus(int value) {
            this.value = value;
        }

        public final int getValue() {
            return value;
        }
    }

    private enum LoginAction {
        LOGIN(0),
        LOGOUT(1),
        NONE(2),
        ERROR(3),
        DELAY(4),
        DONE(5),
        RELOGIN(6);

        private final int value;

        LoginAction(int value) {
            this.value = value;
        }
    }

    /**
     * Next state, indexed [current state][stimulus]. Failures differ by row: from LOGGED_IN a
     * LOGIN_FAILURE drops to LOGGED_OUT, while from ATTEMPTING_LOGON it stays there so the DELAY
     * retry continues the same attempt.
     */
    private static final LoginState [][] STATE_TRANSITIONS = {
        { LoginState.ATTEMPTING_LOGON, LoginState.LOGGED_OUT, LoginState.LOGGED_IN, LoginState.LOGGED_OUT, LoginState.ATTEMPTING_LOGON },
        { LoginState.ATTEMPTING_LOGON, LoginState.LOGGED_OUT, LoginState.LOGGED_IN, LoginState.ATTEMPTING_LOGON, LoginState.ATTEMPTING_LOGON },
        { LoginState.ATTEMPTING_LOGON, LoginState.LOGGED_OUT, LoginState.LOGGED_IN, LoginState.LOGGED_OUT, LoginState.ATTEMPTING_LOGON}
    };

    /**
     * Same indexing as STATE_TRANSITIONS. For example, LOGGED_OUT plus LOGIN_REQ gives LOGIN, and
     * LOGGED_IN plus LOGIN_SUCCESS gives ERROR. ATTEMPTING_LOGON plus LOGIN_REQ (the retry that a
     * failure's DELAY schedules) sends the request again as RELOGIN, keeping the holdoff growing.
     */
    private static final LoginAction [][] ACTION_TABLE = {
        { LoginAction.LOGIN, LoginAction.NONE, LoginAction.NONE, LoginAction.NONE, LoginAction.RELOGIN },
        { LoginAction.RELOGIN, LoginAction.LOGOUT, LoginAction.DONE, LoginAction.DELAY, LoginAction.DELAY },
        { LoginAction.RELOGIN, LoginAction.LOGOUT, LoginAction.ERROR, LoginAction.NONE, LoginAction.RELOGIN }
    };

    /**
     * Login parameters stored by login(). The reply handlers in sendLoginRequest read these fields
     * again when a reply arrives, so a login() call while a reply is outstanding changes what the
     * config request sends.
     */
    private String subscriberId;
    private String playerType;
    private String playerVersion;
    private String appVersion;
    private String userId;
    private String appId;
    private String userType;
    private String deviceId;
    private Long operatorCode;
    private Boolean encodeUserId;
    private AnalyticsAgent agent;
    /**
     * Multiplier for the retry holdoff. It is incremented by every scheduleRelogin and reset to 0
     * only by the LOGIN action, so RELOGIN attempts keep lengthening the delay.
     */
    private int reloginCount;
    private Context context = null;

    /**
     * Every message counts as LOGIN_REQ, whatever its content. The no-argument Handler binds to
     * the looper of the thread that builds this LoginManager, so stimuli posted by the retry Timer
     * are handled on that thread rather than on the Timer's.
     */
    private final Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            handleStimulus(LoginStimulus.LOGIN_REQ);
        }
    };

    /**
     * Starts as LOGGED_OUT and is written only by handleStimulus.
     */
    private LoginState state = LoginState.LOGGED_OUT;

    public LoginManager(AnalyticsAgent agent) {
        super();
        this.agent = agent;
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    /**
     * Only LOGGED_IN counts; a login still waiting in ATTEMPTING_LOGON reports false.
     */
    public final boolean isLoggedIn() {
        boolean rstate = false;
        if (this.state == LoginState.LOGGED_IN)
            rstate = true;
        return rstate;
    }

    /**
     * True while stored events wait in the events table to be sent; none can before the agent
     * has started its storage.
     */
    public final boolean hasPendingEvents() {
        MonitorStorage storage;
        try {
            storage = MonitorStorage.getInstance();
        } catch (IllegalStateException notStarted) {
            return false;
        }
        long count = DatabaseUtils.queryNumEntries(storage.openDatabase(), "events");
        storage.closeDatabase();
        return count > 0;
    }

    public final void login(
        String subscriberId,
        String playerType,
        String playerVersion,
        String appVersion,
        String userId,
        String appId,
        String userType,
        String deviceId,
        Long operator,
        Boolean encodeUserId) {

        // Logging out first sends the logout request and moves the state to LOGGED_OUT, so the
        // scheduled LOGIN_REQ later starts a fresh LOGIN and resets the retry count. In
        // ATTEMPTING_LOGON no logout happens, and that LOGIN_REQ maps to RELOGIN instead.
        if (isLoggedIn()) {
            logout();
        }

        this.subscriberId = subscriberId;
        this.playerType = playerType;
        this.playerVersion = playerVersion;
        this.appVersion = appVersion;
        this.userId = userId;
        this.appId = appId;
        this.userType = userType;
        this.deviceId = deviceId;
        this.operatorCode = operator;
        this.encodeUserId = encodeUserId;
        // The request is not sent here. scheduleRelogin posts LOGIN_REQ after the holdoff times
        // the current reloginCount, which login() does not reset, so a first call with the count
        // at 0 fires with no delay.
        scheduleRelogin();
    }

    /**
     * Two-stage exchange with ProfileNetworkService. Event type 0 sends the credentials; a
     * successful LoginResponse carrying a config triggers event type 3, whose ConfigResponse reply
     * settles the outcome.
     */
    private void sendLoginRequest(final LoginAction loginAction) {
        // Copies the fields for the first-stage intent; the reply handlers below read the fields
        // again at reply time.
        final Context context = this.context;
        String subscriberId = this.subscriberId;
        String playerType = this.playerType;
        String playerVersion = this.playerVersion;
        String appVersion = this.appVersion;
        String userId = this.userId;
        String appId = this.appId;
        String userType = this.userType;
        String deviceId = this.deviceId;
        Long operatorCode = this.operatorCode;
        Boolean encodeUserId = this.encodeUserId;
        Messenger messenger = new Messenger(
            new Handler() {
                @Override
                public final void handleMessage(Message msg) {
                    // Replies that are not a LoginResponse are ignored and leave the state
                    // unchanged.
                    if (msg.obj != null && msg.obj instanceof ServerParser.LoginResponse) {
                        ServerParser.LoginResponse loginResponse = (ServerParser.LoginResponse) msg.obj;
                        // Only a successful response that also carries a config moves on to the
                        // second stage. Success without a config is treated as LOGIN_FAILURE,
                        // which from ATTEMPTING_LOGON schedules a retry.
                        if (loginResponse.success && loginResponse.config != null) {

                            // Tells the config request whether this exchange began as a fresh
                            // LOGIN (true) or as a RELOGIN (false).
                            boolean loginNotRelogin = loginAction.equals(LoginAction.RELOGIN) ? false : true;

                            Context context = LoginManager.this.context;
                            String config = loginResponse.config;
                            String subscriberId = LoginManager.this.subscriberId;
                            String playerType = LoginManager.this.playerType;
                            String playerVersion = LoginManager.this.playerVersion;
                            String appVersion = LoginManager.this.appVersion;
                            String userId = LoginManager.this.userId;
                            String appId = LoginManager.this.appId;
                            String userType = LoginManager.this.userType;
                            String deviceId = LoginManager.this.deviceId;

                            Messenger configMessenger = new Messenger(
                                new Handler() {
                                    @Override
                                    public final void handleMessage(Message msg) {
                                        // Replies that are not a ConfigResponse are ignored, and
                                        // an invalid one counts as LOGIN_FAILURE.
                                        if (msg.obj != null && msg.obj instanceof ServerParser.ConfigResponse) {
                                            ServerParser.ConfigResponse configResponse = (ServerParser.ConfigResponse) msg.obj;
                                            if (configResponse.valid) {
                                                // A non-empty monitor server that differs from the
                                                // stored one is saved, announced with a registration
                                                // event and followed by a fresh login. Otherwise the
                                                // events table may be cleared, LOGIN_SUCCESS is
                                                // raised and the user ID may be encoded.
                                                if (!TextUtils.isEmpty(configResponse.monitorServer) &&
                                                    !AgentPreferences.getInstance(LoginManager.this.context).getMonitorServer().equals(configResponse.monitorServer)) {

                                                    // Store configuration parameters
                                                    AgentPreferences.getInstance(LoginManager.this.context).saveConfiguration(configResponse);

                                                    String configVersion = configResponse.version;
                                                    String settingsVersion = configResponse.settings;
                                                    // When settings is empty or "0" the configuration
                                                    // version is used for both, so version "7" with
                                                    // settings "0" reports 7 twice.
                                                    settingsVersion = (TextUtils.isEmpty(settingsVersion) || settingsVersion.equals("0")) ? configVersion : settingsVersion;
                                                    EventLogger.info(
                                                        LoginManager.this.context,
                                                        "config_loaded",
                                                        new String[] {
                                                            "configurationVersion=" + configVersion,
                                                            "settingsConfigurationVersion=" + settingsVersion,
                                                            "agentVersion=" + DeviceInfo.getAgentVersion(),
                                                            "operatorCode=" + LoginManager.this.operatorCode
                                                        }
                                                    );

                                                    // Event 83 takes these four values in this order:
                                                    // encoded configuration version, encoded settings
                                                    // version, agent version code and operator code.
                                                    long[] longParams = new long[] {
                                                        DeviceInfo.encodeConfigurationVersion(configVersion),
                                                        DeviceInfo.encodeConfigurationVersion(settingsVersion),
                                                        DeviceInfo.getAgentVersionCode(),
                                                        LoginManager.this.operatorCode
                                                    };
                                                    EventRecord registrationEvent = EventFactory.buildEvent(LoginManager.this.context, 83, longParams, null);
                                                    LoginManager.this.agent.sendEvent(registrationEvent);

                                                    // re-login
                                                    handleStimulus(LoginStimulus.LOGOUT_REQ);
                                                    // Normally the state here is ATTEMPTING_LOGON. The
                                                    // LOGOUT_REQ above sends a logout and sets
                                                    // LOGGED_OUT, so RELOGIN_REQ then maps to RELOGIN
                                                    // and resends the request at once. In the reverse
                                                    // order, ATTEMPTING_LOGON plus RELOGIN_REQ would
                                                    // only schedule a DELAY.
                                                    handleStimulus(LoginStimulus.RELOGIN_REQ);
                                                } else {
                                                    // Take action to reset the database as necessary.
                                                    AgentPreferences preferences = AgentPreferences.getInstance(LoginManager.this.context);
                                                    // Read before saveConfiguration runs below, so the
                                                    // comparison uses what was stored before this
                                                    // response.
                                                    String oldConfigurationVersion = preferences.getConfigurationVersion();

                                                    // The events table is emptied only when both
                                                    // versions are non-empty and differ, for example
                                                    // stored "5" and received "6". When no version is
                                                    // stored yet, the events are kept.
                                                    boolean clearDatabase =
                                                        (!TextUtils.isEmpty(configResponse.version) &&
                                                         !TextUtils.isEmpty(oldConfigurationVersion) &&
                                                         !configResponse.version.equals(oldConfigurationVersion));

                                                    if (clearDatabase) {
                                                        MonitorStorage storage = MonitorStorage.getInstance();
                                                        SQLiteDatabase db = storage.openDatabase();
                                                        db.delete("events", null, null);
                                                        storage.closeDatabase();
                                                    }

                                                    // Store configuration parameters
                                                    preferences.saveConfiguration(configResponse);
                                                    // From ATTEMPTING_LOGON this gives DONE, setting
                                                    // LOGGED_IN and calling reportVersion; from
                                                    // LOGGED_IN it gives ERROR and only logs.
                                                    handleStimulus(LoginStimulus.LOGIN_SUCCESS);

                                                    // Encoding happens once. With no encoded ID stored
                                                    // yet, the user ID is encrypted with the hex key and
                                                    // IV from preferences, stored, and the session is
                                                    // logged out and in again. Later passes find the
                                                    // stored value and take the else branch, which sends
                                                    // the registration event instead.
                                                    if (LoginManager.this.encodeUserId &&
                                                        TextUtils.isEmpty(AgentPreferences.getInstance(LoginManager.this.context).getUserIdEncoded())) {
                                                        // Encrypt the user ID
                                                        String userIdEncoded = "";
                                                        if (!TextUtils.isEmpty(LoginManager.this.userId)) {
                                                            byte[] key = AesCipher.hexToBytes(AgentPreferences.getInstance(LoginManager.this.context).getEncryptKey());
                                                            byte[] iv = AesCipher.hexToBytes(AgentPreferences.getInstance(LoginManager.this.context).getEncryptIv());
                                                            userIdEncoded = new AesCipher(key, iv).encrypt(LoginManager.this.userId.getBytes());
                                                        }

                                                        // When the ciphertext ends with a line feed, every
                                                        // line feed in it is removed, not only the trailing
                                                        // one.
                                                        if (userIdEncoded.endsWith("\n")) {
                                                            // Remove the line feeds from the encoded value
                                                            userIdEncoded = userIdEncoded.replace("\n", "");
                                                        }

                                                        AgentPreferences.getInstance(LoginManager.this.context).setUserIdEncoded(userIdEncoded);

                                                        // re-login
                                                        handleStimulus(LoginStimulus.LOGOUT_REQ);
                                                        // After LOGIN_SUCCESS the state is LOGGED_IN, so
                                                        // LOGOUT_REQ sends a logout and RELOGIN_REQ then
                                                        // resends the login from LOGGED_OUT.
                                                        handleStimulus(LoginStimulus.RELOGIN_REQ);
                                                    } else {
                                                        String configVersion = configResponse.version;
                                                        String settingsVersion = configResponse.settings;
                                                        settingsVersion = (TextUtils.isEmpty(settingsVersion) || settingsVersion.equals("0")) ? configVersion : settingsVersion;

                                                        EventLogger.info(
                                                            LoginManager.this.context,
                                                            "config_loaded",
                                                            new String[] {
                                                                "configurationVersion=" + configVersion,
                                                                "settingsConfigurationVersion=" + settingsVersion,
                                                                "agentVersion=" + DeviceInfo.getAgentVersion(),
                                                                "operatorCode=" + LoginManager.this.operatorCode
                                                            }
                                                        );

                                                        long[] longParams = new long[] {
                                                            DeviceInfo.encodeConfigurationVersion(configVersion),
                                                            DeviceInfo.encodeConfigurationVersion(settingsVersion),
                                                            DeviceInfo.getAgentVersionCode(),
                                                            LoginManager.this.operatorCode
                                                        };
                                                        EventRecord registrationEvent = EventFactory.buildEvent(LoginManager.this.context, 83, longParams, null);
                                                        LoginManager.this.agent.sendEvent(registrationEvent);
                                                    }
                                                }
                                            } else {
                                                // Login failure
                                                handleStimulus(LoginStimulus.LOGIN_FAILURE);
                                            }
                                        }
                                    }
                                }
                            );

                            // Second stage: event type 3 carries the same first eight parameters
                            // as the first stage. It puts the returned config in place of the
                            // operator code and the fresh-login flag in place of encodeUserId.
                            Intent intent = new Intent(context, ProfileNetworkService.class);
                            intent.putExtra("event_type", 3);

                            intent.putExtra("event_param_1", subscriberId);
                            intent.putExtra("event_param_2", playerType);
                            intent.putExtra("event_param_3", playerVersion);
                            intent.putExtra("event_param_4", appVersion);
                            intent.putExtra("event_param_5", userId);
                            intent.putExtra("event_param_6", appId);
                            intent.putExtra("event_param_7", userType);
                            intent.putExtra("event_param_8", deviceId);
                            intent.putExtra("event_param_9", config);
                            intent.putExtra("event_param_10", loginNotRelogin);
                            intent.putExtra("tv.qualelor.agent.EXTRA_MESSENGER", configMessenger);

                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startService(intent);

                            // The crash flag is reported and cleared as soon as the first stage
                            // succeeds, without waiting for the config reply. Event 25 is built
                            // with null for both parameter arguments.
                            if (AgentPreferences.getInstance(LoginManager.this.context).isFinishedWithCrash()) {
                                EventLogger.info(
                                    LoginManager.this.context,
                                    "crash_reset",
                                    new String[] { "finished_with_crash=true" }
                                );
                                EventRecord deviceEvent = EventFactory.buildEvent(LoginManager.this.context, 25, null, null);
                                LoginManager.this.agent.sendEvent(deviceEvent);

                                AgentPreferences.getInstance(LoginManager.this.context).setFinishedWithCrash(false);
                            }
                        } else {
                            // Login failure
                            handleStimulus(LoginStimulus.LOGIN_FAILURE);
                        }
                    }
                }
            }
        );

        // First stage: event type 0 with the ten login parameters and the reply Messenger. Its
        // Handler runs on the looper of the thread that called this method.
        Intent intent = new Intent(context, ProfileNetworkService.class);
        intent.putExtra("event_type", 0);

        intent.putExtra("event_param_1", subscriberId);
        intent.putExtra("event_param_2", playerType);
        intent.putExtra("event_param_3", playerVersion);
        intent.putExtra("event_param_4", appVersion);
        intent.putExtra("event_param_5", userId);
        intent.putExtra("event_param_6", appId);
        intent.putExtra("event_param_7", userType);
        intent.putExtra("event_param_8", deviceId);
        intent.putExtra("event_param_9", operatorCode);
        intent.putExtra("event_param_10", encodeUserId);
        intent.putExtra("tv.qualelor.agent.EXTRA_MESSENGER", messenger);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startService(intent);
    }

    /**
     * From LOGGED_OUT the LOGOUT_REQ maps to NONE, so no logout intent is sent. The "Logout"
     * message goes to EventLogger regardless, and the return value is a fixed constant.
     */
    public final int logout() {
        EventLogger.info(this.context, "Logout");
        handleStimulus(LoginStimulus.LOGOUT_REQ);
        return PlayerConstants.IntOption.FIRST;
    }

    private void handleStimulus(LoginStimulus stim) {
        // The action is looked up with the state as it was before this stimulus, and only then is
        // the state replaced. Swapping the two lines would pick actions from the next state's row.
        // For example, LOGGED_OUT plus LOGIN_REQ yields LOGIN and then ATTEMPTING_LOGON.
        LoginAction action = LoginManager.ACTION_TABLE[this.state.getValue()][stim.getValue()];
        this.state = LoginManager.STATE_TRANSITIONS[this.state.getValue()][stim.getValue()];

        switch (action) {
            case LOGIN:
                sendLoginRequest(action);
                // Because the count is reset only here, the first failure after a fresh LOGIN
                // retries with no delay: the holdoff times 0 is 0.
                this.reloginCount = 0;
                break;

            case RELOGIN:
                sendLoginRequest(action);
                break;

            case LOGOUT:
                Context context = this.context;
                Intent intent = new Intent(context, ProfileNetworkService.class);
                // Event type 1 asks the service to log out; no reply Messenger is attached, so
                // nothing feeds back into the state machine.
                intent.putExtra("event_type", 1);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startService(intent);
                break;

            case DONE:
                this.agent.reportVersion(this.context);
                break;

            case DELAY:
                scheduleRelogin();
                break;

            case ERROR:
                Log.e(TAG,
                    "Invalid state/action in login processing : State = " +
                        this.state + "Stim = " + stim);
                break;

            default:
                break;
        }
    }

    private void scheduleRelogin() {
        // Example with holdoff 5000 and limit 12000: counts 0, 1, 2 and 3 give delays of 0, 5000,
        // 10000 and 12000 ms, the last one capped.
        Long delay = AgentPreferences.getInstance(this.context).getHoldoff() * this.reloginCount;

        if (delay > AgentPreferences.getInstance(this.context).getHoldoffLimit()) {
            delay = AgentPreferences.getInstance(this.context).getHoldoffLimit();
        }

        this.reloginCount++;

        // Each call makes its own Timer, and the task cancels it after posting so that the Timer's
        // thread ends. The message goes through handler so that LOGIN_REQ is handled on the
        // handler's thread.
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            public final void run() {
                LoginManager.this.handler.sendMessage(new Message());
                timer.cancel();
            }
        };
        timer.schedule(task, delay.longValue());
    }
}
