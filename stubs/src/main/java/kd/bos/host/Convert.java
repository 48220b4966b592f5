package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

/**
 * 平台替身的单据转换（BOTP 下推）。转换规则是类路径 metadata/botp/规则.json：
 * {"source":…, "target":…, "plugin":类名, "merge":是否合并为一张目标单,
 *  "fields":{目标字段: 源单路径，或单引号括起的常量 'out'}, "entries":{目标分录: {"source":源单分录或省略（每张源单一行）, "fields":{…}}}}。
 * 源单路径在分录映射时绑定当前源分录行；插件的行条件只作用于源分录行。
 * 生成的目标单经目标单的 save 操作保存（规则 save 为 true 时），并在 T_BOTP_BillTracker 记录关联；
 * 规则的 "writeback":{源单字段: 值} 在保存后把这些值写回源单（反写规则）。
 * 规则的 "split":源单分录 让该分录的每一行生成一张目标单：表头映射绑定这一行，同名分录映射只取这一行，
 * 反写的 "分录.字段" 写回这一行；"rowfilter":{字段: 值} 只取这些字段等于给定值的行（规则的数据范围），无行可下推时下推失败。
 */
public class Convert {

    /** 下推：规则取操作的 rule、参数 ruleid，或默认规则"源单-目标单"。 */
    public static List<DynamicObject> push(Map<String, Object> op, MainEntityType srcType, DynamicObject[] srcBills, OperateOption option) {
        String target = (String) op.getOrDefault("target", option.getVariableValue("targetentity"));
        String ruleId = (String) op.getOrDefault("rule", option.getVariableValue("ruleid", srcType.getName() + "-" + target));
        JSONObject rule = Metadata.resource("metadata/botp/" + ruleId + ".json");
        if (rule == null) {
            throw new KDBizException("没有转换规则：" + ruleId);
        }
        MainEntityType tgtType = Metadata.get(rule.getString("target"));
        AbstractConvertPlugIn plugin = rule.getString("plugin") == null ? new AbstractConvertPlugIn() {
        } : (AbstractConvertPlugIn) Operations.newInstance(rule.getString("plugin"));
        plugin.initialize(srcType, tgtType, option);
        BeforeBuildRowConditionEventArgs rowCondition = new BeforeBuildRowConditionEventArgs();
        plugin.beforeBuildRowCondition(rowCondition);
        plugin.afterBuildQueryParemeter(new AfterBuildQueryParemeterEventArgs());

        List<List<DynamicObject>> groups = new ArrayList<>();
        String split = rule.getString("split");
        List<DynamicObject> splitRows = new ArrayList<>();
        JSONObject rowFilter = rule.getJSONObject("rowfilter") == null ? new JSONObject() : rule.getJSONObject("rowfilter");
        for (DynamicObject src : srcBills) {
            if (split != null) {
                for (DynamicObject row : src.getDynamicObjectCollection(split)) {
                    if (Query.test(row, rowCondition.getCustQFilters().toArray(new kd.bos.orm.query.QFilter[0]), Collections.emptyMap())
                            && rowFilter.keySet().stream().allMatch(f -> Query.eq(row.get(f), rowFilter.get(f)))) {
                        groups.add(new ArrayList<>(Collections.singletonList(src)));
                        splitRows.add(row);
                    }
                }
            } else if (rule.getBooleanValue("merge") && !groups.isEmpty()) {
                groups.get(0).add(src);
            } else {
                groups.add(new ArrayList<>(Collections.singletonList(src)));
            }
        }
        if (groups.isEmpty()) {
            throw new KDBizException("没有满足转换规则条件的数据，不能下推。");
        }
        ExtendedDataEntitySet targets = new ExtendedDataEntitySet();
        List<DynamicObject> tgtBills = new ArrayList<>();
        for (int g = 0; g < groups.size(); g++) {
            List<DynamicObject> group = groups.get(g);
            Map<String, DynamicObject> splitBound = split == null ? Collections.emptyMap()
                    : Collections.singletonMap(split, splitRows.get(g));
            DynamicObject tgt = new DynamicObject(tgtType);
            map(rule.getJSONObject("fields"), group.get(0), splitBound, tgt);
            JSONObject entries = rule.getJSONObject("entries");
            for (String entry : entries == null ? Collections.<String>emptySet() : entries.keySet()) {
                JSONObject entryRule = entries.getJSONObject(entry);
                String srcEntry = entryRule.getString("source");
                for (DynamicObject src : group) {
                    for (DynamicObject srcRow : srcEntry == null ? Collections.singletonList((DynamicObject) null)
                            : srcEntry.equals(split) ? Collections.singletonList(splitBound.get(split))
                            : src.getDynamicObjectCollection(srcEntry)) {
                        if (srcRow == null || Query.test(srcRow, rowCondition.getCustQFilters().toArray(new kd.bos.orm.query.QFilter[0]),
                                Collections.emptyMap())) {
                            Map<String, DynamicObject> bound = srcEntry == null ? Collections.emptyMap()
                                    : Collections.singletonMap(srcEntry, srcRow);
                            map(entryRule.getJSONObject("fields"), src, bound, tgt.getDynamicObjectCollection(entry).addNew());
                        }
                    }
                }
            }
            ExtendedDataEntity ext = new ExtendedDataEntity(tgt);
            ext.setValue("ConvertSource", group);
            targets.add(tgtType.getName(), ext);
            tgtBills.add(tgt);
        }
        plugin.afterFieldMapping(new AfterFieldMappingEventArgs(targets, new HashMap<>(srcType.getPropertyMap())));

        if (rule.getBooleanValue("save")) {
            DynamicObject[] objs = tgtBills.toArray(new DynamicObject[0]);
            OperationResult saved = tgtType.getOperation("save") == null ? null : Operations.execute("save", tgtType.getName(), objs, option);
            if (saved == null) {
                Store.save(objs);
            } else if (!saved.isSuccess()) {
                throw new KDBizException(saved.getMessage());
            }
            for (int i = 0; i < groups.size(); i++) {
                for (DynamicObject src : groups.get(i)) {
                    Db.update("INSERT INTO T_BOTP_BillTracker (FID, FSEntity, FSBillId, FTEntity, FTBillId) VALUES (?,?,?,?,?)",
                            Db.genLongId(), srcType.getName(), src.getPkValue(), tgtType.getName(), objs[i].getPkValue());
                }
            }
            // 反写规则：目标单保存后把给定的值写回源单（如已下推标志）
            JSONObject writeback = rule.getJSONObject("writeback");
            if (writeback != null && !writeback.isEmpty()) {
                for (int i = 0; i < groups.size(); i++) {
                    for (DynamicObject src : groups.get(i)) {
                        DynamicObject fresh = Store.loadOne(srcType, src.getPkValue());
                        for (String field : writeback.keySet()) {
                            if (split != null && field.startsWith(split + ".")) {
                                DynamicObject splitRow = splitRows.get(i);
                                String rowField = field.substring(split.length() + 1);
                                splitRow.set(rowField, writeback.get(field));
                                fresh.getDynamicObjectCollection(split).stream()
                                        .filter(row -> row.getPkValue().equals(splitRow.getPkValue()))
                                        .forEach(row -> row.set(rowField, writeback.get(field)));
                            } else {
                                fresh.set(field, writeback.get(field));
                                src.set(field, writeback.get(field));
                            }
                        }
                        Store.save(new DynamicObject[]{fresh});
                    }
                }
            }
        }
        return tgtBills;
    }

    private static void map(JSONObject fields, DynamicObject src, Map<String, DynamicObject> bound, DynamicObject tgt) {
        for (String field : fields == null ? Collections.<String>emptySet() : fields.keySet()) {
            String path = fields.getString(field);
            if (path.startsWith("'") && path.endsWith("'") && path.length() >= 2) {
                // 常量映射：'值'
                tgt.set(field, path.substring(1, path.length() - 1));
                continue;
            }
            List<Object> values = Query.resolve(src, path, bound);
            tgt.set(field, values.isEmpty() ? null : values.get(0));
        }
    }
}
