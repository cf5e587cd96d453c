/*
 * Turns a list of Redfish JSON objects into one inventory category and hands it to a wrapped
 * callback. handleEvent takes the category type and name from the config block. For memory or disk
 * types it adds a summed capacity property, and it always adds an item-count property.
 * setupResources then builds one resource per item. On an error or null data the callback receives
 * null instead. The callback and block are fixed at construction and shared by every call.
 */
package ni.redfishlib;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.intel.dcm.api.helpers.InventoryProperty;
import com.intel.dcm.api.helpers.InventoryResource;
import com.intel.dcm.api.helpers.InventoryResourceCategory;
import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.Component;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Converts the Redfish wrapper inventory list data into inventory resource category data
 */
public class RedfishRawInventoryDataConverter implements NodeCommEventHandler {
    /**
     * Receives the converted category, or null on failure; each handleEvent call invokes it
     * exactly once.
     */
    private final NodeCommEventHandler callback;
    /**
     * Supplies the type name, resource category and display name used for every conversion.
     */
    private final RedfishConfigBlock block;

    public RedfishRawInventoryDataConverter(NodeCommEventHandler cb, RedfishConfigBlock config) {
        callback = cb;
        block = config;
    }

    /**
     * result use this format:
     * InventoryType -> from config (block.resourceCategory)
     * || Name -> from config (block.displayName)
     *
     * data format will be List<ObjectNode>
     */
    @Override
    public int handleEvent(Object data, Throwable e) {
        if (e != null || data == null) {
            if (e != null) {
                PluginLogger.error("Get Inventory Error: " + e.getMessage());
            }
            // The throwable is only logged; the callback sees a null result and a null error in
            // both failure cases.
            callback.handleEvent(null, null);
        } else {
            @SuppressWarnings("unchecked")
            List<ObjectNode> items = (List<ObjectNode>)data;

            InventoryResourceCategory ret = new InventoryResourceCategory();
            // Falls back to the config file's type name when no resource category is configured.
            ret.setType(block.getResourceCategory() != null ?
                    block.getResourceCategory() : block.getTypeName());
            ret.setName(block.getDisplayName() != null ?
                    block.getDisplayName() : "");

            List<InventoryProperty> properties = new ArrayList<>();
            if (block.getTypeName().equals(Component.MEMORY.toString())) {
                // Sizes are summed in MiB, then integer-divided by 1024, so 16384 + 8192 MiB gives
                // 24 GiB and 1536 MiB gives 1; items without the field add nothing.
                long sum = 0;
                for (ObjectNode item : items) {
                    if (item.get("DimmSizeMiB") != null) {
                        sum += item.get("DimmSizeMiB").asLong();
                    }
                }
                properties.add(new InventoryProperty("TotalCapacityGiB" , Long.toString(sum/1024)));
            } else if (block.getTypeName().equals(Component.DISK.toString())) {
                long sum = 0;
                for (ObjectNode item : items) {
                    if (item.get("CapacityGB") != null) {
                        sum += item.get("CapacityGB").asLong();
                    }
                }
                properties.add(new InventoryProperty("TotalCapacityGB" , Long.toString(sum)));
            }
            // The key is the display name plus "Count", so display name "Fans" with three items
            // gives FansCount=3; a null display name gives just "Count".
            properties.add(new InventoryProperty((block.getDisplayName() != null ? block.getDisplayName() : "")+"Count",
                    Integer.toString(items.size())));
            ret.setProperties(properties.toArray(new InventoryProperty[0]));
            ret.setResources(setupResources(items));
            callback.handleEvent(ret, null);
        }
        // Returns 0 whatever the outcome.
        return 0;
    }

    /**
     * Each item becomes one resource typed by the display name, with its fields read in their JSON
     * order.
     */
    private InventoryResource[] setupResources(List<ObjectNode> items) {
        List<InventoryResource> resources = new ArrayList<>();
        for (ObjectNode item : items) {
            InventoryResource one = new InventoryResource();
            one.setType(block.getDisplayName());

            Iterator<String> ite = item.fieldNames();
            List<InventoryProperty> properties = new ArrayList<>();
            while(ite.hasNext()) {
                String fieldName = ite.next();
                String value;
                switch (fieldName) {
                    // OdataId, Name and Contains fill resource fields rather than properties, and
                    // Health is dropped entirely.
                    case "OdataId":
                        one.setId(item.get(fieldName).asText());
                        break;
                    case "Name":
                        one.setName(item.get(fieldName).asText());
                        break;
                    case "Contains":
                        // Requires Contains to be a JSON array; any other node type makes the cast
                        // throw.
                        int containSize = item.get("Contains") != null ?
                                ((ArrayNode)item.get("Contains")).size() : 0;

                        String[] contains = new String[containSize];

                        for(int i = 0; i < containSize; i++) {
                            contains[i] = ((ArrayNode)item.get("Contains")).get(i).asText();
                        }
                        one.setContains(contains);
                        break;
                    case "Health":
                        break;
                    default:
                        JsonNode node = item.get(fieldName);
                        // JSON null values produce no property at all.
                        if (node.isNull()) {
                            break;
                        } else if (!node.isArray()) {
                            if (!node.isObject()) {
                                // Scalars use their plain text, while objects keep their JSON
                                // text, e.g. {"State":"Enabled"}.
                                value = node.asText().trim();
                            } else {
                                value = node.toString().trim();
                            }
                        } else {
                            // Array elements are trimmed and joined with ", ", so ["a ", "b"]
                            // gives "a, b"; Jackson gives empty text for object elements.
                            StringBuilder temp = new StringBuilder();
                            for (int i = 0; i < node.size() ; i++) {
                                if (i != 0) {
                                    temp.append(", ");
                                }
                                temp.append(node.get(i).asText().trim());
                            }
                            value = temp.toString();
                        }
                        properties.add(
                                new InventoryProperty(fieldName, value));
                }
            }
            one.setProperties(properties.toArray(new InventoryProperty[0]));
            resources.add(one);
        }
        return resources.toArray(new InventoryResource[0]);
    }
}
