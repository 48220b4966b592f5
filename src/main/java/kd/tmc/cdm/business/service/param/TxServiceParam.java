/*
 * Carries the arguments of an eventually consistent transaction service call as one positional
 * array, kept in the order given to the constructor.
 */
package kd.tmc.cdm.business.service.param;

import java.io.Serializable;

/**
 * 最终一致性事务服务的参数：按顺序存放的参数数组
 */
public class TxServiceParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object[] params;

    public TxServiceParam(Object... params) {
        this.params = params;
    }

    public Object[] getParams() {
        return params;
    }
}
