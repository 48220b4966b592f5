/*
 * Matches receivable bills against receipt bills automatically for each company, one pass per
 * matching-plan entry, and returns each entry's id paired with the comparison results. For each
 * company, getSmartMatchDOC loads the enabled plan entries, using the company's own plan or, if it
 * has none, the plans with no organisation. For each entry, transMatchDate turns its JSON plan
 * into CompareRule objects and queries the receivable bills for the company's tdId list. It then
 * queries the receipt bills dated from the earliest receivable bizdate up to today and flattens
 * both sides into field maps, with date fields as yyyy-MM-dd strings. calForThread feeds those
 * maps to CompareEngine with the first rule list.
 */
package kd.tmc.cdm.business.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.MatchPlanEnum;
import kd.tmc.cdm.common.helper.BatchQueryHelper;
import kd.tmc.cdm.common.model.match.SmartMatch;
import kd.tmc.fbp.common.compare.CompareEngine;
import kd.tmc.fbp.common.compare.concurrent.MultiThreadOperationExecutor;
import kd.tmc.fbp.common.compare.data.CompareRule;
import kd.tmc.fbp.common.compare.result.CompareResult;
import kd.tmc.fbp.common.compare.strategy.StandardCompareStrategy;
import kd.tmc.fbp.common.dao.MatchData;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 收款单 自动匹配业务帮助类
 */
public class RecBillAutoMatchCalHelper {

    private static final Log logger = LogFactory.getLog(RecBillAutoMatchCalHelper.class);

    /**
     * Each query row carries one plan entry's id, its sequence and its JSON plan in
     * e_matchplan_real_TAG, which transMatchDate parses.
     */
    private static final String[] STATIC_MATCH_FIELD = new String[]{"id", "matchentity.id", "matchentity.seq", "matchentity.e_rulesname",
            "matchentity.e_matchplan_real_TAG"};
    /**
     * Used only to look up the receipt entity's date fields; the receipt query itself names the
     * same entity by literal.
     */
    private static final String BIZ_ENTITY_NAME = "cas_recbill";

    /**
     * @param companyIds 组织
     * @param tdIdMap    分户
     */
    public static List<Pair<Object, List<CompareResult>>> autoMatchCal(Set<Object> companyIds, Map<Object, List<Object>> tdIdMap) {
        // The executor is given the company list and a parameter of 4, and runs the lambda on each
        // sublist (dataList); the lists the lambda returns come back as the single result list.
        MultiThreadOperationExecutor multiThreadOperationExecutor = new MultiThreadOperationExecutor();
        return multiThreadOperationExecutor.doBatchOperation(new ArrayList<>(companyIds), 4, (dataList) -> {
            List<Pair<Object, List<CompareResult>>> results = new ArrayList<>(16);
            // 查询各组织的智能匹配方案(组织未设置时使用统一的智能匹配方案)
            for (Object companyPK : dataList) {
                // Rows come back one per plan entry, in matchentity.seq order, so a company can
                // contribute several results.
                DynamicObjectCollection smartMatchDCs = getSmartMatchDOC(companyPK);
                logger.info("RecBillAutoMatchCalHelper.autoMatchCal smartMatchDCs.size ={}", smartMatchDCs == null ? 0 : smartMatchDCs.size());
                if (smartMatchDCs != null && smartMatchDCs.size() > 0) {
                    // 查询各组织应收票据、收款单,并进行计算处理
                    for (DynamicObject smartMatchDC : smartMatchDCs) {
                        // Yields null when the entry has no rules, no receivable bills or no
                        // receipt bills, and such entries are left out of the results.
                        Pair<Object, List<CompareResult>> result = calForThread(companyPK, tdIdMap.get(companyPK), smartMatchDC);
                        if (result != null) {
                            results.add(result);
                        }
                    }
                } else {
                    continue;
                }
            }
            logger.info("RecBillAutoMatchCalHelper.autoMatchCal results.size ={}", results.size());
            return results;
        });
    }

    /**
     * 多线程计算
     *
     * @param companyIds  公司id
     * @param tdIdList    分户id
     * @param matchPlanDy 智能匹配方案信息
     * @return 计算结果
     */
    private static Pair<Object, List<CompareResult>> calForThread(Object companyIds, List<Object> tdIdList, DynamicObject matchPlanDy) {
        logger.info("------异步调用计算开始,: " + Thread.currentThread().getName() + ": " + Thread.currentThread().getId() + "------");
        MatchData matchData = transMatchDate(companyIds, tdIdList, matchPlanDy);
        // The rules are empty when the entry's JSON plan string was empty, so nothing is compared.
        if (matchData == null || EmptyUtil.isEmpty(matchData.getRules())) {
            return null;
        }
        CompareEngine engine = new CompareEngine(matchData.getSrcDataList(), matchData.getTarDataList());
        // transMatchDate adds at most one rule list, so index 0 holds all of the entry's rules.
        StandardCompareStrategy strategy = new StandardCompareStrategy(matchData.getRules().get(0));
        List<CompareResult> resultList = engine.compare(strategy);
        logger.info("RecBillAutoMatchCalHelper.calForThread resultList.size ={}", resultList.size());
        logger.info("------异步调用计算完成,: " + Thread.currentThread().getName() + ": " + Thread.currentThread().getId() + "------");
        // The key is the plan entry id (matchentity.id) that transMatchDate stored as the rule id.
        return Pair.of(matchData.getRuleId(), resultList);
    }

    /**
     * 转换自动匹配数据
     *
     * @param companyPK   公司id
     * @param tdIdList    分户id
     * @param matchPlanDy 智能匹配方案信息
     * @return 匹配后数据
     */
    private static MatchData transMatchDate(Object companyPK, List<Object> tdIdList, DynamicObject matchPlanDy) {
        logger.info("RecBillAutoMatchCalHelper.transMatchDate matchPlanDy ={}", matchPlanDy == null ? 0 : matchPlanDy.getLong("matchentity.id"));
        if (matchPlanDy == null) {
            return null;
        }
        List<List<CompareRule>> ruleList = new ArrayList<>(4);
        // 获取应收票据日期字段
        Set<String> detailDateFields = getDateFields("cdm_receivablebill");
        // 获取收款单日期字段
        Set<String> bizDateFields = getDateFields(BIZ_ENTITY_NAME);
        // 匹配方案-应收票据字段
        Set<String> recBillFields = Sets.newHashSetWithExpectedSize(10);
        // 匹配方案-收款单字段
        Set<String> bizFields = Sets.newHashSetWithExpectedSize(10);
        // A JSON array with one element per field pair; each element gives a receivable field, a
        // receipt field and a relation.
        String matchPlan = matchPlanDy.getString("matchentity.e_matchplan_real_TAG");
        if (!StringUtils.isEmpty(matchPlan)) {
            JSONArray matchPlanArr = (JSONArray) JSONObject.parse(matchPlan);
            List<SmartMatch> smartMatches = matchPlanArr.toJavaList(SmartMatch.class);
            List<CompareRule> rules = new ArrayList<>(smartMatches.size());
            for (SmartMatch sm : smartMatches) {
                // Field names are collected into sets, so a field used by several rules is
                // selected and mapped only once.
                recBillFields.add(sm.getRecbillfields());
                bizFields.add(sm.getBizfields());
                rules.add(transRule(sm));
            }
            ruleList.add(rules);
        }
        // id is always selected on both sides, and bizdate on the receivable side because the
        // receipt date range is derived from it.
        bizFields.add("id");
        recBillFields.add("id");
        recBillFields.add("bizdate");
        // 应收票据过滤条件： rectype、rulename、claimnoticebillno为空，单据状态为C
        QFilter recFilter = new QFilter("rectype", "=", " ");
        recFilter.and(new QFilter("rulename", "=", " "));
        recFilter.and(new QFilter("claimnoticebillno", "=", " "));
        recFilter.and(new QFilter("billstatus", "=", "C"));
        // The receivable bills are queried in batches over tdIdList, with the entry's fields
        // selected.
        List<DynamicObject> receivableBills = BatchQueryHelper.batchQuery(tdIdList, "cdm_receivablebill",
                "id", String.join(",", recBillFields), recFilter);
        logger.info("RecBillAutoMatchCalHelper.transMatchDate receivableBills.size ={}", receivableBills.size());
        List<Map<String, Object>> srcDataList = new ArrayList<>(receivableBills.size());
        Date startDate = null;
        for (DynamicObject orgTransDetail : receivableBills) {
            Date bizDate = orgTransDetail.getDate("bizdate");
            // Keeps the earliest bizdate across all receivable bills as the start of the receipt
            // query range.
            if (startDate == null || bizDate.compareTo(startDate) < 0) {
                startDate = bizDate;
            }
            Map<String, Object> srcDataMap = new HashMap<>();
            for (String detailField : recBillFields) {
                // Date-typed fields become yyyy-MM-dd strings so that only the day is compared;
                // other fields keep their raw values.
                if (detailDateFields.contains(detailField)) {
                    String dateStr = DateUtils.formatString(orgTransDetail.getDate(detailField), "yyyy-MM-dd");
                    srcDataMap.put(detailField, dateStr);
                } else {
                    srcDataMap.put(detailField, orgTransDetail.get(detailField));
                }
            }
            srcDataList.add(srcDataMap);
        }
        // No receivable bills means no start date, so receipts are never queried and the entry
        // yields no result.
        if (startDate == null) {
            return null;
        }
        //开始时间和结束时间 => 开始到结束按天分割
        Date endDate = DateUtils.getNextDay(DateUtils.getDataFormat(new Date(), true), 1);
        List<Date> queryDates = new ArrayList<>();
        while (startDate.compareTo(endDate) < 0) {
            queryDates.add(startDate);
            startDate = DateUtils.getNextDay(startDate, 1);
        }
        // A start date later than the end leaves the list empty, so the lookup falls back to today
        // alone.
        if (EmptyUtil.isEmpty(queryDates)) {
            logger.info("queryDates is null");
            queryDates.add(DateUtils.getDataFormat(new Date(), true));
        }
        // The dates are split into batches with a parameter of 5, and each batch runs its own
        // receipt query; the collections it returns come back as one list.
        List<DynamicObject> bizBillDCs = new MultiThreadOperationExecutor().doBatchOperation(queryDates, 5, (dataList) -> {
            // 查找收款单
            QFilter recBillFilter = new QFilter("org", "=", companyPK);
            Date batchStart = Collections.min(dataList);
            // The batch range is half-open: from its earliest date to the day after its latest
            // date. A batch of 3rd–5th queries bizdate >= 3rd and < 6th.
            Date batchEnd = DateUtils.getNextDay(Collections.max(dataList), 1);
            recBillFilter.and(new QFilter("bizdate", ">=", batchStart));
            recBillFilter.and(new QFilter("bizdate", "<", batchEnd));
            // 过滤条件： 单据状态、来源单据类型不为认领中心单、结算方式、未关联票据信息
            recBillFilter.and(new QFilter("billstatus", "in", new String[]{"A", "B", "C"}));
            recBillFilter.and(new QFilter("sourcebilltype", "!=", "cas_claimcenterbill"));
            // Only receipts whose settlement type is 1, 2, 5 or 6 and which have no linked draft
            // info are kept.
            recBillFilter.and(new QFilter("settletype.settlementtype", "in", new String[]{"1", "2", "5", "6"}));
            recBillFilter.and(QFilter.isNull("cas_draftinfo.draftbillinfo"));
            // This adds to the shared bizFields set, so bankcheckflag_tag is also copied into
            // every target map built below.
            bizFields.add("bankcheckflag_tag");
            DynamicObjectCollection queryCol = QueryServiceHelper.query("cas_recbill", String.join(",", bizFields), new QFilter[]{recBillFilter});
            //剔除bankcheckflag_tag不为空的收款单
            for (int i = queryCol.size() - 1; i >= 0; i--) {
                if (!StringUtils.isEmpty(queryCol.get(i).getString("bankcheckflag_tag"))) {
                    queryCol.remove(i);
                }
            }
            return queryCol;
        });
        logger.info("RecBillAutoMatchCalHelper.transMatchDate bizBillDCs.size ={}", bizBillDCs == null ? 0 : bizBillDCs.size());
        // Without any receipts the entry produces no MatchData, and calForThread returns null for
        // it.
        if (bizBillDCs != null && bizBillDCs.size() > 0) {
            List<Map<String, Object>> tarDataList = new ArrayList<>(bizBillDCs.size());
            for (DynamicObject bizBillDy : bizBillDCs) {
                Map<String, Object> recBillMap = Maps.newHashMapWithExpectedSize(bizFields.size());
                for (String bizField : bizFields) {
                    if (bizDateFields.contains(bizField)) {
                        String dateStr = "";
                        // An empty receipt date is mapped to "" instead of being formatted.
                        if (!ObjectUtils.isEmpty(bizBillDy.get(bizField))) {
                            dateStr = DateUtils.formatString(bizBillDy.getDate(bizField), "yyyy-MM-dd");
                        }
                        recBillMap.put(bizField, dateStr);
                    } else {
                        recBillMap.put(bizField, bizBillDy.get(bizField));
                    }
                }
                tarDataList.add(recBillMap);
            }
            MatchData md = new MatchData();
            md.setRuleId(matchPlanDy.getLong("matchentity.id"));
            md.setRules(ruleList);
            md.setSrcDataList(srcDataList);
            md.setTarDataList(tarDataList);
            md.setMultiCompareList(Collections.singletonList(true));
            return md;
        }
        return null;
    }

    /**
     * 查询收款单智能匹配方案信息
     *
     * @param companyId 组织ID
     * @return 结果集合
     */
    private static DynamicObjectCollection getSmartMatchDOC(Object companyId) {
        // The company-specific plan takes precedence; plans with no organisation are queried only
        // when that returns nothing.
        QFilter rulCommonFilter = getRulCommonFilter(companyId, false);
        DynamicObjectCollection recBillMatchRule = QueryServiceHelper.query("cdm_recbill_matchrule",
                String.join(",", STATIC_MATCH_FIELD), new QFilter[]{rulCommonFilter}, "matchentity.seq asc");
        if (recBillMatchRule == null || recBillMatchRule.size() <= 0) {
            //当公司下没有设置智能匹配，则找统一的
            rulCommonFilter = getRulCommonFilter(companyId, true);
            recBillMatchRule = QueryServiceHelper.query("cdm_recbill_matchrule",
                    String.join(",", STATIC_MATCH_FIELD), new QFilter[]{rulCommonFilter}, "matchentity.seq asc");
        }
        return recBillMatchRule;
    }

    /**
     * When isFaceAllOrg is false, only enabled plans whose org entry is the given company match;
     * when it is true, only enabled plans with no org entry match.
     */
    private static QFilter getRulCommonFilter(Object companyId, Boolean isFaceAllOrg) {
        QFilter filter = new QFilter("enable", "=", "1");
        if (!isFaceAllOrg) {
            filter.and(new QFilter("org_entry.u_org", "=", companyId));
        } else {
            filter.and(QFilter.isNull("org_entry.u_org"));
        }
        return filter;
    }

    /**
     * 获取日期字段
     *
     * @param entryName 实体名称
     * @return 日期字段
     */
    private static Set<String> getDateFields(String entryName) {
        // Collects the full names of every filterable field whose property is a date, time,
        // date-time, created-date or modified-date type; callers use the set to decide which
        // values to format.
        Set<String> dateFields = new HashSet<>();
        MainEntityType transEntityType = EntityMetadataCache.getDataEntityType(entryName);
        List<FilterField> transFields = new EntityTypeUtil().getFilterFields(transEntityType);
        for (FilterField transField : transFields) {
            IDataEntityProperty fieldProp = transField.getFieldProp();
            if (fieldProp instanceof DateProp || fieldProp instanceof TimeProp || fieldProp instanceof DateTimeProp
                    || fieldProp instanceof ModifyDateProp || fieldProp instanceof CreateDateProp) {
                dateFields.add(transField.getFullFieldName());
            }
        }
        return dateFields;
    }

    /**
     * 转换成比较规则
     *
     * @param smartMatch 智能匹配
     * @return 比较规则
     */
    private static CompareRule transRule(SmartMatch smartMatch) {
        CompareRule r = new CompareRule();
        r.setSymbol(transSymbol(smartMatch.getRelation()));
        // The optional number becomes the rule's extra value. A non-numeric string raises
        // IllegalArgumentException, which ends the calculation for the entry.
        if (!StringUtils.isEmpty(smartMatch.getNum())) {
            try {
                r.setExtraVal(Integer.valueOf(smartMatch.getNum()));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(e);
            }
        }
        r.setPropNameSrc(smartMatch.getRecbillfields());
        r.setPropNameTgt(smartMatch.getBizfields());
        // Only the exact text "true" sets TRUE; any other non-blank text sets FALSE, and a blank
        // value leaves the rule's default.
        if (StringUtils.isNotBlank(smartMatch.getIsnullmatch())) {
            r.setNullMatch(smartMatch.getIsnullmatch().equals("true") ? Boolean.TRUE : Boolean.FALSE);
        }
        if (StringUtils.isNotBlank(smartMatch.getIsallnullmatch())) {
            r.setAllNullMatch(smartMatch.getIsallnullmatch().equals("true") ? Boolean.TRUE : Boolean.FALSE);
        } else {
            //未设置"同时为空"时，若"为空匹配"为是，则"同时为空"默认设置为：是
            if("true".equals(smartMatch.getIsnullmatch())){
                r.setAllNullMatch(true);
            }
        }
        return r;
    }

    /**
     * 转化符号枚举类型
     *
     * @param relation 关系
     * @return 符号枚举类型
     */
    private static CompareRule.Symbol transSymbol(String relation) {
        // Any relation other than DIFF or LIKE, including null, is compared as EQUALS.
        if (MatchPlanEnum.DIFF.getValue().equals(relation)) {
            return CompareRule.Symbol.DATE_DIFF;
        } else if (MatchPlanEnum.LIKE.getValue().equals(relation)) {
            return CompareRule.Symbol.STR_MATCH;
        } else {
            return CompareRule.Symbol.EQUALS;
        }
    }

}
