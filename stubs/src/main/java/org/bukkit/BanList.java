// Stand-in for the game server's API (org.bukkit), for the stand-in host in stubs/.
package org.bukkit;

import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The server's ban list by player name; a ban with an expiry date ends then. */
public class BanList {
    public enum Type { NAME }

    private record Ban(String reason, Date expires) {}

    private final Map<String, Ban> bans = new ConcurrentHashMap<>();

    public void addBan(String target, String reason, Date expires, String source) {
        bans.put(target.toLowerCase(Locale.ROOT), new Ban(reason, expires));
    }

    /** Host side: the reason while the name is banned, else null. */
    public String getBanReason(String target) {
        Ban ban = bans.get(target.toLowerCase(Locale.ROOT));
        if (ban == null || (ban.expires() != null && ban.expires().before(new Date()))) return null;
        return ban.reason();
    }
}
