// Stand-in for the host program's description of a device platform: its firmware file checks and templates.
package z9.platform;

import java.util.Map;
import z9.db.importexport.demodata.DevCreationTemplateDataFactory;
import z9.om.api.DevCreationTemplateType;
import z9.om.dev.DevPlatform;

public class DevPlatformInfo {
    public final DevPlatform devPlatform;
    public final SoftwareUpdateFileValidatorFactory softwareUpdateFileValidatorFactory;
    public final Map<DevCreationTemplateType, Class<? extends DevCreationTemplateDataFactory>> templateDataFactoryClasses;

    DevPlatformInfo(DevPlatform devPlatform, SoftwareUpdateFileValidatorFactory softwareUpdateFileValidatorFactory,
                    Map<DevCreationTemplateType, Class<? extends DevCreationTemplateDataFactory>> templateDataFactoryClasses) {
        this.devPlatform = devPlatform;
        this.softwareUpdateFileValidatorFactory = softwareUpdateFileValidatorFactory;
        this.templateDataFactoryClasses = templateDataFactoryClasses;
    }

    /** As the host finds it: the platform's holder class, by its name, through reflection. */
    public static DevPlatformInfo forDevPlatform(DevPlatform devPlatform) throws ReflectiveOperationException {
        Class<?> holderClass = Class.forName(devPlatform.devPlatformInfoHolderClassName);
        return ((DevPlatformInfoHolder) holderClass.getDeclaredConstructor().newInstance()).getInstance();
    }

    public DevCreationTemplateDataFactory createDevCreationTemplateDataFactory(DevCreationTemplateType type) throws ReflectiveOperationException {
        return templateDataFactoryClasses.get(type).getDeclaredConstructor().newInstance();
    }
}
