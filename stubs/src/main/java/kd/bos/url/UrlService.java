package kd.bos.url;

/**
 * Stand-in for the host platform's URL service: the address of the web application, from the
 * system property "fpm.domain.url" (default http://localhost:8080/ierp).
 */
public class UrlService {

    private UrlService() {
    }

    public static String getDomainContextUrl() {
        return System.getProperty("fpm.domain.url", "http://localhost:8080/ierp");
    }
}
