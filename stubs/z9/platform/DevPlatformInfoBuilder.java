// Stand-in for the host program's builder of a DevPlatformInfo.
package z9.platform;

import java.util.EnumMap;
import java.util.Map;
import z9.db.importexport.demodata.DevCreationTemplateDataFactory;
import z9.om.api.DevCreationTemplateType;
import z9.om.dev.DevPlatform;

public class DevPlatformInfoBuilder {
    private final DevPlatform devPlatform;
    private SoftwareUpdateFileValidatorFactory softwareUpdateFileValidatorFactory;
    private final Map<DevCreationTemplateType, Class<? extends DevCreationTemplateDataFactory>> templateDataFactoryClasses = new EnumMap<>(DevCreationTemplateType.class);

    public DevPlatformInfoBuilder(DevPlatform devPlatform) {
        this.devPlatform = devPlatform;
    }

    public DevPlatformInfoBuilder softwareUpdateFileValidatorFactory(SoftwareUpdateFileValidatorFactory factory) {
        this.softwareUpdateFileValidatorFactory = factory;
        return this;
    }

    public DevPlatformInfoBuilder add(DevCreationTemplateType type, Class<? extends DevCreationTemplateDataFactory> factoryClass) {
        templateDataFactoryClasses.put(type, factoryClass);
        return this;
    }

    public DevPlatformInfo build() {
        return new DevPlatformInfo(devPlatform, softwareUpdateFileValidatorFactory, templateDataFactoryClasses);
    }
}
