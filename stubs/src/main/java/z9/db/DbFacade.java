// Stand-in for the Z9 platform: the database facade (Hibernate 5 on H2).
package z9.db;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.CacheMode;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import z9.db.devstatedelta.DevAspectStateDelta;
import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.ExternallyIdentified;
import z9.om.Node;
import z9.om.Site;
import z9.om.cred.Cred;
import z9.om.cred.priv.DoorAccessPriv;
import z9.om.credholder.CredHolder;
import z9.om.dev.Dev;
import z9.om.dev.state.BatteryState;
import z9.om.dev.types.Controller;
import z9.om.dev.types.DevGroup;
import z9.om.dev.types.Door;
import z9.om.evt.Evt;
import z9.om.evt.EvtCode;
import z9.om.sched.DoorAccessPrivElement;
import z9.om.sched.Hol;
import z9.om.sched.HolCal;
import z9.om.sched.Sched;
import z9.om.sched.SchedElement;
import z9.om.sched.ScheduledDoorModePolicy;
import z9.util.Dates;
import z9.xml.DevRef;

public class DbFacade {
    private static final Logger logger = LogManager.getLogger(DbFacade.class);
    private static final Class<?>[] ENTITIES = {
        Account.class, Node.class, Site.class, Dev.class, Controller.class, Door.class, DevGroup.class, Cred.class,
        CredHolder.class, DoorAccessPriv.class, DoorAccessPrivElement.class, Sched.class, SchedElement.class,
        ScheduledDoorModePolicy.class, HolCal.class, Hol.class, Evt.class
    };

    private final SessionFactory sessionFactory;

    public DbFacade(String jdbcUrl) {
        Configuration cfg = new Configuration()
            .setProperty("hibernate.connection.driver_class", "org.h2.Driver")
            .setProperty("hibernate.connection.url", jdbcUrl)
            .setProperty("hibernate.connection.username", "sa")
            .setProperty("hibernate.connection.password", "")
            .setProperty("hibernate.connection.pool_size", "10")
            .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
            .setProperty("hibernate.hbm2ddl.auto", "update")
            // an embedded object whose columns are all null loads as an empty object, not null
            .setProperty("hibernate.create_empty_composites.enabled", "true");
        for (Class<?> cls : ENTITIES) cfg.addAnnotatedClass(cls);
        sessionFactory = cfg.buildSessionFactory();
    }

    public void close() {
        sessionFactory.close();
    }

    public Session openSession() {
        return sessionFactory.openSession();
    }

    public Session openSessionNoCache() {
        Session session = sessionFactory.openSession();
        session.setCacheMode(CacheMode.IGNORE);
        return session;
    }

    public void closeSession(Session session) {
        closeSession(logger, session);
    }

    // Rolls back a transaction left open, then closes.
    public static void closeSession(Logger logger, Session session) {
        if (session == null || !session.isOpen()) return;
        try {
            Transaction tx = session.getTransaction();
            if (tx.getStatus().canRollback()) tx.rollback();
        } catch (RuntimeException e) {
            logger.warn("closeSession: rollback failed: " + e, e);
        }
        try {
            session.close();
        } catch (RuntimeException e) {
            logger.warn("closeSession: close failed: " + e, e);
        }
    }

    public static void beginTransactionIfNotActive(Session session) {
        if (!session.getTransaction().isActive()) session.beginTransaction();
    }

    public static void flushAndCommit(Session session) {
        Transaction tx = session.getTransaction();
        if (!tx.isActive()) tx.begin();
        session.flush();
        tx.commit();
    }

    public static void flushAndCommitIfTransactionActive(Session session) {
        Transaction tx = session.getTransaction();
        if (!tx.isActive()) return;
        session.flush();
        tx.commit();
    }

    public static <T extends ExternallyIdentified> T findByExternalIdAndAccount(Session session, Class<T> cls, String externalId, Integer accountUnid) {
        List<?> found = session.createCriteria(cls)
            .add(Restrictions.eq("externalId", externalId))
            .add(accountCriterion(accountUnid))
            .addOrder(Order.asc("unid"))
            .setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY)
            .list();
        return found.isEmpty() ? null : cls.cast(found.get(0));
    }

    public static void addAccountCriteria(z9.xml.AccountRef accountRef, Criteria criteria) {
        if (accountRef != null) criteria.add(accountCriterion(accountRef.unid));
    }

    private static Criterion accountCriterion(Integer accountUnid) {
        return accountUnid == null ? Restrictions.isNull("account") : Restrictions.eq("account.unid", accountUnid);
    }

    // Ordered by start time, then stop time.
    public static List<SchedElement> getSortedElements(Sched sched) {
        List<SchedElement> list = new ArrayList<>();
        if (sched.elements != null) list.addAll(sched.elements);
        list.sort(Comparator.comparing((SchedElement e) -> localTime(e.start), Comparator.nullsLast(Comparator.<LocalTime>naturalOrder()))
            .thenComparing(e -> localTime(e.stop), Comparator.nullsLast(Comparator.<LocalTime>naturalOrder()))
            .thenComparing(e -> e.unid, Comparator.nullsLast(Comparator.<Integer>naturalOrder())));
        return list;
    }

    private static LocalTime localTime(java.sql.Time time) {
        return time == null ? null : time.toLocalTime();
    }

    // The first holiday calendar of the object's account, or null.
    public static HolCal getSingletonHolCal(Session session, AccountLinked accountLinked) {
        Account account = accountLinked.getAccount();
        List<?> found = session.createCriteria(HolCal.class)
            .add(accountCriterion(account == null ? null : account.unid))
            .addOrder(Order.asc("unid"))
            .setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY)
            .list();
        return found.isEmpty() ? null : (HolCal) found.get(0);
    }

    // Ordered by month and day, whatever the year.
    public static List<Hol> getSortedElements_IgnoreYear(HolCal holCal) {
        List<Hol> list = new ArrayList<>();
        if (holCal.hols != null) list.addAll(holCal.hols);
        list.sort(Comparator.comparing((Hol h) -> h.date == null ? null : Dates.extractMonth(h.date) * 100 + Dates.extractDay(h.date),
                Comparator.nullsLast(Comparator.<Integer>naturalOrder()))
            .thenComparing(h -> h.unid, Comparator.nullsLast(Comparator.<Integer>naturalOrder())));
        return list;
    }

    public static String getTimeZone(Dev dev, String defaultTimeZoneId) {
        Controller controller = z9.meta.ObjectModel.proxySafeCast(dev, Controller.class);
        return controller != null && controller.timeZone != null ? controller.timeZone : defaultTimeZoneId;
    }

    public static EvtCode batteryStateToEvtCode(BatteryState batteryState) {
        switch (batteryState) {
            case BATTERY_OK: return EvtCode.BATTERY_OK;
            case BATTERY_LOW: return EvtCode.BATTERY_LOW;
            case BATTERY_FAIL: return EvtCode.BATTERY_FAIL;
            default: throw new IllegalArgumentException("BatteryState " + batteryState);
        }
    }

    // In a session and transaction of its own.
    public void changeDevAspectState(String logPrefix, int devUnid, DevAspectStateDelta... deltas) {
        Session session = openSessionNoCache();
        try {
            beginTransactionIfNotActive(session);
            Dev dev = session.get(Dev.class, devUnid);
            if (dev == null) {
                logger.warn(prefix(logPrefix) + "changeDevAspectState: no Dev with unid " + devUnid);
                return;
            }
            changeDevAspectState(logPrefix, session, dev, deltas);
            flushAndCommit(session);
        } finally {
            closeSession(logger, session);
        }
    }

    // In the caller's session; the caller commits.
    public void changeDevAspectState(String logPrefix, Session session, Dev dev, DevAspectStateDelta... deltas) {
        beginTransactionIfNotActive(session);
        Dev row = session.get(Dev.class, dev.unid);
        if (row == null) {
            logger.warn(prefix(logPrefix) + "changeDevAspectState: no Dev with unid " + dev.unid);
            return;
        }
        for (DevAspectStateDelta delta : deltas) {
            if (!delta.apply(row)) continue;
            logger.info("{}changeDevAspectState: {}: {}", prefix(logPrefix), new DevRef(row), delta);
            if (delta.evtBuilder != null) {
                Evt evt = delta.evtBuilder.dev(row).build();
                session.save(evt);
                logger.info("{}changeDevAspectState: {}: saved Evt {}", prefix(logPrefix), new DevRef(row), evt.evtCode);
            }
        }
    }

    // Skips an event already stored (same code, sub-code, dev, cred, external code id and hardware time).
    public void saveEvtIfNotDuplicate(String logPrefix, Session session, EvtBuilder evtBuilder) {
        beginTransactionIfNotActive(session);
        Evt evt = evtBuilder.build();
        Number count = (Number) session.createCriteria(Evt.class)
            .add(Restrictions.eqOrIsNull("evtCode", evt.evtCode))
            .add(Restrictions.eqOrIsNull("evtSubCode", evt.evtSubCode))
            .add(evt.dev == null ? Restrictions.isNull("dev") : Restrictions.eq("dev.unid", evt.dev.unid))
            .add(evt.cred == null ? Restrictions.isNull("cred") : Restrictions.eq("cred.unid", evt.cred.unid))
            .add(Restrictions.eqOrIsNull("externalEvtCodeId", evt.externalEvtCodeId))
            .add(Restrictions.eqOrIsNull("hwDateTime", evt.hwDateTime))
            .setProjection(Projections.rowCount())
            .uniqueResult();
        String what = evt.evtCode + (evt.evtSubCode == null ? "" : "/" + evt.evtSubCode) + " at " + evt.hwDateTime
            + (evt.dev == null ? "" : " for " + new DevRef(evt.dev));
        if (count.longValue() > 0) {
            logger.debug("{}saveEvtIfNotDuplicate: skipped duplicate Evt {}", prefix(logPrefix), what);
            return;
        }
        session.save(evt);
        logger.info("{}saveEvtIfNotDuplicate: saved Evt {}", prefix(logPrefix), what);
    }

    private static String prefix(String logPrefix) {
        return Objects.toString(logPrefix, "");
    }
}
