/*
 * Prepares payable draft bills while they are saved and ties each one back to the payment bill it
 * came from. process first calls preDealDbData, which queries, once per batch, the system
 * parameters, source cas_paybill rows, payable bills already stored and drawer bank data, keeping
 * them in instance fields. The per-bill loop then fills default amounts, the draft number and the
 * drawer bank fields, and reports a payment status for bills that came from ifm. afterProcess
 * reads the same fields, so it relies on process having run first on the same instance.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.PayBillStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.helper.CasWriteBackHelper;
import kd.tmc.cdm.common.helper.ChequeHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.SystemParameterHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description:应付汇票单据保存时服务类
 */
public class PayableBillSaveService extends AbstractTmcBizOppService {
private static Log logger = LogFactory.getLog(PayableBillSaveService.class);
    
    /**
     * Ids of companies whose system parameter issucwriteback is true. Both process and
     * afterProcess check it to choose between the direct pay path and the write-back path.
     */
    private Set<Long> openParamOrgIdSet = new HashSet<Long>(16);
    /**
     * Source cas_paybill rows (id and billstatus) keyed by id, so genPurPay finds the source bill
     * without another query.
     */
    private Map<Long, DynamicObject> payIdAndDyMap = new HashMap<Long, DynamicObject>(16);
    /**
     * am_accountmaintenance rows grouped by bank account number; the first row of a group is the
     * preferred source for the drawer bank fields.
     */
    private Map<String, List<DynamicObject>> am_billbanknameMap = new HashMap<String, List<DynamicObject>>(16);
	/**
	 * bd_finorginfo rows keyed by id, used for the drawer bank fields only when no account
	 * maintenance row matches the account.
	 */
	private Map<Long, DynamicObject> bank_idAndDyMap = new HashMap<Long, DynamicObject>(16);
    
    /**
     * Names the bill fields this service reads or sets, returned to the base service as its field
     * selector.
     */
    @Override
    public List<String> getSelector(){
        List<String> sic = new ArrayList<>(20);
        sic.add("basedraftbillno");
        sic.add("sourcebillid");
        sic.add("draftbillno");
        sic.add("issuedate");
        sic.add("bizdate");
        sic.add("amount");
        sic.add("supperbillamount");
        sic.add("creditlimit");
        sic.add("creditamount");
        sic.add("id");
        sic.add("company");
        sic.add("currency");
        sic.add("draftbilltype");
        sic.add("draweraccount");
        sic.add("drawerbankname");
        sic.add("drawerbankno");
        sic.add("subbillrange");
        sic.add("billidentitycode");
        sic.add("originalsubbillamount");
        sic.add("originalsubbillrang");
        sic.add("availableamount");
        sic.add("lockedamount");
        sic.add("usedamount");
        sic.add("issplit");
        sic.add("subbillstartflag");
        sic.add("subbillendflag");
        sic.add("source");
        sic.add("relatedelcbillid");
        sic.add("issuedate");
        sic.add("draftbillexpiredate");
        sic.add("draftbilltype");
        sic.add("billno");
        sic.add("receiverbankno");
        sic.add("receiverbank");
        sic.add("eledraftstatusnew");
        return sic;
    }
    
    /**
     * Adjusts each bill in place before it is stored. A KDBizException from the ifm branch leaves
     * process, so later bills in the array are not handled.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
    	logger.info("PayableBillSaveService process is start:");
    	//批量查询数据库数据
    	Set<Long> exsitPayBillIdSet = preDealDbData(dataEntities);
    	for (DynamicObject data : dataEntities) {
    		Object billNo = data.get("basedraftbillno");
    		// 最大票据金额为空时把单据金额赋值到最大票据金额
    		BigDecimal billamount = data.getBigDecimal("supperbillamount");
    		BigDecimal amount = data.getBigDecimal("amount");
    		if(EmptyUtil.isEmpty(billamount)){
    			data.set("supperbillamount", amount);
    		}
    		//额度存在且认定金额为空时，认定金额赋值为单据金额
    		 DynamicObject creditLimit = data.getDynamicObject("creditlimit");        
            if (EmptyUtil.isNoEmpty(creditLimit)) {
        		BigDecimal creditAmount = data.getBigDecimal("creditamount");
	        	if (EmptyUtil.isEmpty(creditAmount)) {
	                data.set("creditamount", data.getBigDecimal("amount"));
	            }
            }
    		// basedraftbillno holds a referenced cheque object whose billno becomes draftbillno.
    		// checkCheque validates that cheque against this bill's id before updateCheques4Fill
    		// records it as filled by this bill with its number and amount.
    		if(!EmptyUtil.isEmpty(billNo)) {
    				data.set("draftbillno", ((DynamicObject) billNo).get("billno"));
    				List<Long> ids = new ArrayList<>();
    				ids.add(((DynamicObject) billNo).getLong("id"));
    				ChequeHelper.checkCheque(ids, data.getLong("id"));
    				ChequeHelper.updateCheques4Fill(ids, data.getLong("id"), "cdm_payablebill", data.getString("billno"),data.getBigDecimal("amount"));
    		}
    		setDrawerBankNameAndNo(data);
    		long id = data.getLong("id");
    		// Tells setBillCodeinfo whether the bill is already stored as a payable bill. Bills
    		// with id 0 are never put in the set, so they always count as new.
    		boolean isExsit = false;
    		if (EmptyUtil.isNoEmpty(exsitPayBillIdSet)) {
    			isExsit = exsitPayBillIdSet.contains(id);
    		}
			// 2.唯一标识信息字段赋值逻辑
			DraftHelper.setBillCodeinfo(data, isExsit);
			// 3.子票据信息赋值逻辑
			DraftHelper.setSubBillInfo(data);
			long companyId = data.getDynamicObject("company").getLong("id");
			// Companies that are missing from the parameter map count as not write-back enabled.
			boolean isSucWriteBack = openParamOrgIdSet.contains(companyId);
			long sourceBillid = data.getLong("sourcebillid");
			// Only bills created from a source bill go on to the ifm status handling.
			if (EmptyUtil.isEmpty(sourceBillid)) {
				// 来源单据id为空
			} else {
				String sourceStr = data.getString("source");
				String failErrorMsg = "";
				// For an ifm source, status D is sent when write-back is off, and the transfer
				// bill's cas entry is added only if that call returned no message. When write-back
				// is on, status B is sent instead.
				if ("ifm".equalsIgnoreCase(sourceStr)) {
					if (!isSucWriteBack) {
						// 票据支付交易状态置为 D
						failErrorMsg = DraftHelper.callIfmTransBillPayStatus(data, "D");
						if (EmptyUtil.isEmpty(failErrorMsg)) {
							Set<DynamicObject> billSet = new HashSet<>(1);
							billSet.add(data);
							DraftHelper.updateDratBillCasEntry(billSet, "ifm_transhandlebill", "add", sourceBillid);
						}
					} else {
						// 已启用同步数据到支付台账
						failErrorMsg = DraftHelper.callIfmTransBillPayStatus(data, "B");
					}
					// A non-empty message from either status call means failure; the error text
					// holds the bill number and that message.
					if (EmptyUtil.isNoEmpty(failErrorMsg)) {
						throw new KDBizException(
								String.format(ResManager.loadKDString("票据 %1$s 付款交易处理付款失败：%2$s。", "PayableBillSubmitService_2",
										"tmc-cdm-business", new Object[0]),
										data.getString("billno"), failErrorMsg));
					}
				}
			}
    	}
    	logger.info("PayableBillSaveService save is end:");
    }
    
    /**
     * Gathers the keys from every bill in one pass and then runs at most one query per lookup
     * kind, so the per-bill code reads maps instead of querying. It returns the ids of bills
     * already stored as payable bills and writes the other results into the instance fields.
     */
    private Set<Long> preDealDbData(DynamicObject[] dataEntities) {
    	Set<Long> companyIdSet = new HashSet<>(16);
		Set<Long>  sourceIdSet = new HashSet<>(16);
		Set<Long>  paybillIdSet = new HashSet<>(16);
		Set<Long>  exsitPayBillIdSet = new HashSet<>(16);
		Set<Long>  bankIdSet = new HashSet<>(16);
		Set<String>  bankAccountNumberSet = new HashSet<>(16);
		//收集查询参数
    	for (DynamicObject data : dataEntities) {
    		DynamicObject company = data.getDynamicObject("company");
    		long companyId = company.getLong("id");
    		companyIdSet.add(companyId);
    		if (!EmptyUtil.isEmpty(data.getLong("sourcebillid"))) {
    			long sourcebillid = data.getLong("sourcebillid");
    			sourceIdSet.add(sourcebillid);
    		}
    		long id = data.getLong("id");
    		// Zero ids are left out of the existence check.
    		if (0 != id) {
    			paybillIdSet.add(id);
    		}
    		DynamicObject draweraccount = data.getDynamicObject("draweraccount");
    		if (null != draweraccount) {
    			String bankAccountNumber = draweraccount.getString("bankaccountnumber");
    			if (EmptyUtil.isNoEmpty(bankAccountNumber)) {
    				bankAccountNumberSet.add(bankAccountNumber);
    			}
    			DynamicObject bank = draweraccount.getDynamicObject("bank");
    			if (null != bank) {
    				bankIdSet.add(bank.getLong("id"));
    			}
    		}
    	}
    	// 查询基础数据参数map
    	Map<String, Map<String, Object>> paraMaps = SystemParameterHelper.getSysParamMap(companyIdSet);
    	for (Map.Entry<String, Map<String, Object>> paraMap : paraMaps.entrySet()) {
    		String keyId = paraMap.getKey();
    		Map<String, Object> valueMap = paraMap.getValue();
    		// The key is the company id in string form; it is parsed back to long so it matches
    		// the companyId checks in process and afterProcess.
    		boolean issucwriteback = (Boolean) valueMap.get("issucwriteback");
    		if (issucwriteback) {
    			openParamOrgIdSet.add(Long.parseLong(keyId));
    		}
    	}
    	//收集查询参数
    	if (EmptyUtil.isNoEmpty(sourceIdSet)) {
			DynamicObjectCollection payBillColl = QueryServiceHelper.query("cas_paybill",
					"id,billstatus",
					new QFilter[] { new QFilter("id", "in", sourceIdSet) });
			if (EmptyUtil.isNoEmpty(payBillColl)) {
				// Replaces the field with a map from source payment bill id to its row, which
				// genPurPay reads later.
				payIdAndDyMap  = payBillColl.stream().collect(Collectors.toMap(e -> e.getLong("id") , e -> e));
			}
		}
    	if (EmptyUtil.isNoEmpty(paybillIdSet)) {
			DynamicObjectCollection exsitPayBillColl = QueryServiceHelper.query("cdm_payablebill",
					"id",
					new QFilter[] { new QFilter("id", "in", paybillIdSet),
							new QFilter("rptype", "=", ReceivePayTypeEnum.PAYBILL.getValue())});
			if (EmptyUtil.isNoEmpty(exsitPayBillColl)) {
				exsitPayBillIdSet = exsitPayBillColl.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
			}
		}
    	if (EmptyUtil.isNoEmpty( bankAccountNumberSet)) {
			DynamicObjectCollection am_accountsColl = QueryServiceHelper.query("am_accountmaintenance",
					"id,billbank,billbank.name,billbankname,account.bankaccountnumber",
					new QFilter[] { new QFilter("account.bankaccountnumber", "in", bankAccountNumberSet )});
			// 按银行账号分组，供按出票人账号查找
			am_billbanknameMap = am_accountsColl.stream().collect(Collectors.groupingBy(e -> e.getString("account.bankaccountnumber")));
		}
    	if (EmptyUtil.isNoEmpty(bankIdSet)) {
			DynamicObjectCollection   bankColls = QueryServiceHelper.query("bd_finorginfo", 
					"id,bebank,bebank.number,bebank.union_number,union_number", 
					new QFilter[]{ new QFilter("id", "in", bankIdSet) });
			// Keyed by bd_finorginfo id, which matches the id of the drawer account's bank.
			bank_idAndDyMap = bankColls.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e ));
		}
    	logger.info("PayableBillSaveService preDealDbData is end:");
    	return exsitPayBillIdSet;
    }
    
    /**
     *  将汇票单据中的出票人开户行名称和出票人开户行支付系统行号带值
     * @param data
     */
    private void setDrawerBankNameAndNo(DynamicObject data) {
        DynamicObject drawerAccount = data.getDynamicObject("draweraccount");
        if (!EmptyUtil.isEmpty(drawerAccount)) {
        	String bankaccountnumber = drawerAccount.getString("bankaccountnumber");
        	List<DynamicObject> accountmaintenances = am_billbanknameMap.get(bankaccountnumber);
            // Account maintenance takes priority. Its first row always supplies drawerbankno from
            // billbankname, and supplies drawerbankname only when a bill bank is set.
            if (!EmptyUtil.isEmpty(accountmaintenances)) {
            	if (!EmptyUtil.isEmpty(accountmaintenances.get(0).getLong("billbank"))) {
	            	data.set("drawerbankname", accountmaintenances.get(0).getString("billbank.name"));
            	}
            	data.set("drawerbankno", accountmaintenances.get(0).getString("billbankname"));
            	logger.info("PayableBillSaveService accountmaintenances not empty,billbank is ："
            			+accountmaintenances.get(0).getLong("billbank")+","
            			+"billbankname is :"+accountmaintenances.get(0).getString("billbankname"));	
            }else if (!EmptyUtil.isEmpty(drawerAccount.getDynamicObject("bank"))){
            	// Fallback: the name comes from the account's bank. The number comes from
            	// bd_finorginfo: its own union_number when bebank is 0, otherwise bebank's
            	// union_number, or bebank's number when that union_number is empty.
            	DynamicObject finOrgInfoDO = bank_idAndDyMap.get(drawerAccount.getDynamicObject("bank").getLong("id"));
            	data.set("drawerbankname", drawerAccount.getDynamicObject("bank").getString("name"));
            	if (finOrgInfoDO.getLong("bebank") == 0) {
            		data.set("drawerbankno",finOrgInfoDO.getString("union_number"));
            	}else {
            		String union_number = finOrgInfoDO.getString("bebank.union_number");
	           		 if (EmptyUtil.isEmpty(union_number)) {
	           			data.set("drawerbankno",finOrgInfoDO.getString("bebank.number"));
	           		 }else {
	           			data.set("drawerbankno",union_number);
	           		 }
            	}
            	logger.info("PayableBillSaveService accountmaintenances is empty");
            }
        }
    }
    
    /**
     * Runs after the save. For each bill with a source bill it completes or updates the source
     * payment bill, then handles prepayment linking and guarantee confirmation for the whole
     * batch.
     */
    @Override
	public void afterProcess(DynamicObject[] dataEntities) throws KDException{
    	super.afterProcess(dataEntities);
    	logger.info("PayableBillSaveService save afterProcess is start:");
    	for (DynamicObject data : dataEntities) {
    		long companyId = data.getDynamicObject("company").getLong("id");
    		boolean isSucWriteBack = openParamOrgIdSet.contains(companyId);
    		long sourceBillid = data.getLong("sourcebillid");
			if (!EmptyUtil.isEmpty(sourceBillid)) {
				//未启用同步数据到支付台账
				if (!isSucWriteBack) {
					Date issuedate = data.getDate("issuedate");
	            	// 出票日期为空时以业务日期为准
	            	if(EmptyUtil.isEmpty(issuedate)) {
	            		issuedate = data.getDate("bizdate");	
	            	}
	            		// The payable bill id is passed as draftbillno, and the issue date, or the
	            		// business date when the issue date is empty, becomes the finish date of
	            		// the payment.
	            		this.genPurPay(sourceBillid, data.getString("id"), issuedate);
					Set<DynamicObject> billSet = new HashSet<>(1);
					billSet.add(data);
					// Adds this bill to the source cas_paybill's entry; only the objects returned
					// as needing an update are saved.
					Set<DynamicObject> needUpdaeDy = DraftHelper.updateDratBillCasEntry(billSet, "cas_paybill", "add", sourceBillid);
					if (EmptyUtil.isNoEmpty(needUpdaeDy)) {
						SaveServiceHelper.save(needUpdaeDy.toArray(new DynamicObject[0]));
					}
				}else {
					//已启用同步数据到支付台账
					CasWriteBackHelper.writePayStatus(String.valueOf(sourceBillid), PayBillStatusEnum.DRAFTING.getValue());
				}
			}
    	}
		// Runs once for the whole batch after the per-bill loop.
		dealAutoRelatedPrebill(dataEntities);
		//修改保存时确认担保占用
		Map<String, String> operationVariable = getOperationVariable();
		// Guarantee use is confirmed only when the operation variable modifysave is exactly the
		// string true.
		if (EmptyUtil.isNoEmpty(operationVariable) && "true".equals(operationVariable.get("modifysave"))) {
			logger.info("is start to do confirmGuaranteeUse");
			GuaranteeUseHelper.confirmGuaranteeUse(dataEntities);
			logger.info("end do confirmGuaranteeUse");
		}
    	logger.info("end do afterProcess");
	 }
    /**
     * 自动关联预付款
     * @param dataEntities
     */
	private void dealAutoRelatedPrebill(DynamicObject[] dataEntities) {
		List<Long> ids = new ArrayList<>();
		for (DynamicObject dataEntitie : dataEntities) {
			String source = dataEntitie.getString("source");
			Long relatedelcbillid = dataEntitie.getLong("relatedelcbillid");
			// Only bills with source apply and a non-zero relatedelcbillid are collected. The
			// operation runs once for all of them, or not at all when none match.
			if("apply".equals(source)&&relatedelcbillid!=null&&relatedelcbillid!=0){
		        ids.add(dataEntitie.getLong("id"));	
			}
		}
		if(EmptyUtil.isNoEmpty(ids)){
			TmcOperateServiceHelper.execOperate("autorelatedprebill", "cdm_payablebill", ids.toArray(new Long[0]), OperateOption.create());
		}
	}
	/**
	 * 对来源付款单执行付款操作
	 * @param sourceBillId 来源单据id
	 * @param draftbillno  应付票据id
	 * @param issuedate    出票日期
	 */
	public  void genPurPay(long sourceBillId, String draftbillno,Date issuedate) {
		 // The pay operation runs in its own new transaction. Nothing runs when the source bill is
		 // missing from the batch lookup or is already PAYED.
		 try (TXHandle tx = TX.requiresNew()) { //新起事务
			 DynamicObject payBill  = payIdAndDyMap.get(sourceBillId);
			 if (null != payBill) {
				 List<Long> ids = new ArrayList<>(1);
				 String billstatus1 = payBill.getString("billstatus");
				 if(!BillStatusEnum.PAYED.getValue().equals(billstatus1)) {
					 ids.add(payBill.getLong("id"));
				 }
				 if(!ids.isEmpty()) {
					 logger.info("save issuedate is:"+issuedate);
					 OperateOption create = OperateOption.create();
					 create.setVariableValue("draftbillno",draftbillno);
					 create.setVariableValue("isfrompaydraft","Y");
					 // The finish date is passed as yyyy-MM-dd text, next to the payable bill id
					 // and the flag isfrompaydraft Y.
					 create.setVariableValue("bizFinishDate",DateUtils.formatString(issuedate, "yyyy-MM-dd"));
					 TmcOperateServiceHelper.execOperate("pay", "cas_paybill", ids.toArray(), create);
				}
			}
		 }
	 }
}
