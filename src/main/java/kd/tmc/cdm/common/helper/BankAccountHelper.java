/*
 * Builds a query filter that keeps only bank accounts whose acctstatus equals normal, so callers
 * can combine it with other account filters.
 */
package kd.tmc.cdm.common.helper;

import kd.bos.orm.query.QFilter;

/**
 * 银行账户（bd_accountbanks）助手
 */
public class BankAccountHelper {

    /** 账户状态：正常 */
    private static final String NORMAL = "normal";

    /**
     * 可用银行账户：账户状态（acctstatus）为正常，即未冻结、未销户
     */
    public static QFilter getNormalBankStatusFilter() {
        return new QFilter("acctstatus", "=", NORMAL);
    }
}
