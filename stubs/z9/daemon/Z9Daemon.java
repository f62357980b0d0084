// Stand-in for the host daemon's start: opens the database, sets up a site with one lock door when it is empty,
// starts the TANlock driver by its class name as the host loads it, and reads typed host commands:
// unlock, reboot, update FILE, quit.
//
// Arguments: [--address HOST:PORT] [--https] [--holder NAME] [--card HEX]. Without --address the lock is the
// in-process lock stand-in, whose certificate this JVM then trusts (a lock elsewhere needs its certificate in the
// JVM's trust store). The database is -Dz9.db.url (in memory by default).
package z9.daemon;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import standin.TanLockDeviceStandIn;
import z9.db.DbFacade;
import z9.db.SessionHolder;
import z9.db.importexport.demodata.DevCreationTemplateDataFactory;
import z9.drivers.apisync.DoorApiSyncDriverBase;
import z9.drivers.fath.tanlock.api.TanLockApi;
import z9.om.Node;
import z9.om.api.DevCreationTemplateParams;
import z9.om.api.DevCreationTemplateType;
import z9.om.cred.CardPin;
import z9.om.cred.CardPinTemplate;
import z9.om.cred.Cred;
import z9.om.cred.CredTechnology;
import z9.om.cred.CredTemplate;
import z9.om.cred.priv.PrivBinding;
import z9.om.credholder.CredHolder;
import z9.om.dev.DevMod;
import z9.om.dev.DevPlatform;
import z9.om.dev.actions.DoorMomentaryUnlockDevActionParams;
import z9.om.dev.actions.SoftwareUpdateDevActionParams;
import z9.om.dev.types.Controller;
import z9.om.dev.types.Door;
import z9.om.softwareupdate.SoftwareUpdate;
import z9.platform.DevPlatformInfo;

public class Z9Daemon {
    public static final String DRIVER_CLASS_NAME = "z9.drivers.fath.tanlock.TanLockDriver";

    public final DbFacade dbFacade;
    public final DaemonConfig daemonConfig = new DaemonConfig();
    public DoorApiSyncDriverBase<?, ?, ?, ?, ?, ?> driver;

    public Z9Daemon(DbFacade dbFacade) {
        this.dbFacade = dbFacade;
    }

    /** When no lock door exists: a lock controller, a door made by the platform's DOOR template, one holder and card. */
    public void setUpSiteIfEmpty(String address, boolean https, String holderName, String cardHex) throws Exception {
        Session session = dbFacade.openSession();
        try {
            if (!session.createCriteria(Door.class).add(Restrictions.eq("devMod", DevMod.DOOR_FATH_TANLOCK)).list().isEmpty()) {
                return;
            }
            session.beginTransaction();
            Node node = new Node();
            node.name = "Site";
            session.save(node);
            Controller controller = new Controller();
            controller.name = "TANlock Controller";
            controller.devMod = DevMod.IO_CONTROLLER_FATH_TANLOCK_API_PLACEHOLDER;
            controller.devPlatform = DevPlatform.FATH_TANLOCK;
            controller.node = node;
            session.save(controller);

            DevCreationTemplateDataFactory factory = DevPlatformInfo.forDevPlatform(DevPlatform.FATH_TANLOCK)
                    .createDevCreationTemplateDataFactory(DevCreationTemplateType.DOOR_FATH_TANLOCK);
            DevCreationTemplateParams params = factory.createDevCreationTemplateParams(DevCreationTemplateType.DOOR_FATH_TANLOCK);
            params.doorNames = List.of("Lock 1");
            Door door = (Door) factory.createTemplateData(node.unid.longValue(), "en", params, List.of())
                    .generateData(session, node, controller, null).devs.get(0);
            door.address = address;
            door.username = TanLockApi.DEFAULT_USERNAME;
            door.password = TanLockApi.DEFAULT_PASSWORD;
            door.disableEncryption = !https;
            session.save(door);

            CredTemplate credTemplate = new CredTemplate();
            credTemplate.name = "Card";
            credTemplate.cardPinTemplate = new CardPinTemplate();
            credTemplate.cardPinTemplate.credTechnology = CredTechnology.PROX;
            session.save(credTemplate);
            CredHolder credHolder = new CredHolder();
            credHolder.name = holderName;
            credHolder.allowedPrivTypes.door = true;
            session.save(credHolder);
            Cred cred = new Cred();
            cred.credHolder = credHolder;
            cred.credTemplate = credTemplate;
            cred.cardPin = new CardPin(new BigInteger(cardHex, 16), null, null);
            cred.allowedPrivTypes.door = true;
            session.save(cred);
            PrivBinding binding = new PrivBinding();
            binding.credHolder = credHolder;
            binding.devAsDoorAccessPriv = door;
            session.save(binding);
            DbFacade.flushAndCommit(session);
        } finally {
            dbFacade.closeSession(session);
        }
    }

    public void startDriver() throws ReflectiveOperationException {
        driver = (DoorApiSyncDriverBase<?, ?, ?, ?, ?, ?>) Class.forName(DRIVER_CLASS_NAME).getDeclaredConstructor().newInstance();
        driver.run(new Z9DaemonGlobals(dbFacade, daemonConfig), new ThreadGroup("drivers"));
    }

    /** Runs one typed host command on the lock door; false for quit. */
    public boolean command(String line) throws Exception {
        String[] words = line.trim().split("\\s+", 2);
        Session session = dbFacade.openSession();
        try {
            Door door = (Door) session.createCriteria(Door.class).add(Restrictions.eq("devMod", DevMod.DOOR_FATH_TANLOCK))
                    .setMaxResults(1).uniqueResult();
            switch (words[0]) {
                case "unlock":
                    driver.doorMomentaryUnlock_singleDev(new SessionHolder(session), door, new DoorMomentaryUnlockDevActionParams());
                    return true;
                case "reboot":
                    driver.doorReboot_singleDev(new SessionHolder(session), door);
                    return true;
                case "update":
                    driver.doorSoftwareUpdate_singleDev(new SessionHolder(session), door, new SoftwareUpdateDevActionParams(softwareUpdate(door, new File(words[1]))));
                    return true;
                case "quit":
                    return false;
                default:
                    System.out.println("commands: unlock, reboot, update FILE, quit");
                    return true;
            }
        } finally {
            dbFacade.closeSession(session);
        }
    }

    /** Reads the file's name through the platform's parser and puts the file in the software-update folder. */
    private SoftwareUpdate softwareUpdate(Door door, File file) throws Exception {
        SoftwareUpdate softwareUpdate = new SoftwareUpdate();
        softwareUpdate.devMod = door.devMod;
        softwareUpdate.name = softwareUpdate.filename = file.getName();
        DevPlatformInfo.forDevPlatform(door.devPlatform).softwareUpdateFileValidatorFactory
                .createSoftwareUpdateFilenameParser(door.devMod).parse(file.getName(), softwareUpdate);
        File folder = new File(daemonConfig.softwareUpdateConfig.softwareUpdatePath, SoftwareUpdate.getDefaultPath(softwareUpdate));
        folder.mkdirs();
        Files.copy(file.toPath(), new File(folder, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        return softwareUpdate;
    }

    public static void main(String[] args) throws Exception {
        Configurator.setRootLevel(Level.INFO);
        Configurator.setLevel("org.hibernate", Level.WARN);
        Configurator.setLevel("org.hibernate.orm.deprecation", Level.ERROR);
        String address = null;
        String holderName = "Card Holder";
        String cardHex = "1a2b3c";
        boolean https = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--address": address = args[++i]; break;
                case "--https": https = true; break;
                case "--holder": holderName = args[++i]; break;
                case "--card": cardHex = args[++i]; break;
                default: throw new IllegalArgumentException("Unknown argument: " + args[i]);
            }
        }
        TanLockDeviceStandIn lock = null;
        if (address == null) {
            lock = new TanLockDeviceStandIn(0, TanLockApi.DEFAULT_USERNAME, TanLockApi.DEFAULT_PASSWORD, https).start();
            if (https) TanLockDeviceStandIn.trustItsCertificate(); // the driver checks the lock's certificate
            address = "127.0.0.1:" + lock.getPort();
            System.out.println("Lock stand-in at " + lock.getBaseUrl() + " (present a card: curl -X POST '"
                    + lock.getBaseUrl() + "/standin/present?data=" + cardHex + "')");
        }
        Z9Daemon daemon = new Z9Daemon(new DbFacade());
        daemon.setUpSiteIfEmpty(address, https, holderName, cardHex);
        daemon.startDriver();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            try {
                if (!line.isBlank() && !daemon.command(line)) break;
            } catch (Exception e) {
                System.out.println(line + ": " + e);
            }
        }
        daemon.driver.stop();
        if (lock != null) lock.stop();
        daemon.dbFacade.close();
        System.exit(0);
    }
}
