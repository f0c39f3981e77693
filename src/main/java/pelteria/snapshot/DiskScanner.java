/*
 * Runs a "scan" command that lists disk usage of directories under a given path, handling the walk
 * on a thread pool so the command returns at once. The command handler checks the sender, parses
 * the path and depth, then hands scanDisk to the pool; scanDisk walks the tree recursively into a
 * shared list, sorts it, and the completion callback prints one line per directory with its size
 * and share of the total. FolderInfo converts each byte count to a display value and unit when
 * built.
 */
package pelteria.snapshot;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class DiskScanner extends JavaPlugin {

    //version
    public static final String PLUGIN_VERSION = "1.8-replace2"; 
   
    /**
     * Created in onEnable and shut down in onDisable, so scans can only be queued between the two;
     * sized to one thread per available processor.
     */
    private ExecutorService executorService;

    @Override
    public void onEnable() {
        executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        getLogger().info(ChatColor.GREEN + "=== DiskScanner (" + PLUGIN_VERSION + ")");
    }



    @Override
    public void onDisable() {
        // Shutdown stops new scans from being accepted but lets scans already queued run to
        // completion.
        executorService.shutdown();
        getLogger().info(ChatColor.RED + "=== DiskScanner (" + PLUGIN_VERSION + ")");
    }
   

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("scan")) {
            // Only players without operator status are refused; the console and other non-player
            // senders always pass.
            if (sender instanceof Player && !sender.isOp()) {
                sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
                return true;
            }
            
            if (args.length < 2) {
                sender.sendMessage("Usage: /scan <path> <max_levels>");
                return false;
            }
            
            if (sender instanceof Player) 
            {
                Player player = (Player) sender;
                player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1, 1);
            }

            // Every "*" in the argument becomes /home/container. The listing turns the prefix
            // back into "*" for display.
            String path = args[0].replace("*", "/home/container");
            // A non-numeric level count gets the usage, before any scan is queued.
            int maxLevels;
            try {
                maxLevels = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                return false;
            }

            // A missing or non-directory path makes scanDisk throw, so the future completes
            // exceptionally, thenAccept is skipped and the exceptionally handler reports the
            // wrapped error.
            CompletableFuture<List<FolderInfo>> future = CompletableFuture.supplyAsync(() -> scanDisk(path, maxLevels), executorService);
            future.thenAccept(folders -> {
                try {
                    // Each entry counts only files directly inside its directory, so this sum
                    // covers every file in the scanned levels once.
                    long totalSize = folders.stream().mapToLong(f -> f.sizeInBytes).sum();      
                    sender.sendMessage(ChatColor.GREEN + "=== DiskScanner (" +PLUGIN_VERSION + ") by " + 
                                                                                ChatColor.YELLOW + 
                                                                                "Quillwright" + 
                                                                                ChatColor.GREEN +
                                                                                 " ===");        
                    for (FolderInfo folder : folders) {
                        // The zero check avoids dividing by zero when every scanned file is empty;
                        // for example 250 bytes of a 1000-byte total gives 25.0.
                        double percentOfTotal = totalSize == 0 ? 0 : ((double) folder.sizeInBytes / totalSize) * 100;

                        String displayPath = folder.path;
                        if (folder.path.startsWith("/home/container")) {
                            displayPath = folder.path.replaceFirst("/home/container", "*");
                        }

                        sender.sendMessage(String.format("%s%.1f %s - %s%s %s- %.1f%%", ChatColor.WHITE, folder.size,
                                folder.unit, ChatColor.YELLOW, displayPath,
                                ChatColor.WHITE, percentOfTotal));
                    }
                } catch (Exception e) {
                    sender.sendMessage("Error: " + e.getMessage());
                }
            }).exceptionally(ex -> {
                sender.sendMessage("Error: " + ex.getMessage());
                return null;
            });
            // Returns before the scan finishes; results reach the sender later from the callback.
            return true;
        }
        return false;
    }

    private List<FolderInfo> scanDisk(String startPath, int maxLevels) {
        List<FolderInfo> folders = new ArrayList<>();
        File startDir = new File(startPath);
        if (startDir.exists() && startDir.isDirectory()) {
            scanDirectory(startDir, maxLevels, 0, folders);
            // Largest byte count first; entries with equal byte counts share a unit, so the unit
            // comparison leaves their order unchanged.
            Collections.sort(folders, Comparator.comparingLong((FolderInfo f) -> f.sizeInBytes).reversed()
                    .thenComparing(f -> f.unit, Comparator.reverseOrder()));
            return folders;
        } else {
            throw new IllegalArgumentException("Invalid path");
        }
    }

    /**
     * Depth counts from 0 at the start directory and a directory is scanned while its depth is at
     * most maxLevels, so maxLevels 0 lists only the start directory, 1 adds its children, and a
     * negative value yields an empty list.
     */
    private void scanDirectory(File dir, int maxLevels, int currentLevel, List<FolderInfo> folders) {
        if (currentLevel > maxLevels) {
            return;
        }
        long totalSize = 0;
        // listFiles returns null when the directory cannot be read; such a directory is still
        // recorded, with size 0.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    totalSize += file.length();
                }
            }
            for (File file : files) {
                if (file.isDirectory()) {
                    scanDirectory(file, maxLevels, currentLevel + 1, folders);
                }
            }
        }
        // Added after its subdirectories, so the list is in post-order until scanDisk sorts it.
        folders.add(new FolderInfo(totalSize, dir.getAbsolutePath()));
    }

    private static class FolderInfo {
        long sizeInBytes;
        double size;
        String unit;
        String path;

        FolderInfo(long sizeInBytes, String path) {
            this.sizeInBytes = sizeInBytes;
            this.path = path;
            this.unit = getUnit(sizeInBytes);
            this.size = getSize(sizeInBytes, this.unit);
        }

        /**
         * Thresholds are powers of 1024; the largest, 1073741824, still fits in an int, so the
         * comparisons do not overflow.
         */
        private String getUnit(long sizeInBytes) {
            if (sizeInBytes >= 1024 * 1024 * 1024) {
                return "GB";
            } else if (sizeInBytes >= 1024 * 1024) {
                return "MB";
            } else if (sizeInBytes >= 1024) {
                return "KB";
            } else {
                return "bytes";
            }
        }

        /**
         * Divides by the factor matching the unit chosen in getUnit; for example 1536 bytes is
         * "KB" and becomes 1.5, while values under 1024 stay as whole bytes.
         */
        private double getSize(long sizeInBytes, String unit) {
            switch (unit) {
                case "GB":
                    return sizeInBytes / (1024.0 * 1024 * 1024);
                case "MB":
                    return sizeInBytes / (1024.0 * 1024);
                case "KB":
                    return sizeInBytes / 1024.0;
                default:
                    return sizeInBytes;
            }
        }
    }
}
