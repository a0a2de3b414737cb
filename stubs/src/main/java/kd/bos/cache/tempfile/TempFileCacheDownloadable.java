package kd.bos.cache.tempfile;

import java.io.InputStream;

/**
 * Stand-in for the host platform's temporary file cache that can hand back a kept file by the
 * "configKey" and "id" parameters of its download URL.
 */
public interface TempFileCacheDownloadable extends TempFileCache {

    Content get(String configKey, String id);

    /** A kept file. */
    interface Content {

        String getFilename();

        InputStream getInputStream();
    }
}
