/*
 * Entity types are built from classpath JSON and cached by entity code, so each code's file is
 * parsed and turned into properties once. read resolves "extends" recursively, and the child's
 * fields, entries and operations replace same-named keys of the base. Each read parses the file
 * again, so merging never alters an earlier result. build adds the id property on the pk column,
 * then addFields recurses into entries. allNames finds entity codes in both plain directories and
 * jar files.
 */
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;

/**
 * 平台替身的元数据：每个实体是类路径 metadata/ 下的一个 JSON 文件（表、字段、分录、操作）。
 * 字段类型为 text/long/int/decimal/date/boolean，其余写法视为被引用实体的编码。
 * 列名约定：字段 x 为 fx，引用 x 为 fxid；分录行有 fentryid、fid、fseq，子分录行有 fdetailid、fentryid、fseq。
 * "extends" 指定同表的另一实体（视图），先继承其字段、分录与操作。
 * "pk" 指定主键列（默认 fid）：建在另一单据分录表上的资料用 fentryid，其行即那些分录行。
 * 操作的 validators、service 写类名（service 可为多个类名的列表，依次调用）；写作"类名(参数)"时以一个字符串参数构造（如操作插件 new Xxx("notesignin")）。
 */
public class Metadata {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();
    private static final java.util.List<String> BASIC = Arrays.asList("text", "long", "int", "decimal", "date", "boolean");

    public static MainEntityType get(String name) {
        MainEntityType type = CACHE.get(name);
        if (type == null) {
            type = build(name, read(name));
            CACHE.put(name, type);
        }
        return type;
    }

    public static boolean exists(String name) {
        return Metadata.class.getClassLoader().getResource("metadata/" + name + ".json") != null;
    }

    /** 类路径上的 JSON 文件，不存在时为 null。 */
    public static JSONObject resource(String path) {
        try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject read(String name) {
        JSONObject json = resource("metadata/" + name + ".json");
        if (json == null) {
            throw new IllegalArgumentException("没有实体元数据：" + name);
        }
        String base = json.getString("extends");
        if (base == null) {
            return json;
        }
        JSONObject merged = read(base);
        for (String part : new String[]{"fields", "entries", "operations"}) {
            JSONObject own = json.getJSONObject(part);
            JSONObject inherited = merged.getJSONObject(part);
            if (own != null && inherited != null) {
                inherited.putAll(own);
            } else if (own != null) {
                merged.put(part, own);
            }
        }
        return merged;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private static MainEntityType build(String name, JSONObject json) {
        Map<String, Map<String, Object>> ops = new HashMap<>();
        JSONObject opJson = json.getJSONObject("operations");
        if (opJson != null) {
            for (String key : opJson.keySet()) {
                ops.put(key, opJson.getJSONObject(key));
            }
        }
        String pk = json.getString("pk") == null ? "fid" : json.getString("pk");
        MainEntityType type = new MainEntityType(name, json.getString("table"), pk, ops);
        type.addProperty(new DynamicProperty("id", "long", pk, null, null));
        addFields(type, json);
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject json) {
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (String field : fields.keySet()) {
                String kind = fields.getString(field);
                type.addProperty("date".equals(kind) ? new DateProp(field, "f" + field)
                        : BASIC.contains(kind) ? new DynamicProperty(field, kind, "f" + field, null, null)
                        : new BasedataProp(field, "f" + field + "id", kind));
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                JSONObject entry = entries.getJSONObject(key);
                boolean sub = type.getParentColumn() != null;
                DynamicObjectType itemType = new DynamicObjectType(key, entry.getString("table"),
                        sub ? "fdetailid" : "fentryid", sub ? "fentryid" : "fid");
                itemType.addProperty(new DynamicProperty("id", "long", itemType.getPkColumn(), null, null));
                itemType.addProperty(new DynamicProperty("seq", "int", "fseq", null, null));
                addFields(itemType, entry);
                type.addProperty(new DynamicProperty(key, "entry", null, null, itemType));
            }
        }
    }

    /** 类路径 metadata/ 下的全部实体编码。 */
    public static java.util.Set<String> allNames() {
        java.util.Set<String> names = new TreeSet<>();
        try {
            Enumeration<URL> dirs = Metadata.class.getClassLoader().getResources("metadata");
            for (URL url : Collections.list(dirs)) {
                if ("file".equals(url.getProtocol())) {
                    String[] files = new File(url.toURI()).list();
                    for (String f : files == null ? new String[0] : files) {
                        if (f.endsWith(".json")) {
                            names.add(f.substring(0, f.length() - 5));
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    for (JarEntry e : Collections.list(((JarURLConnection) url.openConnection()).getJarFile().entries())) {
                        String n = e.getName();
                        if (n.startsWith("metadata/") && n.endsWith(".json") && n.indexOf('/', 9) < 0) {
                            names.add(n.substring(9, n.length() - 5));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return names;
    }

    public static JSONObject json(String name) {
        return read(name);
    }

    /** 日期文本：yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss。 */
    public static Date parseDate(String text) {
        String s = text.trim();
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("日期格式不对：" + text);
        }
    }
}
