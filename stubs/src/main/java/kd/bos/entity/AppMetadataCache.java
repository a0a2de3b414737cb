package kd.bos.entity;

/**
 * Stand-in for the host platform's application metadata. The stand-in has no app registry: an
 * app's id is its number.
 */
public class AppMetadataCache {

    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }
}
