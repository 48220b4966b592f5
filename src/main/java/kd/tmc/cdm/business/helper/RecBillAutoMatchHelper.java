/*
 * Links receivable commercial drafts (cdm_receivablebill) to cash receipt bills (cas_recbill)
 * according to configured matching rules. autoMatch keeps only the drafts whose status appears in
 * a per-company application parameter and groups their ids by company. It passes those groups to
 * RecBillAutoMatchCalHelper.autoMatchCal and hands the resulting pairs of rule entry id and
 * compare results to dealMatchResult. dealMatchResult reads each rule entry's relation and runs
 * oneByOneMatch, manyByOneMatch or oneByManyMatch, which use getBizBillDy and isMatchRule to test
 * rule conditions, write draft links and tracking entries into cash bills, and save. Each returns
 * a map of draft id to draft number, and these maps are merged into the final result.
 */
package kd.tmc.cdm.business.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.RecTypeEnum;
import kd.tmc.cdm.common.helper.CasHelper;
import kd.tmc.fbp.common.builder.FormulaGetHandle;
import kd.tmc.fbp.common.builder.ISingleTaskContext;
import kd.tmc.fbp.common.builder.SingleTaskContext;
import kd.tmc.fbp.common.compare.result.CompareResult;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Stateless helper: every member is static, and no state is shared between calls except the logger
 * and the entity-name constant.
 */
public class RecBillAutoMatchHelper {
    /**
     * Used only for tracing decisions and operation outcomes; no branch depends on what is logged.
     */
    private static final Log logger = LogFactory.getLog(RecBillAutoMatchHelper.class);
    /**
     * Entity key of the cash receipt bill; it is used for metadata lookups, loads and the save and
     * receivingrec operations in all three match methods.
     */
    private static final String BIZ_ENTITY_NAME = "cas_recbill";

    /**
     * description : 应收票据与现金收票单自动匹配
     * 只处理票据状态在参数"允许认领状态"中的应收票据
     * @param selectIds 应收票据ids
     * @return java.util.Map<java.lang.Long, java.lang.String> <应收票据id, 票据号>
     */
    public static Map<Long, String> autoMatch(List<Long> selectIds) {
        // A null or empty selection returns null, not an empty map, so callers must handle null as
        // well as an empty result.
        if (selectIds != null && selectIds.size() > 0) {
            // Hard cap on the batch: 10000 ids are accepted, and 10001 throws KDBizException
            // before anything is loaded.
            if (selectIds.size() > 10000) {
                throw new KDBizException(
                        ResManager.loadKDString("选择匹配的数据量不能超过一万条。", "AutoMatchHelper_01", "fi-cas-business", new Object[0]));
            } else {
                // Logs every selected id in full, so the log line grows with the selection size.
                logger.info("RecBillAutoMatchHelper.autoMatch selectIds ={}", selectIds.toString());
                // 第一步:筛选允许认领状态的应收票据,收集安全组织id
                Set<Object> companyPKs = new HashSet<>(selectIds.size());
                // 分组匹配数据List集合,key:安全组织,value:待签收票据id
                Map<Object, List<Object>> tdIdMap = new HashMap<>(4);

                // Loads the full draft objects in one batch, because the status, company and
                // primary key are all read below.
                DynamicObject[] selectRows = BusinessDataServiceHelper.load(selectIds.toArray(), MetadataServiceHelper.getDataEntityType("cdm_receivablebill"));
                // 根据商业承兑汇票状态,并且参数设置中允许认领状态为允许认领的数据
                for (DynamicObject row : selectRows) {
                    // The company id serves twice: as the key for the parameter lookup and as the
                    // grouping key for tdIdMap and companyPKs.
                    long companyId = row.getDynamicObject("company").getLong("id");
                    String draftBillStatus = row.getString("draftbillstatus");
                    // The application id is resolved inside the loop for every row, although it is
                    // the same value for each row.
                    String appId = AppMetadataCache.getAppInfo("cdm").getId();
                    // The allowed-status parameter is read per company, so drafts of different
                    // companies can be filtered against different status lists.
                    String noticeClaimAllowStatus = (String) TmcParameterHelper.getAppParameter(appId, companyId, "noticeclaimallowstatus");

                    // The test is String.contains on the raw parameter text, so a status passes if
                    // its text occurs anywhere in it. Example: a parameter value "A,B" and a
                    // status "B" pass.
                    if (noticeClaimAllowStatus.contains(draftBillStatus)) {
                        // 安全组织companyId去重
                        companyPKs.add(companyId);
                        // 安全组织与待签收票据分组
                        List<Object> tdIdList = tdIdMap.get(companyId);
                        // Get-or-create: the first draft of a company starts a new list, and later
                        // drafts of that company append to the same list.
                        if (tdIdList == null) {
                            tdIdList = new ArrayList();
                        }

                        tdIdList.add(row.getPkValue());
                        // The put is only needed for a newly created list; for an existing list it
                        // stores the same reference again.
                        tdIdMap.put(companyId, tdIdList);
                    }
                }

                // 第二步:若上面没有过滤出匹配的数据,则返回空
                if (companyPKs.size() == 0) {
                    // No draft passed the status filter, so the calculation step is skipped and
                    // null is returned, the same as for an empty selection.
                    return null;
                } else {
                    // 第三步:计算匹配结果,左边是匹配规则分录id,右边是匹配结果
                    List<Pair<Object, List<CompareResult>>> results = RecBillAutoMatchCalHelper.autoMatchCal(companyPKs, tdIdMap);

                    // Each pair returned holds a matching-rule entry id on the left and the list
                    // of compare results produced for that entry on the right.
                    logger.info("RecBillAutoMatchHelper.autoMatch results.size ={}", results.size());
                    // 第四步:处理匹配结果,建立待签收票据与现金收票单的关联关系
                    return dealMatchResult(results);
                }
            }
        } else {
            return null;
        }
    }

    /**
     * description : 处理匹配结果
     * 根据匹配规则分录的匹配关系,分别进行一对一、多对一、一对多匹配
     *
     * @param results 待签收票据关联现金收票单结果
     * @return java.util.Map<java.lang.Long, java.lang.String> <应收票据id, 票据号>
     */
    private static Map<Long, String> dealMatchResult(List<Pair<Object, List<CompareResult>>> results) {
        // 匹配成功待签收单据与现金收票单
        Map<Long, String> successCdmRecBillMap = new HashMap<>(results.size());

        // An empty results list yields an empty map, which differs from the null that autoMatch
        // returns for an empty selection.
        if (results.size() > 0) {
            for (Pair<Object, List<CompareResult>> result : results) {
                // 获取所有待签收票据数据与现金收票单信息
                List<CompareResult> rs = result.getRight();
                // 遍历获取待签收票据与收票台账关联关系
                if (rs != null && rs.size() > 0) {
                    // The left side is the id of the rule entry row (matchentity), not of the rule
                    // header, so the header is found through the entry.
                    Object matchEntityId = result.getLeft();
                    // 匹配规则分录id
                    QFilter matchRuleFilter = new QFilter("matchentity.id", "=", matchEntityId);
                    // Finds the rule header that owns this entry; sorting by entry sequence has no
                    // effect on the single id used next.
                    DynamicObjectCollection recBillMatchRule = QueryServiceHelper.query("cdm_recbill_matchrule", "id",
                            new QFilter[]{matchRuleFilter}, "matchentity.seq asc");
                    // A pair whose entry no longer belongs to any rule is skipped and contributes
                    // nothing to the result.
                    if (recBillMatchRule.size() == 0) {
                        logger.info("RecBillAutoMatchHelper.dealMatchResult recBillMatchRule matchentity.id {},not exist",
                                matchEntityId);
                        continue;
                    }

                    // The full rule is loaded because the entry collection, start date,
                    // auto-receive flag and rule name are read from it below.
                    DynamicObject[] matchRule = BusinessDataServiceHelper.load(new Object[]{recBillMatchRule.get(0).getLong("id")},
                            MetadataServiceHelper.getDataEntityType("cdm_recbill_matchrule"));
                    // 获取匹配规则起始日期,是否自动收票
                    Date startDate = matchRule[0].getDate("startdate");
                    // autoreceivingrec decides whether receivingrec runs after a successful save
                    // in the one-one and many-one paths; the one-many path always runs
                    // receivingrec.
                    boolean autoReceivingRec = matchRule[0].getBoolean("autoreceivingrec");
                    // 获取cdm_recbill_matchrule对应的匹配参数，根据匹配规则分录Id隔离
                    List<DynamicObject> recBillMatchRuleDB = matchRule[0].getDynamicObjectCollection("matchentity").stream().filter(o-> Long.parseLong(matchEntityId.toString()) == o.getLong("id")).collect(Collectors.toList());;
                    for (DynamicObject matchEntity : recBillMatchRuleDB) {
                        // 获取待签收票据真实条件和现金收票单真实条件
                        String detailConditionReal = matchEntity.getString("detailcondition_real_TAG");
                        String bizConditionReal = matchEntity.getString("bizcondition_real_TAG");
                        // 是否允许多重匹配
                        boolean multipleMatch = matchEntity.getBoolean("e_multiplematch");
                        // Any relation value other than the three handled below produces no
                        // matches for this entry.
                        String matchRel = matchEntity.getString("e_matchrel");
                        if ("one-one".equals(matchRel)) {
                            // 一对一匹配操作
                            Map<Long, String> oneByOneMatchMap = oneByOneMatch(rs, startDate, matchRel, multipleMatch, bizConditionReal, detailConditionReal, matchRule, matchEntity, autoReceivingRec);
                            successCdmRecBillMap.putAll(oneByOneMatchMap);
                        } else if ("many-one".equals(matchRel)) {
                            // many-one first runs the one-to-one pass; drafts it links are stamped
                            // and saved, so the reload filter in manyByOneMatch excludes them from
                            // grouping.
                            Map<Long, String> oneByOneMatchMap = oneByOneMatch(rs, startDate, matchRel, multipleMatch, bizConditionReal, detailConditionReal, matchRule, matchEntity, autoReceivingRec);
                            successCdmRecBillMap.putAll(oneByOneMatchMap);
                                 // 多对一匹配操作
                            Map<Long, String> manyByOneMatchMap = manyByOneMatch(rs, startDate, matchRel, multipleMatch, bizConditionReal, detailConditionReal, matchRule, matchEntity, autoReceivingRec);
                            // putAll over the same draft id only rewrites the same draft number,
                            // so overlapping maps do not conflict.
                            successCdmRecBillMap.putAll(manyByOneMatchMap);
                        } else if ("one-many".equals(matchRel)) {
                            // 一对多匹配操作
                            Map<Long, String> oneByOneMatchMap = oneByOneMatch(rs, startDate, matchRel, multipleMatch, bizConditionReal, detailConditionReal, matchRule, matchEntity, autoReceivingRec);
                            successCdmRecBillMap.putAll(oneByOneMatchMap);
                            // one-many also starts with the one-to-one pass. oneByManyMatch then
                            // sees only drafts that pass left unstamped, because it reloads drafts
                            // from the database.
                            Map<Long, String> manyByOneMatchMap = oneByManyMatch(rs, startDate, matchRel, multipleMatch, bizConditionReal, detailConditionReal, matchRule, matchEntity, autoReceivingRec);
                            successCdmRecBillMap.putAll(manyByOneMatchMap);
                        }
                    }
                }
            }
        }
        // The map collects drafts from every pair and entry; a draft matched under several entries
        // appears once.
        return successCdmRecBillMap;
    }

    /**
     * description : 一对一匹配操作
     * @return java.util.Map<java.lang.Long,java.lang.String> 待签收单据id与票据号
     */
    private static Map<Long, String> oneByOneMatch(List<CompareResult> rs, Date startDate, String matchRel,
                                                   boolean multipleMatch, String bizConditionReal,
                                                   String detailConditionReal, DynamicObject[] matchRule, DynamicObject matchEntity,
                                                   boolean autoReceivingRec) {
        // Result map for this pass only; dealMatchResult merges it into the overall result.
        Map<Long, String> successCdmRecBillMap = new HashMap<>(rs.size());
        // Runs only for one-one and many-one; for any other relation an empty map is returned.
        if ("one-one".equals(matchRel) || "many-one".equals(matchRel)) {
            for (CompareResult cs : rs) {
                // 处理迭代相同源id的ids,防止重复匹配源单
                Map<Set<Object>, List<CompareResult>> rsGroup = rs.stream().filter(o -> cs.getSrcIdSet().equals(o.getSrcIdSet())).collect(Collectors.groupingBy(CompareResult::getSrcIdSet));
                logger.info("RecBillAutoMatchHelper.oneByOneMatch rs.size ={},rsGroup.size ={}", rs.size(), rsGroup.size());
                Set<Object> casBillIds = new HashSet<>(rsGroup.get(cs.getSrcIdSet()).size());
                // With multiple matching allowed, or when cs is the only result for its sources,
                // only cs's own targets are used (the same set object is reused and only read).
                if (multipleMatch || rsGroup.get(cs.getSrcIdSet()).size() <= 1) {
                    casBillIds = cs.getTarIdSet();
                }
                else {
                    // Otherwise the targets of all results sharing the source set are merged.
                    // Example: sources {d1} with targets {c1} and {c2} give {c1,c2}, so the
                    // candidate count below can exceed one and block the match.
                    List<CompareResult> casRecList =  rsGroup.get(cs.getSrcIdSet());
                    for (CompareResult compareResult : casRecList) {
                        casBillIds.addAll(compareResult.getTarIdSet());
                    }
                    logger.info("RecBillAutoMatchHelper.oneByOneMatch one-one rsGroup = {},multipleMatch = {},cs.getSrcIdSet = {},casBillIds = {}", rsGroup.size(), multipleMatch, cs.getSrcIdSet(), casBillIds);
                }
                // 获取待签收单据与现金收票单
                DynamicObject[] filterCdmRecBills = BusinessDataServiceHelper.load(cs.getSrcIdSet().toArray(), MetadataServiceHelper.getDataEntityType("cdm_receivablebill"));
                // Drafts that already carry a rule name or receiving type are skipped; this is
                // what prevents matching the same draft twice.
                List<DynamicObject> cdmRecBills = Arrays.stream(filterCdmRecBills).filter(o -> StringUtils.isEmpty(o.getString("rulename")) && StringUtils.isEmpty(o.getString("rectype"))).collect(Collectors.toList());
                // Loads the candidate cash bills once per result; later drafts of the same result
                // see in-memory links added to these objects.
                DynamicObject[] casRecBills = BusinessDataServiceHelper.load(casBillIds.toArray(), MetadataServiceHelper.getDataEntityType(BIZ_ENTITY_NAME));
                logger.info("RecBillAutoMatchHelper.oneByOneMatch cdmRecBills.size ={}", cdmRecBills.size());
                for (DynamicObject cdmRecBill : cdmRecBills) {
                    // 获取待签收单据业务条件
                    Map<String, DynamicProperty> cdmProperties = new HashMap<>(8);
                    // Builds the single-row collection and fills cdmProperties with the fields
                    // that the rule conditions reference.
                    DynamicObjectCollection cdmRecBillDys = getBizBillDy(matchRule[0], cdmProperties, cdmRecBill);
                    boolean isCdmMatch = isMatchRule(cdmRecBillDys.get(0), cdmProperties, detailConditionReal);
                    logger.info("RecBillAutoMatchHelper.oneByOneMatch isCdmMatch ={}", isCdmMatch);

                    // A draft failing the detail condition is skipped without any change or save.
                    if (!isCdmMatch) continue;
                    long draftBillId = cdmRecBill.getLong("id");
                    long currencyId = cdmRecBill.getDynamicObject("currency").getLong("id");
                    BigDecimal amount =cdmRecBill.getBigDecimal("amount");
                    BigDecimal availableAmount = cdmRecBill.getBigDecimal("availableamount");
                    Date bizDate = cdmRecBill.getDate("bizdate");

                    // Only drafts whose full amount is still available and whose bizdate is on or
                    // after the rule start date qualify. Example: start date the 1st and bizdate
                    // the 5th gives compareTo < 0, so the draft passes.
                    if (amount.compareTo(availableAmount) == 0 && startDate.compareTo(bizDate) <= 0) {
                        // 获取需要的收票单数量
                        long casRecBillCount = Arrays.stream(casRecBills).filter(o -> amount.compareTo(o.getBigDecimal("actrecamt")) == 0&& currencyId == o.getLong("currency.id") && startDate.compareTo(o.getDate("bizdate")) <= 0&& o.getDynamicObjectCollection("cas_draftinfo").size() <= 0).count();
                        // 存在一个商票匹配一张收票，但是这个收票又可能连带另外几个商票一起匹配的情况
                        if(multipleMatch || casRecBillCount <=1) {
                            // A candidate cash bill has an actrecamt equal by compareTo (so 100.00
                            // equals 100.0), the same currency, a bizdate on or after the start
                            // date, and no tracking entries. Without multiple matching, a count
                            // above one is ambiguous; zero lets the code reach here and find null.
                            // The first candidate in load order is taken.
                            DynamicObject casRecBill = Arrays.stream(casRecBills).filter(o -> amount.compareTo(o.getBigDecimal("actrecamt")) == 0&& currencyId == o.getLong("currency.id") && startDate.compareTo(o.getDate("bizdate")) <= 0&& o.getDynamicObjectCollection("cas_draftinfo").size() <= 0).findFirst().orElse(null);
                            logger.info("RecBillAutoMatchHelper.oneByOneMatch amount = {},currencyId = {},startDate = {}",amount,currencyId,startDate);
                            logger.info("RecBillAutoMatchHelper.oneByOneMatch casRecBill is {}",casRecBill == null ? "false":"true");
                            if (casRecBill != null) {
                                // 获取现金收票单业务条件
                                Map<String, DynamicProperty> casProperties = new HashMap<>(8);
                                DynamicObjectCollection casRecBillDys = getBizBillDy(matchRule[0], casProperties, casRecBill);
                                // The cash bill must also satisfy the rule's biz condition;
                                // otherwise the draft is left unstamped and unsaved.
                                boolean isCasMatch = isMatchRule(casRecBillDys.get(0), casProperties, bizConditionReal);
                                logger.info("RecBillAutoMatchHelper.oneByOneMatch isCasMatch ={}", isCasMatch);
                                if (!isCasMatch) {
                                    continue;
                                }
                                // 更新待签收单据收票类型与规则名称
                                cdmRecBill.set("rectype", RecTypeEnum.RULE_MATCH.getValue());
                                // The rule name stamp is the rule header name, "_", and the entry
                                // rule name. Together with the receiving type, it excludes this
                                // draft from every later reload filter.
                                cdmRecBill.set("rulename", matchRule[0].getString("name") + "_" + matchEntity.getString("e_rulesname"));
                                DynamicObjectCollection draftBills = casRecBill.getDynamicObjectCollection("draftbill");
                                // 判断商业承兑汇票是否已选择
                                boolean isExist = draftBills.stream().anyMatch(o -> draftBillId == o.getLong("fbasedataid_id"));
                                if (!isExist) {
                                    // settletnumber is overwritten with this draft's number only
                                    // when a new link is added.
                                    casRecBill.set("settletnumber", cdmRecBill.getString("draftbillno"));
                                    DynamicObject payEntry = draftBills.addNew();
                                    // Both the object and its id are set on the new entry, and the
                                    // duplicate check reads the id field.
                                    payEntry.set("fbasedataid", cdmRecBill);
                                    payEntry.set("fbasedataid_id", cdmRecBill.getPkValue());
                                    // 收票台账票据追踪信息加入商票
                                    DynamicObjectCollection draftInfoEntries = casRecBill.getDynamicObjectCollection("cas_draftinfo");
                                    // After this call the cash bill has tracking entries, so it
                                    // fails the "no tracking entries" filter for later drafts in
                                    // this loop and is not linked again.
                                    CasHelper.addCasRecDraftInfoEntry(draftInfoEntries, new DynamicObject[]{cdmRecBill});
                                }
                                // The cash bill goes through the save operation rather than a
                                // direct save. On failure, continue skips both the success record
                                // and the draft save, so the in-memory stamps are never persisted.
                                OperationResult saveResult = TmcOperateServiceHelper.executeOperate("save", BIZ_ENTITY_NAME, new DynamicObject[]{casRecBill}, OperateOption.create());
                                if (!saveResult.isSuccess()) {
                                    logger.info("RecBillAutoMatchHelper.oneByOneMatch save failed, operationResult = {}", decodeMultiErrorMessage(saveResult));
                                    continue;
                                }
                                logger.info("RecBillAutoMatchHelper.oneByOneMatch autoReceivingRec is {}",autoReceivingRec);
                                // receivingrec runs only after a successful save; its outcome is
                                // only logged and does not undo the match.
                                if (autoReceivingRec){
                                    OperationResult operationResult = TmcOperateServiceHelper.executeOperate("receivingrec", BIZ_ENTITY_NAME, new DynamicObject[]{casRecBill}, OperateOption.create());
                                    logger.info("RecBillAutoMatchHelper.oneByOneMatch operationResult.isSuccess is {},operationResult = {}", operationResult.isSuccess(), decodeMultiErrorMessage(operationResult));
                                }

                                // The draft is recorded as matched as soon as the save succeeds,
                                // whatever receivingrec returns.
                                successCdmRecBillMap.put(cdmRecBill.getLong("id"), cdmRecBill.getString("draftbillno"));
                            }
                            // Persists the draft stamps with a direct save. This line is also
                            // reached when no candidate cash bill was found; the draft is
                            // unchanged in that case.
                            SaveServiceHelper.save(new DynamicObject[]{cdmRecBill});
                        }else{
                            // Reached only without multiple matching and with more than one
                            // candidate cash bill; the draft stays unmatched.
                            logger.info("RecBillAutoMatchHelper.oneByOneMatch one-one casRecBillCount = {},multipleMatch = {},draftBillNo = {}", casRecBillCount,multipleMatch,cdmRecBill.getString("draftbillno"));
                        }
                    }
                }
            }
        }
        // Contains only drafts whose cash bill save succeeded.
        return successCdmRecBillMap;
    }

    /**
     * description : 多对一匹配操作
     *
     * @return java.util.Map<java.lang.Long, java.lang.String> 待签收单据id与票据号
     */
    private static Map<Long, String> manyByOneMatch(List<CompareResult> rs, Date startDate, String matchRel, boolean multipleMatch, String bizConditionReal, String detailConditionReal, DynamicObject[] matchRule, DynamicObject matchEntity, boolean autoReceivingRec) {
        //記錄匹配結果
        Map<Long, String> successCdmRecBillMap = new HashMap<>(rs.size());
        // Runs only for many-one; the caller has already run the one-to-one pass for the same
        // results.
        if ("many-one".equals(matchRel)) {
            // Unlike the one-to-one pass, each result is handled with its own target set; targets
            // of results sharing sources are not merged here.
            for (CompareResult cs : rs) {
                // 获取待签收单据
                DynamicObject[] filterCdmRecBills = BusinessDataServiceHelper.load(cs.getSrcIdSet().toArray(), MetadataServiceHelper.getDataEntityType("cdm_receivablebill"));
                // The database reload drops drafts stamped by the preceding one-to-one pass, so
                // only unmatched drafts are grouped.
                List<DynamicObject> cdmRecBills = Arrays.stream(filterCdmRecBills).filter(o -> StringUtils.isEmpty(o.getString("rulename")) && StringUtils.isEmpty(o.getString("rectype"))).collect(Collectors.toList());
                // 获取现金收票单
                DynamicObject[] casRecBills = BusinessDataServiceHelper.load(cs.getTarIdSet().toArray(), MetadataServiceHelper.getDataEntityType(BIZ_ENTITY_NAME));
                logger.info("RecBillAutoMatchHelper.manyByOneMatch cdmRecBills.size ={}", cdmRecBills.size());

                List<DynamicObject> cdmRecBillList = new ArrayList<>(cdmRecBills.size());
                for (DynamicObject cdmRecBill : cdmRecBills) {
                    // 获取待签收单据业务条件
                    Map<String, DynamicProperty> cdmProperties = new HashMap<>(8);
                    DynamicObjectCollection cdmRecBillDys = getBizBillDy(matchRule[0], cdmProperties, cdmRecBill);
                    // Only drafts meeting the detail condition take part in the group total.
                    boolean isMultiCdmMatch = isMatchRule(cdmRecBillDys.get(0), cdmProperties, detailConditionReal);
                    logger.info("RecBillAutoMatchHelper.manyByOneMatch isMultiCdmMatch ={},draftBillNo = {}", isMultiCdmMatch, cdmRecBill.getString("draftbillno"));
                    if (isMultiCdmMatch) {
                        cdmRecBillList.add(cdmRecBill);
                    }
                }
                // 按商票的安全组织和币别分组
                Map<String, List<DynamicObject>> companyMaps = cdmRecBillList.stream().collect(Collectors.groupingBy(o -> o.getDynamicObject("company").getLong("id") + "_" + o.getDynamicObject("currency").getLong("id")));
                for (Map.Entry<String, List<DynamicObject>> longListEntry : companyMaps.entrySet()) {
                    List<DynamicObject> recBillGroup = longListEntry.getValue();
                    // Every draft in the group shares the currency encoded in the key, so the
                    // first draft's currency stands for the group.
                    long currencyId = recBillGroup.get(0).getDynamicObject("currency").getLong("id");
                    // 获取商票合计金额
                    BigDecimal recBillGroupAmount = new BigDecimal("0.00");
                    // Sums the draft amounts. Example: drafts of 300.00 and 200.00 total 500.00,
                    // and the cash bill must then have an actrecamt of exactly 500.00.
                    for (DynamicObject recBill : recBillGroup) {
                        // 获取商票合计金额
                        BigDecimal amount = recBill.getBigDecimal("amount");
                        recBillGroupAmount = recBillGroupAmount.add(amount);
                    }

                    // The effectively-final copy lets the total be used inside the lambdas below.
                    BigDecimal finalRecBillGroupAmount = recBillGroupAmount;
                    // 不允许多重匹配时,同金额且未关联商票的收票单不唯一则跳过
                    if (!multipleMatch) {
                        // Without multiple matching, uniqueness is checked across the targets of
                        // every result in rs, not just cs.
                        Set<Object> casRecBillIds = new HashSet<>(rs.size());
                        for (CompareResult cr : rs) {
                            casRecBillIds.addAll(cr.getTarIdSet());
                        }
                        QFilter casRecBillValidateFilter = new QFilter("id", "in", casRecBillIds);
                        casRecBillValidateFilter.and(new QFilter("actrecamt", "=", finalRecBillGroupAmount));
                        // Requires an empty tracking entry, i.e. a cash bill not yet linked to any
                        // draft.
                        casRecBillValidateFilter.and(new QFilter("cas_draftinfo", "is null", null));
                        // Only id and billno are loaded, because the check needs just the count of
                        // rows.
                        DynamicObject[] casRecBillValidate = BusinessDataServiceHelper.load(BIZ_ENTITY_NAME, "id,billno", new QFilter[]{casRecBillValidateFilter});
                        if (casRecBillValidate.length > 1) {
                            logger.info("RecBillAutoMatchHelper.manyByOneMatch many-one casRecBillValidateFilter = {},casRecBillValidate.length = {}", casRecBillValidateFilter.toString(),casRecBillValidate.length);
                            // More than one cash bill with this total is ambiguous. continue skips
                            // the save at the end of the group, but the drafts are unchanged at
                            // this point.
                            continue;
                        }
                    }
                    // 存在一个商票匹配一张收票，但是这个收票又可能连带另外几个商票一起匹配的情况
                    DynamicObject casRecBill = Arrays.stream(casRecBills).filter(o -> finalRecBillGroupAmount.compareTo(o.getBigDecimal("actrecamt")) == 0 && currencyId == o.getLong("currency.id") && startDate.compareTo(o.getDate("bizdate")) <= 0 && o.getDynamicObjectCollection("cas_draftinfo").size() <= 0).findFirst().orElse(null);;
                    // The in-memory candidate must match the group total, the currency, a start
                    // date on or before its bizdate, and have no tracking entries. Unlike the
                    // one-to-one pass, the drafts' bizdate and available amount are not checked
                    // here.
                    if (casRecBill != null) {
                        // 获取现金收票单业务条件
                        Map<String, DynamicProperty> casProperties = new HashMap<>(8);
                        DynamicObjectCollection casRecBillDys = getBizBillDy(matchRule[0], casProperties, casRecBill);
                        boolean isCasMatch = isMatchRule(casRecBillDys.get(0), casProperties, bizConditionReal);
                        logger.info("RecBillAutoMatchHelper.manyByOneMatch isCasMatch ={}", isCasMatch);
                        // A cash bill failing the biz condition skips the group; the group's
                        // drafts are not saved because continue passes over the final save.
                        if (!isCasMatch) {
                            continue;
                        }

                        // 遍历相关的待签收票据
                        for (DynamicObject cdmRecBill : recBillGroup) {
                            // Every draft of the group is stamped and linked to the single cash
                            // bill, and is recorded as a success before the save outcome is known.
                            long draftBillId = cdmRecBill.getLong("id");

                            // 更新待签收单据收票类型与规则名称
                            cdmRecBill.set("rectype", RecTypeEnum.RULE_MATCH.getValue());
                            cdmRecBill.set("rulename", matchRule[0].getString("name") + "_" + matchEntity.getString("e_rulesname"));

                            DynamicObjectCollection draftBills = casRecBill.getDynamicObjectCollection("draftbill");
                            // 判断商业承兑汇票是否已选择
                            boolean isExist = draftBills.stream().anyMatch(o -> draftBillId == o.getLong("fbasedataid_id"));
                            if (!isExist) {
                                DynamicObject payEntry = draftBills.addNew();
                                payEntry.set("fbasedataid", cdmRecBill);
                                payEntry.set("fbasedataid_id", cdmRecBill.getPkValue());
                                // 收票台账票据追踪信息加入商票
                                DynamicObjectCollection draftInfoEntries = casRecBill.getDynamicObjectCollection("cas_draftinfo");
                                // Adds a tracking entry per new draft, so after this loop the cash
                                // bill no longer passes the "no tracking entries" filter.
                                CasHelper.addCasRecDraftInfoEntry(draftInfoEntries, new DynamicObject[]{cdmRecBill});
                            }
                            successCdmRecBillMap.put(cdmRecBill.getLong("id"), cdmRecBill.getString("draftbillno"));
                        }

                        // The settlement number is rebuilt from every linked draft, not only this
                        // group's, once all links are in place.
                        DynamicObjectCollection draftBillColl = casRecBill.getDynamicObjectCollection("draftbill");
                        if (!CollectionUtils.isEmpty(draftBillColl)) {
                            // Collecting into a Set removes duplicate draft objects; the order of
                            // numbers in the joined string follows set iteration and is not
                            // defined.
                            Set<DynamicObject> draftBills = draftBillColl.stream().filter(o -> o.getDynamicObject("fbasedataid") != null)
                                    .map(o -> o.getDynamicObject("fbasedataid"))
                                    .collect(Collectors.toSet());
                            // Joins the draft numbers with commas, for example "N1,N2".
                            String settleNumber = draftBills.stream().map(draft -> draft.getString("draftbillno")).collect(Collectors.joining(","));
                            // The joined numbers are cut to at most 2000 characters by
                            // CasHelper.subString before storing.
                            casRecBill.set("settletnumber", CasHelper.subString(settleNumber, 2000));
                        }

                        OperationResult saveResult = TmcOperateServiceHelper.executeOperate("save", BIZ_ENTITY_NAME, new DynamicObject[]{casRecBill}, OperateOption.create());
                        if (!saveResult.isSuccess()) {
                            // A failed save takes back the success entries recorded optimistically
                            // for every draft of this group.
                            recBillGroup.forEach(o -> successCdmRecBillMap.remove(o.getLong("id")));
                            logger.info("RecBillAutoMatchHelper.manyByOneMatch save failed, operationResult = {}", decodeMultiErrorMessage(saveResult));
                            // continue also skips the draft save, so the in-memory stamps of this
                            // group are not persisted.
                            continue;
                        }
                        logger.info("RecBillAutoMatchHelper.manyByOneMatch autoReceivingRec is {}",autoReceivingRec);
                        // receivingrec is optional here, unlike the one-many path, and its failure
                        // is only logged.
                        if (autoReceivingRec){
                            OperationResult operationResult = TmcOperateServiceHelper.executeOperate("receivingrec", BIZ_ENTITY_NAME, new DynamicObject[]{casRecBill}, OperateOption.create());
                            logger.info("RecBillAutoMatchHelper.manyByOneMatch operationResult.isSuccess is {},operationResult = {}", operationResult.isSuccess(), decodeMultiErrorMessage(operationResult));
                        }
                    }
                    // Saves the whole group directly. This line is also reached when no cash bill
                    // matched, in which case the drafts carry no new stamps.
                    SaveServiceHelper.save(recBillGroup.toArray(new DynamicObject[0]));
                }
            }
        }
        // Holds drafts of groups whose cash bill save succeeded.
        return successCdmRecBillMap;
    }

    /**
     * description : 一对多匹配操作
     *
     * @return java.util.Map<java.lang.Long, java.lang.String> 待签收单据id与票据号
     */
    private static Map<Long, String> oneByManyMatch(List<CompareResult> rs, Date startDate, String matchRel,
                                                    boolean multipleMatch, String bizConditionReal,
                                                    String detailConditionReal, DynamicObject[] matchRule,
                                                    DynamicObject matchEntity, boolean autoReceivingRec) {
        //標記匹配結果
        Map<Long, String> successCdmRecBillMap = new HashMap<>(rs.size());
        // Runs only for one-many, after the one-to-one pass for the same results.
        if ("one-many".equals(matchRel)) {
            // Results are grouped by source id set, so each group handles one set of drafts
            // against the union of its targets.
            Map<Set<Object>, List<CompareResult>> rsGroup = rs.stream().collect(Collectors.groupingBy(CompareResult::getSrcIdSet));
            logger.info("RecBillAutoMatchHelper.oneByManyMatch rs.size ={},rsGroup.size ={}", rs.size(), rsGroup.size());
            for (Map.Entry<Set<Object>, List<CompareResult>> setListEntry : rsGroup.entrySet()) {
                // 获取源单ids集合与目标单ids集合
                Set<Object> srcSet = setListEntry.getKey();
                List<CompareResult> tarList = setListEntry.getValue();
                Set<Object> tarSet = new HashSet<>(tarList.size());
                // Unions the target ids of every result in the group; duplicates collapse in the
                // set.
                setListEntry.getValue().forEach(o -> tarSet.addAll(o.getTarIdSet()));
                logger.info("RecBillAutoMatchHelper.oneByManyMatch srcSet.size ={},tarSet.size ={}", srcSet.size(), tarSet.size());

                // 获取待签收单据
                DynamicObject[] filterCdmRecBills = BusinessDataServiceHelper.load(srcSet.toArray(), MetadataServiceHelper.getDataEntityType("cdm_receivablebill"));
                // Only drafts without a rule name or receiving type remain; drafts stamped by the
                // one-to-one pass are excluded because they were reloaded from the database.
                List<DynamicObject> cdmRecBills = Arrays.stream(filterCdmRecBills).filter(o -> StringUtils.isEmpty(o.getString("rulename")) && StringUtils.isEmpty(o.getString("rectype"))).collect(Collectors.toList());
                Set<String> cdmSettlementTypes = cdmRecBills.stream().map(o -> o.getDynamicObject("draftbilltype").getString("settlementtype")).collect(Collectors.toSet());
                // Cash bills are kept only if their settlement type is among the drafts' types and
                // their payername is among the drafts' deliver names. They also need a bizdate on
                // or after the start date, no tracking entries, and billstatus "C".
                Set<String> cdmDeliverNames = cdmRecBills.stream().map(o -> o.getString("delivername")).collect(Collectors.toSet());
                // 获取现金收票单
                DynamicObject[] filterCasRecBills = BusinessDataServiceHelper.load(tarSet.toArray(), MetadataServiceHelper.getDataEntityType(BIZ_ENTITY_NAME));
                // 根据待签收单据的结算方式和出票人名称来过滤出所需要的现金收票单数据
                List<DynamicObject> casRecBills = Arrays.stream(filterCasRecBills).filter(o -> cdmSettlementTypes.contains(o.getDynamicObject("settletype").getString("settlementtype")) && cdmDeliverNames.contains(o.getString("payername"))).filter(o -> startDate.compareTo(o.getDate("bizdate")) <= 0 && ObjectUtils.isEmpty(o.getDynamicObjectCollection("cas_draftinfo")) && "C".equals(o.getString("billstatus"))).collect(Collectors.toList());
                logger.info("RecBillAutoMatchHelper.oneByManyMatch cdmRecBills.size ={},casRecBills.size ={}", cdmRecBills.size(), casRecBills.size());

                // Collects the cash bills that meet the rule's biz condition.
                List<DynamicObject> casRecBillList = new ArrayList<>(casRecBills.size());
                for (DynamicObject casRecBill : casRecBills) {
                    // 获取现金收票单业务条件
                    Map<String, DynamicProperty> casProperties = new HashMap<>(8);
                    DynamicObjectCollection casRecBillDys = getBizBillDy(matchRule[0], casProperties, casRecBill);
                    boolean isMultiCasMatch = isMatchRule(casRecBillDys.get(0), casProperties, bizConditionReal);
                    logger.info("RecBillAutoMatchHelper.oneByManyMatch isMultiCasMatch ={},billNo = {}", isMultiCasMatch, casRecBill.getString("billno"));
                    if (isMultiCasMatch) {
                        casRecBillList.add(casRecBill);
                    }
                }
                // 按现金收票单的组织和币别分组
                Map<String, List<DynamicObject>> companyMaps = casRecBillList.stream().collect(Collectors.groupingBy(o -> o.getDynamicObject("org").getLong("id") + "_" + o.getDynamicObject("currency").getLong("id")));
                for (Map.Entry<String, List<DynamicObject>> longListEntry : companyMaps.entrySet()) {
                    List<DynamicObject> recBillGroup = longListEntry.getValue();
                    // The currency is taken from the first bill because the group key fixes it for
                    // all of them.
                    long currencyId = recBillGroup.get(0).getDynamicObject("currency").getLong("id");
                    // 获取现金收票单合计打款金额
                    BigDecimal recBillGroupAmount = new BigDecimal("0.00");
                    // Sums the received amounts. Example: bills of 300.00 and 200.00 need a single
                    // draft of exactly 500.00.
                    for (DynamicObject recBill : recBillGroup) {
                        // 获取现金收票单合计打款金额
                        BigDecimal actRecAmt = recBill.getBigDecimal("actrecamt");
                        recBillGroupAmount = recBillGroupAmount.add(actRecAmt);
                    }
                    // The effectively-final copy lets the total be used in the lambdas below.
                    BigDecimal finalRecBillGroupAmount = recBillGroupAmount;
                    // 不允许多重匹配时,同金额且未匹配的商票不唯一则跳过
                    if (!multipleMatch) {
                        // Without multiple matching, uniqueness is checked against the sources of
                        // every result in rs, not just this group.
                        Set<Object> cdmRecBillIds = new HashSet<>(rs.size());
                        for (CompareResult cr : rs) {
                            cdmRecBillIds.addAll(cr.getSrcIdSet());
                        }
                        QFilter cdmRecBillValidateFilter = new QFilter("id", "in", cdmRecBillIds);
                        cdmRecBillValidateFilter.and(new QFilter("amount", "=", finalRecBillGroupAmount));
                        // Only drafts with neither a receiving type nor a rule name count toward
                        // the ambiguity check.
                        cdmRecBillValidateFilter.and(new QFilter("rectype", "is null", null));
                        cdmRecBillValidateFilter.and(new QFilter("rulename", "is null", null));
                        // Only id and billno are loaded, because only the number of rows matters.
                        DynamicObject[] cdmRecBillValidate = BusinessDataServiceHelper.load("cdm_receivablebill", "id,billno", new QFilter[]{cdmRecBillValidateFilter});
                        if (cdmRecBillValidate.length > 1) {
                            logger.info("RecBillAutoMatchHelper.oneByManyMatch many-one cdmRecBillValidateFilter = {},cdmRecBillValidate.length = {}", cdmRecBillValidateFilter.toString(),cdmRecBillValidate.length);
                            // More than one unstamped draft with this total is ambiguous, so the
                            // cash bill group is skipped.
                            continue;
                        }
                    }
                    // 一对多的方式关联多张收票且多张收票又会匹配多张商票的情况
                    DynamicObject cdmRecBill = cdmRecBills.stream().filter(o -> finalRecBillGroupAmount.compareTo(o.getBigDecimal("amount")) == 0 && currencyId == o.getLong("currency.id") && startDate.compareTo(o.getDate("bizdate")) <= 0 && StringUtils.isEmpty(o.getString("rectype")) && StringUtils.isEmpty(o.getString("rulename"))).findFirst().orElse(null);
                    // The candidate is the first unstamped draft in memory whose amount equals the
                    // group total, with the same currency and a bizdate on or after the start
                    // date.
                    if(cdmRecBill!=null) {
                        // 获取待签收单据业务条件
                        Map<String, DynamicProperty> cdmProperties = new HashMap<>(8);
                        DynamicObjectCollection cdmRecBillDys = getBizBillDy(matchRule[0], cdmProperties, cdmRecBill);
                        boolean isCdmMatch = isMatchRule(cdmRecBillDys.get(0), cdmProperties, detailConditionReal);
                        logger.info("RecBillAutoMatchHelper.oneByManyMatch isCdmMatch ={}", isCdmMatch);
                        // A draft failing the detail condition leaves the cash bill group
                        // unmatched.
                        if (!isCdmMatch) {
                            continue;
                        }
                        // The id is captured for the duplicate check and for the operation options
                        // below.
                        long draftBillId = cdmRecBill.getLong("id");
                        // 更新待签收单据收票类型与规则名称
                        cdmRecBill.set("rectype", RecTypeEnum.RULE_MATCH.getValue());
                        // Stamps are set on the in-memory draft before the operation. The filter
                        // at the candidate selection therefore stops the draft from being picked
                        // again for another group in this loop, even if receivingrec fails.
                        cdmRecBill.set("rulename", matchRule[0].getString("name") + "_" + matchEntity.getString("e_rulesname"));
                        // 遍历相关现金收票单
                        for (DynamicObject casRecBill : recBillGroup) {
                            // The single draft is linked to every cash bill in the group.
                            DynamicObjectCollection draftBillColl = casRecBill.getDynamicObjectCollection("draftbill");
                            // 判断商业承兑汇票是否已选择
                            boolean isExist = draftBillColl.stream().anyMatch(o -> draftBillId == o.getLong("fbasedataid_id"));
                            if (!isExist) {
                                DynamicObject payEntry = draftBillColl.addNew();
                                payEntry.set("fbasedataid", cdmRecBill);
                                payEntry.set("fbasedataid_id", cdmRecBill.getPkValue());
                                DynamicObjectCollection draftInfoEntries = casRecBill.getDynamicObjectCollection("cas_draftinfo");
                                // 收票台账商票追踪信息
                                CasHelper.addCasRecDraftInfoEntry(draftInfoEntries, new DynamicObject[]{cdmRecBill});
                                // Every tracking entry of this cash bill, not just the new one,
                                // gets the bill's actrecamt as its transfer amount.
                                if (draftInfoEntries.size() > 0) {
                                    for (DynamicObject draftInfoEntry : draftInfoEntries) {
                                        // Example: a bill with actrecamt 300.00 sets 300.00 on
                                        // each of its tracking entries.
                                        draftInfoEntry.set("transamount", casRecBill.getBigDecimal("actrecamt"));
                                    }
                                }
                            }
                            // Rebuilds settletnumber from all drafts linked to this cash bill,
                            // joined with commas and cut to 2000 characters.
                            if (!CollectionUtils.isEmpty(draftBillColl)) {
                                Set<DynamicObject> oneByManyMatch = draftBillColl.stream()
                                        .filter(o -> o.getDynamicObject("fbasedataid") != null)
                                        .map(o -> o.getDynamicObject("fbasedataid"))
                                        .collect(Collectors.toSet());
                                String settleNumber = oneByManyMatch.stream().map(draft -> draft.getString("draftbillno")).collect(Collectors.joining(","));
                                casRecBill.set("settletnumber", CasHelper.subString(settleNumber, 2000));
                            }

                        }

                        // The options tell receivingrec which draft to use and whether several
                        // bills are being processed together.
                        OperateOption option = OperateOption.create();
                        // draftids:关联的商票id selectdraft:是否直接选择商票 batchselect:多张收票批量关联
                        option.setVariableValue("draftids", JSON.toJSONString(Collections.singletonList(draftBillId)));
                        // The draft is passed as a JSON array of one id, for example [123], and
                        // the selectdraft flag is set to "true".
                        option.setVariableValue("selectdraft", "true");
                        Set<Long> recBillSet = recBillGroup.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
                        // batchselect is set only when the group holds more than one cash bill, as
                        // a JSON array of their ids.
                        if (recBillSet.size() > 1) {
                            option.setVariableValue("batchselect", JSONArray.toJSONString(recBillSet));
                        }

                        // No separate save operation runs for the cash bills here; receivingrec is
                        // given the modified in-memory bills directly.
                        OperationResult operationResult = TmcOperateServiceHelper.executeOperate("receivingrec", BIZ_ENTITY_NAME, recBillGroup.toArray(new DynamicObject[0]), option);
                        boolean isReceivingRec = operationResult.isSuccess();
                        logger.info("RecBillAutoMatchHelper.oneByManyMatch operationResult.isSuccess is {},operationResult = {}", isReceivingRec, decodeMultiErrorMessage(operationResult));
                        //一对多生单成功才设置匹配成功数量
                        if (isReceivingRec) {
                            // Only a successful receivingrec records the draft as matched.
                            successCdmRecBillMap.put(cdmRecBill.getLong("id"), cdmRecBill.getString("draftbillno"));
                            // The draft stamps are persisted only on success; otherwise they stay
                            // in memory and are discarded.
                            SaveServiceHelper.save(new DynamicObject[]{cdmRecBill});
                        }
                    }
                }
            }
        }
        // Holds only drafts whose receivingrec succeeded.
        return successCdmRecBillMap;
    }

    /**
     * 获取参与匹配的业务单据集合,并收集匹配条件用到的字段属性
     *
     * @param matchRule           cdm_recbill_matchrule
     * @param fldProperties       属性条件map
     * @param bizBill             业务单据
     * @return bizdy
     */
    private static DynamicObjectCollection getBizBillDy(DynamicObject matchRule, Map<String, DynamicProperty> fldProperties, DynamicObject bizBill) {
        // Reads every entry of the rule, not only the matched one, so the field set covers the
        // conditions of all entries.
        DynamicObjectCollection entryentity = matchRule.getDynamicObjectCollection("matchentity");
        // 保存需要过滤的字段,剔除不需要的字段
        Set<String> ruleFieldSet = new HashSet<>(8);
        // company.id and id are always kept, whatever the conditions reference.
        ruleFieldSet.add("company.id");
        ruleFieldSet.add("id");
        if (!EmptyUtil.isEmpty(entryentity)) {
            for (DynamicObject entryrule : entryentity) {
                String filterStr = entryrule.getString("detailcondition_real_TAG");
                // An entity name containing "cas_" (the cash receipt bill) selects the biz
                // condition; any other entity uses the detail condition.
                if (bizBill.getDynamicObjectType().getName().contains("cas_")) {
                    filterStr = entryrule.getString("bizcondition_real_TAG");
                }
                // Entries with an empty condition add no fields.
                if (!CasHelper.isEmpty(filterStr)) {
                    // Deserializes the condition JSON into a CRCondition to read its filter rows.
                    CRCondition filterObj = SerializationUtils.fromJsonString(filterStr, CRCondition.class);
                    FilterCondition filterCondition = filterObj.getFilterCondition();
                    if (EmptyUtil.isNoEmpty(filterCondition)) {
                        // 过滤字段
                        List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
                        // Each filter row's field name is added, so only fields the conditions
                        // reference survive the intersection below.
                        for (SimpleFilterRow filterRow : filterRows) {
                            ruleFieldSet.add(filterRow.getFieldName());
                        }
                    }
                }
            }
        }
        // Entity metadata is looked up by the bill's own type name, so drafts and cash bills each
        // use their own property list.
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(bizBill.getDynamicObjectType().getName());
        // 获得所有属性
        List<String> selProps = new ArrayList<>();
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        for (IDataEntityProperty property : properties) {
            // Properties with a blank alias are skipped at every level of expansion.
            if (StringUtils.isBlank(property.getAlias())) {
                continue;
            }
            String propName = property.getName();
            // Any name containing "_id", for example "currency_id", is skipped; basedata
            // references are reached through their dotted paths instead.
            if (propName.contains("_id")) {
                continue;
            }
            // Basedata properties expand to "prop.sub", and a nested basedata to "prop.sub.leaf".
            // Deeper levels are not expanded.
            if (property instanceof BasedataProp) {
                BasedataProp bdProp = (BasedataProp) property;
                DataEntityPropertyCollection bdProperties = bdProp.getComplexType().getProperties();
                for (IDataEntityProperty prop : bdProperties) {
                    if (StringUtils.isBlank(prop.getAlias())) {
                        continue;
                    }
                    String secPropName = propName + "." + prop.getName();
                    if (prop instanceof BasedataProp) {
                        BasedataProp tProp = (BasedataProp) prop;
                        DataEntityPropertyCollection tProperties = tProp.getComplexType().getProperties();
                        for (IDataEntityProperty tp : tProperties) {
                            if (StringUtils.isBlank(tp.getAlias())) {
                                continue;
                            }
                            selProps.add(secPropName + "." + tp.getName());
                        }
                    } else {
                        // A plain field inside basedata gives a two-part path, for example
                        // "currency.name".
                        selProps.add(secPropName);
                    }
                }
            } else {
                // Plain top-level fields are kept by name.
                selProps.add(propName);
            }
        }
        // 只保留匹配条件用到的字段
        selProps.retainAll(ruleFieldSet);
        // selProps has just been reduced to the names the conditions use; a name survives only if
        // it is spelled exactly as a rule field, for example "company.id". The returned collection
        // holds only the given bill, which callers read with get(0).
        DynamicObjectCollection rows = new DynamicObjectCollection();
        // 处理单条业务单据
        rows.add(bizBill);

        DynamicObjectType dType = bizBill.getDynamicObjectType();
        for (String prop : selProps) {
            // Fills the caller-supplied map by name; isMatchRule passes this map to the formula
            // evaluation.
            fldProperties.put(prop, dType.getProperty(prop));
        }
        int rowSize = rows.size();
        // The logged count is always 1, because only one bill is added.
        logger.info("得到转换后的待签收票据数量为: " + rowSize + "");

        return rows;
    }

    /**
     * 判断是否满足匹配规则
     *
     * @param bizBill       业务单据
     * @param fldProperties 属性条件map
     * @param filterStr     过滤条件
     * @return boolean
     */
    private static boolean isMatchRule(DynamicObject bizBill, Map<String, DynamicProperty> fldProperties, String
            filterStr) {
        // Starts as false, so only a true formula result, an empty condition or an empty formula
        // yields a match.
        boolean isMatchRule = false;
        // An empty condition string means the rule imposes nothing, so the bill matches.
        if (!ObjectUtils.isEmpty(filterStr)) {
            CRCondition filterObj = SerializationUtils.fromJsonString(filterStr, CRCondition.class);
            // Metadata of the bill's own entity is used to build and evaluate the formula.
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(bizBill.getDynamicObjectType().getName());

            // Turns the stored condition into a full formula expression against this entity's
            // metadata.
            String baseFilterStr = filterObj.buildFullFormula(mainEntityType);
            ISingleTaskContext taskContext = new SingleTaskContext();
            taskContext.setSrcEntityType(mainEntityType);

            // A condition that produces an empty formula is treated as a match.
            if (!"".equals(baseFilterStr)) {
                try {
                    // FALSE is given as the handle's default value.
                    FormulaGetHandle<Boolean> basebillFilterHandle = new FormulaGetHandle<>(taskContext, baseFilterStr, Boolean.FALSE);
                    // Evaluates the formula with the field map from getBizBillDy against this
                    // single bill.
                    Boolean baseBoolean = (Boolean) basebillFilterHandle.GetVchFldValue(fldProperties, bizBill, null);
                    if (baseBoolean) {
                        isMatchRule = true;
                    }
                } catch (Exception ee) {
                    // Any exception during evaluation is logged and the bill counts as not
                    // matching.
                    logger.error(ee);
                }
            } else {
                isMatchRule = true;
            }
        } else {
            isMatchRule = true;
        }
        // true means the bill passes this condition.
        return isMatchRule;
    }

    /**
     * 批量操作，解析错误信息
     * @param operationResult 批量操作结果
     * @return 解析完成的错误信息
     */
    private static String decodeMultiErrorMessage(OperationResult operationResult) {
        List<IOperateInfo> errorInfos;
        // 提取OperationResult中的所有错误和校验信息（多条）
        errorInfos = operationResult.getAllErrorOrValidateInfo();
        // 循环所有的错误和校验信息提取message
        StringBuilder stringBuilder = new StringBuilder();
        // Each error or validation entry becomes "pk:message;", for example "101:Amount is
        // required;".
        for (IOperateInfo iOperateInfo : errorInfos) {
            String message = iOperateInfo.getMessage();
            // The primary key is cast to Long, which assumes operations on entities with Long
            // keys.
            Long pkValue = (Long) iOperateInfo.getPkValue();
            stringBuilder.append(pkValue).append(":");
            stringBuilder.append(message).append(";");
        }
        // Returns an empty string when there are no errors; the result is only logged.
        return stringBuilder.toString();
    }
}
