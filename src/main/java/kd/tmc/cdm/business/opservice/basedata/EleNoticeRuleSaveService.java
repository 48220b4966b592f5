/*
 * Defines an empty processing step for saving a notice rule, so this service adds no work of its
 * own to the save.
 */
package kd.tmc.cdm.business.opservice.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 电子回单 通知规则 保存
 *
 */
public class EleNoticeRuleSaveService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
    }
}
