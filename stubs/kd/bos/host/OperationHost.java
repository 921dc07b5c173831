// Host stand-in: the example start. Reads a JSON file naming a plug-in, its entity, operation and option
// variables, the validators its metadata registers, the store before the operation and the rows the user
// submits; runs the operation through the host's pipeline on one plug-in instance and prints the outcome, its
// errors and the store afterwards.
package kd.bos.host;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;

public final class OperationHost {

    private OperationHost() {
    }

    public static void main(String[] args) throws IOException {
        String input = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        System.out.println(JSONObject.toJSONString(run(JSONObject.parseObject(input, Feature.OrderedField)), SerializerFeature.PrettyFormat));
    }

    /** Runs the operation the input names on a fresh store and returns its outcome. */
    public static JSONObject run(JSONObject input) {
        DataStore.reset();
        JSONObject store = input.getJSONObject("store");
        if (store != null) {
            store.forEach((entity, rows) -> ((JSONArray) rows)
                    .forEach(row -> DataStore.save(entity, toDynamicObject(entity, (JSONObject) row))));
        }
        String entity = input.getString("entity");
        String operationKey = input.getString("operation");
        OperateOption option = OperateOption.create();
        JSONObject variables = input.getJSONObject("variables");
        if (variables != null) {
            variables.forEach((name, value) -> option.setVariableValue(name, String.valueOf(value)));
        }
        JSONArray data = input.getJSONArray("data");
        DynamicObject[] rows = new DynamicObject[data == null ? 0 : data.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = toDataRow(entity, data.getJSONObject(i));
        }
        JSONObject output = new JSONObject(true);
        JSONArray errors = new JSONArray();
        List<Object> successPkIds = new ArrayList<>();
        output.put("success", execute(input.getString("plugin"), input.getJSONArray("validators"), entity, operationKey,
                option, rows, errors, successPkIds));
        output.put("errors", errors);
        output.put("successPkIds", successPkIds.stream().distinct().collect(Collectors.toList()));
        output.put("variables", option.getVariables());
        JSONObject after = new JSONObject(true);
        DataStore.all().forEach((name, records) -> {
            JSONArray list = new JSONArray();
            records.forEach(record -> list.add(toJson(record)));
            after.put(name, list);
        });
        output.put("store", after);
        return output;
    }

    /** The host's operation pipeline; false when no row is left or the operation is cancelled or fails. */
    private static boolean execute(String plugin, JSONArray validators, String entity, String operationKey,
            OperateOption option, DynamicObject[] rows, JSONArray errors, List<Object> successPkIds) {
        AbstractOperationServicePlugIn plugIn = create(plugin, "plug-in");
        plugIn.prepare(new MainEntityType(entity), option);
        // The field keys a plug-in adds here are never read, so the rows carry every field that
        // was submitted or stored, unlike the platform, which loads on the operation's rows only
        // the fields the operation and these keys name.
        plugIn.onPreparePropertys(new PreparePropertysEventArgs());
        AddValidatorsEventArgs addValidatorsArgs = new AddValidatorsEventArgs(rows);
        // The validators the entity's metadata registers for the operation come first, named in the input.
        for (Object validator : validators == null ? new JSONArray() : validators) {
            addValidatorsArgs.addValidator(create((String) validator, "validator"));
        }
        plugIn.onAddValidators(addValidatorsArgs);
        ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[rows.length];
        for (int i = 0; i < rows.length; i++) {
            dataEntities[i] = new ExtendedDataEntity(rows[i], i);
        }
        ValidateResultCollection results = new ValidateResultCollection();
        ValidateContext context = new ValidateContext(results);
        for (AbstractValidator validator : addValidatorsArgs.getValidators()) {
            validator.prepare(entity, operationKey, option, dataEntities, context);
            validator.validate();
        }
        for (ValidateResult result : results.getValidateErrors()) {
            for (OperateErrorInfo info : result.getAllErrorInfo()) {
                JSONObject error = new JSONObject(true);
                error.put("row", info.getDataEntityIndex());
                error.put("level", info.getLevel().name());
                error.put("message", info.getMessage());
                errors.add(error);
            }
        }
        Set<Integer> failed = results.getErrorDataIndexs();
        List<DynamicObject> left = new ArrayList<>();
        for (int i = 0; i < rows.length; i++) {
            if (!failed.contains(i)) {
                left.add(rows[i]);
            }
        }
        if (left.isEmpty()) {
            return false;
        }
        DynamicObject[] passed = left.toArray(new DynamicObject[0]);
        BeforeOperationArgs beforeArgs = new BeforeOperationArgs(passed);
        plugIn.beforeExecuteOperationTransaction(beforeArgs);
        if (beforeArgs.isCancel()) {
            return false;
        }
        try {
            BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(passed);
            plugIn.beginOperationTransaction(beginArgs);
            if (!beginArgs.isCancelOperation()) {
                doOperation(entity, operationKey, passed);
            }
            plugIn.endOperationTransaction(new EndOperationTransactionArgs(passed));
            Arrays.stream(passed).forEach(row -> successPkIds.add(row.getLong("id")));
            plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, passed));
        } catch (KDBizException e) {
            JSONObject error = new JSONObject(true);
            error.put("message", e.getMessage());
            errors.add(error);
            return false;
        }
        IOperationResult result = () -> successPkIds;
        plugIn.onReturnOperation(new ReturnOperationArgs(result));
        return true;
    }

    /** A new instance of the named class, or an error naming what was not found. */
    @SuppressWarnings("unchecked")
    private static <T> T create(String className, String what) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(what + " not found: " + className, e);
        }
    }

    /** The operation's own plain work; keys other than these do nothing. */
    private static void doOperation(String entity, String operationKey, DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            switch (operationKey) {
                case "save":
                    DataStore.save(entity, row);
                    break;
                case "delete":
                    DataStore.delete(entity, row.getLong("id"));
                    break;
                case "enable":
                case "disable":
                    // Only the enable field is written: a stored record keeps what the plug-in wrote to it.
                    DynamicObject stored = DataStore.load(entity, row.getLong("id"));
                    row.set("enable", "enable".equals(operationKey) ? "1" : "0");
                    (stored == null ? row : stored).set("enable", row.get("enable"));
                    DataStore.save(entity, stored == null ? row : stored);
                    break;
                case "submit":
                case "unsubmit":
                case "audit":
                    row.set("billstatus", "submit".equals(operationKey) ? "B" : "unsubmit".equals(operationKey) ? "A" : "C");
                    DataStore.save(entity, row);
                    break;
                default:
                    break;
            }
        }
    }

    /** A submitted row: the stored record of its id with the row's own fields set over it, or a new one. */
    private static DynamicObject toDataRow(String entity, JSONObject row) {
        DynamicObject submitted = toDynamicObject(entity, row);
        DynamicObject stored = row.containsKey("id") ? DataStore.load(entity, row.getLongValue("id")) : null;
        if (stored == null) {
            return submitted;
        }
        submitted.getValues().forEach(stored::set);
        return stored;
    }

    /** A JSON object is a reference or a row, an array of objects an entry collection. */
    private static DynamicObject toDynamicObject(String entity, JSONObject json) {
        DynamicObject object = new DynamicObject(new DynamicObjectType(entity));
        json.forEach((name, value) -> object.set(name, toValue(entity, name, value)));
        return object;
    }

    private static Object toValue(String entity, String name, Object value) {
        // An object of texts by locale (zh_CN, en_US, ...) is a multi-language text.
        if (value instanceof JSONObject && !((JSONObject) value).isEmpty()
                && ((JSONObject) value).keySet().stream().allMatch(key -> key.matches("[a-z]{2}_[A-Z]{2}|GLang"))) {
            OrmLocaleValue text = new OrmLocaleValue();
            ((JSONObject) value).forEach((locale, localeText) -> text.put(locale, String.valueOf(localeText)));
            return text;
        }
        if (value instanceof JSONObject) {
            String refEntity = Schema.refEntity(entity, name);
            return toDynamicObject(refEntity == null ? name : refEntity, (JSONObject) value);
        }
        if (value instanceof JSONArray && !((JSONArray) value).stream().allMatch(JSONObject.class::isInstance)) {
            // A list of plain values (ids) stays a list.
            return ((JSONArray) value).stream().map(item -> toValue(entity, name, item)).collect(Collectors.toList());
        }
        if (value instanceof JSONArray) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name));
            ((JSONArray) value).forEach(row -> rows.add(toDynamicObject(name, (JSONObject) row)));
            return rows;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof BigInteger) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            return DataStore.parseDate((String) value);
        }
        return value;
    }

    private static JSONObject toJson(DynamicObject object) {
        JSONObject json = new JSONObject(true);
        for (Map.Entry<String, Object> entry : object.getValues().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                ((DynamicObjectCollection) value).forEach(row -> rows.add(toJson(row)));
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = toJson((DynamicObject) value);
            } else if (value instanceof Date) {
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
                value = time.endsWith(" 00:00:00") ? time.substring(0, 10) : time;
            }
            json.put(entry.getKey(), value);
        }
        return json;
    }
}
