/*
 * Audits cheque inventory bills by creating, for each bill, a new cdm_inventoryresult record that
 * copies the bill's header and non-cash-side entries and stores count and amount comparisons.
 * process first calls fillInventoryHeadInfo, which builds the result with a fresh id and bill
 * number and writes both back onto the source bill as its link. It then calls fillRecInventoryInfo
 * for blank-cheque counts, and fillPayInventoryInfo for filled-cheque amounts only when
 * isinventoryfilled is true. The source bills are saved before the results, and
 * ChequeInventoryCancelAuditService later reads the link fields to delete the result.
 */
package kd.tmc.cdm.business.opservice.bankdrafts;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.helper.CodeRuleHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ChequeInventoryAuditService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(ChequeInventoryAuditService.class);

    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>(16);
        //银行票据盘点单
        selector.add("inventorydate");
        //组织
        selector.add("company");
        //银行账号
        selector.add("bankaccount");
        //币别
        selector.add("currency");
        //是否按银行帐号盘点
        selector.add("isbybankaccount");
        //是否已录入收付款单
        selector.add("isinventoryfilled");
        //业务日期
        selector.add("bizdate");
        //盘点日期
        selector.add("inventorydate");
        //收票详情汇总（空白实盘-收票金额汇总）
        selector.add("filledacutaiamount");
        //收票详情汇总（空白帐面-收票金额汇总）
        selector.add("filledchequeamount");
        //收票详情汇总（空白实盘-张数汇总）
        selector.add("blankactualcount");
        //收票详情汇总（空白帐面-张数汇总）
        selector.add("blankchequecount");
        //付票详情汇总（空白实盘-张数汇总）
        selector.add("filledactualcount");
        //付票详情汇总（空白帐面-张数汇总）
        selector.add("filledchequecount");
        //票据盘点结果单号及ID
        selector.add("draftinventoryreport");
        selector.add("draftinventoryreportid");
        //描述
        selector.add("description");

        //空白票据实盘(非现金方)
        selector.add("blankactual_ncd_entry");
        selector.add("blankactual_ncd_entry.e_ncd_blankactual");
        //空白票据帐面(非现金方)
        selector.add("blankcheque_ncd_entry");
        selector.add("blankcheque_ncd_entry.e_ncd_blankcheque");
        selector.add("blankcheque_ncd_entry.e_ncd_blankcheckstatus");

        //空白票据实盘((现金方))
        selector.add("blankactual_cd_entry");
        selector.add("blankactual_cd_entry.e_cd_blankactualdraft");
        //空白票据帐面((现金方))
        selector.add("blankcheque_cd_entry");
        selector.add("blankcheque_cd_entry.e_cd_blankcheque");
        selector.add("blankcheque_cd_entry.e_cd_blankcheckstatus");

        //入票详情（非现金方）
        selector.add("filledactual_ncd_entry");
        selector.add("filledactual_ncd_entry.e_ncd_fiillactual");

        //入票详情（非现金方）
        selector.add("filled_ncdcheque_entry");
        selector.add("filled_ncdcheque_entry.e_ncd_fillcheque");
        selector.add("filled_ncdcheque_entry.e_ncd_fillcheckstatus");

        //入票详情（现金方）
        selector.add("filledactual_cd_entry");
        selector.add("filledactual_cd_entry.e_cd_filledactual");

        //入票详情（现金方）
        selector.add("filled_cd_chequeentry");
        selector.add("filled_cd_chequeentry.e_cd_fillcheque");
        selector.add("filled_cd_chequeentry.e_cd_fillcheckstatus");

        return selector;
    }

    /**
     * Each call creates brand-new result records, one per bill, even when a bill already carries a
     * link from an earlier run.
     */
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        logger.info("process is start");
        //结果
        DynamicObjectType inventoryResultType = EntityMetadataCache.getDataEntityType("cdm_inventoryresult");
        //需要更新的数据
        Set<DynamicObject> needUpdateInventoryDataSet = new HashSet<>(16);

        for (DynamicObject chequeInventoryDy : dataEntities) {

            // When isinventoryfilled is false, fillPayInventoryInfo is not called and the result's
            // amount fields and filled-cheque entries keep their defaults.
            boolean isinventoryFilled = chequeInventoryDy.getBoolean("isinventoryfilled");
            //结果头信息
            DynamicObject inventoryResultDy = fillInventoryHeadInfo(inventoryResultType, chequeInventoryDy);
            fillRecInventoryInfo(chequeInventoryDy, inventoryResultDy);
            if (isinventoryFilled) {
                fillPayInventoryInfo(chequeInventoryDy, inventoryResultDy);
            }
            needUpdateInventoryDataSet.add(inventoryResultDy);
        }
        // Stores the link fields set in fillInventoryHeadInfo on the source bills; the results
        // collected above are saved in the next call.
        SaveServiceHelper.save(dataEntities);
        SaveServiceHelper.save(needUpdateInventoryDataSet.toArray(new DynamicObject[0]));
    }

    /**
     * Builds the result header from the bill and links the two records both ways: the result's
     * sourcebillid is the bill id, and the bill's draftinventoryreport and draftinventoryreportid
     * receive the result's number and id.
     */
    private DynamicObject fillInventoryHeadInfo(DynamicObjectType inventoryResultType,
                                                DynamicObject chequeInventoryDy) {
        //是否已录入收付款单
        boolean ischeckPaybill = chequeInventoryDy.getBoolean("isinventoryfilled");
        //银行账号
        DynamicObject bankAcc = chequeInventoryDy.getDynamicObject("bankaccount");
        //组织
        DynamicObject orgDy = chequeInventoryDy.getDynamicObject("company");
        //币种
        DynamicObject currencyDy = chequeInventoryDy.getDynamicObject("currency");
        //盘点日期
        Date inventoryDate = chequeInventoryDy.getDate("inventorydate");
        //业务日期
        Date dataDate = chequeInventoryDy.getDate("bizdate");
        //是否按银行帐号盘点
        boolean isbybankAccount = chequeInventoryDy.getBoolean("isbybankaccount");

        long inventoryId = chequeInventoryDy.getLong("id");
        //结果单头信息
        DynamicObject inventoryResultDy = new DynamicObject(inventoryResultType);
        // The id is generated here instead of at save time because it is written back to the
        // source bill before either record is saved.
        long pkId = DB.genGlobalLongId();
        inventoryResultDy.set("id", pkId);
        //结果单号
        String generateNumber = CodeRuleHelper.generateNumber("cdm_inventoryresult", inventoryResultDy,
                (String) null, (String) null);
        // The number comes from the cdm_inventoryresult code rule, applied to the result as filled
        // so far, and is reused as the bill's draftinventoryreport.
        inventoryResultDy.set("billno", generateNumber);

        inventoryResultDy.set("bankaccount", bankAcc);
        inventoryResultDy.set("currency", currencyDy);
        inventoryResultDy.set("company", orgDy);
        inventoryResultDy.set("inventorydate", inventoryDate);
        inventoryResultDy.set("bizdate", dataDate);
        inventoryResultDy.set("isbybankaccount", isbybankAccount);
        inventoryResultDy.set("isinventoryfilled", ischeckPaybill);
        inventoryResultDy.set("sourcebillid", inventoryId);
        // Fixed values for every result created here: inventorytype "blank" and billstatus "A".
        inventoryResultDy.set("inventorytype", "blank");
        inventoryResultDy.set("billstatus", "A");

        String description = chequeInventoryDy.getString("description");
        inventoryResultDy.set("description", description);
        // creator is the user of the current request, not a value copied from the bill.
        inventoryResultDy.set("creator", RequestContext.get().getCurrUserId());

        //关联结果
        chequeInventoryDy.set("draftinventoryreport", generateNumber);
        chequeInventoryDy.set("draftinventoryreportid", pkId);
        return inventoryResultDy;
    }

    /**
     * Copies the two non-cash blank entry lists into the result and derives counts; the cash-side
     * lists are only counted, not copied. Each adjusted figure adds one cash-side list to the
     * opposite non-cash list: for example, cash actual 5 plus non-cash book 2 gives 7, and
     * non-cash actual 1 plus cash book 4 gives 5, so blankdiffcount is 2.
     */
    private void fillRecInventoryInfo(DynamicObject chequeInventoryDy,
                                      DynamicObject inventoryResultDy) {

        //空白票据实盘(非现金方)
        DynamicObjectCollection blank_actual_ncd_entrys = chequeInventoryDy.getDynamicObjectCollection("blankactual_ncd_entry");
        DynamicObjectCollection result_blankAcutal_ncd_entrys = inventoryResultDy.getDynamicObjectCollection("blankactual_ncd_entry");

        for (DynamicObject blank_actual_ncd_entry : blank_actual_ncd_entrys) {
            // One result entry is added per source entry, even when its reference is empty, so the
            // later size equals the source entry count.
            DynamicObject result_blankAcutal_ncd_entry = result_blankAcutal_ncd_entrys.addNew();
            DynamicObject buss_e_ncd_bankdraft = blank_actual_ncd_entry.getDynamicObject("e_ncd_blankactual");
            result_blankAcutal_ncd_entry.set("e_ncd_blankactual", buss_e_ncd_bankdraft);
        }
        // Taken from the result collection, which started empty on the new result, so it equals
        // the number of source entries.
        int blank_ncd_actual_countSum = result_blankAcutal_ncd_entrys.size();

        //空白票据帐面(非现金方)
        DynamicObjectCollection blank_cheque_ncd_entrys = chequeInventoryDy.getDynamicObjectCollection("blankcheque_ncd_entry");
        DynamicObjectCollection result_cheque_ncd_entrys = inventoryResultDy.getDynamicObjectCollection("blankcheque_ncd_entry");

        for (DynamicObject blank_cheque_ncd_entry : blank_cheque_ncd_entrys) {
            DynamicObject result_cheque_ncd_entry = result_cheque_ncd_entrys.addNew();
            DynamicObject blank_e_ncd_cheque = blank_cheque_ncd_entry.getDynamicObject("e_ncd_blankcheque");
            result_cheque_ncd_entry.set("e_ncd_blankcheque", blank_e_ncd_cheque);
        }
        int blank_ncd_cheque_countSum = result_cheque_ncd_entrys.size();

        //空白票据实盘((现金方))
        DynamicObjectCollection blankActual_cd_entryentity = chequeInventoryDy.getDynamicObjectCollection("blankactual_cd_entry");
        int blank_cd_actualCount = blankActual_cd_entryentity.size();
        // Cash-side actual entries are counted but not copied into the result.
        inventoryResultDy.set("blankactualcount", blank_cd_actualCount);


        // The non-cash book count is stored under blankcdchequecount and also feeds the adjusted
        // actual count below.
        inventoryResultDy.set("blankcdchequecount", blank_ncd_cheque_countSum);
        //收票实盘=现金方空白票据实盘+非现金方帐面数据
        int blankActualAdjCount = blank_cd_actualCount + blank_ncd_cheque_countSum;
        inventoryResultDy.set("blankactualadjcount", blankActualAdjCount);

        //空白票据帐面((现金方))
        DynamicObjectCollection blank_cd_chequeEntrys = chequeInventoryDy.getDynamicObjectCollection("blankcheque_cd_entry");
        int blank_cheque_count = blank_cd_chequeEntrys.size();
        inventoryResultDy.set("blankchequecount", blank_cheque_count);

        inventoryResultDy.set("ncdblankactualcount", blank_ncd_actual_countSum);
        //收票账面=现金方帐面数据+非现金方实盘数据
        int blankChequeAdjCount = blank_ncd_actual_countSum + blank_cheque_count;
        // blankdiffcount is the adjusted actual count minus this value, so a positive difference
        // means more counted than on the books.
        inventoryResultDy.set("blankchequeadjcount", blankChequeAdjCount);

        //差异
        inventoryResultDy.set("blankdiffcount", (blankActualAdjCount - blankChequeAdjCount));

    }

    /**
     * Applies the same cross-over as the counts, but with money: actual entries sum payamount of
     * the referenced draft and book entries sum relateamount. For example, cash actual 1000 plus
     * non-cash book 200 gives fillactualadjamount 1200, non-cash actual 300 plus cash book 800
     * gives fillchequeadjamount 1100, and filldiffamount is 100.
     */
    private void fillPayInventoryInfo(DynamicObject chequeInventoryDy,
                                      DynamicObject inventoryResultDy) {

        //入票详情（非现金方）
        BigDecimal fill_ncd_actual_amountSum = BigDecimal.ZERO;
        DynamicObjectCollection fill_actual_ncd_entrys = chequeInventoryDy.getDynamicObjectCollection("filledactual_ncd_entry");
        DynamicObjectCollection result_fill_actual_ncd_entrys = inventoryResultDy.getDynamicObjectCollection("filledactual_ncd_entry");

        for (DynamicObject fill_actual_ncd_entry : fill_actual_ncd_entrys) {
            DynamicObject result_fill_actual_ncd_entry = result_fill_actual_ncd_entrys.addNew();
            DynamicObject fill_e_ncd_actual = fill_actual_ncd_entry.getDynamicObject("e_ncd_fiillactual");
            result_fill_actual_ncd_entry.set("e_ncd_fiillactual", fill_e_ncd_actual);
            // An entry with an empty draft reference is still copied to the result but adds
            // nothing to the sum.
            if (EmptyUtil.isNoEmpty(fill_e_ncd_actual)) {
                BigDecimal payamount = fill_e_ncd_actual.getBigDecimal("payamount");
                fill_ncd_actual_amountSum = fill_ncd_actual_amountSum.add(payamount);
            }
        }

        //付票账面(非现金方)
        BigDecimal fill_ncd_cheque_amountSum = BigDecimal.ZERO;
        DynamicObjectCollection fill_ncd_chaqueEntitys = chequeInventoryDy.getDynamicObjectCollection("filled_ncdcheque_entry");
        DynamicObjectCollection result_ncd_chequeEntitys = inventoryResultDy.getDynamicObjectCollection("filled_ncdcheque_entry");

        for (DynamicObject fill_ncd_chaqueEntity : fill_ncd_chaqueEntitys) {
            DynamicObject result_ncd_chequeEntity = result_ncd_chequeEntitys.addNew();
            DynamicObject fill_ncd_cheque = fill_ncd_chaqueEntity.getDynamicObject("e_ncd_fillcheque");
            result_ncd_chequeEntity.set("e_ncd_fillcheque", fill_ncd_cheque);
            if (EmptyUtil.isNoEmpty(fill_ncd_cheque)) {
                BigDecimal payamount = fill_ncd_cheque.getBigDecimal("relateamount");
                fill_ncd_cheque_amountSum = fill_ncd_cheque_amountSum.add(payamount);
            }
        }

        //入票详情（现金方）
        DynamicObjectCollection fill_cd_actualEntrys = chequeInventoryDy.getDynamicObjectCollection("filledactual_cd_entry");
        // Cash-side actual entries are summed without being copied; entries with an empty
        // e_cd_filledactual are filtered out, and an empty list yields ZERO.
        BigDecimal fill_cd_actualAmountSum = fill_cd_actualEntrys.stream()
                .filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("e_cd_filledactual")))
                .map(v -> v.getDynamicObject("e_cd_filledactual").getBigDecimal("payamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        inventoryResultDy.set("fillactualamount", fill_cd_actualAmountSum);
        //非现金方帐面数据
        inventoryResultDy.set("fillnchequeamount", fill_ncd_cheque_amountSum);
        //付票实盘=现金方实盘+非现金方帐面数据
        BigDecimal fillActualAdjAmount = fill_ncd_cheque_amountSum.add(fill_cd_actualAmountSum);
        inventoryResultDy.set("fillactualadjamount", fillActualAdjAmount);

        //付票帐面（现金方）
        DynamicObjectCollection fill_cd_chequeEntitys = chequeInventoryDy.getDynamicObjectCollection("filled_cd_chequeentry");
        // Same pattern as the cash-side actual sum, but reading relateamount from the referenced
        // book draft.
        BigDecimal fill_cd_chequeAmountSum = fill_cd_chequeEntitys.stream()
                .filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("e_cd_fillcheque")))
                .map(v -> v.getDynamicObject("e_cd_fillcheque").getBigDecimal("relateamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        inventoryResultDy.set("fillchequeamount", fill_cd_chequeAmountSum);
        inventoryResultDy.set("fillnactualamount", fill_ncd_actual_amountSum);
        //付票帐面=现金方帐面+非现金方实盘
        BigDecimal fillChequeAdjAmount = fill_ncd_actual_amountSum.add(fill_cd_chequeAmountSum);
        inventoryResultDy.set("fillchequeadjamount", fillChequeAdjAmount);
        // Adjusted actual minus adjusted book amount; positive when more was counted than
        // recorded.
        inventoryResultDy.set("filldiffamount", (fillActualAdjAmount.subtract(fillChequeAdjAmount)));
    }

}
