package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform's answer to "on which organizations does a user hold a
 * permission": either all organizations, or the listed org ids.
 */
public class HasPermOrgResult {

    private final boolean allOrgPerm;
    private final List<Long> hasPermOrgs;

    public HasPermOrgResult(boolean allOrgPerm, List<Long> hasPermOrgs) {
        this.allOrgPerm = allOrgPerm;
        this.hasPermOrgs = hasPermOrgs == null ? new ArrayList<>() : new ArrayList<>(hasPermOrgs);
    }

    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    /** The org ids (a list the caller may change); empty when all organizations are permitted. */
    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
