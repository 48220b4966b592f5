/*
 * Answers a dynamic draft query given as a JSON DraftDynamicQueryParam. It returns ids of audited
 * drafts of one receive/pay type, organization and currency, optionally narrowed to one bank
 * account. Each candidate row is then tested in memory by isHeldAt against the end of the cutoff
 * day. Without a cutoff date only the current holding status counts. A missing parameter or
 * missing receive/pay type yields an empty set, not an error.
 */
package kd.tmc.cdm.business.service;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.BillStatusEnum;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.property.DraftDynamicQueryParam;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 票据动态查询微服务（tmc.cdm.QueryDraftBillIdsService）：按收付类型、组织、币别（按账户盘点时还有银行账户）
 * 查出截止日期当日终了时仍在手的已审核票据 id，供业务票据盘点与银行票据数据核对
 */
public class QueryDraftBillIdsService {

    private static final Log logger = LogFactory.getLog(QueryDraftBillIdsService.class);

    /**
     * 仍在手的票据状态：已登记（应付票据即已出票未结清）、已质押（质押的票据仍在持票人名下）
     */
    private static final List<String> HOLD_STATUS = Arrays.asList(DraftBillStatusEnum.REGISTERED.getValue(),
            DraftBillStatusEnum.PLEDGED.getValue());

    /**
     * @param paramJson DraftDynamicQueryParam 的 JSON
     * @return 票据（cdm_draftbillf7）id 集，没有时为空集
     */
    public Set<Long> queryDraftBillIds(String paramJson) {
        // The set is created first so both the early return and the normal path return a non-null
        // set.
        Set<Long> draftIds = new HashSet<>(16);
        DraftDynamicQueryParam param = JSON.parseObject(paramJson, DraftDynamicQueryParam.class);
        // Without a receive/pay type the query is not run at all.
        if (param == null || EmptyUtil.isEmpty(param.getRpType())) {
            return draftIds;
        }
        QFilter filter = new QFilter("rptype", "=", param.getRpType());
        // Organization and currency are always added, even when null.
        filter.and("company", "=", param.getOrgId());
        filter.and("currency", "=", param.getCurrencyId());
        filter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        Long bankAccountId = param.getBankAccountId();
        if (EmptyUtil.isNoEmpty(bankAccountId)) {
            // 应收票据按持票账户，应付票据按出票账户
            String accountField = ReceivePayTypeEnum.PAYBILL.getValue().equals(param.getRpType()) ? "draweraccount" : "bankaccount";
            filter.and(accountField, "=", bankAccountId);
        }
        // 截止日期次日零点之前即截止日当日终了
        Date dayEnd = param.getQueryEndDate() == null ? null : DateUtils.getNextDay(DateUtils.truncateDate(param.getQueryEndDate()), 1);
        // The status and date columns are fetched here because the cutoff test runs in memory, not
        // in the filter.
        for (DynamicObject draft : QueryServiceHelper.query("cdm_draftbillf7", "id,draftbillstatus,bizdate,bizfinishdate,createtime",
                new QFilter[]{filter})) {
            if (isHeldAt(draft, dayEnd)) {
                draftIds.add(draft.getLong("id"));
            }
        }
        logger.info("QueryDraftBillIdsService.queryDraftBillIds param = {}, size = {}", paramJson, draftIds.size());
        return draftIds;
    }

    /**
     * 截止日终了时是否在手：截止日及之前登记（没有业务日期时按创建时间），且现在仍在手，或截止日之后才办结（背书、贴现、托收等）
     */
    private boolean isHeldAt(DynamicObject draft, Date dayEnd) {
        // Held now means registered or pledged; every other status counts as no longer held.
        boolean holdNow = HOLD_STATUS.contains(draft.getString("draftbillstatus"));
        if (dayEnd == null) {
            // With no cutoff the date columns are ignored.
            return holdNow;
        }
        // Business date is preferred, with creation time as a fallback. A draft with neither is
        // never counted once a cutoff is given.
        Date registerDate = draft.getDate("bizdate") != null ? draft.getDate("bizdate") : draft.getDate("createtime");
        if (registerDate == null || !registerDate.before(dayEnd)) {
            return false;
        }
        Date finishDate = draft.getDate("bizfinishdate");
        // Example with cutoff day D: a draft registered on D-3 and endorsed away with finish date
        // D+2 is counted, because it was still held at the end of D. The same draft finished at
        // 10:00 on D is not counted. A draft still held now and registered by D is counted
        // whatever its finish date.
        return holdNow || finishDate != null && !finishDate.before(dayEnd);
    }
}
