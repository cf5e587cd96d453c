package ni.redfishlib;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

/**
 * Reads all Redfish query config files and transforms their values into RedfishConfigBlock maps (keeping location order)
 */
public class RedfishSpiderConfig {

    public enum ConfigCategory {
        HEALTH,
        INVENTORY,
        POWER
    }

    /**
     * Shared by all parsing tasks, which run concurrently. Jackson's ObjectMapper may be used by
     * several threads once configured.
     */
    public static final ObjectMapper mapper = new ObjectMapper();

    public static final String CONFIG_FILE_SURFIX = ".json";

    public static final String ConfigRelativeFilePath = "bin//plugins//redfishConfig//";
    private static final String DcmConfigRelativeFilePathInLinux = "conf/user.config.xml";
    private static final String DcmConfigRelativeFilePathInWin = "conf\\user.config.xml";

    static final String DcmConfigFile = "com.intel.dcm.configfile";

    // one map per config file: {RedfishConfigKey => RedfishConfigBlock}
    private static List<LinkedHashMap<RedfishConfigKey, RedfishConfigBlock>> configMap;

    static {
        configMap = new ArrayList<>();
    }

    /**
     * Init all maps from config files; the config file path is derived from the SystemProperty "com.intel.dcm.configfile"
     * @param surfix
     *      [.inventory.json, .health.json]
     * @throws Exception
     *      [RedfishConfigException]
     */
    public static void readConfig(String surfix) throws Exception {
        String configPath = System.getProperty(DcmConfigFile);
        boolean isDebug = Boolean.parseBoolean(System.getProperty("com.intel.dcm.redfish.debug", "false"));

        String dir;
        String pluginConfigPath = null;

        // A missing config path or the debug property switches to a fixed relative workspace
        // directory.
        if (configPath != null && !isDebug) {
            if (configPath.contains(DcmConfigRelativeFilePathInWin)) {
                pluginConfigPath = configPath.replace(DcmConfigRelativeFilePathInWin, ConfigRelativeFilePath);
            } else {
                pluginConfigPath = configPath.replace(DcmConfigRelativeFilePathInLinux, ConfigRelativeFilePath);
            }
            dir = pluginConfigPath;
        } else {
            dir =  "..\\workspace\\ni\\src\\ni\\redfishlib\\redfishConfig\\";
        }

        List<CompletableFuture<Void>> resList = new ArrayList<>();

        // filter all files with surfix
        File[] dirFiles = new File(dir).listFiles((curDir, name) -> name.endsWith(surfix));
        if (dirFiles == null) {
            throw new RedfishConfigException(dir + " error: not a readable directory");
        }

        // read every file asynchronously
        for (File curFile : dirFiles) {
            // Each file is parsed on the common ForkJoinPool through runAsync.
            resList.add(
                    CompletableFuture.runAsync(
                            () -> {
                                LinkedHashMap<RedfishConfigKey, RedfishConfigBlock> curMap
                                        = new LinkedHashMap<>();
                                try {
                                    // The type is the text before the first match of the
                                    // suffix, so "Fans.json" gives "Fans" and, read with
                                    // ".inventory.json", "Fans.inventory.json" does too. split
                                    // takes a regex, so a dot matches any character.
                                    PrivilegedExceptionAction<Void> action = () -> {
                                        // split config file name into cat name
                                        readConfigFile(
                                                curFile,
                                                curFile.getName().split(surfix)[0],
                                                curMap);
                                        return null;
                                    };

                                    // Checked exceptions from readConfigFile arrive wrapped in
                                    // PrivilegedActionException.
                                    AccessController.doPrivileged(action);
                                    // A file's map is added only after the whole file parsed. A
                                    // file that fails contributes nothing.
                                    synchronized (configMap) {
                                        configMap.add(curMap);
                                    }
                                } catch (PrivilegedActionException e) {
                                    throw new CompletionException(e);
                                }
                            }
                    )
            );
        }

        // Futures are joined in list order, and the first failure ends the wait. Its message
        // becomes the RedfishConfigException message.
        try {
            for (CompletableFuture<Void> i : resList) {
                i.join();
            }
        } catch (CompletionException e) {
            throw new RedfishConfigException(e.getMessage());
        }
    }

    /**
     * Read config from config file
     * @param path
     *      [configf file to read]
     * @param type
     *      [config file name which represent which kinds of resource you want to query, like Processors/Memory/Fans/]
     * @param resMap
     *      [resMap range for (default, 0) => [(IntelS2600WF, 8.61) => RedfishConfigBlock]
     *                                       |   (IntelS2600WP, 8.61) => RedfishConfigBlock]
     * @throws RedfishConfigException
     */
    private static void readConfigFile(File path,
                                       String type,
                                       LinkedHashMap<RedfishConfigKey, RedfishConfigBlock> resMap)
            throws RedfishConfigException {

        try {
            // findValue returns the first "config" field found anywhere in the tree, not only at
            // the top level, and null when there is none.
            JsonNode json = mapper.readTree(path).findValue("config");

            if (json == null || !json.isArray()) {
                throw new RedfishConfigException(path + " error: syntax error");
            } else {
                Iterator<JsonNode> i = json.elements();

                while (i.hasNext()) {
                    RedfishConfigBlock item = mapper.treeToValue(i.next(), RedfishConfigBlock.class);

                    // validate action item
                    String action = item.getAction().toUpperCase();
                    // The action check is case-insensitive. Anything other than GET or POST
                    // rejects the whole file.
                    if (!action.equals("GET") && !action.equals("POST")) {
                        throw new RedfishConfigException(path + " error: invalid action");
                    }

                    // validate childList and childFilterList
                    if (item.getChildList() != null) {
                        // A limit of -1 keeps trailing empty sections, so "a%b%" counts 3. The
                        // result is always at least 1.
                        int childSectionLength = item.getChildList().split("%", -1).length;

                        // An empty filter list is padded to match: "a%b%c" yields "%%", which is
                        // three empty sections.
                        if (item.getChildFilterList().length() == 0 && childSectionLength != 0) {
                            // we need same childFilterList as childList
                            StringBuilder builder = new StringBuilder();
                            for (int tmp = 0; tmp < childSectionLength - 1; tmp++) {
                                builder.append("%");
                            }

                            item.setChildFilterList(builder.toString());
                        }

                        if (childSectionLength != item.getChildFilterList().split(
                                "%",
                                -1).length) {
                            throw new RedfishConfigException(
                                    path + " error: childList & childFilterList must have same section length");
                        }
                    }

                    // validate all value pairs in Map
                    LinkedHashMap<String, String> hint = (LinkedHashMap<String, String>) item.getValues();
                    // Each value is "path" or "path:UNIT", where UNIT is one of DIVK, DIVM, DIVG,
                    // MULK, MULM or MULG, in any case. More than one colon is rejected. Because
                    // split drops trailing empty parts, "x:" counts as a single part.
                    for (String value : hint.values()) {
                        String[] info = value.split(":");

                        if (info.length > 2) {
                            throw new RedfishConfigException(
                                    path + " error: invalid values");
                        }

                        if (info.length == 2) {
                            String unitConversion = info[1].toUpperCase();
                            if (!unitConversion.equals("DIVK") && !unitConversion.equals("DIVM")
                                    && !unitConversion.equals("DIVG") && !unitConversion.equals("MULK")
                                    && !unitConversion.equals("MULM") && !unitConversion.equals("MULG")) {
                                throw new RedfishConfigException(
                                        path + " error: invalid values");
                            }
                        }
                    }

                    // The type name is set only after the block passes validation.
                    item.setTypeName(type);
                    // A later block with an equal key replaces the earlier value but keeps the
                    // first insertion position.
                    resMap.put(new RedfishConfigKey(item), item);
                }

            }
        } catch (IOException e) {
            throw new RedfishConfigException(path + " error: " + e.getMessage());
        }
    }

    /**
     * Gets the config block matching (mgmtProcessorType, modelName, fwVersion) from every config map,
     * falling back to the default block
     * @param mgmtProcessorType
     *      [productName]
     * @param modelName
     *      [Name]
     * @param fwVersion
     *      [version]
     * @return one config block per config map
     */
    public static List<RedfishConfigBlock> getConfigBlocks(String mgmtProcessorType,
                                                           String modelName,
                                                           double fwVersion) {
        // Returns one element per loaded map, in configMap order. An element is null when the map
        // has neither the exact key nor the default key.
        return configMap.stream().map(
                config -> {
                    RedfishConfigBlock conf = config.get(
                            new RedfishConfigKey(
                                    mgmtProcessorType, modelName, fwVersion
                            )
                    );

                    if (conf == null) {
                        // The fallback key is ("default", "", 1.0).
                        conf = config.get(
                                new RedfishConfigKey("default", "", 1.0)
                        );
                    }

                    return conf;
                }
        ).collect(Collectors.toList());
    }

    /**
     * Loads every .json file in the directory and prints the blocks for one sample controller.
     */
    public static void main(String[] args) {
        try {
            readConfig(CONFIG_FILE_SURFIX);
            System.out.println(getConfigBlocks("iLO 5", "DCMI HPE - ProLiant1203", 1.50));
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }
}
