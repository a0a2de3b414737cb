package kd.tmc.fbp.common.helper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the treasury base library's app parameter reader. A parameter of an app for an
 * organization is looked up, in order, as the system property or the entry of the settings file
 * "tmc-parameters.properties" on the class path named "appId.orgId.key", then "appId.key", then
 * "key". A missing parameter reads as false, null or 0.
 */
public class TmcParameterHelper {

    private static volatile Properties settings;

    private static Properties settings() {
        if (settings == null) {
            synchronized (TmcParameterHelper.class) {
                if (settings == null) {
                    Properties p = new Properties();
                    try (InputStream in = Thread.currentThread().getContextClassLoader()
                            .getResourceAsStream("tmc-parameters.properties")) {
                        if (in != null) {
                            p.load(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
                        }
                    } catch (IOException e) {
                        throw new IllegalStateException("cannot read tmc-parameters.properties", e);
                    }
                    settings = p;
                }
            }
        }
        return settings;
    }

    private static String lookup(String appId, long orgId, String key) {
        String[] names = {appId + "." + orgId + "." + key, appId + "." + key, key};
        for (String name : names) {
            String v = System.getProperty(name);
            if (v == null) {
                v = settings().getProperty(name);
            }
            if (v != null) {
                return v.trim();
            }
        }
        return null;
    }

    public static boolean getAppBoolParameter(String appId, long orgId, String key) {
        String v = lookup(appId, orgId, key);
        return v != null && ("true".equalsIgnoreCase(v) || "1".equals(v));
    }

    public static String getAppStringParameter(String appId, long orgId, String key) {
        return lookup(appId, orgId, key);
    }

    public static int getAppIntParameter(String appId, long orgId, String key) {
        String v = lookup(appId, orgId, key);
        return v == null || v.isEmpty() ? 0 : Integer.parseInt(v);
    }
}
