/*
 * Resolves the bank category id that routes an electronic draft request, starting from either an
 * account object or a bare account number. The object overload looks for an account number on the
 * object and hands it to the string overload; only when there is none does it query the account by
 * primary key. The string overload prefers the direct connection channel set up for that account,
 * then falls back to the opening bank's category, and returns null when neither is set.
 */
package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 银行类别（bd_bankcgsetting）助手：电票请求按账户的银行类别路由
 */
public class BankCateHelper {

    /**
     * 银行账户（bd_accountbanks，或带出票申请账号的电票）的银行类别id，没有时为 null
     */
    public static Long getBankCateId(DynamicObject accountBank) {
        if (accountBank == null) {
            return null;
        }
        Object accountNumber = DraftHelper.value(accountBank, "bankaccountnumber");
        if (EmptyUtil.isEmpty(accountNumber)) {
            // applicantacctext is the fallback for draft objects that carry the applicant account
            // instead of bankaccountnumber.
            accountNumber = DraftHelper.value(accountBank, "applicantacctext");
        }
        if (EmptyUtil.isNoEmpty(accountNumber)) {
            return getBankCateId(accountNumber.toString());
        }
        DynamicObject account = QueryServiceHelper.queryOne("bd_accountbanks", "id,bank.bank_cate",
                new QFilter[]{new QFilter("id", "=", accountBank.getPkValue())});
        // A stored category of 0 means none is set, so it is reported as null rather than as zero.
        return account == null || account.getLong("bank.bank_cate") == 0L ? null : account.getLong("bank.bank_cate");
    }

    /**
     * 银行账号的银行类别id：优先取该账号为默认账户的电票直连设置（cdm_electicdirconset）的直连渠道，
     * 否则取账户开户行的银行类别；没有时为 null
     */
    public static Long getBankCateId(String accountNumber) {
        if (EmptyUtil.isEmpty(accountNumber)) {
            return null;
        }
        DynamicObject dirConSet = QueryServiceHelper.queryOne("cdm_electicdirconset", "id,directconnchannel",
                new QFilter[]{new QFilter("defaultaccount.bankaccountnumber", "=", accountNumber.trim())});
        if (dirConSet != null && dirConSet.getLong("directconnchannel") != 0L) {
            return dirConSet.getLong("directconnchannel");
        }
        DynamicObject account = QueryServiceHelper.queryOne("bd_accountbanks", "id,bank.bank_cate",
                new QFilter[]{new QFilter("bankaccountnumber", "=", accountNumber.trim())});
        return account == null || account.getLong("bank.bank_cate") == 0L ? null : account.getLong("bank.bank_cate");
    }
}
