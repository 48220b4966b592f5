/*
 * Turns a discount application into a discount trade bill after field mapping. For each target
 * bill it reloads the full source bill, copies the bank charge, and sets the trade type, bill type
 * and source id. It then drops drafts that the source marks invalid from both the draft entries
 * and the discount entries. When the source has quotation rows, each discount row gets the adjust
 * days of the first selected quotation, and getDisRoughlyInterest recomputes that row's interest.
 * When those days are positive, calcEntryInterestBySelf then rolls the row figures up into the
 * header totals, so it has to run after the per-row pass.
 */
package kd.tmc.cdm.business.convert;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DiscountApplyBill2TradeBillConvertPlugin extends AbstractConvertPlugIn {
	
	/**
	 * Converts a percentage field to a fraction, so a rate of 3.6 becomes 0.036.
	 */
	private static final BigDecimal PERCENT = new BigDecimal("0.01");
	
	/**
	 * Scale used when the annual rate fraction is rounded half up, before interest is computed.
	 */
	private static final int PRESION = 10;
	
	@Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        String targetEntityNumber = getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for(ExtendedDataEntity entity : billDataEntities) {
        	DynamicObject targetBill = entity.getDataEntity();
        	
        	// 根据源单据分录关联单据ID加载源单
        	List<DynamicObject> srcRows = (List<DynamicObject>)entity.getValue("ConvertSource");
        	// Only the first source row is read, through the mapped id property, so every target
        	// bill is loaded from that one source bill's primary key.
        	Object pkValue = ((DynamicProperty)e.getFldProperties().get("id")).getValue(srcRows.get(0));
        	// The source bill is loaded whole because its bank charge, its entries' invalid flags
        	// and its quotation rows are all read below.
        	DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(pkValue, getSrcMainType());
        	targetBill.set("poundage", sourceBill.get("bankcharge"));
        	
        	// 类型、单据类型
        	targetBill.set("tradetype", "discount");
        	DynamicObject billType = TmcDataServiceHelper.loadSingle(DraftTradeTypeEnum.getType("discount"), "bos_billtype");
        	targetBill.set("billtype", billType);
        	
        	// 源单ID、贴现分录编辑标识
        	targetBill.set("sourcebillid", pkValue);
        	targetBill.set("iseditdiscountentry", "1");
        	
        	// 过滤作废票据
        	DynamicObjectCollection discountApplyEntry = sourceBill.getDynamicObjectCollection("entrys");
        	// Invalidity is read only from the source entries, so the ids of their drafts are
        	// gathered into a set that filters both target collections; a draft listed twice adds
        	// one id.
        	Set<Long> invalidDraftIdSet = discountApplyEntry.stream().filter(row -> row.getBoolean("isinvalid")).map(row -> row.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());
        	DynamicObjectCollection entrys = targetBill.getDynamicObjectCollection("entrys");
        	DynamicObjectCollection discountEntry = targetBill.getDynamicObjectCollection("discountentry");
        	entrys.removeIf(row -> invalidDraftIdSet.contains(row.getDynamicObject("draftbill").getLong("id")));
        	// The draft count is taken after removal, so five mapped drafts with one invalid give
        	// 4.
        	targetBill.set("draftcount", entrys.size());
        	discountEntry.removeIf(row -> invalidDraftIdSet.contains(row.getDynamicObject("dis_selectbillid").getLong("id")));
        	for(DynamicObject entry : entrys){
        		BigDecimal amount = entry.getDynamicObject("draftbill").getBigDecimal("amount");
        		BigDecimal billAmount = entry.getBigDecimal("billamt");
        		// Flags a row for splitting when the draft's face amount exceeds the amount
        		// carried on the row, such as a draft of 100000 with billamt 60000; equal amounts
        		// leave the flag untouched.
        		if(amount.compareTo(billAmount)>0){
        			entry.set("isneedsplit", true);
        		}
        	}
        	
        	// 报价分录处理，取选中的报价生成贴现信息
        	DynamicObjectCollection inquiryEntry = sourceBill.getDynamicObjectCollection("inquiryentrys");
        	if (inquiryEntry.size() > 0) {
        		// Only quotations ticked as selected count. If several are ticked, the first in
        		// collection order supplies the adjust days; with none ticked, the days fall back
        		// to 0.
        		List<DynamicObject> inquiryEntryList = inquiryEntry.stream().filter(o -> o.getBoolean("isselect")).collect(Collectors.toList());
        		int adjustDays = 0;
        		// Every discount row gets the same adjust days, then getDisRoughlyInterest writes
        		// its interest figures back onto the row; the returned value is not used.
        		for (DynamicObject entry : discountEntry) {
        			adjustDays = inquiryEntryList.isEmpty() ? 0 : inquiryEntryList.get(0).getInt("adjustdays");
        			entry.set("dis_days", adjustDays);
        			// 计算贴现分录利息
        			getDisRoughlyInterest(targetBill, entry);
        		}
        		// adjustDays holds the value from the last loop pass, which equals that of every
        		// pass; with no discount rows it stays 0 and the header totals are left as mapped.
        		if (adjustDays > 0) {
        			// Header discount days are set to 0, while each row's dis_days carries the
        			// adjustment.
        			targetBill.set("discount_days", 0);
        			calcEntryInterestBySelf(targetBill, discountEntry);
        		}
			}
        }
        
    }
	
	/**
	 * Rolls the per-row interest results into header totals; an empty collection returns at once
	 * and leaves the header untouched. Header discount interest is the own-borne part only, while
	 * the all-in total adds the advanced part back, so rows with own interest 552 and advanced
	 * interest 368 give discount_interest 552 and alldiscountinterest 920.
	 */
	private void calcEntryInterestBySelf(DynamicObject targetBill, DynamicObjectCollection disEntry) {
		if (EmptyUtil.isEmpty(disEntry)) {
			return;
		}
		BigDecimal allRoughlyInterest = new BigDecimal(BigInteger.ZERO);
		BigDecimal allInterest = new BigDecimal(BigInteger.ZERO);
		BigDecimal payInterest = new BigDecimal(BigInteger.ZERO);
		BigDecimal discAmt = new BigDecimal(BigInteger.ZERO);
		for (DynamicObject entry : disEntry) {
			BigDecimal dis_roughlyAmount = entry.getBigDecimal("dis_roughlyinterest");
			allRoughlyInterest = allRoughlyInterest.add(dis_roughlyAmount);

			BigDecimal dis_interestAmount = entry.getBigDecimal("dis_interest");
			BigDecimal dis_payAmount = entry.getBigDecimal("dis_payinterestamount");
			BigDecimal disDiscAmt = entry.getBigDecimal("dis_discamt");

			allInterest = allInterest.add(dis_interestAmount);
			payInterest = payInterest.add(dis_payAmount);
			discAmt = discAmt.add(disDiscAmt);
		}
		targetBill.set("roughly_interest", allRoughlyInterest); 
		targetBill.set("payinterestamount", payInterest); // 代垫利息总额
		targetBill.set("alldiscountinterest", allInterest.add(payInterest));
		targetBill.set("discount_interest", allInterest); // 贴现利息
		targetBill.set("discamt", discAmt); // 贴现金额总额
	}

	/**
	 * Computes one discount row's interest from the header rate, day basis and currency precision,
	 * splits it into advanced and own parts, and writes these plus the net discount amount onto
	 * the row.
	 */
	private BigDecimal getDisRoughlyInterest(DynamicObject targetBill, DynamicObject disEntry) {
		DynamicObject billDy = disEntry.getDynamicObject("dis_selectbillid");
		BigDecimal dis_billAmount = disEntry.getBigDecimal("dis_subamount");
		Date dis_expireDate = billDy.getDate("draftbillexpiredate");
		int dis_days = disEntry.getInt("dis_days");
		Date bizDate = targetBill.getDate("bizdate");
		
		BigDecimal rate = targetBill.getBigDecimal("rate").multiply(PERCENT).setScale(PRESION, RoundingMode.HALF_UP);
		
		
		int interestday = targetBill.getInt("interestday");
		// Interest days are the day difference from business date to expiry, minus one, plus the
		// row's adjust days, so a difference of 90 with 3 adjust days gives 92.
		int days = DateUtils.getDiffDays(bizDate, dis_expireDate) - 1 + dis_days;
		
		int amtprecision = targetBill.getDynamicObject("currency").getInt("amtprecision");
		// Rounds half up to the currency's amount precision, passing half-up as its legacy integer
		// code; 100000 at 3.6% for 92 days on a 360-day basis gives 100000 × 0.036 × 92 / 360 =
		// 920.00. interestday must not be 0, since the division would throw.
		BigDecimal disRoughlyInterest =  dis_billAmount.multiply(rate).multiply(new BigDecimal(days)).divide(new BigDecimal(interestday), amtprecision, RoundingMode.HALF_UP.ordinal());
		
		BigDecimal dis_ownInterestAmount = disRoughlyInterest;
		
		boolean ispaybyagree = targetBill.getBoolean("ispaybyagree");
		BigDecimal dis_payinterestamount = BigDecimal.ZERO;
		// With agreed sharing, the agreed percentage of the interest becomes advanced interest and
		// the remainder is own interest, so an agreed rate of 40 splits 920.00 into 368.00
		// advanced and 552.00 own. Without it, advanced interest is zero and own interest is the
		// whole amount.
		if (ispaybyagree) {
			BigDecimal agreeRate = targetBill.getBigDecimal("agreerate").multiply(PERCENT);
			dis_payinterestamount = disRoughlyInterest.multiply(agreeRate).setScale(amtprecision, RoundingMode.HALF_UP.ordinal()); // 代垫利息
			dis_ownInterestAmount = disRoughlyInterest.subtract(dis_payinterestamount); // 自贴利息
		}
		disEntry.set("dis_roughlyinterest", disRoughlyInterest); // 预估利息
		disEntry.set("dis_interest", dis_ownInterestAmount);
		disEntry.set("dis_payinterestamount", dis_payinterestamount);
		
		// The net discount amount subtracts only own interest from the row's sub-amount, so 100000
		// less 552.00 gives 99448.00.
		BigDecimal dis_disCamt = disEntry.getBigDecimal("dis_subamount").subtract(dis_ownInterestAmount);
		disEntry.set("dis_discamt", dis_disCamt);
		
		return disRoughlyInterest;
	}

}
