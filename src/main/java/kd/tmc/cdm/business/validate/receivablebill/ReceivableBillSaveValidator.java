/*
 * Validates a receivable draft bill on save. Each entity goes through the checks in turn, and each
 * check adds its own message. Split bills must have a sub-bill range that matches their quantity
 * and amount. A non-sub-bill must not reuse a source collection bill already linked to another
 * draft. Edits from the form can raise second-hand bill warnings. Promise and expiry dates must
 * fit around the issue and expiry dates. A bill already in a bill pool may not change its bank
 * account.
 */
package kd.tmc.cdm.business.validate.receivablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * ReceivableBillSaveValidator receivablebill校验器
 * <p>kd.tmc.cdm.business.validate.receivablebill</p>
 *
 */
public class ReceivableBillSaveValidator extends AbstractTmcBizOppValidator {
    /**
     * Logs the start and end of validation and the BOTP lookup result for the source collection
     * bill.
     */
    private static final Log logger = LogFactory.getLog(ReceivableBillSaveValidator.class);

    /**
     * Lists every field validate reads from the entity. The sub-bill fields are needed only for
     * split bills.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>(20);
        selector.add("company");
        selector.add("receivername");
        selector.add("delivername");
        selector.add("drawername");
        selector.add("sourcebillid");
        selector.add("draftbilltype");
        selector.add("issuedate");
        selector.add("draftbillexpiredate");
        selector.add("issuepromisertype");
        selector.add("issuepromiserdate");
        selector.add("acceptpromisertype");
        selector.add("acceptpromiserdate");
        selector.add("issueticketexpiredate");
        selector.add("promiseexpiredate");
        selector.add("bankaccount");
        selector.add("draftbillno");
        selector.add("sourcedraft");
        selector.add("drawerbank");
        selector.add("accepterbebank");
        selector.add("amount");
        selector.add("supperbillamount");//子票包总金额
        selector.add("issplit");
        selector.add("amount");//票据面额
        selector.add("subbillstartflag");//子票包区间起始标识
        selector.add("subbillendflag");//子票包区间结束标识
        selector.add("subbillrange");//子票包区间
        selector.add("subbillquantity");//子票包数量
        selector.add("supperbillid");//主票据ID
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        logger.info("ReceivableBillSaveValidator save validate is start");
        CdmBizResource cdmBizResource = new CdmBizResource();
        logger.info("use appid=0=GV6L3QZ3D+ check limits");

        for(ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject receivableBillDO = dataEntity.getDataEntity();
            String company = receivableBillDO.getDynamicObject("company").getString("name");
            String receiver = receivableBillDO.getString("receivername");
            String delivername = receivableBillDO.getString("delivername");
            String drawername = receivableBillDO.getString("drawername");
            String draftBillNo = receivableBillDO.getString("draftbillno");
            // The sub-bill checks apply only when issplit is true.
            boolean split = receivableBillDO.getBoolean("issplit");
            if(split){
                BigDecimal amount = receivableBillDO.getBigDecimal("supperbillamount");
                BigDecimal subAmount = receivableBillDO.getBigDecimal("amount");

                // An error is raised only when the package total is positive and smaller than this
                // bill's amount. For example, a total of 500 with an amount of 600 fails, while a
                // total of 0 skips the check.
                if(BigDecimal.ZERO.compareTo(amount) < 0 && amount.compareTo(subAmount) < 0){
                    addErrorMessage(dataEntity,cdmBizResource.getSubAmountWrong());
                }
                //子票包区间校验
                long subStartFlag = receivableBillDO.getLong("subbillstartflag");
                long subEndFlag = receivableBillDO.getLong("subbillendflag");

                // A zero flag is reported, but the quantity and amount checks below still run with
                // it.
                if(0L ==  subStartFlag){
                    addErrorMessage(dataEntity,cdmBizResource.getSubStartFlagWrong());
                }
                if(0L ==  subEndFlag){
                    addErrorMessage(dataEntity,cdmBizResource.getSubEndFlagWrong());
                }
                //子票包区间与数量金额匹配校验
                long subbillquantity = receivableBillDO.getLong("subbillquantity");
                // The range is inclusive. For example, start 1 and end 100 give a quantity of 100.
                long newSubbillquantity = (subEndFlag - subStartFlag)+ 1;
                if(subbillquantity != newSubbillquantity){
                    addErrorMessage(dataEntity,ResManager.loadKDString("子票包区间与对应的子票包数量不匹配，请修改。","CdmBizResource_107_6_2","tmc-cdm-common"));
                }
                // Each sub-bill unit is worth 0.01. For example, 100 units must carry an amount of
                // 1.00, and compareTo ignores scale, so an amount of 1 also passes.
                BigDecimal newAmount = BigDecimal.valueOf(newSubbillquantity).multiply(new BigDecimal("0.01"));
                if(subAmount.compareTo(newAmount) != 0){
                    addErrorMessage(dataEntity,ResManager.loadKDString("子票包区间与子票包金额不匹配，请修改。","CdmBizResource_107_6_1","tmc-cdm-common"));
                }
            }
            //来源收款单已关联其他票据时，非子票据不允许重复关联
            long supperbillid = receivableBillDO.getLong("supperbillid");
            long sourcebillid = receivableBillDO.getLong("sourcebillid");
            // The link check runs only for a positive source collection bill id.
            if (EmptyUtil.isNoEmpty(sourcebillid) && sourcebillid > 0L) {
                // Finds the cdm_receivablebill already generated from this cas_recbill source, if
                // there is one.
                DynamicObject tBill = TmcBotpHelper.getTargetBill("cas_recbill", receivableBillDO.get("sourcebillid"), "cdm_receivablebill");
                logger.info("supperbillid:" + supperbillid + ",sourcebillid:" + receivableBillDO.get("sourcebillid") + ",tBill:" + SerializationUtils.toJsonString(tBill));
                // Errors only when supperbillid is empty, so the bill is not a sub-bill, and the
                // linked target exists and is a different bill. If the target is this same bill,
                // the check passes.
                if (EmptyUtil.isEmpty(supperbillid) && tBill != null && !tBill.getPkValue().equals(receivableBillDO.getPkValue())) {
                    addErrorMessage(dataEntity, cdmBizResource.getTipRecDrafts());
                }
            }
            DynamicObject draftbilltypeDO = receivableBillDO.getDynamicObject("draftbilltype");
            // 保存操作校验
            if (!getOption().getVariables().containsKey("op_from_isc") && getOption().getVariables().containsKey("op_from_edit")) {
                // The warnings run only for edits flagged op_from_edit and not op_from_isc. This
                // first branch fires when the receiver is set, differs from the company name, and
                // the bill has no endorsement rows.
                if (EmptyUtil.isNoEmpty(receiver) && !StringUtils.equals(company, receiver) && this.nonBackInfo(receivableBillDO)) {
                    this.addMessage(dataEntity, cdmBizResource.getRbSecondbillCheck(), ErrorLevel.Warning);
                } else {
                    // Reached whenever the first condition fails, including when the receiver
                    // equals the company name. It warns when the drawer is set, the settlement
                    // type is not CHECK, the deliverer differs from the drawer, and there are no
                    // endorsement rows.
                    String settlementtype = draftbilltypeDO.getString("settlementtype");
                    if (EmptyUtil.isNoEmpty(drawername) && !StringUtils.equals(settlementtype, SettleMentTypeEnum.CHECK.getValue()) && !StringUtils.equals(delivername, drawername) && this.nonBackInfo(receivableBillDO)) {
                        this.addMessage(dataEntity, cdmBizResource.getRbSecondbillCheck(), ErrorLevel.Warning);
                    }
                }
            }

            Object issuePromiseDate = receivableBillDO.get("issuepromiserdate");
            Object accPromiseDate = receivableBillDO.get("acceptpromiserdate");
            Date issueDate = receivableBillDO.getDate("issuedate");
            Date draftBillExpireDate = receivableBillDO.getDate("draftbillexpiredate");
            Object issueTicketExpireDate = receivableBillDO.get("issueticketexpiredate");
            Object promiseExpireDate = receivableBillDO.get("promiseexpiredate");
            // The issue promise date must lie between the issue date and the expiry date. Each
            // bound is checked only if present, so an issue date of the 10th with a promise date
            // of the 5th fails.
            if (issuePromiseDate != null) {
                if ((issueDate != null && issueDate.after((Date)issuePromiseDate)) || (draftBillExpireDate != null && draftBillExpireDate.before((Date)issuePromiseDate))) {
                    this.addMessage(dataEntity, cdmBizResource.getIssuePromiseDateCheck(), ErrorLevel.Error);
                }
            }

            // The accept promise date uses the same window as the issue promise date.
            if (accPromiseDate != null && ((issueDate != null && issueDate.after((Date)accPromiseDate)) || (draftBillExpireDate != null && draftBillExpireDate.before((Date)accPromiseDate)))) {
                this.addMessage(dataEntity, cdmBizResource.getAcceptPromiseDateCheck(), ErrorLevel.Error);
            }

            // These expiry dates are checked only against the issue date, with no upper bound.
            if (issueTicketExpireDate != null && issueDate != null && issueDate.after((Date)issueTicketExpireDate)) {
                this.addMessage(dataEntity, cdmBizResource.getIssueGradeExpireDateCheck(), ErrorLevel.Error);
            }

            if (promiseExpireDate != null && issueDate != null && issueDate.after((Date)promiseExpireDate)) {
                this.addMessage(dataEntity, cdmBizResource.getPromiseGradeExpireDateCheck(), ErrorLevel.Error);
            }

            // This is the same object as receivableBillDO. It is used here for its primary key.
            DynamicObject receivableBill = dataEntity.getDataEntity();
            // Reads the stored billpool and bankaccount for this id. A bill not yet saved finds no
            // row, so the pool check is skipped.
            DynamicObject[] receivableBills = BusinessDataServiceHelper.load("cdm_receivablebill", String.join(",", "billpool", "bankaccount"), (new QFilter("id", "=", receivableBill.getPkValue())).toArray());
            if (receivableBills.length > 0) {
                DynamicObject receivableBillByLoad = receivableBills[0];
                DynamicObject bankAccountFromDB = receivableBillByLoad.getDynamicObject("bankaccount");
                DynamicObject bankAccount = receivableBillDO.getDynamicObject("bankaccount");
                // This fires only when the stored bill has a bill pool and the bank account
                // changed. A change means both accounts are present with different keys, or one of
                // them is null and the other is not.
                if (Objects.nonNull(receivableBillByLoad.get("billpool")) && (Objects.nonNull(bankAccountFromDB) && Objects.nonNull(bankAccount) && !Objects.equals(bankAccountFromDB.getPkValue(), bankAccount.getPkValue()) || Objects.isNull(bankAccountFromDB) && Objects.nonNull(bankAccount) || Objects.nonNull(bankAccountFromDB) && Objects.isNull(bankAccount))) {
                    this.addErrorMessage(dataEntity, cdmBizResource.getInPoolChangeBankAccountCheck());
                }
            }

            String settlementtype = draftbilltypeDO.getString("settlementtype");
            DynamicObject drawerBankObj = receivableBillDO.getDynamicObject("drawerbank");
            if (!EmptyUtil.isEmpty(drawerBankObj)) {
                QFilter filters = new QFilter("draftbillno", "=", draftBillNo);
                if (!SettleMentTypeEnum.BUSINESS.getValue().equals(settlementtype) && !SettleMentTypeEnum.BANK.getValue().equals(settlementtype)) {
                    filters.and(new QFilter("draftbilltype.settlementtype", "=", settlementtype));
                } else {
                    String[] types = new String[]{SettleMentTypeEnum.BUSINESS.getValue(), SettleMentTypeEnum.BANK.getValue()};
                    filters.and(new QFilter("draftbilltype.settlementtype", "in", types));
                }

                filters.and(new QFilter("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue()));
                filters.and(new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue()));
                filters.and(new QFilter("id", "!=", receivableBillDO.getPkValue()));
                Long sourceDraft = receivableBillDO.getLong("sourcedraft");
                if (EmptyUtil.isNoEmpty(sourceDraft)) {
                    filters.and(new QFilter("id", "!=", receivableBillDO.get("sourcedraft")));
                }
            }
        }
        // Logged once after all entities are processed.
        logger.info("ReceivableBillSaveValidator save validate is end");
    }

    /**
     * Returns true when the bill has no endorseentry rows, as judged by CollectionUtils.isEmpty.
     * Both warning branches require this.
     */
    private boolean nonBackInfo(DynamicObject receivableBill) {
        DynamicObjectCollection backInfoCollection = receivableBill.getDynamicObjectCollection("endorseentry");
        return CollectionUtils.isEmpty(backInfoCollection);
    }
}
