// Stand-in for the Z9 platform: the runtime both API-sync driver bases share (executor, passes, sync pass).
package z9.drivers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import org.apache.logging.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import z9.daemon.Z9DaemonGlobals;
import z9.db.DbChange;
import z9.db.DbFacade;
import z9.drivers.apisync.ApiSyncTaskElement;
import z9.drivers.apisync.KeyedExecutor;
import z9.drivers.sync.SyncStateElement;
import z9.drivers.sync.SyncStateTracker;
import z9.drivers.sync.SyncUpdateSpec;
import z9.om.dev.Dev;
import z9.om.dev.DevMod;
import z9.om.dev.DevPlatform;
import z9.om.dev.state.CommOfflineReason;
import z9.om.dev.types.Controller;
import z9.om.dev.types.Door;
import z9.om.sync.SyncObjSubType;
import z9.om.sync.SyncObjType;
import z9.xml.AccountRef;

public abstract class DriverBase {
    public Z9DaemonGlobals daemonGlobals;
    public DbFacade dbFacade;

    protected final String driverName;
    protected final DevMod driverDevMod;
    protected final Logger driverLogger;
    private final SyncObjType[] syncObjTypes;
    private final Set<SyncObjSubType> syncObjSubTypes;
    private final Map<SyncObjType, Integer> batchSizes;
    private final int passIntervalMs;

    private KeyedExecutor keyedExecutor;
    private ScheduledThreadPoolExecutor passScheduler;
    private final List<Thread> passThreads = new ArrayList<>();
    private final AtomicBoolean passQueued = new AtomicBoolean();
    protected final Object passLock = new Object();

    protected DriverBase(DevPlatform devPlatform, String name, DevMod devMod, SyncObjType[] syncObjTypes,
                         Set<SyncObjSubType> syncObjSubTypes, Map<SyncObjType, Integer> batchSizes,
                         int passIntervalMs, int secondIntervalMs, Logger logger) {
        this.driverName = name;
        this.driverDevMod = devMod;
        this.syncObjTypes = syncObjTypes.clone();
        this.syncObjSubTypes = syncObjSubTypes == null ? Collections.emptySet() : syncObjSubTypes;
        this.batchSizes = batchSizes == null ? Collections.emptyMap() : batchSizes;
        this.passIntervalMs = passIntervalMs > 0 ? passIntervalMs : 5000;
        this.driverLogger = logger;
    }

    public static String logPrefix(Dev dev) {
        String kind = dev instanceof Door ? "Door" : dev instanceof Controller ? "Ctrl" : "Dev";
        return "[" + kind + " " + dev.unid + " " + dev.name + "] ";
    }

    public abstract int getNumExecutorThreads();

    /** One pass over the driver's devices: add, remove and dispatch per-device work. Runs on the pass thread. */
    protected abstract void devicePass();

    protected abstract String stateSummary();

    public void run(Z9DaemonGlobals daemonGlobals, ThreadGroup threadGroup) {
        this.daemonGlobals = daemonGlobals;
        this.dbFacade = daemonGlobals.dbFacade;
        keyedExecutor = new KeyedExecutor(driverName, threadGroup, Math.max(1, getNumExecutorThreads()), driverLogger);
        passScheduler = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(threadGroup, r, driverName + "-pass");
            t.setDaemon(true);
            synchronized (passThreads) {
                passThreads.add(t);
            }
            return t;
        });
        passScheduler.scheduleWithFixedDelay(this::safePass, 0, passIntervalMs, TimeUnit.MILLISECONDS);
        driverLogger.info(driverName + ": started, pass every " + passIntervalMs + " ms");
    }

    private void safePass() {
        passQueued.set(false);
        try {
            synchronized (passLock) {
                devicePass();
            }
        } catch (Throwable t) {
            driverLogger.error(driverName + ": pass failed: " + t, t);
        }
    }

    public void onDbChanges(List<DbChange> changes) {
        ScheduledThreadPoolExecutor s = passScheduler;
        if (s != null && !s.isShutdown() && passQueued.compareAndSet(false, true)) {
            s.execute(this::safePass);
        }
    }

    public void healthCheck() {
        driverLogger.info(driverName + ": healthCheck: " + stateSummary() + ", running=" + (passScheduler != null && !passScheduler.isShutdown()));
    }

    public void abort() {
        if (passScheduler != null) passScheduler.shutdownNow();
        if (keyedExecutor != null) keyedExecutor.shutdownNow();
    }

    public void stop() {
        if (passScheduler != null) passScheduler.shutdown();
        if (keyedExecutor != null) keyedExecutor.shutdown();
    }

    public void join(int millis) {
        long end = System.currentTimeMillis() + millis;
        try {
            if (passScheduler != null) passScheduler.awaitTermination(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (keyedExecutor != null) keyedExecutor.awaitTermination(Math.max(0, end - System.currentTimeMillis()));
            List<Thread> threads = getThreads();
            if (threads != null) {
                for (Thread t : threads) {
                    long left = end - System.currentTimeMillis();
                    if (left > 0 && t != Thread.currentThread()) t.join(left);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public List<Thread> getThreads() {
        if (keyedExecutor == null) return null;
        List<Thread> threads = keyedExecutor.getThreads();
        synchronized (passThreads) {
            threads.addAll(passThreads);
        }
        return threads;
    }

    public KeyedExecutor getExecutor() {
        return keyedExecutor;
    }

    /** NETWORK for connect/IO failures anywhere in the cause chain, else null. */
    public CommOfflineReason toCommOfflineReason(Throwable t) {
        Set<Throwable> seen = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        for (Throwable c = t; c != null && seen.add(c); c = c.getCause()) {
            String n = c.getClass().getSimpleName();
            if (c instanceof IOException || n.contains("ConnectException") || n.contains("ConnectTimeout")) {
                return CommOfflineReason.NETWORK;
            }
        }
        return null;
    }

    /** The enabled devices of this driver's DevMod. */
    protected <T extends Dev> List<T> loadEnabledDevs(Class<T> cls) {
        Session session = dbFacade.openSessionNoCache();
        try {
            @SuppressWarnings("unchecked")
            List<T> list = session.createCriteria(cls)
                    .add(Restrictions.eq("devMod", driverDevMod))
                    .add(Restrictions.eq("enabled", true))
                    .list();
            return list;
        } finally {
            DbFacade.closeSession(driverLogger, session);
        }
    }

    protected CommOfflineReason offlineReasonOf(Throwable t) {
        if (t instanceof CommOfflineReasonException) return ((CommOfflineReasonException) t).commOfflineReason;
        CommOfflineReason reason = toCommOfflineReason(t);
        return reason != null ? reason : CommOfflineReason.GENERIC;
    }

    /** The hooks of one driver's sync pass, bound to one controller or door state. */
    protected interface SyncOps {
        void update(ApiSyncTaskElement element, Session session) throws Exception;

        void delete(ApiSyncTaskElement element, Session session) throws Exception;

        void execute(ApiSyncTaskElement element) throws Exception;

        void postExecute(List<ApiSyncTaskElement> executed) throws Exception;
    }

    /**
     * The sync pass: per sync type (driver order) load the objects in the account, build update
     * elements for new/changed ones and delete elements for tracked ones that are gone, execute them
     * and record the result in the tracker.
     */
    protected void syncPass(String logPrefix, AccountRef accountRef, SyncStateTracker tracker, SyncOps ops) throws Exception {
        List<ApiSyncTaskElement> executed = new ArrayList<>();
        int considered = 0;
        Session session = dbFacade.openSessionNoCache();
        try {
            DbFacade.beginTransactionIfNotActive(session);
            for (SyncObjType type : syncObjTypes) {
                Class<?> entityClass = SyncStateTracker.entityClass(type, syncObjSubTypes);
                if (entityClass == null) continue;
                Criteria criteria = session.createCriteria(entityClass).addOrder(Order.asc("unid"));
                DbFacade.addAccountCriteria(accountRef, criteria);
                List<?> objs = criteria.list();
                Integer batch = batchSizes.get(type);
                int limit = batch == null || batch <= 0 ? Integer.MAX_VALUE : batch;
                int count = 0;
                List<ApiSyncTaskElement> ready = new ArrayList<>();
                Set<Integer> present = new HashSet<>();
                for (Object obj : objs) {
                    Integer unid = SyncStateTracker.unidOf(obj);
                    present.add(unid);
                    if (count >= limit) continue;
                    Integer version = SyncStateTracker.versionOf(obj);
                    SyncStateElement el = tracker.getSyncStateElement_MatchingObjUnid(session, type, unid);
                    if (el != null && el.version != null && el.version.equals(version)) continue;
                    count++;
                    boolean wasSynced = el != null && el.synced;
                    if (el == null) el = new SyncStateElement(type, unid);
                    ApiSyncTaskElement te = new ApiSyncTaskElement(type, obj, unid, version, el,
                            SyncUpdateSpec.buildUpdate(obj, el.remoteTag, null));
                    if (prepare(logPrefix, tracker, te, () -> ops.update(te, session))) ready.add(te);
                    else if (wasSynced && !el.synced) {
                        // skipped now, but on the device: the object leaves the device, as its delete
                        ApiSyncTaskElement del = new ApiSyncTaskElement(type, null, unid, null, el, null);
                        if (prepare(logPrefix, tracker, del, () -> ops.delete(del, session))) ready.add(del);
                    }
                }
                for (SyncStateElement el : tracker.elements(type)) {
                    if (present.contains(el.objUnid) || count >= limit) continue;
                    count++;
                    ApiSyncTaskElement te = new ApiSyncTaskElement(type, null, el.objUnid, null, el, null);
                    if (prepare(logPrefix, tracker, te, () -> ops.delete(te, session))) ready.add(te);
                }
                considered += count;
                for (ApiSyncTaskElement te : ready) {
                    try {
                        ops.execute(te);
                        record(tracker, te, true);
                        executed.add(te);
                    } catch (Exception e) {
                        driverLogger.warn(logPrefix + "sync: execute " + te + " failed (retried next pass): " + e, e);
                    }
                }
            }
            if (considered > 0) {
                ops.postExecute(executed);
                driverLogger.info(logPrefix + "sync: " + considered + " element(s), " + executed.size() + " executed");
            }
            DbFacade.flushAndCommitIfTransactionActive(session);
        } finally {
            DbFacade.closeSession(driverLogger, session);
        }
    }

    private interface Step {
        void run() throws Exception;
    }

    /** Runs domain2Api*; true when the element is to be executed. */
    private boolean prepare(String logPrefix, SyncStateTracker tracker, ApiSyncTaskElement te, Step step) {
        try {
            step.run();
            return true;
        } catch (SkipDomainObjectException | UnconvertableDomainObjectException e) {
            if (e instanceof UnconvertableDomainObjectException) {
                driverLogger.warn(logPrefix + "sync: " + te + " not convertible, skipped: " + e.getMessage());
            } else if (driverLogger.isDebugEnabled()) {
                driverLogger.debug(logPrefix + "sync: " + te + " skipped: " + e.getMessage());
            }
            record(tracker, te, false);
        } catch (Exception e) {
            driverLogger.warn(logPrefix + "sync: " + te + " failed (retried next pass): " + e, e);
        }
        return false;
    }

    private static void record(SyncStateTracker tracker, ApiSyncTaskElement te, boolean synced) {
        if (te.isDelete()) {
            tracker.remove(te.syncObjType, te.objUnid);
        } else {
            String tag = te.syncUpdateSpec != null && te.syncUpdateSpec.remoteTag != null
                    ? te.syncUpdateSpec.remoteTag : te.syncStateElement.remoteTag;
            tracker.record(te.syncObjType, te.objUnid, te.objVersion, tag, synced);
        }
    }
}
