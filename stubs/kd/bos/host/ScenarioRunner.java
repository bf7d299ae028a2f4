// Stand-in for the host platform (kd.bos): runner that plays a scenario file against the stand-in host.
package kd.bos.host;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.JsonEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterExcessCheckEventArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.HostStore;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.service.impl.WorkflowServiceImpl;

/**
 * Reads a scenario (properties, metadata, data and one operation, event or write-back), runs it and prints what
 * came back and then the store, as one JSON object.
 */
public class ScenarioRunner {

    public static void main(String[] args) throws Exception {
        HostStore.clear();
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        JSONObject scenario = JSON.parseObject(text, Feature.OrderedField);
        loadScenario(scenario);
        JSONObject out = new JSONObject(true);
        if (scenario.containsKey("operation")) {
            out.put("operation", runOperation(scenario.getJSONObject("operation")));
        }
        if (scenario.containsKey("event")) {
            out.put("event", runEvent(scenario.getJSONObject("event")));
            JSONArray sent = new JSONArray();
            for (String[] evt : WorkflowServiceImpl.SENT) {
                JSONObject item = new JSONObject(true);
                item.put("event", evt[0]);
                item.put("payload", evt.length > 1 ? evt[1] : null);
                sent.add(item);
            }
            out.put("sent", sent);
        }
        if (scenario.containsKey("writeback")) {
            out.put("writeback", runWriteBack(scenario.getJSONObject("writeback")));
        }
        JSONObject store = new JSONObject(true);
        for (Map.Entry<String, List<DynamicObject>> e : HostStore.all().entrySet()) {
            store.put(e.getKey(), toJsonArray(e.getValue()));
        }
        out.put("store", store);
        System.out.println(JSON.toJSONString(out, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect));
    }

    /** Puts the scenario's system properties, metadata and stored data in place. */
    public static void loadScenario(JSONObject scenario) {
        JSONObject props = scenario.getJSONObject("properties");
        if (props != null) {
            for (Map.Entry<String, Object> e : props.entrySet()) {
                System.setProperty(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        JSONObject metadata = scenario.getJSONObject("metadata");
        if (metadata != null) {
            for (Map.Entry<String, Object> e : metadata.entrySet()) {
                MetadataServiceHelper.register(toEntityType(e.getKey(), (JSONObject) e.getValue()));
            }
        }
        JSONObject data = scenario.getJSONObject("data");
        if (data != null) {
            for (Map.Entry<String, Object> e : data.entrySet()) {
                JSONArray rows = (JSONArray) e.getValue();
                DynamicObject[] objs = new DynamicObject[rows.size()];
                for (int i = 0; i < objs.length; i++) {
                    objs[i] = toObject(e.getKey(), rows.getJSONObject(i));
                }
                SaveServiceHelper.save(objs);
            }
        }
    }

    /** JSON -> DynamicObject of the entity: objects are base data or rows, arrays of objects entry collections. */
    public static DynamicObject toObject(String entity, JSONObject json) {
        return build(MetadataServiceHelper.getDataEntityType(entity), json);
    }

    private static MainEntityType toEntityType(String entity, JSONObject meta) {
        MainEntityType type = new MainEntityType(entity);
        if (meta.getString("name") != null) {
            type.setDisplayName(new LocaleString(meta.getString("name")));
        }
        type.setAppId(meta.getString("appId"));
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                EntityType entry = new EntityType(e.getKey());
                if (e.getValue() != null) {
                    entry.setDisplayName(new LocaleString(String.valueOf(e.getValue())));
                }
                type.addEntity(entry);
            }
        }
        JSONObject operations = meta.getJSONObject("operations");
        if (operations != null) {
            for (Map.Entry<String, Object> e : operations.entrySet()) {
                JSONObject op = (JSONObject) e.getValue();
                String opType = op.getString("type") == null ? e.getKey() : op.getString("type");
                type.addOperation(e.getKey(), opType, texts(op.getJSONArray("plugins")),
                        texts(op.getJSONArray("validators")));
            }
        }
        return type;
    }

    private static JSONObject runOperation(JSONObject op) {
        String entity = op.getString("entity");
        JSONArray billsJson = op.getJSONArray("bills") == null ? new JSONArray() : op.getJSONArray("bills");
        DynamicObject[] bills = new DynamicObject[billsJson.size()];
        for (int i = 0; i < bills.length; i++) {
            bills[i] = toObject(entity, billsJson.getJSONObject(i));
            DynamicObject stored = findById(HostStore.all().get(entity), bills[i].getLong("id"));
            if (stored != null) {
                markFromDatabase(bills[i], stored);
            }
        }
        OperateOption option = OperateOption.create();
        JSONObject vars = op.getJSONObject("option");
        if (vars != null) {
            for (Map.Entry<String, Object> e : vars.entrySet()) {
                option.setVariableValue(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
            }
        }
        OperationResult result = OperationServiceHelper.executeOperate(op.getString("key"), entity, bills, option);
        JSONObject out = new JSONObject(true);
        out.put("success", result.isSuccess());
        JSONArray messages = new JSONArray();
        for (OperateErrorInfo info : result.getAllErrorOrValidateInfo()) {
            JSONObject m = new JSONObject(true);
            m.put("level", info.getLevel() == null ? null : info.getLevel().name());
            m.put("message", info.getMessage());
            m.put("pk", info.getPkValue());
            messages.add(m);
        }
        out.put("messages", messages);
        out.put("bills", toJsonArray(Arrays.asList(bills)));
        return out;
    }

    private static JSONObject runEvent(JSONObject ev) {
        IEventServicePlugin plugin = (IEventServicePlugin) TypesContainer
                .getOrRegisterSingletonInstance(ev.getString("plugin"));
        KDBizEvent event;
        if ("entity".equals(ev.getString("type"))) {
            EntityEvent entityEvent = new EntityEvent();
            entityEvent.setEntityNumber(ev.getString("entityNumber"));
            entityEvent.setBusinesskeys(texts(ev.getJSONArray("businesskeys")));
            entityEvent.setOperation(ev.getString("operation"));
            event = entityEvent;
        } else {
            JsonEvent jsonEvent = new JsonEvent();
            Object source = ev.get("source");
            jsonEvent.setSource(source == null || source instanceof String ? (String) source : JSON.toJSONString(source));
            event = jsonEvent;
        }
        Object answer;
        try {
            answer = plugin.handleEvent(event);
        } catch (Throwable t) {
            answer = t.getClass().getName() + ": " + t.getMessage();
        }
        JSONObject out = new JSONObject(true);
        out.put("answer", String.valueOf(answer));
        return out;
    }

    private static JSONObject runWriteBack(JSONObject wb) throws Exception {
        AbstractWriteBackPlugIn plugin = (AbstractWriteBackPlugIn) Class.forName(wb.getString("plugin"))
                .getDeclaredConstructor().newInstance();
        plugin.setTargetSubMainType(MetadataServiceHelper.getDataEntityType(wb.getString("targetMainEntity")));
        String targetEntity = wb.getString("targetEntity");
        JSONObject row = wb.getJSONObject("targetRow") == null ? new JSONObject() : wb.getJSONObject("targetRow");
        AfterExcessCheckEventArgs args = new AfterExcessCheckEventArgs(new EntityType(targetEntity),
                toObject(targetEntity, row), wb.getBooleanValue("excess"), wb.getString("message"));
        plugin.afterExcessCheck(args);
        JSONObject out = new JSONObject(true);
        out.put("message", args.getMessage());
        return out;
    }

    private static DynamicObject build(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            String key = e.getKey();
            Object v = e.getValue();
            if (v instanceof JSONArray && isRows((JSONArray) v)) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                DynamicObjectType rowType = rows.getDynamicObjectType();
                for (Object row : (JSONArray) v) {
                    rows.add(build(rowType, (JSONObject) row));
                }
                obj.set(key, rows);
            } else if ("id".equals(key) && v instanceof String) {
                obj.set(key, Long.valueOf((String) v));
            } else {
                obj.set(key, value(key, v));
            }
        }
        return obj;
    }

    private static boolean isRows(JSONArray arr) {
        for (Object o : arr) {
            if (!(o instanceof JSONObject)) {
                return false;
            }
        }
        return true;
    }

    private static Object value(String key, Object v) {
        if (v instanceof JSONObject) {
            return build(new DynamicObjectType(key), (JSONObject) v);
        }
        if (v instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                list.add(value(key, o));
            }
            return list;
        }
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof BigInteger) {
            return ((BigInteger) v).longValue();
        }
        if (v instanceof Double || v instanceof Float) {
            return new BigDecimal(v.toString());
        }
        return v;
    }

    /** A stored bill counts as read from the database, and so do its rows whose ids are in the stored bill. */
    private static void markFromDatabase(DynamicObject obj, DynamicObject stored) {
        obj.getDataEntityState().setFromDatabase(true);
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object storedValue = stored.getValues().get(e.getKey());
            if (e.getValue() instanceof DynamicObjectCollection && storedValue instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    DynamicObject storedRow = findById((DynamicObjectCollection) storedValue, row.getLong("id"));
                    if (storedRow != null) {
                        markFromDatabase(row, storedRow);
                    }
                }
            }
        }
    }

    private static DynamicObject findById(List<DynamicObject> objs, long id) {
        if (objs != null && id != 0L) {
            for (DynamicObject o : objs) {
                if (o.getLong("id") == id) {
                    return o;
                }
            }
        }
        return null;
    }

    private static JSONArray toJsonArray(Collection<?> items) {
        JSONArray arr = new JSONArray();
        for (Object o : items) {
            arr.add(toJson(o));
        }
        return arr;
    }

    /** DynamicObject -> JSON of its values; collections -> arrays, decimals plain, dates as text. */
    private static Object toJson(Object v) {
        if (v instanceof DynamicObject) {
            JSONObject json = new JSONObject(true);
            for (Map.Entry<String, Object> e : ((DynamicObject) v).getValues().entrySet()) {
                json.put(e.getKey(), toJson(e.getValue()));
            }
            return json;
        }
        if (v instanceof Collection) {
            return toJsonArray((Collection<?>) v);
        }
        if (v instanceof BigDecimal) {
            return new BigDecimal(((BigDecimal) v).stripTrailingZeros().toPlainString());
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v;
    }

    private static List<String> texts(JSONArray arr) {
        List<String> list = new ArrayList<>();
        if (arr != null) {
            for (Object o : arr) {
                list.add(o == null ? null : String.valueOf(o));
            }
        }
        return list;
    }
}
