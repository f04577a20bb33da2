// Stand-in for the host platform: the domain's address, from the setting domain.contexturl (by default this machine).
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("domain.contexturl", "http://localhost:8080");
    }
}
