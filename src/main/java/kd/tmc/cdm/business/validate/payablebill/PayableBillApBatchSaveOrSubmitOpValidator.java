/*
 * Validates a batch save or submit of payable bill issuance applications, adding error messages to
 * each entity rather than stopping at the first problem. validate drives each entity through three
 * stages. First, header checks: checkHeadFieldsMustInput, then checkMustInputFields. Second, row
 * checks: checkFields, then checkEntryMustInputField, then validateMustRecvier. Third, inline
 * amount and credit-total checks. Which row fields are required depends on the header draft bill
 * type's settlementtype and billmedium. The date cross-check runs only when the operate key is
 * "submit". getSelector names the property paths the checks read, using "collection.field" for row
 * fields.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 应付票据开票申请 批量保存/提交操作校验器
 */
public class PayableBillApBatchSaveOrSubmitOpValidator extends AbstractTmcBizOppValidator {
	
	/**
	 * Used only to log the start of validate with the batch size, and its end.
	 */
	private static Log logger = LogFactory.getLog(PayableBillApBatchSaveOrSubmitOpValidator.class);
	/**
	 * Key of the detail row collection; validate, the credit sum and checkFields all read rows
	 * through it.
	 */
	private static final String ENTRY_ENTITY = "entryentity";

	
	/**
	 * Returns the properties requested for the validated entities; header fields first, then the
	 * detail rows and their fields, then the guarantee contract rows and their fields.
	 */
	@Override
	public List<String> getSelector() {
		// 添加校验字段
		List<String> fields = new ArrayList<String>(36);
		// Header fields read by checkHeadFieldsMustInput, checkMustInputFields and the
		// credit-total check in validate.
		fields.add("billstatus");
		fields.add("company");
		fields.add("bizdate");
		fields.add("draftbilltype");
		fields.add("currency");
		fields.add("acceptercompany");
		fields.add("creditlimit");
		fields.add("creditamount");
		fields.add("billingtype");
		fields.add("amounttotal");
		fields.add("draftbilltype");	
		// The row collection itself is listed alongside its dotted row fields; both validate and
		// the credit sum read the collection through ENTRY_ENTITY.
		fields.add("entryentity");
		fields.add("entryentity.draweraccount");
		fields.add("entryentity.amount");
		fields.add("entryentity.acceptdate");
		fields.add("entryentity.issuedate");
		fields.add("entryentity.draftbillexpiredate");
		fields.add("entryentity.acceptercompany");
		fields.add("entryentity.invalid");
		fields.add("entryentity.drawercompany");
		fields.add("entryentity.receiver");
		fields.add("entryentity.receivername");
		fields.add("entryentity.receiverbank");
		fields.add("entryentity.draweraccount");
		fields.add("entryentity.drawerbankname");
		fields.add("entryentity.receiveraccount");
		fields.add("entryentity.payeetype");
		fields.add("entryentity.drawerorg");
		fields.add("entryentity.amount");
		fields.add("entryentity.entry_amountofcredit");
		// Guarantee contract rows, requested in the same "collection.field" form as the detail
		// rows.
		fields.add("entry_gcontract");
        fields.add("entry_gcontract.gcontract");
        fields.add("entry_gcontract.gcreditguarantee");
        fields.add("entry_gcontract.gamount");
        fields.add("entry_gcontract.gratio");
        fields.add("entry_gcontract.gcontractamount");
        fields.add("entry_gcontract.gcontractcurrency");
        fields.add("entry_gcontract.gexchrate");
        fields.add("entry_gcontract.gcomment");
        fields.add("entry_gcontract.gsrcbillid");
        fields.add("entry_gcontract.gsrcbilltype");
		return fields;
	}
	
	@Override
	public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
		// Logs only the number of entities in the batch, not their content.
		logger.info("validate is start that:" + dataEntities.length);
		// 后台业务校验内容集合
		CdmBizResource cdmBizResource = new CdmBizResource();
		// 操作标识
		getOperateKey();
		
		// Each entity is checked on its own; every failed check adds a message to that entity, so
		// one call can report many errors per bill.
		for(ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject payableApplyBillDO = dataEntity.getDataEntity();
			DynamicObjectCollection payablebillApplys = payableApplyBillDO.getDynamicObjectCollection(ENTRY_ENTITY);
			// An empty row collection adds an error but does not skip the rest; the row loops then
			// run zero times and the credit sum is zero.
			if(EmptyUtil.isEmpty(payablebillApplys)){
				String message = String.format(ResManager.loadKDString("请添加开票申请明细行。", "PayableBillApBatchSaveOrSubmitOpValidator_0", "tmc-cdm-business", new Object[0]), payableApplyBillDO.getString("billno"));
				this.addMessage(dataEntity, message, ErrorLevel.Error);
			}
			// 校验单据头字段必填
			checkHeadFieldsMustInput(dataEntity);
			// 分录字段必填
			checkFields(dataEntity, payablebillApplys);
			// 票据金额非零及最大金额控制
			DynamicObject draftbilltype = (DynamicObject) payableApplyBillDO.get("draftbilltype");
			// With no draft bill type, maxamount stays null and only the nonzero check applies to
			// rows.
			BigDecimal maxamount = draftbilltype == null ? null : draftbilltype.getBigDecimal("maxamount");
			for(int i = 0; i < payablebillApplys.size(); i++) {
				DynamicObject payablebillApply = payablebillApplys.get(i);
				BigDecimal amount = payablebillApply.getBigDecimal("amount");
				// Null and zero are treated alike here, and compareTo makes 0.00 count as zero;
				// the row number passed is 1-based, so the first row (i = 0) is reported as row 1.
				if(null == amount || BigDecimal.ZERO.compareTo(amount) == 0) {
					// A null amount is also reported by checkFields, so such a row gets two
					// messages.
					addErrorMessage(dataEntity, cdmBizResource.getZeroAmount(i+1));
				} else if (maxamount != null && amount.compareTo(maxamount) > 0) {
                    // Example: maxamount 1000000 and a row amount of 1200000 give compareTo > 0
                    // and this error; an amount equal to maxamount passes.
                    addErrorMessage(dataEntity, cdmBizResource.getBatchAmount());
                }
			}
			// 实际占用授信金额与明细分录非废弃的行授信占用金额累加不相等校验
			BigDecimal creditamount = payableApplyBillDO.getBigDecimal("creditamount");
			// Sums entry_amountofcredit over rows whose invalid flag is false, starting from zero.
			// Example: rows of 300, 200 (invalid) and 500 sum to 800.
			BigDecimal allAmountofcredit = payableApplyBillDO.getDynamicObjectCollection(ENTRY_ENTITY).stream()
					.filter(o -> !o.getBoolean("invalid"))
					.map(v ->v.getBigDecimal("entry_amountofcredit"))
					.reduce(BigDecimal.ZERO,BigDecimal::add);
			// compareTo ignores scale, so a header value of 800.00 matches a sum of 800; any other
			// difference adds the error.
			if(allAmountofcredit.compareTo(creditamount) != 0) {
				// 实际占用授信金额与明细分录非废弃的行授信占用金额累加不相等，请检查。
				String error = ResManager.loadKDString("实际占用授信金额与明细分录非废弃的行授信占用金额累加不相等，请检查。", "PayableBillApBatchSaveOrSubmitOpValidator_24", "tmc-cdm-business", new Object[] {});
				this.addMessage(dataEntity, error, ErrorLevel.Error);
			}

		}
		// Marks the end of the batch in the log.
		logger.info("validate is end");
	}
	
	/**
	 * 校验单据头字段必填
	 */
	private void checkHeadFieldsMustInput(ExtendedDataEntity dataEntity) {
		// Each header check is independent, so every missing header field is reported in one pass.
		DynamicObject payableApplyBillDO = dataEntity.getDataEntity();
		DynamicObject company = payableApplyBillDO.getDynamicObject("company");
		Date bizdate = payableApplyBillDO.getDate("bizdate");
		DynamicObject draftBillType = payableApplyBillDO.getDynamicObject("draftbilltype");
		DynamicObject currency = payableApplyBillDO.getDynamicObject("currency");
		String billingType = payableApplyBillDO.getString("billingtype");
		// Read without using the result; creditlimit gets no required-field check here.
		payableApplyBillDO.getDynamicObject("creditlimit");
		// 公共的校验
		if(EmptyUtil.isEmpty(company)) {
			// 请按要求填写“申请组织”。
			String error = ResManager.loadKDString("请按要求填写“申请组织”。", 
					"PayableBillApBatchSaveOrSubmitOpValidator_17", "tmc-cdm-business", new Object[] {});
			this.addMessage(dataEntity, error, ErrorLevel.Error);
		}
		// The check for a missing application date.
		if(EmptyUtil.isEmpty(bizdate)) {
			// 请按要求填写“申请日期”。
			String error = ResManager.loadKDString("请按要求填写“申请日期”。", 
					"PayableBillApBatchSaveOrSubmitOpValidator_18", "tmc-cdm-business", new Object[] {});
			this.addMessage(dataEntity, error, ErrorLevel.Error);
		}
		if(EmptyUtil.isEmpty(currency)) {
			// 请按要求填写“币种”。
			String error = ResManager.loadKDString("请按要求填写“币种”。", 
					"PayableBillApBatchSaveOrSubmitOpValidator_19", "tmc-cdm-business", new Object[] {});
			this.addMessage(dataEntity, error, ErrorLevel.Error);
		}
		if(EmptyUtil.isEmpty(billingType)) {
			// 请按要求填写“开票方式”。
			String error = ResManager.loadKDString("请按要求填写“开票方式”。", 
					"PayableBillApBatchSaveOrSubmitOpValidator_20", "tmc-cdm-business", new Object[] {});
			this.addMessage(dataEntity, error, ErrorLevel.Error);
		}
		// A missing draft bill type is reported here; the type-specific checks that follow then do
		// nothing, since they need the type.
		if(EmptyUtil.isEmpty(draftBillType)) {
			// 请按要求填写“票据类型”。
			String error = ResManager.loadKDString("请按要求填写“票据类型”。", 
					"PayableBillApBatchSaveOrSubmitOpValidator_21", "tmc-cdm-business", new Object[] {});
			this.addMessage(dataEntity, error, ErrorLevel.Error);
		}
		
		// Runs after the common checks and receives the header type, which may be null.
		checkMustInputFields(dataEntity, draftBillType);
	}
	
	/**
	 * 商票时校验单据头承兑人必填
	 */
	private void checkMustInputFields(ExtendedDataEntity dataEntity, DynamicObject draftBillType) {
		// Does nothing when the type is absent, because that case was already reported by the
		// caller.
		if(EmptyUtil.isNoEmpty(draftBillType)) {
			DynamicObject payableApplyBillDO = dataEntity.getDataEntity();
			String settlementType = draftBillType.getString("settlementtype");
			// Only the business settlement type makes the header acceptor company required; other
			// types add no header check here.
			if(StringUtils.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue())) {
				DynamicObject acceptercompany = payableApplyBillDO.getDynamicObject("acceptercompany");
				if(EmptyUtil.isEmpty(acceptercompany)) {
					// 请按要求填写“承兑人全称”。
					String error = ResManager.loadKDString("请按要求填写“承兑人全称”。", 
							"PayableBillApBatchSaveOrSubmitOpValidator_22", "tmc-cdm-business", new Object[] {});
					this.addMessage(dataEntity, error, ErrorLevel.Error);
				}
			}
		}
	}

	/**
	 * 分录字段子面板必填
	 */
	private void checkFields(ExtendedDataEntity dataEntity, DynamicObjectCollection payablebillApplys) {
		// Walks the rows in order with a counter so that messages use the same 1-based row numbers
		// as validate.
		DynamicObject payableApplyBillDO = dataEntity.getDataEntity();
        // Read without using the result.
        payableApplyBillDO.getDynamicObject("company");
		DynamicObject draftbilltype = payableApplyBillDO.getDynamicObject("draftbilltype");
		// Passed on to DraftHelper.checkDate; null when the bill has no draft bill type.
		String settlementType = draftbilltype == null ? null : draftbilltype.getString("settlementtype");
		int i = 0;
		for(DynamicObject entry : payablebillApplys) {
			// Incremented before any check, so the first row is numbered 1 in every message below.
			i++;
			BigDecimal amount = entry.getBigDecimal("amount");
			// Only null is reported here; zero amounts and the maximum are checked in validate.
			if (amount == null) {
				//  第%1$s行, 开票金额不能为空。
				String error = String.format(ResManager.loadKDString("第%1$s行, 开票金额不能为空。", 
						"PayableBillApBatchSaveOrSubmitOpValidator_2", "tmc-cdm-business", new Object[] {}), i);
				this.addMessage(dataEntity, error, ErrorLevel.Error);
			}
			Date issueDate = entry.getDate("issuedate");
			if(issueDate == null) {
				// 第%1$s行, 出票日期不能为空。
				String error = String.format(ResManager.loadKDString("第%1$s行, 出票日期不能为空。", 
						"PayableBillApBatchSaveOrSubmitOpValidator_3", "tmc-cdm-business", new Object[] {}), i);
				this.addMessage(dataEntity, error, ErrorLevel.Error);
			}
			// Read before the submit branch because the date cross-check needs both the issue date
			// and this expiry date.
			Date draftBillExpireDate = entry.getDate("draftbillexpiredate");
			if(draftBillExpireDate == null) {
				// 第%1$s行, 票据到期日不能为空。
				String error = String.format(ResManager.loadKDString("第%1$s行, 票据到期日不能为空。", 
						"PayableBillApBatchSaveOrSubmitOpValidator_4", "tmc-cdm-business", new Object[] {}), i);
				this.addMessage(dataEntity, error, ErrorLevel.Error);
			}
			// The date cross-check applies only to the "submit" operation; on other operations
			// only the per-field null checks run.
			String operateKey = getOperateKey();
			// Requires both dates to be present, since a missing date was already reported above;
			// acceptdate may still be null and is passed as is.
			if("submit".equals(operateKey)
					&& draftBillExpireDate != null 
					&& issueDate != null) {
				Date acceptDate = entry.getDate("acceptdate");
				// 校验日期
				List<String> errorMsgList = DraftHelper.checkDate(draftBillExpireDate, issueDate, acceptDate, settlementType, true);
				if(EmptyUtil.isNoEmpty(errorMsgList)) {
					for(String errorStr : errorMsgList) {
						// 开票申请明细分录第%1$s行: %2$s
						String error = String.format(ResManager.loadKDString("开票申请明细分录第%1$s行: %2$s", 
								"PayableBillApBatchSaveOrSubmitOpValidator_4_1", "tmc-cdm-business", new Object[] {}), i, errorStr);
						this.addMessage(dataEntity, error, ErrorLevel.Error);
					}
				}
			}
			// Row fields whose requirement depends on the draft bill type are checked last for
			// each row.
			checkEntryMustInputField(dataEntity, entry, i);
		}
	}

	/**
	 * 按票据类型的结算方式校验分录行必填字段
	 * @param dataEntity
	 * @param entry
	 * @param i 行号
	 */
	private void checkEntryMustInputField(ExtendedDataEntity dataEntity, DynamicObject entry, int i) {
		// Reads the header draft bill type again for each row; without one, no type-dependent row
		// fields are required.
		DynamicObject payableApplyBillDO = dataEntity.getDataEntity();
		DynamicObject draftBillType = payableApplyBillDO.getDynamicObject("draftbilltype");
		if(EmptyUtil.isNoEmpty(draftBillType)) {
			String settlementType = draftBillType.getString("settlementtype");
			String billMedium = draftBillType.getString("billmedium");
			// Bank settlement splits on billmedium. A value of "1" requires drawer company,
			// receiver and receiver bank. Any other value, null included, also requires drawer
			// account, drawer bank name and receiver account.
			if(StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue())) {
				if("1".equals(billMedium)) {
					// 电票
					// 出票人全称
					DynamicObject drawercompany = entry.getDynamicObject("drawercompany");
					// Required in both billmedium branches of the bank settlement type.
					if(EmptyUtil.isEmpty(drawercompany)) {
						// 第%1$s行, 出票人全称不能为空。
						String error = String.format(ResManager.loadKDString("第%1$s行, 出票人全称不能为空。", 
								"PayableBillApBatchSaveOrSubmitOpValidator_5", "tmc-cdm-business", new Object[] {}), i);
						this.addMessage(dataEntity, error, ErrorLevel.Error);
					}
					// 收款人全称
					validateMustRecvier(dataEntity, entry, i);
					// 收款人开户银行
					DynamicObject receiverbank = entry.getDynamicObject("receiverbank");
					// In the "1" branch, the receiver bank is the last required field; drawer
					// account, drawer bank name and receiver account are not checked there.
					if(EmptyUtil.isEmpty(receiverbank)) {
						// 第%1$s行, 收款人开户银行不能为空。
						String error = String.format(ResManager.loadKDString("第%1$s行, 收款人开户银行不能为空。", 
								"PayableBillApBatchSaveOrSubmitOpValidator_7", "tmc-cdm-business", new Object[] {}), i);
						this.addMessage(dataEntity, error, ErrorLevel.Error);
					}
				} else {
					// 纸票
					// 出票人全称
					DynamicObject drawercompany = entry.getDynamicObject("drawercompany");
					if(EmptyUtil.isEmpty(drawercompany)) {
						// 第%1$s行, 出票人全称不能为空。
						String error = String.format(ResManager.loadKDString("第%1$s行, 出票人全称不能为空。", 
								"PayableBillApBatchSaveOrSubmitOpValidator_5", "tmc-cdm-business", new Object[] {}), i);
						this.addMessage(dataEntity, error, ErrorLevel.Error);
					}
					// 出票人账号
					DynamicObject draweraccount = entry.getDynamicObject("draweraccount");
					if(EmptyUtil.isEmpty(draweraccount)) {
						// 第%1$s行, 出票人账号不能为空。
						String error = String.format(ResManager.loadKDString("第%1$s行, 出票人账号不能为空。", 
								"PayableBillApBatchSaveOrSubmitOpValidator_8", "tmc-cdm-business", new Object[] {}), i);
						this.addMessage(dataEntity, error, ErrorLevel.Error);
					}
					// 出票人开户银行
					String drawerbankName = entry.getString("drawerbankname");
					if(EmptyUtil.isEmpty(drawerbankName)) {
						// 第%1$s行, 出票人开户银行不能为空。
						String error = String.format(ResManager.loadKDString("第%1$s行, 出票人开户银行不能为空。", 
								"PayableBillApBatchSaveOrSubmitOpValidator_9", "tmc-cdm-business", new Object[] {}), i);
						this.addMessage(dataEntity, error, ErrorLevel.Error);
					}
					// 收款人全称
					validateMustRecvier(dataEntity, entry, i);
					// 收款人账号
					String receiveraccount = entry.getString("receiveraccount");
					if(EmptyUtil.isEmpty(receiveraccount)) {
						// 第%1$s行,收款人账号不能为空。
						String error = String.format(ResManager.loadKDString("第%1$s行,收款人账号不能为空。", 
								"PayableBillApBatchSaveOrSubmitOpValidator_10", "tmc-cdm-business", new Object[] {}), i);
						this.addMessage(dataEntity, error, ErrorLevel.Error);
					}
					// 收款人开户银行
					DynamicObject receiverbank = entry.getDynamicObject("receiverbank");
					if(EmptyUtil.isEmpty(receiverbank)) {
						// 第%1$s行, 收款人开户银行不能为空。
						String error = String.format(ResManager.loadKDString("第%1$s行, 收款人开户银行不能为空。", 
								"PayableBillApBatchSaveOrSubmitOpValidator_7", "tmc-cdm-business", new Object[] {}), i);
						this.addMessage(dataEntity, error, ErrorLevel.Error);
					}
				}
			} else if (StringUtils.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue())) {
				// 商票
				// 出票人全称
				DynamicObject drawercompany = entry.getDynamicObject("drawercompany");
				// Business settlement requires the drawer fields, payee type, receiver, receiver
				// account and receiver bank. That is the longest list of the settlement types.
				if(EmptyUtil.isEmpty(drawercompany)) {
					// 第%1$s行, 出票人全称不能为空。
					String error = String.format(ResManager.loadKDString("第%1$s行, 出票人全称不能为空。", 
							"PayableBillApBatchSaveOrSubmitOpValidator_5", "tmc-cdm-business", new Object[] {}), i);
					this.addMessage(dataEntity, error, ErrorLevel.Error);
				}
				// 出票人账号
				DynamicObject draweraccount = entry.getDynamicObject("draweraccount");
				if(EmptyUtil.isEmpty(draweraccount)) {
					// 第%1$s行, 出票人账号不能为空。
					String error = String.format(ResManager.loadKDString("第%1$s行, 出票人账号不能为空。", 
							"PayableBillApBatchSaveOrSubmitOpValidator_8", "tmc-cdm-business", new Object[] {}), i);
					this.addMessage(dataEntity, error, ErrorLevel.Error);
				}
				// 出票人开户银行
				String drawerbankName = entry.getString("drawerbankname");
				if(EmptyUtil.isEmpty(drawerbankName)) {
					// 第%1$s行, 出票人开户银行不能为空。
					String error = String.format(ResManager.loadKDString("第%1$s行, 出票人开户银行不能为空。", 
							"PayableBillApBatchSaveOrSubmitOpValidator_9", "tmc-cdm-business", new Object[] {}), i);
					this.addMessage(dataEntity, error, ErrorLevel.Error);
				}
				//收款人类型
				String payeetype = entry.getString("payeetype");
				if(EmptyUtil.isEmpty(payeetype)) {
					// 第%1$s行,收款人类型不能为空。
					String error = String.format(ResManager.loadKDString("第%1$s行,收款人类型不能为空。", 
							"PayableBillApBatchSaveOrSubmitOpValidator_11", "tmc-cdm-business", new Object[] {}), i);
					this.addMessage(dataEntity, error, ErrorLevel.Error);
				}
				// 收款人全称
				validateMustRecvier(dataEntity, entry, i);
				// 收款人账号
				String receiveraccount = entry.getString("receiveraccount");
				if(EmptyUtil.isEmpty(receiveraccount)) {
					// 第%1$s行,收款人账号不能为空。
					String error = String.format(ResManager.loadKDString("第%1$s行,收款人账号不能为空。", 
							"PayableBillApBatchSaveOrSubmitOpValidator_10", "tmc-cdm-business", new Object[] {}), i);
					this.addMessage(dataEntity, error, ErrorLevel.Error);
				}
				// 收款人开户银行
				DynamicObject receiverbank = entry.getDynamicObject("receiverbank");
				if(EmptyUtil.isEmpty(receiverbank)) {
					// 第%1$s行, 收款人开户银行不能为空。
					String error = String.format(ResManager.loadKDString("第%1$s行, 收款人开户银行不能为空。", 
							"PayableBillApBatchSaveOrSubmitOpValidator_7", "tmc-cdm-business", new Object[] {}), i);
					this.addMessage(dataEntity, error, ErrorLevel.Error);
				}
			} else if (StringUtils.equals(settlementType, SettleMentTypeEnum.CHECK.getValue())) {
				// 支票
				// 出票人全称
				DynamicObject draweOrg = entry.getDynamicObject("drawerorg");
				// The check settlement type reads drawerorg instead of drawercompany and uses its
				// own message key. It requires no drawer account, bank name or receiver account.
				if(EmptyUtil.isEmpty(draweOrg)) {
					// 第%1$s行,出票人全称不能为空。
					String error = String.format(ResManager.loadKDString("第%1$s行,出票人全称不能为空。", 
							"PayableBillApBatchSaveOrSubmitOpValidator_12", "tmc-cdm-business", new Object[] {}), i);
					this.addMessage(dataEntity, error, ErrorLevel.Error);
				}
				//收款人类型
				String payeetype = entry.getString("payeetype");
				if(EmptyUtil.isEmpty(payeetype)) {
					// 第%1$s行,收款人类型不能为空。
					String error = String.format(ResManager.loadKDString("第%1$s行,收款人类型不能为空。", 
							"PayableBillApBatchSaveOrSubmitOpValidator_11", "tmc-cdm-business", new Object[] {}), i);
					this.addMessage(dataEntity, error, ErrorLevel.Error);
				}
				// 收款人全称
				validateMustRecvier(dataEntity, entry, i);
			} else if(StringUtils.equals(settlementType, SettleMentTypeEnum.PROMISSORY.getValue())) {
				// 本票
				// 出票人全称
				DynamicObject drawercompany = entry.getDynamicObject("drawercompany");
				// Promissory settlement requires the drawer fields, payee type and receiver, but
				// not receiver account or receiver bank. A settlement type matching none of the
				// four branches gets no row checks here.
				if(EmptyUtil.isEmpty(drawercompany)) {
					// 第%1$s行, 出票人全称不能为空。
					String error = String.format(ResManager.loadKDString("第%1$s行, 出票人全称不能为空。", 
							"PayableBillApBatchSaveOrSubmitOpValidator_5", "tmc-cdm-business", new Object[] {}), i);
					this.addMessage(dataEntity, error, ErrorLevel.Error);
				}
				// 出票人账号
				DynamicObject draweraccount = entry.getDynamicObject("draweraccount");
				if(EmptyUtil.isEmpty(draweraccount)) {
					// 第%1$s行, 出票人账号不能为空。
					String error = String.format(ResManager.loadKDString("第%1$s行, 出票人账号不能为空。", 
							"PayableBillApBatchSaveOrSubmitOpValidator_8", "tmc-cdm-business", new Object[] {}), i);
					this.addMessage(dataEntity, error, ErrorLevel.Error);
				}
				// 出票人开户银行
				String drawerbankName = entry.getString("drawerbankname");
				if(EmptyUtil.isEmpty(drawerbankName)) {
					// 第%1$s行, 出票人开户银行不能为空。
					String error = String.format(ResManager.loadKDString("第%1$s行, 出票人开户银行不能为空。", 
							"PayableBillApBatchSaveOrSubmitOpValidator_9", "tmc-cdm-business", new Object[] {}), i);
					this.addMessage(dataEntity, error, ErrorLevel.Error);
				} 
				//收款人类型
				String payeetype = entry.getString("payeetype");
				if(EmptyUtil.isEmpty(payeetype)) {
					// 第%1$s行,收款人类型不能为空。
					String error = String.format(ResManager.loadKDString("第%1$s行,收款人类型不能为空。", 
							"PayableBillApBatchSaveOrSubmitOpValidator_11", "tmc-cdm-business", new Object[] {}), i);
					this.addMessage(dataEntity, error, ErrorLevel.Error);
				}
				// 收款人全称
				validateMustRecvier(dataEntity, entry, i);
			}
		}
		
	}

	/**
	 * 校验收款人
	 * @param dataEntity
	 * @param entry
	 * @param i
	 */
	private void validateMustRecvier(ExtendedDataEntity dataEntity, DynamicObject entry, int i) {
		// Every branch of checkEntryMustInputField calls this, so the receiver rule is the same
		// for all settlement types.
		String payeetype = entry.getString("payeetype");
		DynamicObject receiver = entry.getDynamicObject("receiver");
		String receivername = entry.getString("receivername");
		// Payee type "other" (case-insensitive) requires the free-text receivername. Any other
		// value, null included, requires the receiver object instead. Example: "OTHER" with an
		// empty receivername is an error even if receiver is set.
		if(!"other".equalsIgnoreCase(payeetype)) {
			if(EmptyUtil.isEmpty(receiver)) {
				// 第%1$s行, 收款人全称不能为空。
				String error = String.format(ResManager.loadKDString("第%1$s行, 收款人全称不能为空。", 
						"PayableBillApBatchSaveOrSubmitOpValidator_6", "tmc-cdm-business", new Object[] {}), i);
				this.addMessage(dataEntity, error, ErrorLevel.Error);
			}
		} else {
			// Both branches report the same message key, so the message does not say which of the
			// two fields was missing.
			if(EmptyUtil.isEmpty(receivername)) {
				// 第%1$s行, 收款人全称不能为空。
				String error = String.format(ResManager.loadKDString("第%1$s行, 收款人全称不能为空。", 
						"PayableBillApBatchSaveOrSubmitOpValidator_6", "tmc-cdm-business", new Object[] {}), i);
				this.addMessage(dataEntity, error, ErrorLevel.Error);
			}
		}
	}
}
