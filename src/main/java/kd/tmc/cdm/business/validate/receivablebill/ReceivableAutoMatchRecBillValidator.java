/*
 * Checks receivable draft bills before rule-based auto matching with collection bills. It runs the
 * same three independent checks as the conversion validator, each with its own message: an
 * existing claim notice number, a link to a live collection bill or a set receipt type, and a
 * draft status missing from the company's allowed-status parameter. One entity can therefore
 * collect up to three errors.
 */
package kd.tmc.cdm.business.validate.receivablebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>票据台账-按规则自动匹配操作事件校验器</p>
 */
public class ReceivableAutoMatchRecBillValidator extends AbstractTmcBizOppValidator {

    /**
     * Lists the fields validate reads. company supplies the id used to fetch the parameter.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>(4);
        selector.add("claimnoticebillno");
        selector.add("draftbillno");
        selector.add("company");
        selector.add("draftbillstatus");
        selector.add("rectype");
        return selector;
    }

    /**
     * 按规则自动匹配操作校验逻辑
     * 1、票据台账-已发起收款认领通知
     * 2、票据台账-已关联收款
     * 3、单据状态不支持
     */
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject receivableBillDO = dataEntity.getDataEntity();
            String claimNoticeBillNo = receivableBillDO.getString("claimnoticebillno");
            String draftBillNo = receivableBillDO.getString("draftbillno");
            String recType = receivableBillDO.getString("rectype");

            // Any non-empty claim notice number rejects the bill.
            if (StringUtils.isNotEmpty(claimNoticeBillNo)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s已发起过收款认领通知，不能操作按规则自动匹配。",
                        "ReceivableAutoMatchRecBillValidator_0", "tmc-cdm-business"), draftBillNo));
            }

            long id = receivableBillDO.getLong("id");
            // Finds cas_recbill rows that reference this bill in their draftbill multi-select
            // field and have a billstatus other than D or H.
            QFilter[] filter = new QFilter[]{new QFilter("draftbill.fbasedataid.id", "in", id),
                    new QFilter("billstatus", "not in", new String[]{"D", "H"})};
            boolean isExist = TmcDataServiceHelper.exists("cas_recbill", filter);
            // rectype alone counts as being linked, even when no such collection bill exists.
            if (isExist || StringUtils.isNotEmpty(recType)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s已关联收款，不能操作按规则自动匹配。",
                        "ReceivableAutoMatchRecBillValidator_1", "tmc-cdm-business"), draftBillNo));
            }

            long companyId = receivableBillDO.getDynamicObject("company").getLong("id");
            String draftBillStatus = receivableBillDO.getString("draftbillstatus");
            String appId = AppMetadataCache.getAppInfo("cdm").getId();
            // The allowed statuses come from a per-company cdm application parameter.
            String noticeClaimAllowStatus = (String) TmcParameterHelper.getAppParameter(appId, companyId, "noticeclaimallowstatus");
            // A substring check: the status passes if its text occurs anywhere in the parameter
            // string.
            if (!noticeClaimAllowStatus.contains(draftBillStatus)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s票据状态不支持按规则自动匹配。",
                        "ReceivableAutoMatchRecBillValidator_2", "tmc-cdm-business"), draftBillNo));
            }
        }
    }
}
