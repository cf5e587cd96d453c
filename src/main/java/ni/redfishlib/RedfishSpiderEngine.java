/*
 * Crawls a Redfish service level by level and turns the resources it reaches into flat JSON
 * records, or sends one POST built from a caller's arguments. get() queues the root URI, and each
 * BFSearch response collects child links under one configured key. When the last response of a
 * level arrives, it queues the next level, so the levels are handled one after another. At the
 * last level, parseResp checks the optional value filter and resolves each configured property
 * path, following @odata.id links through RedfishEntityProperty where needed. The counters shared
 * by these callbacks decide when the single final callback fires, and alreadyCallback makes sure
 * it fires at most once.
 */
package ni.redfishlib;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class RedfishSpiderEngine
{
    /**
     * Link keys searched under a child node; ODATAID is tried first and HREF only when no ODATAID
     * value exists.
     */
    private static final String ODATAID = "@odata.id";
    private static final String HREF = "href";
    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * Shared FIFO request queue; every request of the crawl, including property link jumps, goes
     * through it.
     */
    private final SequentialHttpRequest redfishRequest;
    private final RedfishConfigBlock config;
    private NodeCommEventHandler finalCallback;
    /**
     * One JSON key per crawl level, taken from the config string split on "%"; null when no child
     * list is configured.
     */
    private final String childList[];
    /**
     * One regex per level, matched against each collected URL; an empty entry lets every URL
     * through. The split keeps trailing empty strings, so "%" gives two empty filters to line up
     * with two child keys.
     */
    private final String childFilterList[];
    /**
     * URLs gathered from the responses of the current level, waiting to become the next level's
     * requests; guarded by synchronizing on itself.
     */
    private List<String> tmpResult = new ArrayList<>();
    private List<ObjectNode> finalResult = new ArrayList<>();
    /**
     * Number of responses still awaited on the current crawl level.
     */
    private AtomicInteger count = new AtomicInteger(0);
    /**
     * Entities on the last level whose parsing is unfinished; it stays 0 when there are no child
     * levels, so the first decrement gives -1.
     */
    private AtomicInteger pendingEntitiesCount = new AtomicInteger(0);
    /**
     * Set by the first path that reports to finalCallback, so the caller gets exactly one result
     * or error.
     */
    private AtomicBoolean alreadyCallback = new AtomicBoolean(false);
    boolean isDebug = Boolean.parseBoolean(System.getProperty("com.intel.dcm.redfish.debug", "false"));

    /**
     * The child filter list is assumed present whenever the child list is, and to have at least as
     * many entries as there are keys; e.g. "Members%Processors" with "%.*CPU.*" gives keys
     * [Members, Processors] and filters ["", ".*CPU.*"].
     */
    public RedfishSpiderEngine(RedfishConfigBlock conf, NodeCommEventHandler nceh, SequentialHttpRequest queue)
    {
        config = conf;
        redfishRequest = queue;
        if (config.getChildList() != null)
        {
            childList = config.getChildList().split("%");
            childFilterList = config.getChildFilterList().split("%", -1);
        }
        else
        {
            childList = null;
            childFilterList = null;
        }
        finalCallback = nceh;
    }

    /**
     * Only GET starts a crawl; any other action is reported at once through finalCallback.
     */
    public void get()
    {
        if (config.getAction().toUpperCase().equals("GET"))
        {
            // Counted before queuing, because the queue may send the request and deliver its
            // response before inQueue returns.
            count.incrementAndGet();
            try
            {
                redfishRequest.inQueue(new HttpRequest(config.getAction(), config.getNodeURI(), null, new BFSearch(0, config.getNodeURI())));
            }
            catch (RedfishUsageException e)
            {
                if (!alreadyCallback.getAndSet(true))
                {
                    finalCallback.handleEvent(null, e);
                }
            }
        }
        else
        {
            finalCallback.handleEvent(null, new RedfishUsageException(config.getAction() + "action not supported"));
        }
    }

    /**
     * Response handler for one requested URI at crawl level index; level 0 is the configured root.
     */
    class BFSearch implements NodeCommEventHandler
    {
        private final int index;
        private final String parentURI;

        BFSearch(int in, String nodeURI)
        {
            index = in;
            parentURI = nodeURI;
        }

        @Override
        public int handleEvent(Object unknown, Throwable e)
        {
            // Decremented first so that whichever response of the level arrives last sees 0, even
            // when it fails or yields no links.
            int curWaitingResponseCount = count.decrementAndGet();
            if (e == null)
            {
                JsonNode resp = null;
                try
                {
                    // With no child keys, an empty first key, or index past the last key, this
                    // response is itself an entity to parse.
                    resp = mapper.readTree((String)unknown);
                    // Jump to value parser
                    if (childList == null || index == childList.length || childList[0].length() == 0)
                    {
                        // With no child levels pendingEntitiesCount is 0 here, so parseResp's
                        // decrement reaches -1 and the "<= 0" test still fires the callback.
                        parseResp(resp, parentURI);
                    }
                    else // find next level URL
                    {
                        // A response without the key adds no URLs but still counts toward
                        // finishing the level.
                        JsonNode wanted = resp.get(childList[index]); // on index level
                        if (wanted != null)
                        {
                            // findValues searches the whole subtree, so links nested in arrays
                            // such as Members[*] are all collected.
                            List<JsonNode> urlList = wanted.findValues(ODATAID);
                            if (urlList.size() == 0)
                            {
                                urlList = wanted.findValues(HREF);
                            }
                            // Pattern.matches requires the regex to match the entire URL text, not
                            // just a part of it.
                            urlList.stream().filter((JsonNode url) -> {
                                if (childFilterList[index].length() != 0)
                                {
                                    return Pattern.matches(childFilterList[index], url.asText());
                                }
                                return true;
                            }).forEach((JsonNode url) -> {
                                synchronized (tmpResult)
                                {
                                    tmpResult.add(url.asText());
                                }
                            });
                        }

                        // Only the last response of the level launches the next level, so every
                        // level is queued in one batch.
                        if (curWaitingResponseCount == 0)
                        {
                            synchronized (tmpResult)
                            {
                                if (tmpResult.size() != 0)
                                {
                                    // All responses of this level arrived; the next level
                                    // waits for one response per collected URL.
                                    count.set(tmpResult.size());
                                    // On the last level every collected URL is an entity to wrap up
                                    if (index == childList.length - 1)
                                    {
                                        // The value is set from the URL count before any request
                                        // is queued, because a queued response could reach
                                        // parseResp and decrement it right away.
                                        pendingEntitiesCount.set(tmpResult.size());
                                    }
                                    for (final String uri : tmpResult)
                                    {
                                        try
                                        {
                                            // Each child gets its own handler one level deeper; at
                                            // index childList.length it will go to parseResp.
                                            redfishRequest.inQueue(new HttpRequest(config.getAction(), uri, null, new BFSearch(index + 1, uri)));
                                        }
                                        catch (RedfishUsageException e1)
                                        {
                                            if (!alreadyCallback.getAndSet(true))
                                            {
                                                // A queuing failure reports once, but the loop keeps
                                                // queuing the remaining URLs.
                                                finalCallback.handleEvent(null, e1);
                                            }
                                        }
                                    }
                                    // Cleared while still holding the lock, so the next level
                                    // starts collecting from an empty list.
                                    tmpResult.clear();
                                }
                                else
                                {
                                    // The whole level produced no URLs, so the crawl ends with
                                    // neither a result nor an error.
                                    if (!alreadyCallback.getAndSet(true))
                                    {
                                        finalCallback.handleEvent(null, null);
                                    }
                                }
                            }
                        }
                    }
                }
                catch (IOException e1)
                {
                    // Invalid JSON ends the crawl with the parse error.
                    if (!alreadyCallback.getAndSet(true))
                    {
                        finalCallback.handleEvent(null, e1);
                    }
                }
            }
            else // failure response
            {
                // A failed response is logged with the endpoint and URI, and it ends the crawl
                // with that error.
                System.err.println(redfishRequest.getIp() + " " + parentURI + " errors: " + e.getMessage());
                if (!alreadyCallback.getAndSet(true))
                {
                    finalCallback.handleEvent(null, e);
                }
            }
            return 0;
        }
    }

    /**
     * Turns one entity into an ObjectNode with one field per configured value key, adds it to
     * finalResult, and counts the entity as done.
     */
    private void parseResp(JsonNode in, String uri)
    {
        if (isDebug)
        {
            System.out.println(redfishRequest.getIp() + ' ' + config.getTypeName() + " raw input: " + in.toString());
        }
        PluginLogger.debug(redfishRequest.getIp() + ' ' + config.getTypeName() + " raw input: " + in.toString());
        // Entities failing the filter add no record but are still counted as finished.
        if (parseFilter(in, config.getValuesFilter()))
        {
            // Maps output field name to property path, like "Status%Health" or "Speed/MULM"; the
            // cast assumes the config keeps insertion order.
            final LinkedHashMap<String, String> valueMap = (LinkedHashMap<String, String>)config.getValues();
            final ObjectNode node = new ObjectMapper().createObjectNode();
            // One count per property; the record is complete only when each resolver has called
            // back, whether at once or after link fetches.
            final AtomicInteger pendingPropertiesCount = new AtomicInteger(valueMap.keySet().size());
            for (final String item : valueMap.keySet())
            {
                // The resolver may call back before its constructor returns, or later from a
                // queued response.
                new RedfishEntityProperty(in, valueMap.get(item), new NodeCommEventHandler()
                {
                    @Override
                    public int handleEvent(Object unknown, Throwable e)
                    {
                        if (e == null)
                        {
                            // A failed or empty resolution still counts down, but only a
                            // successful one sets the field.
                            node.set(item, (JsonNode)unknown);
                        }
                        // The last property to finish stores the record and then counts the entity
                        // as done.
                        if (pendingPropertiesCount.decrementAndGet() == 0)
                        {
                            if (node != null)
                            {
                                if (isDebug)
                                {
                                    System.out.println(redfishRequest.getIp() + ' ' + config.getTypeName() + " captured: " + node.toString());
                                }
                                PluginLogger.debug(redfishRequest.getIp() + ' ' + config.getTypeName() + " captured: " + node.toString());
                                synchronized (finalResult)
                                {
                                    finalResult.add(node);
                                }
                            }
                            if (pendingEntitiesCount.decrementAndGet() <= 0)
                            {
                                if (!alreadyCallback.getAndSet(true))
                                {
                                    // An empty finalResult is reported as null rather than an
                                    // empty list.
                                    finalCallback.handleEvent(finalResult.size() > 0 ? finalResult : null, null);
                                }
                            }
                        }
                        return 0;
                    }
                });
            }
        }
        else
        {
            if (isDebug)
            {
                System.out.println(redfishRequest.getIp() + ' ' + config.getTypeName() + " filter out, filter: " + config.getValuesFilter());
            }
            PluginLogger.debug(redfishRequest.getIp() + ' ' + config.getTypeName() + " filter out, filter: " + config.getValuesFilter());
            // still need to decrement this because this level of filter contributed to the initial value
            if (pendingEntitiesCount.decrementAndGet() <= 0)
            {
                if (!alreadyCallback.getAndSet(true))
                {
                    finalCallback.handleEvent(finalResult.size() > 0 ? finalResult : null, null);
                }
            }
        }
    }

    /**
     * Evaluates a filter such as "Status%State==Enabled&&Id!=1" strictly left to right, with no
     * precedence. For that filter, "Enabled" from the entity matches, which gives true. The Id
     * value "1" is not unequal to "1", which gives false. Then true && false gives false. Left
     * sides are paths resolved by deepParse, and right sides are literal text.
     */
    private Boolean parseFilter(JsonNode in, String config)
    {
        // An empty filter accepts every entity.
        if (config.length() == 0)
        {
            return true;
        }
        // value holds looked-up texts and partial boolean results as strings; op holds pending
        // "=="/"!=" and "&&"/"||".
        Stack<String> value = new Stack<>();
        Stack<String> op = new Stack<>();
        char c;
        // Reserve chars, value comes first, but when & | appears pop and compare (in, op, value), then compare
        int exprBegin = 0;
        for (int i = 0; i < config.length(); i++)
        {
            c = config.charAt(i);
            switch (c)
            {
                case '|':
                case '&':
                    // The literal between the comparison operator and this "&&" or "||" closes the
                    // pending comparison.
                    value.push(compare(
                                    value.pop(), config.substring(exprBegin, i).trim(), op.pop()
                                ).toString());
                    // A connective still on the stack is folded with the earlier result at once,
                    // which gives left-to-right evaluation.
                    if (!op.isEmpty())
                        value.push(logic(value.pop(), value.pop(), op.pop()).toString());
                    if (c == '&')
                    {
                        op.push("&&");
                    }
                    else
                    {
                        op.push("||");
                    }
                    // Operators are two characters; the second is skipped unchecked, so a single
                    // "=" would drop the literal's first character.
                    exprBegin = ++i + 1; // skip &&
                    break;
                case '=':
                case '!':
                    // The path runs from the last operator to here, so a path or literal cannot
                    // contain =, !, & or |.
                    JsonNode o = deepParse(in, config.substring(exprBegin, i));
                    // A missing path compares as the empty string.
                    if (o == null)
                        o = new TextNode("");
                    value.push(o.asText().trim());
                    if (c == '=')
                    {
                        op.push("==");
                    }
                    else
                    {
                        op.push("!=");
                    }
                    exprBegin = ++i + 1; // skip !=
                    break;
                default:
                    break;
            }
        }
        // The text after the last operator closes the final comparison.
        value.push(compare(
                        value.pop(), config.substring(exprBegin, config.length()).trim(), op.pop()
                    ).toString());
        if (!op.isEmpty())
            value.push(logic(value.pop(), value.pop(), op.pop()).toString());
        return Boolean.parseBoolean(value.pop());
    }

    private Boolean compare(String lf, String rt, String op)
    {
        // Plain string equality on the trimmed texts; numbers compare as text, so "1" does not
        // equal "1.0".
        return op.equals("==") ? lf.equals(rt) : !lf.equals(rt);
    }

    private Boolean logic(String lf, String rt, String op)
    {
        // Operand order does not matter for either connective, so the reversed pops in parseFilter
        // are harmless.
        return op.equals("&&") ? Boolean.parseBoolean(lf) && Boolean.parseBoolean(rt)
               : Boolean.parseBoolean(lf) || Boolean.parseBoolean(rt);
    }

    /**
     * Resolves a path without network access, for filter expressions. "A%B/MULK" walks key A, then
     * B, over every node and flattens arrays, then applies MULK to each hit.
     * {"A":[{"B":1},{"B":2}]} gives [1000,2000].
     */
    private JsonNode deepParse(JsonNode content, String config)
    {
        // Only the text before the first "/" is the path and only the next segment the patch;
        // further segments are ignored.
        String[] parts = config.split("/");
        String[] steps = parts[0].split("%", -1); //split with negative arg will include all trailing empty strings
        String patch = parts.length > 1 ? parts[1] : null;
        // Starting from a one-element array lets every step treat the input as a list of nodes.
        ArrayNode value = !content.isArray() ? new ArrayNode(null).add(content) : (ArrayNode)content;
        JsonNode curJson;
        JsonNode cur;
        for (int index = 0; index < steps.length; index++)
        {
            ArrayNode array = new ArrayNode(null);
            for (int i = 0; i < value.size(); i++)
            {
                curJson = value.get(i);
                // Nodes lacking the key simply drop out; no links are followed here.
                cur = curJson.get(steps[index]);
                if (cur != null)
                {
                    if (!cur.isArray())
                    {
                        array.add(cur);
                    }
                    else
                    {
                        // Array values are flattened, so later steps apply to each element.
                        array.addAll((ArrayNode)cur);
                    }
                }
            }
            value = array;
        }
        if (patch != null && value.size() != 0)
        {
            for (int i = 0; i < value.size(); i++)
            {
                value.set(i, valuePatch(value.get(i), patch));
            }
        }
        // Gives null for no match, the node itself for one match, and the array for several.
        return value.size() > 0 ? (value.size() == 1 ? value.get(0) : value) : null;
    }

    /**
     * Converts one value by patch name, ignoring case; unknown names return the node unchanged.
     */
    private JsonNode valuePatch(JsonNode cur, String patchName)
    {
        String patch = patchName.toUpperCase();
        switch (patch)
        {
            case "FIXLENOVOMAC":
                // Inserts ":" before every even position: "001122334455" becomes
                // "00:11:22:33:44:55".
                String rawMac = cur.asText();
                StringBuilder mac = new StringBuilder();
                for (int k = 0; k < rawMac.length(); k++)
                {
                    if (k != 0 && k % 2 == 0)
                    {
                        mac.append(":");
                    }
                    mac.append(rawMac.charAt(k));
                }
                cur = new TextNode(mac.toString());
                break;
            case "MULK":
                // Decimal factors of 1000; asLong gives 0 for values that cannot be converted, so
                // non-numeric input becomes 0.
                cur = new LongNode(cur.asLong() * 1000);
                break;
            case "MULM":
                cur = new LongNode(cur.asLong() * 1000 * 1000);
                break;
            case "MULG":
                cur = new LongNode(cur.asLong() * 1000 * 1000 * 1000);
                break;
            case "DIVK":
                cur = new LongNode(cur.asLong() / 1000);
                break;
            case "DIVM":
                cur = new LongNode(cur.asLong() / 1000 / 1000);
                break;
            case "DIVG":
                cur = new LongNode(cur.asLong() / 1000 / 1000 / 1000);
                break;
            case "MULKI":
                // The "I" variants use 1024: MULMI on 3 gives 3 * 1024 * 1024 = 3145728.
                cur = new LongNode(cur.asLong() * 1024);
                break;
            case "MULMI":
                cur = new LongNode(cur.asLong() * 1024 * 1024);
                break;
            case "MULGI":
                cur = new LongNode(cur.asLong() * 1024 * 1024 * 1024);
                break;
            case "DIVKI":
                cur = new LongNode(cur.asLong() / 1024);
                break;
            case "DIVMI":
                cur = new LongNode(cur.asLong() / 1024 / 1024);
                break;
            case "DIVGI":
                cur = new LongNode(cur.asLong() / 1024 / 1024 / 1024);
                break;
        }
        return cur;
    }

    class RedfishEntityProperty implements NodeCommEventHandler
    {
        private NodeCommEventHandler callback;
        private String[] steps;
        private String patch;
        private int stepIndex;
        private ArrayNode value;
        private AtomicInteger pendingRequest;
        private Set<String> fetched = new HashSet<>(); // URLs this property has already fetched

        /**
         * The callback fires exactly once, either from here when no fetch was needed or from
         * handleEvent after the last outstanding fetch.
         */
        public RedfishEntityProperty(JsonNode content, String config, NodeCommEventHandler cb)
        {
            callback = cb;
            String[] tmp = config.split("/");
            steps = tmp[0].split("%", -1); //split with negative arg will include all trailing empty strings
            patch = tmp.length > 1 ? tmp[1] : null; //ignore modifier if not following root/modifier format
            stepIndex = 0;
            // Nodes reached so far; fetched responses are appended here before the walk resumes.
            value = !content.isArray() ? new ArrayNode(null).add(content) : (ArrayNode)content;
            pendingRequest = new AtomicInteger(0);
            JsonNode result = deepParse();
            if (pendingRequest.get() == 0) // no new request sent, finish up
            {
                callback.handleEvent(result, null);
            }
        }

        private JsonNode deepParse()
        {
            JsonNode curJson;
            JsonNode cur;
            // Resumes at stepIndex, so steps already applied to the current nodes are not
            // repeated.
            for (int index = stepIndex; index < steps.length; index++)
            {
                ArrayNode array = new ArrayNode(null);
                for (int i = 0; i < value.size(); i++)
                {
                    curJson = value.get(i);
                    cur = curJson.get(steps[index]);
                    // We can't find the named node then follow all @odata.id values
                    if (cur == null && index > 0)
                    {
                        // Step 0 is never followed, so a key missing at the entity root yields
                        // nothing; findValues collects links anywhere below the node.
                        List<JsonNode> toJump = curJson.findValues(ODATAID);

                        if (toJump.size() != 0)
                        {
                            for (JsonNode jump : toJump)
                            {
                                // A fetched resource still lacking the key is not fetched again
                                // through its own self link.
                                if (!fetched.add(jump.asText()))
                                {
                                    continue;
                                }
                                try
                                {
                                    pendingRequest.incrementAndGet();
                                    stepIndex = index; // resume from current level, request all in the same level
                                    redfishRequest.inQueue(new HttpRequest(config.getAction(), jump.asText(), null, this));
                                }
                                catch (RedfishUsageException e)
                                {
                                    // A link that failed to queue stays in fetched and is not
                                    // tried again.
                                    pendingRequest.decrementAndGet(); // nothing was queued
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    if (cur != null && pendingRequest.get() == 0) // only care about cur node when no request sent
                    {
                        if (!cur.isArray())
                        {
                            array.add(cur);
                        }
                        else
                        {
                            array.addAll((ArrayNode)cur);
                        }
                    }
                }
                value = array; // even if nothing added to value, we want to set it

                if (pendingRequest.get() > 0) // need for callback
                {
                    return null; // pending request sent, wait for response
                }
            }

            // The patch is applied only after the last step and only when something was found.
            if (patch != null && value.size() != 0)
            {
                ArrayNode tmp = new ArrayNode(null);
                for (int i = 0; i < value.size(); i++)
                {
                    tmp.add(valuePatch(value.get(i), patch));
                }
                value = tmp;
            }
            return value.size() > 0 ? (value.size() == 1 ? value.get(0) : value) : null;
        }

        /**
         * Receives one fetched resource; it adds a JSON array's elements, or a single object, to
         * the nodes being walked.
         */
        @Override
        public int handleEvent(Object unknown, Throwable e)
        {
            try
            {
                if (e == null && unknown != null)
                {
                    JsonNode resp = mapper.readTree((String)unknown);
                    if (!resp.isArray())
                    {
                        value.add(resp);
                    }
                    else
                    {
                        value.addAll((ArrayNode)resp);
                    }
                }
            }
            catch (IOException e1)
            {
                // Invalid JSON adds nothing, but the request still counts as answered.
                e1.printStackTrace();
            }
            finally
            {
                // Only the last answer of a batch resumes the walk; that walk may queue more
                // fetches, and then the result waits for them.
                if (pendingRequest.decrementAndGet() == 0)
                {
                    JsonNode result = deepParse(); // In case there's more than one node need to jump
                    if (pendingRequest.get() == 0) // no new request sent, finish up
                    {
                        callback.handleEvent(result, null);
                    }
                }
            }
            return 0;
        }
    }

    /**
     * Sends one POST to the configured URI, using the assembled payload as the body.
     */
    public void post(List<Object> payload)
    {
        try
        {
            if (!config.getAction().toUpperCase().equals("POST"))
            {
                throw new RedfishUsageException(config.getAction() + " action not supported");
            }
            // The response goes straight to the caller's handler, bypassing the crawl logic.
            redfishRequest.inQueue(new HttpRequest(config.getAction(), config.getNodeURI(), assemblePayload(payload), finalCallback));
        }
        catch (RedfishUsageException e)
        {
            finalCallback.handleEvent(null, e);
        }
        finally
        {
            // Marked as reported in every case, so no crawl callback can report afterward.
            alreadyCallback.set(true);
        }
    }

    /**
     * Pairs payload elements with the value keys in their configured order: the first element goes
     * to the first key. The payload needs at least one element per key, and extra elements are
     * ignored. Only String and Integer values are accepted.
     */
    private String assemblePayload(List<Object> payload) throws RedfishUsageException
    {
        // We only support Integer and String, assemble parameters
        LinkedHashMap<String, String> hint = (LinkedHashMap<String, String>)config.getValues();
        ObjectNode node = new ObjectMapper().createObjectNode();
        int index = 0;
        for (String key : hint.keySet())
        {
            if (payload.get(index) instanceof String)
            {
                node.put(key, (String)payload.get(index));
            }
            else if (payload.get(index) instanceof Integer)
            {
                node.put(key, (Integer)payload.get(index));
            }
            else
            {
                throw new RedfishUsageException("parameter type not supported");
            }
            index++;
        }
        return node.toString();
    }
}
