/*
 * Stand-in for the platform's ResManager: with no language packs here, every text is the
 * default-language text that the caller hands in.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
