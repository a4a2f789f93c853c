// Stand-in for the AppFlood ad SDK's internal settings (no registry serves it). No ad host is
// named: resources resolve against an empty base.
package unnamed;

public class Config {
    public static String resourceUrl = "";
}
