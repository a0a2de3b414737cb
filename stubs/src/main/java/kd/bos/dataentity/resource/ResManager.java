package kd.bos.dataentity.resource;

/**
 * Stand-in for the host platform's resource manager. There are no translated resource files
 * here, so a text is returned as given (its key and project only name it); when arguments are
 * passed, they are formatted into the text.
 */
public class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String description, String resourceID, String systemType, Object... args) {
        if (description == null) {
            return null;
        }
        if (args == null || args.length == 0) {
            return description;
        }
        return String.format(description, args);
    }
}
