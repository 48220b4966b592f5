/*
 * Copies bank electronic-draft results onto a draft bill record in memory, as a single shared
 * updater. queryUpdate maps a bank query result in a fixed order: it undoes a rejected sign
 * result, copies the header fields, and resolves the custody account, channel and currency. It
 * then rebuilds the endorsement rows and derives the previous holder name, and only after that
 * applies the claim rule, because the rule reads the bill's updated fields. operateUpdate and
 * syncUpdate copy operation and sync feedback, and the ebstatus they write is what a later
 * queryUpdate checks against tradetype. Every method only sets fields on the bill object passed
 * in.
 */
package kd.tmc.cdm.business.ebservice.draftbill.impl;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.ksql.util.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.business.ebservice.draftbill.IEleDraftBillUpdater;
import kd.tmc.cdm.business.helper.ElectRecClaimRuleHelper;
import kd.tmc.cdm.business.service.EleBillCommonHelper;
import kd.tmc.cdm.common.enums.DraftBillOpStatusEnum;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.enums.EleDraftIsNewECDS;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.helper.ReturnNoteSetHelper;
import kd.tmc.fbp.common.helper.DateFormatUtil;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftRecBillNoteDetail;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillInfo;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.ReciteInfo;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftBillSyncDetail;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

import org.apache.commons.lang3.StringUtils;

/**
* 电子票据-回写更新
*/
public class EleDraftBillUpdater implements IEleDraftBillUpdater<DraftBillInfo, DraftRecBillNoteDetail, DraftBillSyncDetail> {

    /**
     * Shared by every call; log lines carry the connect number, sub-type and derived holder name
     * for tracing a write-back.
     */
    private static final Log logger = LogFactory.getLog(EleDraftBillUpdater.class);
	
    /**
     * Created on the first getInstance call; the class keeps no per-call fields, so one instance
     * serves every caller.
     */
    private static EleDraftBillUpdater instance = null;
    
    private EleDraftBillUpdater() {
    }

    /**
     * The null check and the creation both sit inside the class lock, so concurrent first calls
     * still create exactly one instance.
     */
    public static EleDraftBillUpdater getInstance() {
        synchronized (EleDraftBillUpdater.class) {
            if (instance == null) {
                instance = new EleDraftBillUpdater();
            }
        }
        return instance;
    }

    /**
     * 查询交易回写
     *
     * @param draftBill
     * @param querySync
     */
    @Override
    public void queryUpdate(DynamicObject draftBill, DraftBillInfo querySync,String connectNo,String bizSubType) {
    	 logger.info("EleDraftBillUpdater queryUpdate connectNo = {},bizSubType = {}", connectNo, bizSubType);
    	 
    	 // equalsIgnoreCase returns false for a null bizSubType, so a null sub-type skips the
    	 // reply handling.
    	 if(EleDraftExistCatEnum.REPLY.getValue().equalsIgnoreCase(bizSubType)) {
    		//回写查询
         	draftBill.set("querydrafttype",  EleDraftExistCatEnum.REPLY.getValue());//回写查询记录，签收查询结果签收成功后需要回写一笔查询回写，但接口实时的查询时间无法清除签收时的rspmsg和tradetype
    		 
    		 //无论有无增值，当签收拒签时，无查询操作，需还原状态和tradetype
    			 String ebStatus = draftBill.getString("ebstatus");
        	     String tradeType = draftBill.getString("tradetype");
        	     // Only a bank-successful reject sign (NOTESIGNINREJECT) is undone by clearing
        	     // tradetype, ebstatus and bankmsg; a successful normal sign is kept, because the
        	     // holder logic further down reads it.
        	     if(EbStatus.BANK_SUCCESS.getName().equals(ebStatus) && ElcDraftBillOpEnum.NOTESIGNINREJECT.getValue().equals(tradeType)) {
        	        logger.info("EleDraftBillUpdater queryUpdate:noteNo = {},bankMsg = {}", draftBill.getString("billno"),draftBill.getString("bankmsg"));
        	    	draftBill.set("tradetype",  "");
        	    	draftBill.set("ebstatus",  "");
        	    	draftBill.set("bankmsg",  "");
        	     }
    	 }
    	//AB00 业务状态 通用
     	draftBill.set("amount", querySync.getAmount());//查询回写金额
     	// Every query write-back puts the operation status back to INIT, whatever state the bill
     	// was in.
     	draftBill.set("opstatus", DraftBillOpStatusEnum.INIT.getValue());
     	draftBill.set("drafttype", querySync.getDraftType());//查询回写票据类型
     	// Any isNewECDS value other than NEW, null included, is stored as OLD.
     	draftBill.set("interfacetype", EleDraftIsNewECDS.NEW.getValue().equals(querySync.getIsNewECDS()) ? EleDraftIsNewECDS.NEW.getValue() : EleDraftIsNewECDS.OLD.getValue());//接口类型 
     	// New-interface bills fill notestatus and the extra new fields; old ones fill
     	// ticketstatus; the other status field keeps its earlier value.
     	if(EleDraftIsNewECDS.NEW.getValue().equals(querySync.getIsNewECDS())){//若新增字段-票据状态为新字段很拼接
     		EleDraftNoteStatusEnum newNoteStatus = EleDraftNoteStatusEnum.getByValue(querySync.getNoteStatus());
	        // A bank status code with no matching enum entry is stored raw rather than dropped.
	        draftBill.set("notestatus", null==newNoteStatus ? querySync.getNoteStatus() : newNoteStatus.getValue());
     		//新增字段 公共字段
         	newEleInterfaceFields(draftBill, querySync, null);
     	}else{
     		// getByEbValue maps the bank's code to the local status; an unknown code is kept as
     		// received.
     		EleDraftBillStatusEnum byEbValue = EleDraftBillStatusEnum.getByEbValue(querySync.getNoteStatus());
             draftBill.set("ticketstatus", null==byEbValue ? querySync.getNoteStatus() : byEbValue.getValue());
     	}
     	draftBill.set("modifytime", new Date());//最新一次修改时间
     	// The modifier comes from the current request context, so a request context must exist
     	// when this runs.
     	draftBill.set("modifier", RequestContext.get().getCurrUserId());//最新一次修改人
     	
     	//除了出票失败票据，都是有托管账号的
     	 if(!StringUtil.isEmpty(connectNo)){
     		 draftBill.set("applicantacctext", connectNo);
     	 }
     	
     	// Bank accounts are matched on number equal to connectNo and only the first match is used;
     	// the same array later gates the return-note check.
     	DynamicObject[] accountBank = BusinessDataServiceHelper.load("bd_accountbanks", "id,bank,company,name", new QFilter[] {
				new QFilter("number", "=", connectNo) });
	    if(accountBank.length > 0) {
	    	draftBill.set("applicanttext", accountBank[0].getDynamicObject("company").getString("name"));//出票人名称
	    	//票据托管账户
		     draftBill.set("draftaccount",  accountBank[0]);
		    
		     // The direct-connect setting whose default account is this account supplies the
		     // channel; if there is no setting or no channel, connchannel keeps its old value.
		     DynamicObject electDirectConnect = BusinessDataServiceHelper.loadSingle("cdm_electicdirconset", "id,directconnchannel,defaultaccount", new QFilter[] {
					new QFilter("defaultaccount.id", "=", accountBank[0].getPkValue()) });
			if (!ObjectUtils.isEmpty(electDirectConnect)) {
				
				DynamicObject directConnChannel = electDirectConnect.getDynamicObject("directconnchannel");

				if (EmptyUtil.isNoEmpty(directConnChannel)) {
					logger.info("EleDraftBillUpdater queryUpdate directConnChannel is not null");
					draftBill.set("connchannel", directConnChannel.getPkValue());
				}
			}
	     }
     	draftBill.set("applicantbanknotext",  querySync.getApplicantBankCnaps());//出票人开户银行大额行号
     	
	     String bizDateStr = querySync.getApplicationDate();
	     // An empty application date falls back to the current time; an eight-character value is
	     // read as yyyyMMdd and any other length as yyyy-MM-dd.
	     Date bizDate = StringUtils.isEmpty(bizDateStr) ? new Date() :  bizDateStr.length()==8 ? DateUtils.stringToDate(bizDateStr, "yyyyMMdd") : DateUtils.stringToDate(bizDateStr, "yyyy-MM-dd");
	     draftBill.set("bizdate", bizDate);//业务日期
	     
	    
      	draftBill.set("bizcode", querySync.getBusinessCode());//业务种类
      	
      	draftBill.set("bankconsultno", querySync.getBankRefKey());//交易流水号
      	draftBill.set("bankrefdate", querySync.getBankRefDate());//交易日期
      	draftBill.set("customerconsultno", querySync.getCoustomerRefKey());//客户流水号
      	draftBill.set("customeropstatus", querySync.getCoustomerStutus());//客户操作状态
      	//AB01 请求节点----查询回写
      	draftBill.set("customeropstatus", querySync.getCoustomerStutus());//客户操作状态
      	//币种
 		DynamicObjectCollection currency = QueryServiceHelper.query("bd_currency", "id,name", new QFilter[] {
				new QFilter("number", "=", querySync.getCurrency()) });
 		if (EmptyUtil.isNoEmpty(currency)) {
 			draftBill.set("currency", currency.get(0).getLong("id"));//币种
 			draftBill.set("currencytext", currency.get(0).getString("name"));
 		}
 		
	    draftBill.set("issueticketdate", DateFormatUtil.FormatDate(querySync.getIssueDate()));//出票日期
	    draftBill.set("exchangebillexpiredate", DateFormatUtil.FormatDate(querySync.getDueDate()));//存在汇票到期日
	    // Only EM01 marks the draft non-transferable ("0"); any other value, null included, gives
	    // "1".
	    draftBill.set("istransfer", "EM01".equals(querySync.getTransferFlag()) ? "0" : "1");//可转让标记  是否可转让 EM01 禁止转让
	    draftBill.set("invoicenumber", querySync.getInvoiceNumer());//发票号码
	   
	    draftBill.set("contractnumber", querySync.getContractNumber());//合同号码
	    // These flag fields store "1" only for an exact "1"; null or any other value becomes "0".
	    draftBill.set("keepflag", "1".equals(querySync.getKeepFlag()) ? "1" : "0");//是否质押 0：不质押 1：质押'
	    draftBill.set("autoaccept", "1".equals(querySync.getAutoAccept()) ? "1" : "0");//消费汇票自动承兑标记
	    draftBill.set("autoreceive", "1".equals(querySync.getAutoReceive()) ? "1" : "0");//消费汇票自动收票标记 
	  
	    draftBill.set("explain", querySync.getExplain());//款项说明
	    draftBill.set("remark", querySync.getRemark());//用途或备注
	    draftBill.set("pretypeflag", "1".equals(querySync.getPreTypeFlag()) ? "1" : "0");//待提示付款 标记
	    
	    //背书信息转让标记
	    draftBill.set("indorsename", querySync.getIndorseName());//背书人名称
	    draftBill.set("discountrate", querySync.getDisCountRate());//贴现利率
	    draftBill.set("loanamount", querySync.getLoanAmount());//贷款实付金额（折现金额)
	    
	    //出票人
	    draftBill.set("issueticketacctext", querySync.getDrawerAccNo());//出票人账号
	    draftBill.set("issueticketertext", querySync.getDrawerAccName());//出票人名称
	    draftBill.set("issueticketbanktext", querySync.getDrawerBankName());//出票人开户行名称
	    draftBill.set("issueticketbankno", querySync.getDrawerCnapsCode());//出票人开户银行CNAPS号
	    
	    //承兑人
	    draftBill.set("promiseracctext", querySync.getAcceptorAccNo());//承兑人账号
	    draftBill.set("promisertext", querySync.getAcceptorAccName());//承兑人名称
	    draftBill.set("promiserbanktext", querySync.getAcceptorBankName());//承兑人开户行名称
	    draftBill.set("promiserbankno", querySync.getAcceptorCnapsCode());//承兑人开户行CNAPS号
	    
	    //收款人
	    draftBill.set("collectionacctext", querySync.getPayeeAccNo());//收款人账号
	    draftBill.set("collectionertext", querySync.getPayeeAccName());//收款人名称
	    draftBill.set("collectionbanktext", querySync.getPayeeBankName());//收款人开户行名称
	    draftBill.set("collectionbankno", querySync.getPayeeCnapsCode());//收款人开户行CNAPS号
	    
	   //持票人
	    draftBill.set("holderaccno", querySync.getHolderAccNo());//持票人账号
	    draftBill.set("holderbankname", querySync.getHolderBankName());//持票人开户行名称
	    draftBill.set("holdercnapscode", querySync.getHolderCnapsCode());//持票人开户行CNAPS号
	 
	    // 行次
		DynamicObjectCollection entry = draftBill.getDynamicObjectCollection("entryentity");
		    
	    // Endorsement rows returned by the bank; they rebuild the entry table and later pick the
	    // previous holder.
	    List<ReciteInfo> sideInfos = querySync.getNoteSidesInfo();
	    logger.info("EleDraftBillUpdater sideInfos.size = {},isNoteSidesError = {}", sideInfos.size(), querySync.getIsNoteSidesError());
	    // The rows are replaced only when at least one arrives and the error flag is not "Y";
	    // otherwise the stored rows stay untouched.
	    if (sideInfos.size() > 0 && !"Y".equals(querySync.getIsNoteSidesError())) {
	        entry.clear();

			// Sorted ascending by resv1 read as an integer, with an empty value counted as 0. For
			// example, resv1 values "2", "" and "1" come out as "", "1", "2". A non-numeric resv1
			// raises NumberFormatException.
			sideInfos = sideInfos.stream().sorted(Comparator.comparing(o -> Integer.valueOf(StringUtils.isEmpty(o.getResv1()) ? "0" : o.getResv1())))
					.collect(Collectors.toList());
	    	for (int i = 0; i < sideInfos.size(); i++) {
				ReciteInfo side = sideInfos.get(i);
				DynamicObject newEntry = entry.addNew();
				// seq is 1-based and follows the sorted order, not the bank's original order.
				newEntry.set("seq", i+1);
				newEntry.set("noteno", side.getNoteNo());
				newEntry.set("detailseq", side.getDetailSeq());
				newEntry.set("businesscode", side.getBusinessCode());
				newEntry.set("subtype", side.getSubType());
				newEntry.set("initiatororg", side.getInitiatorORG());
				newEntry.set("initiatorname", side.getInitiatorName());
				newEntry.set("initiatorbankcnaps", side.getInitiatorBankCnaps());
				newEntry.set("initiatoracno", side.getInitiatorAcNo());
				newEntry.set("opponentorg", side.getOpponentORG());
				newEntry.set("opponentname", side.getOpponentName());
				newEntry.set("opponentbankcnaps", side.getOpponentBankCnaps());
				newEntry.set("opponentcl", side.getOpponentCL());
				newEntry.set("opponentlorg", side.getOpponentLORG());
				newEntry.set("opponentduedate", side.getOpponentDueDate());
				newEntry.set("signdate", side.getSignDate());
				newEntry.set("replycode", side.getReplyCode());
				newEntry.set("dealno", side.getDealNo());
				newEntry.set("invoiceno", side.getInvoiceNo());
				newEntry.set("contractno", side.getContractNo());
				newEntry.set("paymentorder", side.getPaymentOrder());
				newEntry.set("paymentaccept", side.getPaymentAccept());
				newEntry.set("transferflag", side.getTransferFlag());
				newEntry.set("olclearingflag", side.getOlclearingFlag());
				newEntry.set("discounttype", side.getDiscountType());
				newEntry.set("discountrateentry", side.getDiscountRate());
				newEntry.set("discountamount", side.getDiscountAmount());
				newEntry.set("redemptionsdate",side.getRedemptionSDate());
				newEntry.set("disredrate", side.getDisRedRate());
				newEntry.set("disredamount", side.getDisRedAmount());
				newEntry.set("pre4paydate",side.getPre4PayDate());
				newEntry.set("currencyentry", side.getCurrency());
				newEntry.set("tradeamount", side.getAmount());
				newEntry.set("defaultfpcode", side.getDefaultFPCode());
				newEntry.set("remarkentry", side.getRemark());
				newEntry.set("tracktype", side.getTrackType());
				newEntry.set("trackdate", side.getTrackDate());
				newEntry.set("cleardate", side.getClearDate());
				newEntry.set("acountbankcnaps", side.getAcountBankCnaps());
				newEntry.set("accountno",  side.getAccountNo());
				// endorser and endorsee repeat the initiator and opponent names so each row reads
				// as an endorsement.
				newEntry.set("endorser", side.getInitiatorName());
				newEntry.set("endorsee", side.getOpponentName());
				// A null sign date becomes the current time; eight characters are parsed as
				// yyyyMMdd and any other length as yyyy-MM-dd.
				Date signDate = side.getSignDate() == null ? new Date() : side.getSignDate().length() == 8 ? DateUtils.stringToDate(side.getSignDate(), "yyyyMMdd") : DateUtils.stringToDate(side.getSignDate(), "yyyy-MM-dd");
				newEntry.set("endorsedate", signDate);
			}
			
			// The return-note tag is computed only when the account was found and ticketstatus is
			// neither ACCEPTANCE nor INVOICE; for old-interface bills that status was just set
			// above, so this step must follow it.
			if (accountBank.length > 0 && 
					!EleDraftBillStatusEnum.ACCEPTANCE.getValue().equals(draftBill.getString("ticketstatus")) && 
					!EleDraftBillStatusEnum.INVOICE.getValue().equals(draftBill.getString("ticketstatus"))) {

				DynamicObject company = accountBank[0].getDynamicObject("company");
				boolean isReturnNote = ReturnNoteSetHelper.isReturnNote(company, draftBill);
				draftBill.set("returnnotetag", isReturnNote);
			}
			// Continuity of the endorsement chain is judged on the rebuilt rows, and the check
			// time is stamped with it.
			draftBill.set("backinfoseries", EleBillCommonHelper.isBackInfoSeries(entry));
			draftBill.set("seriescheckdate", new Date());
		} else if (!"Y".equals(querySync.getIsNoteSidesError())){
			draftBill.set("backinfoseries", true);
			draftBill.set("seriescheckdate", new Date());
	    }

		// A second pass drops rows with business code 02 or 03 and sorts again by resv1; only this
		// filtered list picks the previous holder.
		sideInfos = sideInfos.stream().filter(o -> !("02".equals(o.getBusinessCode()) || "03".equals(o.getBusinessCode()))).sorted(Comparator.comparing(o -> Integer.valueOf(StringUtils.isEmpty(o.getResv1()) ? "0" : o.getResv1()))).collect(Collectors.toList());
		//当查询回写中没有持票人名称，且可合同状态不为查询行为（票据已全部解付）的时候进行使用行次数据带出行为
		//当没有替冲信息且票据现存量状态为非已全部解付时，带出行次信息
		if (StringUtil.isEmpty(querySync.getPreHolderName()) && 
				!EleDraftBillStatusEnum.INVOICE.getValue().equals(draftBill.getString("ticketstatus")) &&
				!EleDraftExistCatEnum.INFO.getValue().equalsIgnoreCase(bizSubType)) {
			if(sideInfos.size() > 0) {
				//默认为出票人，若回写查询,根据签收直连账号对应银行获取银行类别，
			     //1)当银行类别为 301,持有回写签收数据后签收方优先
			     //3)当银行类别为 304,持有回写签收数据后被签收方优先
				
				//签收时持有签收优先，查询时根据银行类别
				//取行次第一条数据
				 String initiatorNameStr = "";
				// For REPLY the bank category of the connect account decides: 301 takes the first
				// row's initiator, and any other code, an empty one included, takes its opponent.
				if(EleDraftExistCatEnum.REPLY.getValue().equalsIgnoreCase(bizSubType)) {
					
					 if("301".equals(getBankCateTypeCode(connectNo))) {
						 initiatorNameStr = sideInfos.get(0).getInitiatorName();//查询时签收优先，301银行
				     }else {
				    	 initiatorNameStr = sideInfos.get(0).getOpponentName();//查询时签收优先，304银行
				     }
					
				}else if( EleDraftExistCatEnum.HOLD.getValue().equalsIgnoreCase(bizSubType)) {
					 initiatorNameStr = sideInfos.get(0).getInitiatorName();//持票时签收优先
				}
					
				String ebstatus = draftBill.getString("ebstatus");
				String tradeType = draftBill.getString("tradetype");
				// After a bank-successful normal sign (NOTESIGNIN), the first row's initiator wins
				// whatever the sub-type.
				if(EbStatus.BANK_SUCCESS.getName().equals(ebstatus) && ElcDraftBillOpEnum.NOTESIGNIN.getValue().equals(tradeType)) {
					//code tradeType=sign ebstatus = bank_success 使用行次数据
					initiatorNameStr = sideInfos.get(0).getInitiatorName(); //取行次第一条数据 签收 被签收
				}
				// This can store an empty string when the sub-type is neither REPLY nor HOLD and
				// no sign override applies.
				draftBill.set("preholdername", initiatorNameStr);
			}else {//出票人优先
			    // With no rows left, the drawer name is used when the collection account equals
			    // the stored connect number, and the payee name otherwise.
			    if(draftBill.getString("collectionacctext").equals(draftBill.getString("conectno")))
			    	draftBill.set("preholdername",querySync.getDrawerAccName());
			    else
			    	draftBill.set("preholdername",querySync.getPayeeAccName());
			}
			
		//持票人名称为空，票据状态为 “全部解付”不进行赋值操作
		}else if(EleDraftExistCatEnum.HOLD.getValue().equalsIgnoreCase(bizSubType)) {
			// ***** 持票回写需优先取行次 *****   isNoteSidesError = "Y" 行次有误
			if (sideInfos.size() > 0) {
				// 取行次第一条数据
				String initiatorNameStr = sideInfos.get(0).getInitiatorName();
				draftBill.set("preholdername", initiatorNameStr);
			}
		}else if(!EleDraftExistCatEnum.INFO.getValue().equalsIgnoreCase(bizSubType)) {
			// ***** 其他查询回写需保存持票人 *****
			//持票人名称为空，票据状态为 “全部解付”不进行赋值操作
			draftBill.set("preholdername", StringUtil.isEmpty(querySync.getPreHolderName()) ? querySync.getApplicantAcName() :  querySync.getPreHolderName());
		}
	    
		// The counterparty name mirrors whatever previous holder name was settled above.
		draftBill.set("oppaccname",draftBill.getString("preholdername"));//查询02 有对手
		logger.info("EleDraftBillUpdater queryUpdate sideInfos:PreHolderName=" + draftBill.get("preholdername"));
		
		// The claim rule is looked up only after the holder name is settled.
		DynamicObject ruleResult = ElectRecClaimRuleHelper.getClaimInfoByNoticeRule(draftBill, "");
		if (!ObjectUtils.isEmpty(ruleResult)) {
			String handleScheme = ruleResult.getString("e_handlescheme");
			String refuseRemark = ruleResult.getString("e_refuseremark");
			draftBill.set("autoexecuteop", handleScheme);//自动执行操作
			// A reject proposal needs a non-empty refuse remark; other schemes set only
			// autoexecuteop and leave signopinion as it was.
			if("notesigninreject".equals(handleScheme) && StringUtils.isNotEmpty(refuseRemark)) {
				draftBill.set("signopinion", "reject");
				//前台待签收界面的签收意见
			}else if("notesignin".equals(handleScheme)) {
				draftBill.set("signopinion", "sign");			
			}
		} else {
			// With no rule, auto sign-in is decided by whether the previous holder is an internal
			// unit of the bill's company; when a rule matches, isautosignin is left unchanged.
			boolean isAutoSignIn = EleBillCommonHelper.isInternalUnit(draftBill.getString("preholdername"),draftBill.getDynamicObject("company"));
			draftBill.set("isautosignin", isAutoSignIn);//是否内部单位
		}
	   
	    //根据规则备注信息
	    draftBill.set("explain", querySync.getExplain());
	    // The bank remark is kept unless it is empty and a rule matched, in which case the rule's
	    // refuse remark fills it.
	    draftBill.set("remark", 
	    		StringUtils.isEmpty(querySync.getRemark()) && !ObjectUtils.isEmpty(ruleResult) ? ruleResult.getString("e_refuseremark") : querySync.getRemark());
	    // Stored as a boolean: true only for an exact "Y".
	    draftBill.set("isnotesideserror", "Y".equals(querySync.getIsNoteSidesError()));
    }

    /**
     * 交易回写
     *
     * @param draftBill
     * @param operateDetail
     */
    @Override
    public void operateUpdate(DynamicObject draftBill, DraftRecBillNoteDetail operateDetail) {
    	// If either argument is null the call does nothing.
    	if(draftBill !=null && operateDetail !=null) {
    		draftBill.set("modifytime", new Date());//最新一次修改时间
          	draftBill.set("modifier", RequestContext.get().getCurrUserId());//最新一次修改人
    		// Each field is overwritten as received, so a null in the detail clears the stored
    		// value.
    		draftBill.set("operationcode", operateDetail.getOperationCode());//操作码
			draftBill.set("detailseqid", operateDetail.getDetailSeqID());//流水序号
			draftBill.set("detailbizno", operateDetail.getDetailBizNo());//明细系统流水号
			draftBill.set("adddate", operateDetail.getAddDate());//添加日期
			draftBill.set("ebseqid", operateDetail.getEbSeqID());//企业银行流水号
			// queryUpdate later reads this ebstatus together with tradetype to undo or honour a
			// sign result.
			draftBill.set("ebstatus", operateDetail.getEbStatus());//企业银行状态
			draftBill.set("ebstatusmsg", operateDetail.getEbStatusMsg());//企业银行状态信息
			draftBill.set("bankstatus", operateDetail.getBankStatus());//银行状态
			draftBill.set("bankmsg", operateDetail.getBankMsg());//银行状态信息
			
			draftBill.set("flowserialno", operateDetail.getFlowSerialNo());//流水号
			draftBill.set("rqstserialno", operateDetail.getRqstSerialNo());//请求流水号
			draftBill.set("rspserialno", operateDetail.getRspSerialNo());//响应流水号
    	}
    }

    /**
     * 同步回写
     *
     * @param draftBill
     * @param syncDetail
     */
    @Override
	public void syncUpdate(DynamicObject draftBill, DraftBillSyncDetail syncDetail) {
    	// If either argument is null the call does nothing.
    	if(draftBill !=null && syncDetail !=null) {
    		draftBill.set("modifytime", new Date());//最新一次修改时间
          	draftBill.set("modifier", RequestContext.get().getCurrUserId());//最新一次修改人
			//同步回写字段
			draftBill.set("detailseqid", syncDetail.getDetailSeqID());//流水序号
			draftBill.set("detailbizno", syncDetail.getDetailBizNo());//明细系统流水号
			
			// Only the acceptor bank name keeps its stored value when the sync value is empty; the
			// fields around it are overwritten even with null.
			draftBill.set("promiserbanktext", StringUtil.isEmpty(syncDetail.getAcceptorBankName())? draftBill.getString("promiserbanktext") : syncDetail.getAcceptorBankName());//承兑人开户行名称
			draftBill.set("drafttype", syncDetail.getDraftType());//票据类型
	    	// Same rule as the query write-back: only EM01 means non-transferable.
	    	draftBill.set("istransfer", "EM01".equals(syncDetail.getTransferFlag()) ? "0" : "1");//可转让标记
			draftBill.set("otherinfo", syncDetail.getOtherInfo());//其他信息
			draftBill.set("operationname", syncDetail.getOperationName());//操作名称
			draftBill.set("bankconsultno", syncDetail.getBankRefKey());//交易流水号
			
			logger.info("EB status:" + syncDetail.getEbStatus() + ",NoteStatus:" + syncDetail.getNoteStatus());
			// Same split as queryUpdate: new-interface bills fill notestatus and the new fields,
			// and old ones map into ticketstatus.
			if(EleDraftIsNewECDS.NEW.getValue().equals(syncDetail.getIsNewECDS())){//若新增字段 - 票据状态为新字段很拼接 和 新增字段 公共字段
				EleDraftNoteStatusEnum newNoteStatusEnum = EleDraftNoteStatusEnum.getByValue(syncDetail.getNoteStatus());
				draftBill.set("notestatus", null==newNoteStatusEnum ? syncDetail.getNoteStatus() : newNoteStatusEnum.getValue());
				newEleInterfaceFields(draftBill, null, syncDetail);
			}else{//若历史字段 - 票据状态为旧字段
				EleDraftBillStatusEnum byEbValue = EleDraftBillStatusEnum.getByEbValue(syncDetail.getNoteStatus());
		    	draftBill.set("ticketstatus", null==byEbValue ? syncDetail.getNoteStatus() : byEbValue.getValue());
			}
			
			draftBill.set("ebseqid", syncDetail.getEbSeqID());//企业银行流水号
			draftBill.set("ebstatus", syncDetail.getEbStatus());//企业银行状态
			draftBill.set("ebstatusmsg", syncDetail.getEbStatusMsg());//企业银行状态信息
			draftBill.set("bankstatus", syncDetail.getBankStatus());//银行状态
			draftBill.set("bankmsg", syncDetail.getBankMsg());//银行状态信息
			
			draftBill.set("flowserialno", syncDetail.getFlowSerialNo());//交易流水号
			draftBill.set("rqstserialno", syncDetail.getRqstSerialNo());//客户流水号
			draftBill.set("rspserialno", syncDetail.getRspSerialNo());//响应流水号
		    draftBill.set("bankrefdate", syncDetail.getBankRefDate());//交易日期
    	}
	}

	// 根据直连账号获取账户所属银行的银行类别:1)当银行类别为 301,持有回写签收数据后签收方优先
	//                                2)当银行类别为 304,持有回写签收数据后被签收方优先
    // cdm_electicdirconset 电子票据直连设置 directconnchannel 直连渠道 defaultaccount 默认账号
	private static String getBankCateTypeCode(String connectNo) {
		// Returns an empty string when connectNo is empty or nothing matches, which the caller
		// treats as a non-301 category.
		String bankCateTypeCode = "";
		if ( StringUtils.isEmpty(connectNo)) {
			return bankCateTypeCode;
		}

		// Matches on the default account's bankaccountnumber, whereas queryUpdate's account lookup
		// matches on the account number field.
		QFilter qFilter = new QFilter("defaultaccount.bankaccountnumber", "=", connectNo);
		DynamicObjectCollection eleConSets = QueryServiceHelper.query("cdm_electicdirconset", "directconnchannel", new QFilter[]{qFilter});

		if (EmptyUtil.isNoEmpty(eleConSets)) {
			// Only the first matching configuration row is consulted for its channel id.
			Object directconnchannelId = eleConSets.get(0).getLong("directconnchannel") == 0 ? 0L : eleConSets.get(0).getLong("directconnchannel");
			if(EmptyUtil.isNoEmpty(directconnchannelId)) {
				logger.info("directconnchannelId is:{}", directconnchannelId);
			    // The channel id selects a bd_bankcgsetting row whose type_code is the bank
			    // category; no row gives an empty string.
			    DynamicObjectCollection bankCateTypeCodeDy = QueryServiceHelper.query("bd_bankcgsetting", "type_code", new QFilter[]{new QFilter("id", "=", directconnchannelId)});
			    bankCateTypeCode = EmptyUtil.isEmpty(bankCateTypeCodeDy) ?  "" : bankCateTypeCodeDy.get(0).getString("type_code");
			}else {
				logger.info("directconnchannelId is null");
			}
			
		}
		logger.info("根据直连账号 {} 获取银行类别的bankCateTypeCode = {}", connectNo, bankCateTypeCode);
		return bankCateTypeCode;
	}

}
