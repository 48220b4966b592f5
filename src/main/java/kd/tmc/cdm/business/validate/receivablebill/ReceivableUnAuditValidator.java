/*
 * Blocks un-auditing receivable bills that are locked, allocated, endorsed, claimed, pooled,
 * split, still being processed electronically, or linked to a receipt of the same company. The
 * validate method runs in two passes over the batch. The first pass gathers bill ids and company
 * ids, skipping bills whose source starts with "cas_", and runs a single cas_recbill query grouped
 * by bill id. The second pass checks each bill independently. Each failed check adds its own
 * message, so one bill can collect several errors.
 */
package kd.tmc.cdm.business.validate.receivablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 应收票据反审核校验器
 */
public class ReceivableUnAuditValidator extends AbstractTmcBizOppValidator {

	/**
	 * Fields the platform must load before validate runs; a field read in validate but missing
	 * here may not be available on the entity.
	 */
	@Override
	public List<String> getSelector() {
		List<String> sic = new ArrayList<>();
		sic.add("isendorsepay");
		sic.add("billno");
		sic.add("company");
		sic.add("claimnoticebillno");
		sic.add("allocbillentryid");
		sic.add("billpool");
		// 电票标识
		sic.add("electag");
		// 票据池处理状态
		sic.add("draftbilltranstatus");
		sic.add("source");
		sic.add("sourcebillid");
		sic.add("draftbillno");
		// 应收票据拆分后原始单id
		sic.add("supperbillid");
		// 冻结来源单类型
		sic.add("locksourcebilltype");
		// 冻结来源单ID
		sic.add("locksourcebillid");
		// 锁定金额
		sic.add("lockedamount");
		return sic;
	}

	@Override
	public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
		CdmBizResource cdmBizResource = new CdmBizResource();
		String tipUnAuditClaim = cdmBizResource.getTipUnAuditClaim();

		Set<Long> draftIdSet = new HashSet<>(16);
		Set<Long> orgIdSet = new HashSet<>(16);
		Map<Long, List<DynamicObject>> draftIdAndRecMap = new HashMap<>(16);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject receivableBillDO = dataEntity.getDataEntity();
			long id = receivableBillDO.getLong("id");
			long companyId = receivableBillDO.getDynamicObject("company")
					.getLong("id");
			// 来源为cas_的票据不参与收款单关联校验
			String sourceStr = receivableBillDO.getString("source");
			// Bills sourced from "cas_" objects are left out of both id sets, so they never reach
			// the receipt query or the map built from it.
			if (sourceStr.startsWith("cas_")) {
				// cas判断
				continue;
			}
			orgIdSet.add(companyId);
			draftIdSet.add(id);
		}

		if (EmptyUtil.isNoEmpty(draftIdSet)) {
			QFilter draftIdQFilter =
					new QFilter("draftbill.fbasedataid.id", "in", draftIdSet);
			// The org filter covers every company in the batch, not each bill's own, so a receipt
			// from another company in the batch can still be returned; the org match in the second
			// pass narrows that down.
			QFilter qFilterRecer = new QFilter("org", "in", orgIdSet);
			DynamicObjectCollection casRecbillDyns = QueryServiceHelper.query("cas_recbill",
					"id,org,draftbill.fbasedataid", new QFilter[]{draftIdQFilter, qFilterRecer});
			if (EmptyUtil.isNoEmpty(casRecbillDyns)) {
				// Rows are grouped under the bill id each row carries in draftbill.fbasedataid, so
				// the map key matches the receivable bill's own id.
				draftIdAndRecMap = casRecbillDyns.stream()
						.collect(Collectors.groupingBy(e -> e.getLong("draftbill.fbasedataid")));
			}
		}

		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject receivableBillDO = dataEntity.getDataEntity();

			// 已锁定金额的票据不允许反审核
			BigDecimal lockedamount = receivableBillDO.getBigDecimal("lockedamount");
			// Any non-empty locked amount blocks un-audit, whatever the other checks find.
			if (EmptyUtil.isNoEmpty(lockedamount)) {
				addErrorMessage(dataEntity, cdmBizResource.getLockAmountCheck());
			}

			Long draftEntryId = receivableBillDO.getLong("allocbillentryid");
			if (EmptyUtil.isNoEmpty(draftEntryId)) {
				addErrorMessage(dataEntity, cdmBizResource.getRecDraftAllocationCheck());
			}

			if (receivableBillDO.getBoolean("isendorsepay")) {
				String message = String.format(cdmBizResource.getRbTradeUnauditCheck(), receivableBillDO.getString("billno"));
				addErrorMessage(dataEntity, message);
			}

			String claimnoticebillno = receivableBillDO.getString("claimnoticebillno");
			// Only a non-null, non-blank claim notice number counts; the message is added at Error
			// level through addMessage instead of addErrorMessage.
			if (claimnoticebillno != null && !"".equals(claimnoticebillno)) {
				addMessage(dataEntity, tipUnAuditClaim, ErrorLevel.Error);
			}

			// 已入池的票据不允许反审核
			if (Objects.nonNull(receivableBillDO.get("billpool"))) {
				addErrorMessage(dataEntity, cdmBizResource.getBillPoolCheck());
			}
			// 判断是否拆分过
			long supperbillid = receivableBillDO.getLong("supperbillid");
			String sourceStr = receivableBillDO.getString("source");
			// Only bills whose source equals "cdm" (any case) and which carry a parent bill id,
			// meaning they came from a split, are blocked here.
			if (EmptyUtil.isNoEmpty(sourceStr) && "cdm".equalsIgnoreCase(sourceStr) &&
					EmptyUtil.isNoEmpty(supperbillid)) {
				addErrorMessage(dataEntity, cdmBizResource.getSplitBillCheck());
			}
			// 电票处理中时不允许反审核
			boolean electTag = receivableBillDO.getBoolean("electag");
			String draftbilltranstatus = receivableBillDO.getString("draftbilltranstatus");
			// The status comparison ignores case and applies only to electronic bills; a paper
			// bill with the same status passes.
			if (electTag && "handleing".equalsIgnoreCase(draftbilltranstatus)) {
				addErrorMessage(dataEntity, cdmBizResource.getEleReceiveBillUnAuditMsg());
			}
			// cas判断
			if (!sourceStr.startsWith("cas_")) {
				long draftId = receivableBillDO.getLong("id");
				List<DynamicObject> casRecBillDys = draftIdAndRecMap.get(draftId);

				if (EmptyUtil.isNoEmpty(casRecBillDys)) {
					long billOrgid = receivableBillDO.getDynamicObject("company").getLong("id");
					// Example: bill 1001 of company 10 has receipts with org 20 and org 10;
					// anyMatch is true because of the org 10 row, so the lock message is added.
					boolean isMatch = casRecBillDys.stream().anyMatch(e -> {
						return billOrgid == e.getLong("org");
					});
					if (isMatch && !StringUtils.equals(sourceStr, SourceEnum.CAS.getValue())) {
						String message = String.format(cdmBizResource.getBillLockCheck(), receivableBillDO.getString("billno"));
						addErrorMessage(dataEntity, message);
					}
				}
			}
		}

	}
}
