// Stand-in for the host program's base of door drivers that sync host objects to a device's API: it keeps a
// DoorState per door, runs each door's cycle (connect or keep the connection, sync, poll events and state) on a
// keyed executor, and syncs the registered object types with a sync state kept in the database.
package z9.drivers.apisync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import z9.daemon.Z9DaemonGlobals;
import z9.db.DbChange;
import z9.db.DbFacade;
import z9.db.EvtBuilder;
import z9.db.SessionHolder;
import z9.db.devstatedelta.CommStateDelta;
import z9.db.devstatedelta.DevStateDelta;
import z9.drivers.CommOfflineReasonException;
import z9.drivers.DoorOfflineException;
import z9.drivers.SkipDomainObjectException;
import z9.drivers.UnconvertableDomainObjectException;
import z9.om.cred.Cred;
import z9.om.cred.priv.DoorAccessPriv;
import z9.om.cred.priv.Priv;
import z9.om.cred.priv.PrivBinding;
import z9.om.credholder.CredHolder;
import z9.om.dev.DevMod;
import z9.om.dev.DevPlatform;
import z9.om.dev.actions.DoorMomentaryUnlockDevActionParams;
import z9.om.dev.actions.SoftwareUpdateDevActionParams;
import z9.om.dev.state.CommOfflineReason;
import z9.om.dev.state.CommState;
import z9.om.dev.types.Door;
import z9.om.evt.Evt;
import z9.om.evt.EvtAccountRef;
import z9.om.evt.EvtCode;
import z9.om.evt.EvtDevRef;
import z9.om.evt.EvtPartitionRef;
import z9.om.sched.Sched;
import z9.om.sync.SyncObjSubType;
import z9.om.sync.SyncObjType;
import z9.om.sync.SyncStateElement;

public abstract class DoorApiSyncDriverBase<A, C, D, SD extends ApiSyncSelectiveDeleteIterator, PE extends ApiSyncPollEvtsIterator, EXT> {
    private static final int NUM_EXECUTOR_THREADS = 4;

    private final String driverName;
    private final DevMod devMod;
    private final SyncObjType[] syncObjTypes;
    private final Map<SyncObjType, Integer> maxSyncElementsPerPass;
    private final long pollIntervalMillis;
    private final long reconnectIntervalMillis;
    private final boolean doorDisableEncryptionDefault;
    private final Logger driverLogger;
    private final Map<Integer, DoorState> doorStates = new ConcurrentHashMap<>();
    private ScheduledExecutorService scheduler;
    private Consumer<List<DbChange>> dbChangeListener;

    protected Z9DaemonGlobals daemonGlobals;
    protected DbFacade dbFacade;
    protected KeyedExecutor executor;
    protected volatile boolean stopping;

    protected DoorApiSyncDriverBase(DevPlatform devPlatform, String driverName, DevMod devMod, SyncObjType[] syncObjTypes,
                                    Set<SyncObjSubType> syncObjSubTypes, Map<SyncObjType, Integer> maxSyncElementsPerPass,
                                    DevPlatform controllerDevPlatform, long pollIntervalMillis, long reconnectIntervalMillis,
                                    boolean doorDisableEncryptionDefault, Logger logger) {
        this.driverName = driverName;
        this.devMod = devMod;
        this.syncObjTypes = syncObjTypes;
        this.maxSyncElementsPerPass = maxSyncElementsPerPass;
        this.pollIntervalMillis = pollIntervalMillis;
        this.reconnectIntervalMillis = reconnectIntervalMillis;
        this.doorDisableEncryptionDefault = doorDisableEncryptionDefault;
        this.driverLogger = logger;
    }

    /** A door as the driver sees it; the api, cache, conversion and extension are the driver's own. */
    public class DoorState {
        public A api;
        public C cache;
        public D domain2api;
        public EXT ext;
        public SD selectiveDeleteIterator;
        public PE pollEvtsIterator;
        public final Integer doorUnid;
        public final String logPrefix;
        public final EvtDevRef doorRef;
        public final String doorAddress;
        public final Integer doorPort;
        public final String doorUsername;
        public final String doorPassword;
        public final boolean doorDisableEncryption;
        public final EvtAccountRef accountRef;
        public final EvtPartitionRef partitionRef = null;
        public final SyncStateTracker syncStateTracker;
        public int connectionAttempts;
        public volatile boolean online;

        public DoorState(Door door) {
            doorUnid = door.unid;
            logPrefix = logPrefix(door);
            doorRef = new EvtDevRef(door);
            doorAddress = door.address;
            doorPort = door.port;
            doorUsername = door.username;
            doorPassword = door.password;
            doorDisableEncryption = door.disableEncryption != null ? door.disableEncryption : doorDisableEncryptionDefault;
            accountRef = door.account == null ? null : new EvtAccountRef(door.account);
            syncStateTracker = new SyncStateTracker(door.unid);
        }
    }

    //******************************************************************************************************************
    // Start and stop
    //******************************************************************************************************************

    public void run(Z9DaemonGlobals daemonGlobals, ThreadGroup threadGroup) {
        this.daemonGlobals = daemonGlobals;
        this.dbFacade = daemonGlobals.dbFacade;
        executor = new KeyedExecutor(NUM_EXECUTOR_THREADS, threadGroup, driverLogger);
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> new Thread(threadGroup, r, driverName + " scheduler"));
        dbChangeListener = changes -> executor.submit(null, () -> onDbChanges_CorrectThread(changes));
        dbFacade.addDbChangeListener(dbChangeListener);

        Session session = dbFacade.openSession();
        try {
            for (Object door : session.createCriteria(Door.class).add(Restrictions.eq("devMod", devMod)).list()) {
                addDoorState((Door) door, session);
            }
        } finally {
            dbFacade.closeSession(session);
        }
        driverLogger.info(driverName + ": started with " + doorStates.size() + " doors");
        for (DoorState doorState : doorStates.values()) {
            scheduleCycle(doorState, 0);
        }
    }

    public void stop() {
        stopping = true;
        dbFacade.removeDbChangeListener(dbChangeListener);
        scheduler.shutdownNow();
        executor.shutdown();
    }

    /** Creates and keeps the door's DoorState. */
    public DoorState addDoorState(Door door, Session session) {
        DoorState doorState = new DoorState(door);
        doorStates.put(door.unid, doorState);
        return doorState;
    }

    public DoorState getOnlineDoorStateByUnid(int doorUnid) throws DoorOfflineException {
        DoorState doorState = doorStates.get(doorUnid);
        if (doorState == null || !doorState.online) {
            throw new DoorOfflineException("Door unid=" + doorUnid + " is not online");
        }
        return doorState;
    }

    public boolean doorServicedByThisDriver(Door door) {
        return door.devMod == devMod && doorStates.containsKey(door.unid);
    }

    public String logPrefix(Door door) {
        return "[Door unid=" + door.unid + " " + door.name + "] ";
    }

    //******************************************************************************************************************
    // The door cycle
    //******************************************************************************************************************

    private void scheduleCycle(DoorState doorState, long delayMillis) {
        if (!stopping) {
            scheduler.schedule(() -> executor.submit(doorState.doorUnid, doorState.logPrefix, () -> cycle(doorState)),
                    delayMillis, TimeUnit.MILLISECONDS);
        }
    }

    private void cycle(DoorState doorState) {
        if (stopping) {
            return;
        }
        try {
            if (!doorState.online) {
                doConnect(doorState);
                doorState.online = true;
                reportOnline(doorState);
                doLoadCache(doorState);
                doConnectSync(doorState);
            } else {
                doMaintainConnect(doorState);
            }
            syncPass(doorState);
            pollEvts(doorState);
            pollDevState(doorState);
        } catch (Exception e) {
            driverLogger.warn(doorState.logPrefix + "door cycle failed: " + e);
            doorState.online = false;
            doorState.connectionAttempts++;
            reportOffline(doorState, e instanceof CommOfflineReasonException ? ((CommOfflineReasonException) e).reason : CommOfflineReason.GENERIC);
        } finally {
            scheduleCycle(doorState, doorState.online ? pollIntervalMillis : reconnectIntervalMillis);
        }
    }

    public void reportOffline(DoorState doorState, CommOfflineReason reason) {
        dbFacade.changeDevAspectState(doorState.logPrefix, doorState.doorUnid,
                new CommStateDelta(CommState.OFFLINE, new EvtBuilder(EvtCode.DOOR_OFFLINE).evtDevRef(doorState.doorRef)
                        .evtAccountRef(doorState.accountRef).evtPartitionRef(doorState.partitionRef).data(reason.name())),
                new DevStateDelta(CommOfflineReason.class, reason));
    }

    /** Committed changes of host objects start a sync pass of each online door. */
    public void onDbChanges_CorrectThread(List<DbChange> changes) {
        for (DbChange change : changes) {
            if (change.clazz != Evt.class && change.clazz != SyncStateElement.class) {
                doorStates.values().forEach(this::submitSyncPass);
                return;
            }
        }
    }

    private void submitSyncPass(DoorState doorState) {
        executor.submit(doorState.doorUnid, doorState.logPrefix, () -> {
            if (doorState.online && !stopping) {
                syncPass(doorState);
            }
        });
    }

    //******************************************************************************************************************
    // The sync engine
    //******************************************************************************************************************

    private static Class<?> entityClass(SyncObjType syncObjType) {
        switch (syncObjType) {
            case CRED: return Cred.class;
            case CRED_HOLDER: return CredHolder.class;
            case DEV: return Door.class;
            case PRIV: return Priv.class;
            default: return Sched.class;
        }
    }

    private static Integer field(Object obj, String name) {
        try {
            return (Integer) obj.getClass().getField(name).get(obj);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends each host object whose version differs from the synced one, and deletes what is gone. */
    private void syncPass(DoorState doorState) {
        Session session = dbFacade.openSessionNoCache();
        try {
            for (SyncObjType syncObjType : syncObjTypes) {
                Map<Integer, SyncStateElement> tracked = new HashMap<>();
                for (SyncStateElement element : doorState.syncStateTracker.getSyncStateElements(session, syncObjType)) {
                    tracked.put(element.objUnid, element);
                }
                int budget = maxSyncElementsPerPass.getOrDefault(syncObjType, Integer.MAX_VALUE);
                Set<Integer> present = new HashSet<>();
                for (Object obj : session.createCriteria(entityClass(syncObjType)).list()) {
                    Integer unid = field(obj, "unid");
                    present.add(unid);
                    SyncStateElement element = tracked.get(unid);
                    if ((element == null || !Objects.equals(element.syncedVersion, field(obj, "version"))) && budget-- > 0) {
                        syncObj(doorState, session, syncObjType, obj, unid, element);
                    }
                }
                for (SyncStateElement element : tracked.values()) {
                    if (!present.contains(element.objUnid)) {
                        deleteAndDrop(doorState, session, new ApiSyncTaskElement(syncObjType, null, element.objUnid, element));
                    }
                }
            }
        } finally {
            dbFacade.closeSession(session);
        }
    }

    private void syncObj(DoorState doorState, Session session, SyncObjType syncObjType, Object obj, Integer unid, SyncStateElement element) {
        if (element == null) {
            element = new SyncStateElement();
            element.doorUnid = doorState.doorUnid;
            element.syncObjType = syncObjType;
            element.objUnid = unid;
        }
        ApiSyncTaskElement taskElement = new ApiSyncTaskElement(syncObjType, obj, unid, element);
        try {
            domain2ApiUpdate(doorState, taskElement, session);
        } catch (SkipDomainObjectException | UnconvertableDomainObjectException e) {
            driverLogger.info(doorState.logPrefix + "sync: " + syncObjType + " unid=" + unid + " not sent: " + e.getMessage());
            if (element.remoteTag != null) {
                deleteAndDrop(doorState, session, taskElement);
                return;
            }
        }
        executeSyncTaskElement(doorState, taskElement);
        DbFacade.beginTransactionIfNotActive(session);
        element.remoteTag = taskElement.syncUpdateSpec.remoteTag;
        element.syncedVersion = field(obj, "version");
        session.saveOrUpdate(element);
        DbFacade.flushAndCommit(session);
    }

    private void deleteAndDrop(DoorState doorState, Session session, ApiSyncTaskElement taskElement) {
        domain2ApiDelete(doorState, taskElement, session);
        executeSyncTaskElement(doorState, taskElement);
        if (taskElement.syncStateElement.unid != null) {
            DbFacade.beginTransactionIfNotActive(session);
            session.delete(taskElement.syncStateElement);
            DbFacade.flushAndCommit(session);
        }
    }

    /** Clears the synced versions so that the next pass sends these objects again, and starts that pass. */
    public void rewindObjVersionToForceSync(DoorState doorState, SyncObjType syncObjType, Set<Integer> objUnids) {
        if (objUnids.isEmpty()) {
            return;
        }
        Session session = dbFacade.openSession();
        try {
            session.beginTransaction();
            doorState.syncStateTracker.rewind(session, syncObjType, objUnids);
            DbFacade.flushAndCommit(session);
        } finally {
            dbFacade.closeSession(session);
        }
        submitSyncPass(doorState);
    }

    public Set<Integer> credUnidsReferencedByCredHolder(CredHolder credHolder) {
        Set<Integer> result = new HashSet<>();
        for (Cred cred : credHolder.creds) {
            result.add(cred.unid);
        }
        return result;
    }

    /** The creds bound to the priv, directly or through their holder. */
    public Set<Integer> credUnidsReferencedByPriv(Priv priv) {
        Set<Integer> result = new HashSet<>();
        Session session = dbFacade.openSession();
        try {
            for (Object o : session.createCriteria(PrivBinding.class).add(Restrictions.eq("priv.unid", priv.unid)).list()) {
                PrivBinding binding = (PrivBinding) o;
                if (binding.cred != null) result.add(binding.cred.unid);
                if (binding.credHolder != null) result.addAll(credUnidsReferencedByCredHolder(binding.credHolder));
            }
        } finally {
            dbFacade.closeSession(session);
        }
        return result;
    }

    /** The creds of the privs whose elements use the sched. */
    public Set<Integer> credUnidsReferencedBySched(Sched sched) {
        Set<Integer> result = new HashSet<>();
        List<DoorAccessPriv> privs = new ArrayList<>();
        Session session = dbFacade.openSession();
        try {
            for (Object o : session.createQuery("select distinct p from DoorAccessPriv p join p.elements e where e.sched.unid = :unid")
                    .setParameter("unid", sched.unid).list()) {
                privs.add((DoorAccessPriv) o);
            }
        } finally {
            dbFacade.closeSession(session);
        }
        privs.forEach(priv -> result.addAll(credUnidsReferencedByPriv(priv)));
        return result;
    }

    //******************************************************************************************************************
    // What a driver implements
    //******************************************************************************************************************

    protected abstract void doConnect(DoorState doorState) throws Exception;

    protected abstract void reportOnline(DoorState doorState);

    protected abstract void doMaintainConnect(DoorState doorState) throws Exception;

    protected abstract void doLoadCache(DoorState doorState) throws Exception;

    protected abstract void doConnectSync(DoorState doorState) throws Exception;

    protected abstract void pollEvts(DoorState doorState) throws Exception;

    protected abstract void pollDevState(DoorState doorState) throws Exception;

    protected abstract void domain2ApiDelete(DoorState doorState, ApiSyncTaskElement taskElement, Session session);

    protected abstract void domain2ApiUpdate(DoorState doorState, ApiSyncTaskElement taskElement, Session session);

    protected abstract void executeSyncTaskElement(DoorState doorState, ApiSyncTaskElement taskElement);

    public abstract void doorMomentaryUnlock_singleDev(SessionHolder sessionHolder, Door door, DoorMomentaryUnlockDevActionParams params);

    public abstract void doorReboot_singleDev(SessionHolder sessionHolder, Door door);

    public abstract void doorSoftwareUpdate_singleDev(SessionHolder sessionHolder, Door door, SoftwareUpdateDevActionParams params);
}
