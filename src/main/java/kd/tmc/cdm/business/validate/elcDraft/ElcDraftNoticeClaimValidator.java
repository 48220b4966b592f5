/*
 * Checks a batch of drafts before the notice-claim operation. Every row must share the same
 * sign-opinion state, either all blank or all filled in, and each row must have an empty trade
 * type. A mixed batch aborts the whole call with an exception, while a trade type problem only
 * adds an error message to that row.
 */
package kd.tmc.cdm.business.validate.elcDraft;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 电票通知认领校验器
 */
public class ElcDraftNoticeClaimValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> fields = new ArrayList<>();
        fields.add("ticketstatus");
        fields.add("ebstatus");
        fields.add("company");
        fields.add("signopinion");
        fields.add("tradetype");
        fields.add("signnoticebill");
        return fields;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Two buckets keyed on whether signopinion is blank. Only their sizes matter, and they are
        // used to detect a batch that mixes both states.
        List<DynamicObject> signOpinionNulls = new ArrayList<>(4);
        List<DynamicObject> signOpinionRejects = new ArrayList<>(4);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities){
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            //按签收意见是否为空分组
            if (StringUtils.isEmpty(dataEntity.getString("signopinion"))) {
                signOpinionNulls.add(dataEntity);
            } else {
                signOpinionRejects.add(dataEntity);
            }
            //不支持多个不同签收意见批量操作
            if (signOpinionNulls.size() > 0 && signOpinionRejects.size() > 0) {
                // Thrown on the first row that makes both buckets non-empty, so later rows are
                // never checked and the triggering row gets no trade type check. For example, rows
                // [blank, filled] fail at the second row.
                throw new KDBizException(ResManager.loadKDString("不支持多个“签收意见”批量“通知认领”。","ElcDraftNoticeClaimValidator_2","tmc-cdm-business",new Object[0]));
            }
            //校验操作类型，不为空不允许操作
            String tradeType = dataEntity.getString("tradetype");
            if (!StringUtils.isEmpty(tradeType)) {
                this.addMessage(extendedDataEntity, ResManager.loadKDString("只有操作类型为空才能操作通知认领。", "ElcDraftNoticeClaimValidator_4", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
            }
        }

    }
}
