// Stand-in for the Bukkit API: a player who types commands and hears sounds.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    Location getLocation();

    void playSound(Location location, Sound sound, float volume, float pitch);
}
