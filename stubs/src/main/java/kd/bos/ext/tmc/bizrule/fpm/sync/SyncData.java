package kd.bos.ext.tmc.bizrule.fpm.sync;

/**
 * Stand-in for the treasury extension's sync state of one source bill for fund planning: the
 * bill id, its data version and its status (0 and 1 mean the bill is current; other values
 * mean it no longer is, e.g. deleted).
 */
public class SyncData {

    private final Long id;
    private final int version;
    private final int status;

    public SyncData(Long id, int version, int status) {
        this.id = id;
        this.version = version;
        this.status = status;
    }

    public Long getId() {
        return id;
    }

    public int getVersion() {
        return version;
    }

    public int getStatus() {
        return status;
    }
}
