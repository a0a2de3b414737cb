package kd.bos.permission.servicehelper;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stand-in for the host platform's base of permission upgrade services: prints an exception's
 * stack trace into the upgrade log text.
 */
public class PermUpgradeService {

    protected String printMyStatckTrace(Throwable e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
