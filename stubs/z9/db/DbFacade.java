// Stand-in for the host program's database facade: Hibernate 5.6 over H2, the z9.om entities, device
// state kept in memory, and committed changes handed to registered listeners.
package z9.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.CacheMode;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.model.naming.ImplicitNamingStrategyComponentPathImpl;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.Restrictions;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.hibernate.event.spi.PostCommitDeleteEventListener;
import org.hibernate.event.spi.PostCommitInsertEventListener;
import org.hibernate.event.spi.PostCommitUpdateEventListener;
import org.hibernate.event.spi.PostDeleteEvent;
import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostUpdateEvent;
import org.hibernate.persister.entity.EntityPersister;
import z9.db.devstatedelta.CommStateDelta;
import z9.db.devstatedelta.DevStateDelta;
import z9.om.Account;
import z9.om.Node;
import z9.om.cred.Cred;
import z9.om.cred.CredTemplate;
import z9.om.cred.dataformat.DataFormat;
import z9.om.cred.dataformat.binary.BinaryElement;
import z9.om.cred.dataformat.binary.BinaryFormat;
import z9.om.cred.dataformat.binary.FieldBinaryElement;
import z9.om.cred.datalayout.DataLayout;
import z9.om.cred.datalayout.basic.BasicDataLayout;
import z9.om.cred.priv.DoorAccessPriv;
import z9.om.cred.priv.DoorAccessPrivElement;
import z9.om.cred.priv.Priv;
import z9.om.cred.priv.PrivBinding;
import z9.om.credholder.CredHolder;
import z9.om.dev.Dev;
import z9.om.dev.types.Controller;
import z9.om.dev.types.DevGroup;
import z9.om.dev.types.Door;
import z9.om.evt.Evt;
import z9.om.sched.Sched;
import z9.om.sync.SyncStateElement;

public class DbFacade {
    /** The JDBC URL used when the z9.db.url system property is not set. */
    public static final String DEFAULT_URL = "jdbc:h2:mem:z9;DB_CLOSE_DELAY=-1";

    private static final Logger logger = LogManager.getLogger(DbFacade.class);
    private static final Class<?>[] ENTITIES = {Account.class, Node.class, Dev.class, Door.class, Controller.class,
            DevGroup.class, Evt.class, Cred.class, CredHolder.class, CredTemplate.class, DataFormat.class,
            BinaryFormat.class, BinaryElement.class, FieldBinaryElement.class, DataLayout.class, BasicDataLayout.class,
            Priv.class, DoorAccessPriv.class, DoorAccessPrivElement.class, PrivBinding.class, Sched.class,
            SyncStateElement.class};

    private final SessionFactory sessionFactory;
    private final List<Consumer<List<DbChange>>> listeners = new CopyOnWriteArrayList<>();
    private final Map<Integer, Map<Object, Object>> devStates = new ConcurrentHashMap<>();

    public DbFacade(String jdbcUrl) {
        Configuration configuration = new Configuration()
                .setProperty("hibernate.connection.url", jdbcUrl)
                .setProperty("hibernate.connection.username", "sa")
                .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
                .setProperty("hibernate.hbm2ddl.auto", "update");
        configuration.setImplicitNamingStrategy(ImplicitNamingStrategyComponentPathImpl.INSTANCE);
        for (Class<?> entity : ENTITIES) {
            configuration.addAnnotatedClass(entity);
        }
        sessionFactory = configuration.buildSessionFactory();
        ChangeListener changeListener = new ChangeListener();
        EventListenerRegistry registry = ((SessionFactoryImplementor) sessionFactory).getServiceRegistry()
                .getService(EventListenerRegistry.class);
        registry.appendListeners(EventType.POST_COMMIT_INSERT, changeListener);
        registry.appendListeners(EventType.POST_COMMIT_UPDATE, changeListener);
        registry.appendListeners(EventType.POST_COMMIT_DELETE, changeListener);
    }

    public DbFacade() {
        this(System.getProperty("z9.db.url", DEFAULT_URL));
    }

    public void close() {
        sessionFactory.close();
    }

    //******************************************************************************************************************
    // Sessions and transactions
    //******************************************************************************************************************

    public Session openSession() {
        return sessionFactory.openSession();
    }

    public Session openSessionNoCache() {
        Session session = sessionFactory.openSession();
        session.setCacheMode(CacheMode.IGNORE);
        return session;
    }

    /** Rolls back what was not committed. */
    public void closeSession(Session session) {
        if (transactionActive(session)) {
            session.getTransaction().rollback();
        }
        session.close();
    }

    public static void closeSession(Logger logger, Session session) {
        try {
            if (transactionActive(session)) {
                session.getTransaction().rollback();
            }
            session.close();
        } catch (Exception e) {
            logger.warn("closeSession: " + e, e);
        }
    }

    public static boolean transactionActive(Session session) {
        return session.getTransaction().isActive();
    }

    public static void beginTransactionIfNotActive(Session session) {
        if (!transactionActive(session)) {
            session.beginTransaction();
        }
    }

    public static void flushAndCommit(Session session) {
        session.flush();
        session.getTransaction().commit();
    }

    //******************************************************************************************************************
    // Committed changes
    //******************************************************************************************************************

    public void addDbChangeListener(Consumer<List<DbChange>> listener) {
        listeners.add(listener);
    }

    public void removeDbChangeListener(Consumer<List<DbChange>> listener) {
        listeners.remove(listener);
    }

    private void fire(DbChangeOp op, Object entity, Serializable id) {
        List<DbChange> changes = List.of(new DbChange(op, entity.getClass(), (Integer) id));
        for (Consumer<List<DbChange>> listener : listeners) {
            listener.accept(changes);
        }
    }

    private class ChangeListener implements PostCommitInsertEventListener, PostCommitUpdateEventListener, PostCommitDeleteEventListener {
        public void onPostInsert(PostInsertEvent e) { fire(DbChangeOp.INSERT, e.getEntity(), e.getId()); }
        public void onPostUpdate(PostUpdateEvent e) { fire(DbChangeOp.UPDATE, e.getEntity(), e.getId()); }
        public void onPostDelete(PostDeleteEvent e) { fire(DbChangeOp.DELETE, e.getEntity(), e.getId()); }
        public void onPostInsertCommitFailed(PostInsertEvent e) { }
        public void onPostUpdateCommitFailed(PostUpdateEvent e) { }
        public void onPostDeleteCommitFailed(PostDeleteEvent e) { }
        public boolean requiresPostCommitHanding(EntityPersister persister) { return true; }
    }

    //******************************************************************************************************************
    // Events and device state
    //******************************************************************************************************************

    public Evt saveEvt(String logPrefix, EvtBuilder evtBuilder) {
        Session session = openSession();
        try {
            Evt evt = saveEvt(logPrefix, session, evtBuilder);
            flushAndCommit(session);
            return evt;
        } finally {
            closeSession(session);
        }
    }

    /** Saves the builder's event in the session's transaction, stamped with the database time. */
    public Evt saveEvt(String logPrefix, Session session, EvtBuilder evtBuilder) {
        beginTransactionIfNotActive(session);
        Evt evt = evtBuilder.getEvt();
        evt.dbDateTime = new Date();
        if (evt.hwDateTime == null) {
            evt.hwDateTime = evt.dbDateTime;
        }
        session.save(evt);
        logger.info(logPrefix + "saved " + evt);
        return evt;
    }

    public void changeDevAspectState(String logPrefix, int devUnid, DevStateDelta... deltas) {
        changeDevAspectState(logPrefix, null, devUnid, deltas);
    }

    public void changeDevAspectState(String logPrefix, Session session, Dev dev, DevStateDelta... deltas) {
        changeDevAspectState(logPrefix, session, dev.unid, deltas);
    }

    /** Keeps each changed value; a comm state change saves the event its delta carries. */
    private void changeDevAspectState(String logPrefix, Session session, int devUnid, DevStateDelta... deltas) {
        Map<Object, Object> state = devStates.computeIfAbsent(devUnid, k -> new ConcurrentHashMap<>());
        for (DevStateDelta delta : deltas) {
            Object old = delta.value == null ? state.remove(delta.aspect) : state.put(delta.aspect, delta.value);
            if (Objects.equals(old, delta.value)) {
                continue;
            }
            String aspect = delta.aspect instanceof Class ? ((Class<?>) delta.aspect).getSimpleName() : delta.aspect.toString();
            logger.info(logPrefix + "dev unid=" + devUnid + " " + aspect + ": " + old + " -> " + delta.value);
            if (delta instanceof CommStateDelta && ((CommStateDelta) delta).evtBuilder != null) {
                EvtBuilder evtBuilder = ((CommStateDelta) delta).evtBuilder;
                if (session == null) saveEvt(logPrefix, evtBuilder); else saveEvt(logPrefix, session, evtBuilder);
            }
        }
    }

    /** The value last set for the aspect (a DevAspect, or CommState.class and the like), or null. */
    public Object getDevAspectState(int devUnid, Object aspect) {
        Map<Object, Object> state = devStates.get(devUnid);
        return state == null ? null : state.get(aspect);
    }

    /** The saved event of the same door, code and external id, or null. */
    public static Evt findDuplicateEvt(Session session, Evt evt) {
        if (evt.externalId == null || evt.evtDevRef == null) {
            return null;
        }
        return (Evt) session.createCriteria(Evt.class)
                .add(Restrictions.eq("evtDevRef.unid", evt.evtDevRef.unid))
                .add(Restrictions.eq("evtCode", evt.evtCode))
                .add(Restrictions.eq("externalId", evt.externalId))
                .setMaxResults(1).uniqueResult();
    }

    /** True when the door's config lists the event's code as ignored. */
    public static boolean ignoreBasedOnConfig(EvtBuilder evtBuilder, Door door) {
        String ignored = door.doorConfig == null ? null : door.doorConfig.ignoredEvtCodes;
        return ignored != null && Arrays.asList(ignored.split(",")).contains(evtBuilder.getEvt().evtCode.name());
    }

    //******************************************************************************************************************
    // Object model helpers
    //******************************************************************************************************************

    public static Criteria addAccountCriteria(z9.om.evt.EvtAccountRef accountRef, Criteria criteria) {
        return accountRef == null ? criteria : criteria.add(Restrictions.eq("account.unid", accountRef.unid));
    }

    /** The bindings of the cred and of its holder. */
    public static Collection<PrivBinding> getPrivBindings(Cred cred) {
        List<PrivBinding> result = new ArrayList<>(cred.privBindings);
        if (cred.credHolder != null) {
            result.addAll(cred.credHolder.privBindings);
        }
        return result;
    }

    public static Integer getFacilityCode(Cred cred) {
        return cred.cardPin == null ? null : cred.cardPin.facilityCode;
    }

    public static java.math.BigInteger getIssueCode(Cred cred) {
        return cred.cardPin == null ? null : cred.cardPin.issueCode;
    }

    /** The dev's own time zone, else the nearest physical parent's, else defaultTimeZone. */
    public static String getTimeZone(Dev dev, String defaultTimeZone) {
        for (Dev d = dev; d != null; d = d.physicalParent) {
            if (d.timeZone != null) {
                return d.timeZone;
            }
        }
        return defaultTimeZone;
    }
}
