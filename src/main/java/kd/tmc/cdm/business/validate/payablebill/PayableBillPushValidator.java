/*
 * Allows the submit-for-issue-registration step only for bills whose billstatus is C and that have
 * no downstream cdm_payablebill in a status other than H. Each bill is checked on its own. The
 * downstream lookup runs as a separate load for every entity. The two checks add the same error
 * text, so a bill that fails both gets the message twice.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * @描述: 应付单据 提交开票登记，校验
 */
public class PayableBillPushValidator extends AbstractTmcBizOppValidator {
  /**
   * Makes the framework load billstatus, which validate reads from each data entity.
   */
  @Override
  public List<String> getSelector() {
    List<String> sic = new ArrayList<>();
    sic.add("billstatus");
    return sic;
  }

  @Override
  public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
    for (ExtendedDataEntity dataEntity : dataEntitys) {
      DynamicObject data = dataEntity.getDataEntity();
      String status = data.getString("billstatus");
      if (!"C".equals(status)) {
        this.addMessage(dataEntity, ResManager.loadKDString("只有已审核且未提交开票登记的数据才可操作提交开票登记。",
            "PayableBillPushValidator_0", "tmc-cdm-business"), ErrorLevel.Error);
      }
      //是否存在状态不为H的下游应付单据
      DynamicObject[] payBills = TmcDataServiceHelper.load("cdm_payablebill",
          "id", new QFilter[]{new QFilter("sourceBillId", "=", data.getPkValue())
              .and("billstatus", "<>", "H")});
      // One matching downstream bill is enough to reject, even when the status check passed.
      if (payBills != null && payBills.length > 0){
        this.addMessage(dataEntity, ResManager.loadKDString("只有已审核且未提交开票登记的数据才可操作提交开票登记。",
            "PayableBillPushValidator_0", "tmc-cdm-business"), ErrorLevel.Error);
      }
    }
  }

}
