package kd.bos.cache.tempfile;

import java.io.InputStream;

/**
 * Stand-in for the host platform's temporary file cache: keeps a file for a while and gives the
 * URL it can be downloaded from.
 */
public interface TempFileCache {

    String saveAsUrl(String name, InputStream in, int timeoutSeconds);
}
