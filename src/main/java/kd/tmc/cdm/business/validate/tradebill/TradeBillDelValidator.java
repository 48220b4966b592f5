/*
 * Decides whether a trade flow may be deleted by looking up its upstream source bills through the
 * BOTP link helper, one flow at a time. Receivable and payable bills are dropped from the result.
 * Linked discount and pledge applications are also dropped, and unless the call came with the
 * isFromApply variable, they are loaded with their push flag reset. An error is raised only if
 * other source types remain and the flow's own fields show a non-CAS source that was not generated
 * by a reject-refund or repay. The reset applications are saved during validation, bill by bill,
 * only when that bill raised no error.
 */
package kd.tmc.cdm.business.validate.tradebill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 交易流水删除校验器
 *
 * @see AbstractTmcBizOppValidator 业务操作校验器
 */
public class TradeBillDelValidator extends AbstractTmcBizOppValidator {
	private static Log logger = LogFactory.getLog(TradeBillDelValidator.class);
	@Override
	public List<String> getSelector() {
		// Extends the parent's selector rather than replacing it, so fields the base class needs
		// stay loaded.
		List<String> selector = super.getSelector();
		selector.add("source");
		selector.add("sourcebillid");
		selector.add("isrepay");
		return selector;
	}

	@Override
	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
		logger.info("validate is start");
		CdmBizResource cdmBizResource = new CdmBizResource();
		Map<String, String> variablesMap = this.getOption().getVariables();
		boolean isFromApply = false;
		// Only the presence of the isFromApply key matters; its value is never read.
		if(EmptyUtil.isNoEmpty(variablesMap) && variablesMap.containsKey("isFromApply")){
			isFromApply = true;
		}
		for (ExtendedDataEntity data : dataEntity) {
			DynamicObject dy = data.getDataEntity();
			Map<String, Set<Long>> botpMap = new HashMap<>(16);
			List<Long> idSet = new ArrayList<>();
			long drafttradeId = dy.getLong("id");
			idSet.add(drafttradeId);
			// 获取单据反查上层单据的所有id值
			Map<Long, Map<String, Set<Long>>> botpMapById;
			// One link lookup per trade flow; the result is keyed by flow id, and a flow with no
			// upstream bills skips every check below.
			botpMapById = TmcBotpHelper.getSourceBillIdMap("cdm_drafttradebill", idSet, null, null, true);
			if(EmptyUtil.isNoEmpty(botpMapById) && botpMapById.size() > 0){
				botpMap = botpMapById.get(drafttradeId);
			}
			if (EmptyUtil.isEmpty(botpMap) || botpMap.size() <= 0) {
				continue;
			}
			logger.info("botpMap is start:" + SerializationUtils.toJsonString(botpMap));
			// 排除应收票据、应付票据、贴现申请、质押申请后，仍有其他来源单据时才提示
			if (botpMap.containsKey("cdm_receivablebill")) {
				botpMap.remove("cdm_receivablebill");
			}
			if (botpMap.containsKey("cdm_payablebill")) {
				botpMap.remove("cdm_payablebill");
			}
			Set<Long> pkValues;
			List<DynamicObject> applyBills = new ArrayList<>();
			boolean hasError = false;
			// The key is removed whether or not the flag is reset, so a linked discount
			// application alone never triggers the error.
			if (botpMap.containsKey("cdm_discount_apply")) {
				pkValues = botpMap.get("cdm_discount_apply");
				if (null != pkValues && pkValues.size() > 0 && !isFromApply) {
					// 还原贴现申请单的下推标志
					DynamicObject[] discountApplyBills = TmcDataServiceHelper.load("cdm_discount_apply",
							"id,ispushtradebill",
							new QFilter[]{new QFilter("id", "in", pkValues.toArray())});
					for (DynamicObject discountApply : discountApplyBills) {
						discountApply.set("ispushtradebill", Boolean.FALSE);
						applyBills.add(discountApply);
					}
				}
				// With isFromApply set, the applications are neither loaded nor saved, but their
				// source type is still discounted.
				botpMap.remove("cdm_discount_apply");
			}
			if (botpMap.containsKey("cdm_pledge_apply")) {
				pkValues = botpMap.get("cdm_pledge_apply");
				if (null != pkValues && pkValues.size() > 0 && !isFromApply) {
					// 还原质押申请单的下推标志
					DynamicObject[] pledgeApplyBills = TmcDataServiceHelper.load("cdm_pledge_apply",
							"id,ispushtradebill",
							new QFilter[]{new QFilter("id", "in", pkValues.toArray())});
					for (DynamicObject pledgeApply : pledgeApplyBills) {
						pledgeApply.set("ispushtradebill", Boolean.FALSE);
						applyBills.add(pledgeApply);
					}
				}
				botpMap.remove("cdm_pledge_apply");
			}
			// Example: sources {receivable, pledge apply} leave an empty map, so there is no error
			// and the pledge application is saved with ispushtradebill false; adding any other
			// source type with a non-CAS source bill id blocks deletion.
			if (botpMap.size() > 0) {
				Long sourcebillId = data.getDataEntity().getLong("sourcebillid");
				boolean rejectOrRepay = dy.getBoolean("isrejectrefundgen") || dy.getBoolean("isrepaygen");
				String source = data.getDataEntity().getString("source");
				if (EmptyUtil.isNoEmpty(sourcebillId) && !SourceEnum.CAS.getValue().equals(source) && !rejectOrRepay) {
					this.addErrorMessage(data, cdmBizResource.getTipExistSourceBill());
					hasError = true;
				}
			}
			// The save is skipped for a flow with an error, so its applications keep their push
			// flag; flows processed earlier in the batch have already been saved.
			if (!hasError && !applyBills.isEmpty()) {
				SaveServiceHelper.save(applyBills.toArray(new DynamicObject[0]));
			}
		}
	}
}
