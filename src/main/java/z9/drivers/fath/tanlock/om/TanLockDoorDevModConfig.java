/*
 * Carries a door's card-type and loop-app flags as nullable Booleans behind plain getters and
 * setters, stored with the door as its DevModConfig. Domain2TanLockTest shows the effect: a door
 * without this config yields TamLegic(true, false, false, true) and a production loop app. A door
 * with legicFsUid set and with loopAppCard and loopAppIsProduction cleared yields TamLegic(true,
 * true, false, false) and a non-production loop app.
 */
package z9.drivers.fath.tanlock.om;

import z9.om.dev.DevModConfig;
import z9.om.dev.types.Door;

/**
 * The TANlock settings of a door, kept in Door.devModConfig. A null value means "use the default"
 * (see DevCreationTemplateData_FATH_TANLOCK.setDefaults).
 */
public class TanLockDoorDevModConfig extends DevModConfig {
    private Boolean simpleUid;
    private Boolean legicFsUid;
    private Boolean insideSecureUid;
    private Boolean loopAppCard;
    private Boolean loopAppIsProduction;

    public TanLockDoorDevModConfig() {
    }

    public TanLockDoorDevModConfig(Door door) {
        super(door);
    }

    public Boolean getSimpleUid() { return simpleUid; }
    public void setSimpleUid(Boolean simpleUid) { this.simpleUid = simpleUid; }

    public Boolean getLegicFsUid() { return legicFsUid; }
    public void setLegicFsUid(Boolean legicFsUid) { this.legicFsUid = legicFsUid; }

    public Boolean getInsideSecureUid() { return insideSecureUid; }
    public void setInsideSecureUid(Boolean insideSecureUid) { this.insideSecureUid = insideSecureUid; }

    public Boolean getLoopAppCard() { return loopAppCard; }
    public void setLoopAppCard(Boolean loopAppCard) { this.loopAppCard = loopAppCard; }

    public Boolean getLoopAppIsProduction() { return loopAppIsProduction; }
    public void setLoopAppIsProduction(Boolean loopAppIsProduction) { this.loopAppIsProduction = loopAppIsProduction; }
}
