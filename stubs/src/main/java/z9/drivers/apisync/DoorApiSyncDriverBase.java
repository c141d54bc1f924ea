// Stand-in for the Z9 platform: base of a door driver whose doors are reached through an integration's API.
package z9.drivers.apisync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import z9.db.DbFacade;
import z9.drivers.DriverBase;
import z9.drivers.sync.SyncStateTracker;
import z9.om.cred.priv.DoorAccessPriv;
import z9.om.dev.DevMod;
import z9.om.dev.DevPlatform;
import z9.om.dev.state.CommOfflineReason;
import z9.om.dev.types.Door;
import z9.om.sync.SyncObjSubType;
import z9.om.sync.SyncObjType;
import z9.xml.AccountRef;
import z9.xml.DevRef;

public abstract class DoorApiSyncDriverBase<API, CACHE, DOMAIN2API, SELDEL, POLLEVTS, EXT> extends DriverBase {

    public static class DoorState {
        public Integer doorUnid;
        public String logPrefix;
        public DevRef doorRef;
        public DevRef doorPhysicalParentRef;
        public AccountRef accountRef;
        public Object api;
        public Object cache;
        public Object domain2api;
        public Object ext;
        public volatile boolean connected;
        public volatile boolean removed;
        public final SyncStateTracker syncStateTracker = new SyncStateTracker();
        final AtomicBoolean busy = new AtomicBoolean();

        public DoorState(Door door) {
            doorUnid = door.unid;
            logPrefix = DriverBase.logPrefix(door);
            doorRef = new DevRef(door);
            doorPhysicalParentRef = door.physicalParent == null ? null : new DevRef(door.physicalParent);
            accountRef = door.account == null ? null : new AccountRef(door.account);
        }
    }

    /** Runs the adding step (claim and connect new doors) at once. */
    public static class AddDoorStatesTask implements Runnable {
        private final DoorApiSyncDriverBase<?, ?, ?, ?, ?, ?> driver;

        public AddDoorStatesTask(DoorApiSyncDriverBase<?, ?, ?, ?, ?, ?> driver) {
            this.driver = driver;
        }

        @Override
        public void run() {
            synchronized (driver.passLock) {
                driver.addDoorStates(driver.loadEnabledDevs(Door.class));
            }
        }
    }

    private final Map<Integer, DoorState> doorStates = new ConcurrentHashMap<>();
    private final boolean driverManaged;

    protected DoorApiSyncDriverBase(DevPlatform devPlatform, String name, DevMod devMod, SyncObjType[] syncObjTypes,
                                    Set<SyncObjSubType> syncObjSubTypes, Map<SyncObjType, Integer> batchSizes,
                                    DevPlatform devPlatform2, int passIntervalMs, int secondIntervalMs,
                                    boolean driverManaged, Logger logger) {
        super(devPlatform, name, devMod, syncObjTypes, syncObjSubTypes, batchSizes,
                passIntervalMs > 0 ? passIntervalMs : 5000, secondIntervalMs > 0 ? secondIntervalMs : 5000, logger);
        this.driverManaged = driverManaged;
    }

    // ---- driver hooks ----
    public abstract DriverManagedStateDistributor getDriverManagedStateDistributorToUse();

    public abstract boolean claim(Door door, String operation);

    public abstract boolean renew(DoorState doorState, String operation);

    public abstract boolean release(DoorState doorState, String operation);

    public abstract boolean release(Door door, String operation);

    public abstract void doConnect(DoorState doorState) throws Exception;

    public abstract void reportOnline(DoorState doorState);

    public abstract void reportOffline(DoorState doorState, CommOfflineReason commOfflineReason);

    public abstract void doConnectSync(DoorState doorState) throws Exception;

    public abstract void domain2ApiUpdate(DoorState doorState, ApiSyncTaskElement taskElement, Session session) throws Exception;

    public abstract void domain2ApiDelete(DoorState doorState, ApiSyncTaskElement taskElement, Session session) throws Exception;

    public abstract void executeSyncTaskElement(DoorState doorState, ApiSyncTaskElement taskElement) throws Exception;

    public abstract void postExecuteSyncTaskElements(DoorState doorState, List<ApiSyncTaskElement> taskElements) throws Exception;

    public void doMaintainConnect(DoorState doorState) throws Exception {
    }

    public void periodicSync(DoorState doorState) throws Exception {
    }

    public void pollEvts(DoorState doorState) throws Exception {
    }

    // ---- lookups and helpers ----
    public DoorState findDoorStateByUnid(int doorUnid) {
        return doorStates.get(doorUnid);
    }

    /** Unids of the creds whose holders have the given priv. */
    public Collection<Integer> credUnidsReferencedByPriv(DoorAccessPriv priv) {
        Session session = dbFacade.openSessionNoCache();
        try {
            @SuppressWarnings("unchecked")
            List<Integer> unids = session.createQuery(
                    "select distinct c.unid from CredHolder h join h.doorAccessPrivs p join h.creds c where p.unid = :privUnid")
                    .setParameter("privUnid", priv.unid)
                    .list();
            return unids;
        } finally {
            DbFacade.closeSession(driverLogger, session);
        }
    }

    public void rewindObjVersionToForceSync(DoorState doorState, SyncObjType syncObjType, Collection<Integer> objUnids) {
        doorState.syncStateTracker.rewind(syncObjType, objUnids);
    }

    // ---- runtime ----
    @Override
    protected String stateSummary() {
        long online = doorStates.values().stream().filter(s -> s.connected).count();
        return doorStates.size() + " door(s), " + online + " connected" + (driverManaged ? ", driver managed" : "");
    }

    @Override
    protected void devicePass() {
        List<Door> doors = loadEnabledDevs(Door.class);
        Map<Integer, Door> byUnid = new HashMap<>();
        for (Door d : doors) byUnid.put(d.unid, d);
        for (DoorState s : new ArrayList<>(doorStates.values())) {
            if (!byUnid.containsKey(s.doorUnid)) {
                markDropped(s, "deleted or disabled");
                getExecutor().submit(s.doorUnid, s.logPrefix, () -> release(s, "remove"));
            } else if (s.connected) {
                dispatch(s, () -> {
                    if (!renew(s, "renew")) {
                        dropState(s, "renew", "not renewed");
                        return;
                    }
                    try {
                        doMaintainConnect(s);
                        periodicSync(s);
                        pollEvts(s);
                    } catch (Throwable e) {
                        driverLogger.warn(s.logPrefix + "maintain failed: " + e, e);
                    }
                    sync(s);
                });
            }
        }
        addDoorStates(doors);
    }

    private void addDoorStates(List<Door> doors) {
        for (Door door : doors) {
            if (doorStates.containsKey(door.unid)) continue;
            boolean claimed;
            try {
                claimed = claim(door, "add");
            } catch (Throwable e) {
                driverLogger.warn(logPrefix(door) + "claim failed: " + e, e);
                continue;
            }
            if (!claimed) continue;
            DoorState s = new DoorState(door);
            doorStates.put(s.doorUnid, s);
            driverLogger.info(s.logPrefix + "door state added");
            dispatch(s, () -> connect(s));
        }
    }

    private void dispatch(DoorState s, Runnable task) {
        if (!s.busy.compareAndSet(false, true)) return;
        getExecutor().submit(s.doorUnid, s.logPrefix, () -> {
            try {
                if (!s.removed) task.run();
            } finally {
                s.busy.set(false);
            }
        });
    }

    private void connect(DoorState s) {
        try {
            doConnect(s);
        } catch (Throwable e) {
            driverLogger.warn(s.logPrefix + "doConnect failed (retried next pass): " + e);
            try {
                reportOffline(s, offlineReasonOf(e));
            } catch (Throwable e2) {
                driverLogger.warn(s.logPrefix + "reportOffline failed: " + e2, e2);
            }
            dropState(s, "connect", "connect failed");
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
        sync(s);
    }

    private void markDropped(DoorState s, String why) {
        s.removed = true;
        s.connected = false;
        doorStates.remove(s.doorUnid, s);
        driverLogger.info(s.logPrefix + "door state dropped: " + why);
    }

    private void dropState(DoorState s, String operation, String why) {
        markDropped(s, why);
        try {
            release(s, operation);
        } catch (Throwable e) {
            driverLogger.warn(s.logPrefix + "release failed: " + e, e);
        }
    }

    private void sync(DoorState s) {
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
}
