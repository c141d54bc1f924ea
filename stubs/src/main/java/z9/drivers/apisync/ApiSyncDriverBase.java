// Stand-in for the Z9 platform: base of an integration (controller) driver that syncs through an API.
package z9.drivers.apisync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import z9.db.SessionHolder;
import z9.drivers.ControllerOfflineException;
import z9.drivers.DriverBase;
import z9.drivers.sync.SyncStateTracker;
import z9.om.dev.Dev;
import z9.om.dev.DevMod;
import z9.om.dev.DevPlatform;
import z9.om.dev.actions.DoorModeDevActionParams;
import z9.om.dev.state.CommOfflineReason;
import z9.om.dev.types.Controller;
import z9.om.sync.SyncObjSubType;
import z9.om.sync.SyncObjType;
import z9.xml.AccountRef;

public abstract class ApiSyncDriverBase<API, CACHE, DOMAIN2API, SELDEL, POLLEVTS, EXT> extends DriverBase {

    public static class ControllerState {
        public int controllerUnid;
        public String logPrefix;
        public String controllerAddress;
        public Integer controllerPort;
        public String controllerUsername;
        public String controllerPassword;
        public boolean controllerDisableEncryption;
        public AccountRef accountRef;
        public Object api;
        public Object cache;
        public Object domain2api;
        public Object ext;
        public volatile boolean connected;
        public volatile boolean removed;
        public final SyncStateTracker syncStateTracker = new SyncStateTracker();
        final AtomicBoolean busy = new AtomicBoolean();

        public ControllerState(Controller c) {
            controllerUnid = c.unid;
            logPrefix = DriverBase.logPrefix(c);
            controllerAddress = c.address;
            controllerPort = c.port;
            controllerUsername = c.username;
            controllerPassword = c.password;
            controllerDisableEncryption = c.disableEncryption;
            accountRef = c.account == null ? null : new AccountRef(c.account);
        }

        boolean connectionSettingsDiffer(Controller c) {
            return !Objects.equals(controllerAddress, c.address) || !Objects.equals(controllerPort, c.port)
                    || !Objects.equals(controllerUsername, c.username) || !Objects.equals(controllerPassword, c.password)
                    || controllerDisableEncryption != c.disableEncryption;
        }
    }

    private final Map<Integer, ControllerState> controllerStates = new ConcurrentHashMap<>();
    private final DriverManagedStateDistributor driverManagedStateDistributor = new DriverManagedStateDistributor();

    protected ApiSyncDriverBase(DevPlatform devPlatform, String name, DevMod devMod, SyncObjType[] syncObjTypes,
                                Set<SyncObjSubType> syncObjSubTypes, Map<SyncObjType, Integer> batchSizes,
                                DevPlatform devPlatform2, int passIntervalMs, int secondIntervalMs, Logger logger) {
        super(devPlatform, name, devMod, syncObjTypes, syncObjSubTypes, batchSizes, passIntervalMs, secondIntervalMs, logger);
    }

    // ---- driver hooks ----
    public abstract void onControllerStateRemoved(ControllerState controllerState);

    public abstract void doConnect(ControllerState controllerState) throws Exception;

    public abstract void reportOnline(ControllerState controllerState);

    public abstract void reportOffline(ControllerState controllerState, CommOfflineReason commOfflineReason);

    public abstract void doMaintainConnect(ControllerState controllerState) throws Exception;

    public abstract void doConnectSync(ControllerState controllerState) throws Exception;

    public abstract void periodicSync(ControllerState controllerState) throws Exception;

    public abstract void domain2ApiUpdate(ControllerState controllerState, ApiSyncTaskElement taskElement, Session session) throws Exception;

    public abstract void domain2ApiDelete(ControllerState controllerState, ApiSyncTaskElement taskElement, Session session) throws Exception;

    public abstract void executeSyncTaskElement(ControllerState controllerState, ApiSyncTaskElement taskElement) throws Exception;

    public abstract void postExecuteSyncTaskElements(ControllerState controllerState, List<ApiSyncTaskElement> taskElements) throws Exception;

    public abstract void pollEvts(ControllerState controllerState) throws Exception;

    public void doorModeChange(SessionHolder sessionHolder, Dev dev, DoorModeDevActionParams params) throws Exception {
        throw new UnsupportedOperationException("door mode change of " + logPrefix(dev).trim() + " not supported for this driver");
    }

    // ---- lookups ----
    public ControllerState findControllerStateByUnid(int unid) {
        return controllerStates.get(unid);
    }

    public ControllerState getOnlineControllerStateByUnid(int unid) throws ControllerOfflineException {
        ControllerState s = controllerStates.get(unid);
        if (s == null || !s.connected || s.removed) {
            throw new ControllerOfflineException("controller " + unid + (s == null ? " has no state" : " is not connected"));
        }
        return s;
    }

    public DriverManagedStateDistributor getDriverManagedStateDistributor() {
        return driverManagedStateDistributor;
    }

    // ---- runtime ----
    @Override
    protected String stateSummary() {
        long online = controllerStates.values().stream().filter(s -> s.connected).count();
        return controllerStates.size() + " controller(s), " + online + " connected";
    }

    @Override
    protected void devicePass() {
        List<Controller> rows = loadEnabledDevs(Controller.class);
        Map<Integer, Controller> byUnid = new HashMap<>();
        for (Controller c : rows) byUnid.put(c.unid, c);
        for (ControllerState s : new ArrayList<>(controllerStates.values())) {
            Controller c = byUnid.get(s.controllerUnid);
            if (c == null) {
                removeState(s, "deleted or disabled");
            } else if (s.connectionSettingsDiffer(c)) {
                removeState(s, "connection settings changed");
            }
        }
        for (Controller c : rows) {
            ControllerState s = controllerStates.computeIfAbsent(c.unid, u -> {
                ControllerState n = new ControllerState(c);
                driverLogger.info(n.logPrefix + "controller state added");
                return n;
            });
            if (s.busy.compareAndSet(false, true)) {
                getExecutor().submit(s.controllerUnid, s.logPrefix, () -> {
                    try {
                        controllerTask(s);
                    } finally {
                        s.busy.set(false);
                    }
                });
            }
        }
    }

    private void removeState(ControllerState s, String why) {
        s.removed = true;
        controllerStates.remove(s.controllerUnid, s);
        driverLogger.info(s.logPrefix + "controller state removed: " + why);
        getExecutor().submit(s.controllerUnid, s.logPrefix, () -> {
            s.connected = false;
            onControllerStateRemoved(s);
        });
    }

    private void controllerTask(ControllerState s) {
        if (s.removed) return;
        if (!s.connected) {
            try {
                doConnect(s);
            } catch (Throwable e) {
                driverLogger.warn(s.logPrefix + "doConnect failed (retried next pass): " + e);
                goOffline(s, e);
                return;
            }
            s.connected = true;
            driverLogger.info(s.logPrefix + "connected");
            try {
                reportOnline(s);
                doConnectSync(s);
            } catch (Throwable e) {
                driverLogger.warn(s.logPrefix + "connect sync failed: " + e, e);
            }
        } else {
            try {
                doMaintainConnect(s);
                periodicSync(s);
                pollEvts(s);
            } catch (Throwable e) {
                driverLogger.warn(s.logPrefix + "connection lost: " + e, e);
                s.connected = false;
                goOffline(s, e);
                return;
            }
        }
        if (s.removed) return;
        try {
            syncPass(s.logPrefix, s.accountRef, s.syncStateTracker, new SyncOps() {
                public void update(ApiSyncTaskElement te, Session session) throws Exception { domain2ApiUpdate(s, te, session); }
                public void delete(ApiSyncTaskElement te, Session session) throws Exception { domain2ApiDelete(s, te, session); }
                public void execute(ApiSyncTaskElement te) throws Exception { executeSyncTaskElement(s, te); }
                public void postExecute(List<ApiSyncTaskElement> executed) throws Exception { postExecuteSyncTaskElements(s, executed); }
            });
        } catch (Throwable e) {
            driverLogger.warn(s.logPrefix + "sync pass failed: " + e, e);
        }
    }

    private void goOffline(ControllerState s, Throwable cause) {
        try {
            reportOffline(s, offlineReasonOf(cause));
        } catch (Throwable e) {
            driverLogger.warn(s.logPrefix + "reportOffline failed: " + e, e);
        }
    }
}
