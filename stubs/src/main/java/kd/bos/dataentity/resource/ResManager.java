// Stand-in for the host platform: resource texts; the text given in the code is the text in use.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
