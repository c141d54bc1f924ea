// Stand-in for the Z9 platform: in-memory sync state of one controller or door.
package z9.drivers.sync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.hibernate.Session;
import org.hibernate.proxy.HibernateProxy;
import z9.om.Site;
import z9.om.cred.Cred;
import z9.om.cred.priv.DoorAccessPriv;
import z9.om.credholder.CredHolder;
import z9.om.dev.types.Door;
import z9.om.sched.Hol;
import z9.om.sched.Sched;
import z9.om.sync.SyncObjSubType;
import z9.om.sync.SyncObjType;

public class SyncStateTracker {
    private final Map<SyncObjType, Map<Integer, SyncStateElement>> byType = new LinkedHashMap<>();

    public synchronized SyncStateElement getSyncStateElement_MatchingObjUnid(Session session, SyncObjType type, Integer objUnid) {
        return map(type).get(objUnid);
    }

    public synchronized SyncStateElement getSyncStateElement_MatchingRemoteTag(Session session, SyncObjType type, String remoteTag) {
        for (SyncStateElement e : map(type).values()) {
            if (remoteTag != null && remoteTag.equals(e.remoteTag)) return e;
        }
        return null;
    }

    /** Records spec.remoteTag for spec.obj without a version, so the object still syncs. */
    public synchronized void execute(Session session, SyncUpdateSpec spec) {
        SyncObjType type = typeOf(spec.obj);
        if (type == null) throw new IllegalArgumentException("not a syncable object: " + spec.obj);
        getOrCreate(type, unidOf(spec.obj)).remoteTag = spec.remoteTag;
    }

    public synchronized void record(SyncObjType type, Integer objUnid, Integer version, String remoteTag, boolean synced) {
        SyncStateElement e = getOrCreate(type, objUnid);
        e.version = version;
        e.remoteTag = remoteTag;
        e.synced = synced;
    }

    public synchronized void remove(SyncObjType type, Integer objUnid) {
        map(type).remove(objUnid);
    }

    public synchronized List<SyncStateElement> elements(SyncObjType type) {
        return new ArrayList<>(map(type).values());
    }

    /** Clears the recorded versions of the given objects so the next pass syncs them again. */
    public synchronized void rewind(SyncObjType type, Collection<Integer> objUnids) {
        for (Integer unid : objUnids) {
            SyncStateElement e = map(type).get(unid);
            if (e != null) e.version = null;
        }
    }

    private SyncStateElement getOrCreate(SyncObjType type, Integer objUnid) {
        return map(type).computeIfAbsent(Objects.requireNonNull(objUnid), u -> new SyncStateElement(type, u));
    }

    private Map<Integer, SyncStateElement> map(SyncObjType type) {
        return byType.computeIfAbsent(type, t -> new LinkedHashMap<>());
    }

    /** The entity class holding the objects of a sync type; null when the driver does not sync it. */
    public static Class<?> entityClass(SyncObjType type, Set<SyncObjSubType> subTypes) {
        switch (type) {
            case SITE: return Site.class;
            case DEV: return subTypes != null && subTypes.contains(SyncObjSubType.DEV_DOOR) ? Door.class : null;
            case CRED: return Cred.class;
            case CRED_HOLDER: return CredHolder.class;
            case PRIV: return DoorAccessPriv.class;
            case SCHED: return Sched.class;
            case HOL: return Hol.class;
            default: return null;
        }
    }

    public static SyncObjType typeOf(Object obj) {
        return obj instanceof Cred ? SyncObjType.CRED : null;
    }

    public static Integer unidOf(Object entity) {
        return intField(entity, "unid");
    }

    public static Integer versionOf(Object entity) {
        return intField(entity, "version");
    }

    private static Integer intField(Object entity, String name) {
        if (entity instanceof HibernateProxy) {
            entity = ((HibernateProxy) entity).getHibernateLazyInitializer().getImplementation();
        }
        try {
            return (Integer) entity.getClass().getField(name).get(entity);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("no Integer field '" + name + "' on " + entity.getClass().getName(), e);
        }
    }
}
