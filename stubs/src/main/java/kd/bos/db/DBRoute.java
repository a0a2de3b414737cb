package kd.bos.db;

import java.io.Serializable;
import java.util.Objects;

/**
 * Stand-in for the host platform's database route: the key of a logical database. The stand-in
 * keeps all routes in its one embedded database, so the key only names the route.
 */
public class DBRoute implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DBRoute && Objects.equals(routeKey, ((DBRoute) o).routeKey);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(routeKey);
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
