package kd.tmc.fbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Stand-in for the treasury base library: a multi-language text of an enum item.
 * Holds the default text, its resource key and resource project; loadKDString renders it
 * through ResManager (which gives the default text).
 */
public class MultiLangEnumBridge {

    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String getDescription() {
        return description;
    }

    public String getResourceID() {
        return resourceID;
    }

    public String getSystemType() {
        return systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }

    @Override
    public String toString() {
        return loadKDString();
    }
}
