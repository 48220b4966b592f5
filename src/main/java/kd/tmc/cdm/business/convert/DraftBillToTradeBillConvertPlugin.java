/*
 * Prepares trade bills generated from selected drafts. For each target bill it sets the trade
 * type, and the matching bill type, from the conversion options, defaults the payee type and
 * clears the endorsee. initFeilds then reloads each draft, fills billamt from its available amount
 * and sets the header currency and receiver, before TradeBillAmountHelper computes the header
 * amounts. In the pledge case, the source trade bill's log ids and the full draft amounts then
 * overwrite entry amounts and the header total. Last, for automatic pay-off with deposit
 * deduction, fillDepositEntryWhenAutoCall groups drafts by deposit, builds one deposit row each
 * through createDpDataRow and totals them in calcDepositData.
 */
package kd.tmc.cdm.business.convert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.helper.TradeBillAmountHelper;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/** 
 * @description: 单据转换插件
 */
public class DraftBillToTradeBillConvertPlugin extends AbstractConvertPlugIn {
	
	private static Log logger = LogFactory.getLog(DraftBillToTradeBillConvertPlugin.class);
	
	@Override
 	public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
    	super.afterBuildQueryParemeter(e);
    }

	/**
	 * Runs once per generated bill. initFeilds must come before the amount calculation so that the
	 * calculation receives entries whose drafts and billamt are already refreshed. The pledge
	 * branch then overrides billamt and the amount, and the deposit step runs last on the finished
	 * entries.
	 */
	@Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        // The trade type comes from a conversion option and drives the bill type loaded below, as
        // well as branches in initFeilds and in the deposit step.
        String tradeType = getOption().getVariableValue("tradeType");
        
        // Only the presence of the isfromauto variable matters; its value is not read.
        boolean isFromAuto = getOption().containsVariable("isfromauto");
        
        String targetEntityNumber = getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        // 循环处理生成的目标对象(单据头)
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            // 取出目标单据体
            DynamicObject targetBill = billDataEntity.getDataEntity();
            // 交易类型，不同交易类型生成不同的单据类型
            targetBill.set("tradetype", tradeType);
            // 单据类型
            DynamicObject billType = TmcDataServiceHelper.loadSingle(DraftTradeTypeEnum.getType(tradeType), "bos_billtype");
            targetBill.set("billtype", billType);
            // 收款单位类型默认是供应商
            targetBill.set("payeetypetext", "bd_supplier");
            targetBill.set("payeetype", "bd_supplier");
            // 被背书人设置为空
            targetBill.set("beendorsor", null);
            // 初始化单据头字段
            initFeilds(targetBill);
            // 计算单据头金额
            TradeBillAmountHelper.calcTradeBillAmount(targetBill);
            // The option is read as a string, and only the exact text "true" enables the pledge
            // branch.
            String isPledged = getOption().getVariableValue("isPledged","false");
            // 质押时把源交易单id及票据日志id带到目标单据
            if("true".equals(isPledged)){
            	// tradeBillId defaults to "0" when the option is missing; a non-numeric value
            	// makes parseLong throw.
            	long tradeBillId = Long.parseLong(getOption().getVariableValue("tradeBillId","0"));
                DynamicObject tradeBill = TmcDataServiceHelper.loadSingle(tradeBillId, EntityMetadataCache.getDataEntityType("cdm_drafttradebill"));
                DynamicObjectCollection entry = tradeBill.getDynamicObjectCollection("entrys");
                // Maps each draft id on the source trade bill to its log id; when a draft appears
                // twice, the first row's log id wins.
                Map<Long, Long> draftIdToBillLogIdMap = entry.stream().collect(Collectors.toMap(o -> o.getDynamicObject("draftbill").getLong("id")
                		, o -> o.getLong("billlogid") , (a,b) -> a));
                DynamicObjectCollection sourceEntry = targetBill.getDynamicObjectCollection("entrys");
                BigDecimal amount  = BigDecimal.ZERO;
                for(DynamicObject dynamicObject : sourceEntry){
                	// A draft absent from the source trade bill gets a null log id.
                	dynamicObject.set("billlogid", draftIdToBillLogIdMap.get(dynamicObject.getDynamicObject("draftbill").getLong("id")));
                	// Here each entry takes the draft's full amount rather than the available
                	// amount set by initFeilds. The header amount becomes their sum, replacing the
                	// calculated figure, so drafts of 50000 and 30000 give 80000.
                	dynamicObject.set("billamt", dynamicObject.getDynamicObject("draftbill").getBigDecimal("amount"));
                	amount = amount.add(dynamicObject.getBigDecimal("billamt"));
                }
                targetBill.set("source", "fromcollect");
                targetBill.set("sourcebillid", tradeBillId);
                targetBill.set("amount", amount);
            }
            // 自动付款且用保证金抵扣时，自动填写保证金分录数据
            fillDepositEntryWhenAutoCall(tradeType, isFromAuto, targetBill);
        }
    }
    
    /**
     * 自动付款且用保证金抵扣时，自动填写保证金分录数据
     * @param tradeType：交易类型
     * @param isFromAuto：是否是自动支付货款
     * @param targetBill：目标交易单
     */
    private void fillDepositEntryWhenAutoCall(String tradeType, boolean isFromAuto, DynamicObject targetBill) {
    	// Only auto-triggered pay-off bills with deposit deduction and at least one entry get
    	// deposit rows; any other case returns without touching the bill.
    	if (!isFromAuto || !"payoff".equals(tradeType)) {
            return;
        }
        
        boolean depositDeduct = targetBill.getBoolean("depositdeduct");
        if (!depositDeduct) {
            return;
        }
        DynamicObjectCollection selectEntrys = targetBill.getDynamicObjectCollection("entrys");
        //校验数据
        if(EmptyUtil.isEmpty(selectEntrys)){
            return;
        }
        
        //获取票据id
        List<Long> draftListIds = new ArrayList<>();
        // Null entries are skipped, but each kept entry must have a draft bill.
        draftListIds = selectEntrys.stream().filter(Objects::nonNull).map(o1 -> o1.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toList());
        //加载应付票据
        DynamicObject[] billsList = TmcDataServiceHelper.load("cdm_payablebill", "id,draftbillno,sourcebillid,source", new QFilter[]
                {new QFilter("id", "in", draftListIds)});
        logger.info("draftListIds is that is:" + SerializationUtils.toJsonString(draftListIds));
        //以票据id作为map的键
        Map<Long, DynamicObject> billIdAndBillMap = Arrays.stream(billsList).collect(Collectors.toMap(e1 -> e1.getLong("id"), e1 -> e1));
        
        // Returns the deposit objects linked to each payable bill id; each carries an id and a
        // surplusamount, as read below.
        Map<Long, List<DynamicObject>> billIdAndSuretyIdMap = TradeBillHelper.loadSurety(billsList);
        //key:保证金id,value:票据号码集合
        Map<Long, Set<String>> dpBillMap = new HashMap<>();
        Map<Long, DynamicObject> dpBillDyMap = new HashMap<>();
        // Inverts the bill-to-deposit map into deposit id to the set of draft numbers it covers. A
        // bill id that was not loaded is logged and skipped, and a draft number repeated under one
        // deposit is kept once.
        for(Map.Entry<Long, List<DynamicObject>> entry:billIdAndSuretyIdMap.entrySet()){
        	Long key = entry.getKey();
        	logger.info("key is that:" + key);
        	DynamicObject draft = billIdAndBillMap.get(key);
        	if(null == draft){
        		logger.info("draft is null:" + key);
                continue;
            }
        	String billno = draft.getString("draftbillno");
	        List<DynamicObject> dpEntrys = entry.getValue();
	        for(DynamicObject depositDyj : dpEntrys){
	        	long dpId = depositDyj.getLong("id");
        		//若存在该保证金将票据加入set
	        	if(dpBillMap.containsKey(dpId)){
	        		dpBillMap.get(dpId).add(billno);
        		}else {//若保证金id不存在，新建集合
        			Set<String> set = new HashSet<>();
    				set.add(billno);
    				dpBillMap.put(dpId,set);
        		}
	        	// The first deposit object seen for an id becomes the source for that deposit's
	        	// row.
	        	if(!dpBillDyMap.containsKey(dpId)){
	        			dpBillDyMap.put(dpId, depositDyj);
	        	}
        	}
        }
        Set<Long> longSet = dpBillMap.keySet();
        // Row order follows the hash map's key order, so deposit rows are not sorted.
        ArrayList<Long> dpIdList = new ArrayList<>(longSet);
        //按保证金生成保证金分录
        DynamicObjectCollection depositentrys = targetBill.getDynamicObjectCollection("depositentry");
        for(int i = 0; i<dpIdList.size(); i++){
        	Long dpId = dpIdList.get(i);
        	Set<String> billNos = dpBillMap.get(dpId);
        	StringJoiner billnoStr = new StringJoiner(";");
        	for(String billNo : billNos){
        		billnoStr.add(billNo);
        	}
        	// Draft numbers are joined with semicolons and a trailing one is added, as in "A;B;";
        	// the order within a row follows the hash set.
        	String billnosString = billnoStr.toString() + ";";
        	DynamicObject depositentry = depositentrys.addNew();
    		// The full list is kept in the tag field. The shown field is cut when it exceeds 255
    		// characters, to the first 245 plus "...", 248 characters in all.
    		depositentry.set("dpbillnos_tag", billnosString);
    		String substr = billnosString;
    		if (billnosString.length() > 255) {
    			substr = billnosString.substring(0,245) + "...";
    		}
    		depositentry.set("dpbillnos", substr);
    		// createDpDataRow runs one payable-bill query per deposit.
    		createDpDataRow(billNos, dpBillDyMap.get(dpId), depositentry);
        }
        //根据保证金分录重新计算保证金抵扣金额
        calcDepositData(targetBill);
        
    }
    
    
    /**
     * 重新计算保证金抵扣金额
     * @param targetBill
     */
    private void calcDepositData(DynamicObject targetBill) {
    	// The header deduction is the sum over all deposit rows of deducted amount plus interest,
    	// with empty values counted as zero, so rows of 8000 and 2000 with no interest give 10000.
    	// Rows built here set no dinterestamount, so only an existing value adds to it.
    	DynamicObjectCollection dpEntrys = targetBill.getDynamicObjectCollection("depositentry");
    	BigDecimal deductamount  = BigDecimal.ZERO;
    	for(DynamicObject dpEntry : dpEntrys){
    		BigDecimal dpdeductamount = dpEntry.getBigDecimal("dpdeductamount");
    		BigDecimal dinterestamount = dpEntry.getBigDecimal("dinterestamount");
    		if(EmptyUtil.isEmpty(dpdeductamount)) {
            	dpdeductamount = BigDecimal.ZERO;
            }
            if(EmptyUtil.isEmpty(dinterestamount)) {
            	dinterestamount = BigDecimal.ZERO;
            }
            deductamount = deductamount.add(dpdeductamount).add(dinterestamount);
    	}
    	targetBill.set("deductamount", deductamount);
    }

    private void createDpDataRow(Set<String> billNos, DynamicObject depositDyj, DynamicObject depositentry) {
        // Surety money is summed over payable bills whose draft number is in the set, that are pay
        // bills, and that have status C and are registered; bills outside those filters add
        // nothing.
        QFilter draftBillNoFilter = new QFilter("draftbillno", "in", billNos);
        QFilter rpTypeFilter = new QFilter("rptype", "=", "paybill");
        QFilter billStatusFilter = new QFilter("billstatus", "=", "C");
        QFilter draftBillStatusFilter = new QFilter("draftbillstatus", "=", "registered");
        DynamicObject[] payableBills = TmcDataServiceHelper.load("cdm_payablebill", "id,suretymoney", new QFilter[]{
        	draftBillNoFilter, rpTypeFilter, billStatusFilter, draftBillStatusFilter
        });
        BigDecimal suretyMoneyTotal = BigDecimal.ZERO;
        for(DynamicObject payableBill :payableBills ){
        	suretyMoneyTotal = suretyMoneyTotal.add(payableBill.getBigDecimal("suretymoney"));
        }
        BigDecimal surplusAmount = EmptyUtil.isEmpty(depositDyj.getBigDecimal("surplusamount"))? BigDecimal.ZERO 
        		: depositDyj.getBigDecimal("surplusamount");
        // The default deduction is the smaller of the deposit surplus and that total, so a surplus
        // of 8000 against surety of 10000 gives 8000; an empty surplus counts as 0, which gives 0.
        BigDecimal defaultSuretyAmount = surplusAmount.compareTo(suretyMoneyTotal) >= 0 ? suretyMoneyTotal:surplusAmount;
        //初始化默认值：剩余金额为保证金剩余金额，本次抵扣金额取保证金总金额与剩余金额的较小值，担保方式为保证金
        depositentry.set("guarantway", "deposit");
        depositentry.set("dpbillno", depositDyj);
        // The remaining amount is stored as read from the deposit, without the empty-to-zero
        // default used above.
        depositentry.set("dpremainamount",depositDyj.getBigDecimal("surplusamount"));
        depositentry.set("dpsource", "gm");
        depositentry.set("dpdeductamount", defaultSuretyAmount);
    }

    /**
     * @description 初始化单据头字段
     * @param targetBill
     */
    private void initFeilds(DynamicObject targetBill) {
        // 币别如果多选不一样的话则让其为空
        Set<Object> currencyIds = new HashSet<>();
        Set<Object> recBodyNames = new HashSet<>();
        // Drafts are reloaded in one query by id as cdm_draftbillf7 objects and replace the mapped
        // ones on each entry, so later reads of currency, acceptor name and available amount use
        // the reloaded objects.
        DynamicObjectCollection entrys = targetBill.getDynamicObjectCollection("entrys");
        if (!EmptyUtil.isEmpty(entrys)) {
        	// 过滤出票据id
        	Set<Long> draftbillId = entrys.stream().map(e -> e.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());
        	// 按id重新加载选择的票据信息
        	DynamicObject[] draftBills = TmcDataServiceHelper.load(draftbillId.toArray(), EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
        	Map<Long, DynamicObject> draftIdAndDyMap = Arrays.stream(draftBills).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        	for (DynamicObject entry : entrys) {
                DynamicObject selectDraftBill = entry.getDynamicObject("draftbill");
                // Entries without a draft are skipped and add no currency or acceptor.
                if(EmptyUtil.isNoEmpty(selectDraftBill)) {
                	// 加载票据详情
                	DynamicObject draftBill = draftIdAndDyMap.get(selectDraftBill.getLong("id"));
                	entry.set("draftbill", draftBill);
                	// 重新获取票据
                	selectDraftBill = entry.getDynamicObject("draftbill");
                	Object curreyId = selectDraftBill.getDynamicObject("currency").getPkValue();
                	currencyIds.add(curreyId);
                	recBodyNames.add(selectDraftBill.getString("acceptername"));
                	// billamt starts as the draft's available amount.
                	entry.set("billamt", selectDraftBill.getBigDecimal("availableamount"));
                }
            }
        }
        // The header currency is set only when every loaded draft shares one currency, taken from
        // the first entry's draft; no entries or mixed currencies give null.
        if (currencyIds.size() != 1) {
        	targetBill.set("currency", null);
        } else {
        	DynamicObject currency = entrys.get(0).getDynamicObject("draftbill").getDynamicObject("currency");
        	targetBill.set("currency", currency);
        }
        String tradeType = targetBill.getString("tradetype");
        DynamicObject draftType = targetBill.getDynamicObject("drafttype");
        if (null != draftType) {
        	String setTlementType = draftType.getString("settlementtype");
        	// For collection or discount trades whose draft type has the business settlement type,
        	// the receiver name is cleared unless all drafts share one acceptor name. A missing
        	// draft type or any other combination keeps the mapped value.
        	if (
        			(tradeType.equals(DraftTradeTypeEnum.COLLECT.getValue()) 
        			|| tradeType.equals(DraftTradeTypeEnum.DISCOUNT.getValue()))
        			&& SettleMentTypeEnum.BUSINESS.getValue().equals(setTlementType)
        	) {
        		if (recBodyNames.size() != 1) {
        			targetBill.set("recbodyname", null);
        		}
        	}
        }
	}

	private void calcDeInterestAmountAllEntry(DynamicObject targetBill) {
	}

}
