package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

/** 资金框架替身：单据操作校验模板；平台校验时把本次操作的单据交给 validate(ExtendedDataEntity[])。 */
public abstract class AbstractTmcBizOppValidator extends AbstractValidator {

    public List<String> getSelector() {
        return new ArrayList<>();
    }

    @Override
    public void validate() {
        validate(dataEntities);
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities) throws KDBizException;
}
