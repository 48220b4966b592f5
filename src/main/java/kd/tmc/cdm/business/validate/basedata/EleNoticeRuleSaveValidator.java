/*
 * Checks an electronic draft notice rule before it is saved. Only one rule may be validated per
 * call. That rule's rows must carry the field their handling scheme requires, its org entries may
 * not repeat an org, and no other enabled rule may already cover any of those orgs. A rule with no
 * org rows is allowed only while no other stored rule without org rows exists. Failures after the
 * single-rule check are added as Error-level messages on the entity rather than thrown.
 */
package kd.tmc.cdm.business.validate.basedata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * @description：电票通知规则保存校验
 */
public class EleNoticeRuleSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Names the rule and org entries and their fields, with entry fields given as entry.field
        // paths.
        List<String> sic = new ArrayList<>(8);
        sic.add("rule_entity");
        sic.add("org_entry");
        sic.add("e_handlescheme");
        sic.add("e_rulesname");
        sic.add("org_entry.u_org");
        sic.add("rule_entity.e_handlescheme");
        sic.add("rule_entity.e_savenotifi");
        sic.add("rule_entity.e_refuseremark");
        sic.add("rule_entity.e_datafilterdesc");
        sic.add("rule_entity.e_notifische");
        return sic;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // More than one entity aborts the whole call with an exception, so none of them is
        // checked.
        if (extendedDataEntities.length > 1) {
            throw new KDBizException(ResManager.loadKDString("请选择单条数据进行处理。",
                    "EleNoticeRuleSaveValidator_9", "tmc-cdm-business", new Object[0]));
        }
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection ruleEntities = dataEntity.getDynamicObjectCollection("rule_entity");
            DynamicObjectCollection orgEntry = dataEntity.getDynamicObjectCollection("org_entry");
            Object id = dataEntity.getLong("id");
            //校验规则
            if (ruleEntities.size() > 0) {
                // Row numbers in the messages are 1-based, so the first rule row is reported as
                // row 1.
                for (int i = 0; i < ruleEntities.size(); i++) {
                    String handleScheme = ruleEntities.get(i).getString("e_handlescheme");
                    String refuseRemark = ruleEntities.get(i).getString("e_refuseremark");
                    String notifySche = ruleEntities.get(i).getString("e_notifische");
                    //拒收操作拒收意见必填
                    if (("notesigninreject".equals(handleScheme)) && StringUtils.isEmpty(refuseRemark)) {
                        // Rows whose scheme is notesigninreject need e_refuseremark, and an empty
                        // remark adds an error for that row.
                        this.addMessage(extendedDataEntity, String.format(ResManager.loadKDString("第%s行，" +
                                        "拒收操作要求拒收意见必填", "EleNoticeRuleSaveValidator_1",
                                "tmc-cdm-business", new Object[0]), i + 1), ErrorLevel.Error);
                    }
                    //通知认领通知方案必填
                    if (("noticeclaim".equals(handleScheme)) && StringUtils.isEmpty(notifySche)) {
                        // In the same way, rows with scheme noticeclaim need e_notifische.
                        this.addMessage(extendedDataEntity, String.format(ResManager.loadKDString("第%s行，" +
                                        "通知认领要求通知方案必填", "EleNoticeRuleSaveValidator_2",
                                "tmc-cdm-business", new Object[0]
                        ), i + 1), ErrorLevel.Error);
                    }
                }
            }
            // A rule with org rows is checked for duplicates within itself and against other
            // enabled rules. A rule without org rows goes to the else branch, which allows only
            // one stored rule with no org rows.
            if (orgEntry.size() > 0) {
                // Rows are grouped by org id, so an org entered twice or more forms a group larger
                // than one.
                Map<Object, List<DynamicObject>> currOrgEntryMap =
                        orgEntry.stream().collect(Collectors.groupingBy(e -> e.get("u_org.id")));
                //当前提交的单据存在重复组织
                Set<String> selfReOrgName = new HashSet<>(currOrgEntryMap.size());
                for (Map.Entry<Object, List<DynamicObject>> objectListEntry : currOrgEntryMap.entrySet()) {
                    List<DynamicObject> value = objectListEntry.getValue();
                    if (value.size() > 1) {
                        // Only the first row's name is kept for each duplicated org, and the set
                        // drops repeats, so all duplicates are listed in one message.
                        selfReOrgName.add(value.get(0).getString("u_org.name"));
                    }
                }
                if (selfReOrgName.size() > 0) {
                    this.addMessage(extendedDataEntity, String.format(ResManager.loadKDString("资金组织(%s)重复",
                            "EleNoticeRuleSaveValidator_3",
                            "tmc-cdm-business", new Object[0]), String.join(",", selfReOrgName)), ErrorLevel.Error);
                }
                //数据库里组织是否存在有效的已经存在的单据
                List<QFilter> qFilterList = new ArrayList<>(2);
                // The rule's own id keeps it out of its own lookup. With id 0 no exclusion filter
                // is added, so every matching stored rule counts.
                if (!Long.valueOf("0").equals(id)) {
                    qFilterList.add(new QFilter("id", "!=", id));
                }
                List<Object> orgList =
                        orgEntry.stream().map(e -> e.get("u_org.id")).collect(Collectors.toList());
                // A stored rule matches when any of its org rows holds any org of this rule and
                // the rule is enabled.
                qFilterList.add(new QFilter("org_entry.u_org.id", "in", orgList));
                qFilterList.add(new QFilter("enable", "=", true));
                DynamicObject[] existData = TmcDataServiceHelper.load("cdm_ele_notice_rule",
                        "u_org", qFilterList.toArray(new QFilter[0]));
                if (existData.length > 0) {
                    Set<String> existOrgNameSet = new HashSet<>(8);
                    // Names come from every org row of each matching rule, not only from the
                    // shared orgs. Example: this rule lists org A and an enabled rule lists A and
                    // B, so the message names both A and B.
                    for (DynamicObject existDatum : existData) {
                        DynamicObjectCollection entryEntity = existDatum.getDynamicObjectCollection("org_entry");
                        existOrgNameSet.addAll(entryEntity.stream().map(e -> e.getString("u_org.name"))
                                .collect(Collectors.toSet()));
                    }
                    String existOrgNameS = String.join(",", existOrgNameSet);
                    this.addMessage(extendedDataEntity, String.format(ResManager.loadKDString("%s已经存在有效的规则，" +
                                    "不能重复维护",
                            "EleNoticeRuleSaveValidator_4",
                            "tmc-cdm-business", new Object[0]), existOrgNameS), ErrorLevel.Error);
                }
            } else {
                //数据库只能存在一个组织为空的数据
                DynamicObject[] allOrgData =
                        TmcDataServiceHelper.load("cdm_ele_notice_rule", "id", new QFilter[]{QFilter.isNull("org_entry")});
                // Only the first stored rule without org rows is compared. An error is added
                // unless that rule is this rule itself, so saving the existing rule of this kind
                // again passes.
                if (allOrgData.length > 0) {
                    DynamicObject allOrgDatum = allOrgData[0];
                    boolean isSelf = allOrgDatum.get("id").equals(id);
                    if (!isSelf) {
                        this.addMessage(extendedDataEntity, ResManager.loadKDString("已经存在全部组织适用的规则，" +
                                        "不能重复维护",
                                "EleNoticeRuleSaveValidator_5",
                                "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
                    }
                }
            }
        }
    }
}
