/*
 * Turns one entry of an allocation bill into a saved endorsement business bill
 * (cdm_drafttradebill) as a scheduling task. excute stores the scheduling context, then
 * createEndorseBill runs the chain. It pushes the chosen allocation entry through the conversion
 * service, fills in the endorsee and bank details, sets status C and saves the bill. The outcome,
 * the failing operation name, the error message and the saved bill id go into the task result,
 * which excute returns.
 */
package kd.tmc.cdm.business.opservice.allocation.scheduling;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.helper.BotpHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 调拨单生成背书业务单任务
 */
public class Alloc2EndorseBizBillTask extends AbstractEndorseTask {

    private static Log logger = LogFactory.getLog(Alloc2EndorseBizBillTask.class);

    public Alloc2EndorseBizBillTask(String name) {
        super(name);
    }

    @Override
    public SchedulingResult excute(SchedulingContext ctx) {
        // The context must be stored first, because the allocation bill, the entry id and the
        // indirect-transfer flag are all read from it while the bill is built.
        context = ctx;
        createEndorseBill();
        return getResult();
    }

    protected void createEndorseBill() {
        DynamicObject allocBill = context.getAllocBill();
        Long entryId = context.getEntryId();
        DynamicObject endorseBizBill = null;
        try {
            //下推生成背书业务单
            endorseBizBill = createEndorseBizBillByEntry(allocBill, entryId);
        } catch (Exception ex) {
            // Any exception from pushing or filling the bill ends the task here as a failure
            // carrying the exception message, and nothing is saved. This includes the
            // missing-endorsee error thrown below.
            result.setFailedOp(getName());
            result.setSuccess(false);
            result.setErrorMessage(ex.getMessage());
            logger.error("createEndorseBill() exception:", ex);
            return;
        }

        endorseBizBill.set("billstatus", "C");

        OperationResult saveEndorseBizBillResult = saveBill("save", endorseBizBill);
        if (saveEndorseBizBillResult.isSuccess()) {
            List<Object> ids = saveEndorseBizBillResult.getSuccessPkIds();
            // On success, the first saved primary key becomes the result bill id.
            getResult().setResultBillId((Long) ids.get(0));
            getResult().setSuccess(true);
        } else {
            result.setFailedOp(getName());
            result.setSuccess(false);
            result.setErrorMessage(TmcOperateServiceHelper.decodeErrorMsg(saveEndorseBizBillResult));
        }

    }

    /**
     * 创建背书业务单【推式】
     * @param allocBill 调拨单
     * @param entryId   分录ID
     */
    private DynamicObject createEndorseBizBillByEntry(DynamicObject allocBill, Long entryId) {
        // The set holds only this entry id, so only that row of entryentity is pushed; the first
        // bill returned is the one used.
        Set<Long> entryIdSet = new HashSet<>();
        entryIdSet.add(entryId);
        // 调用下推服务
        DynamicObject[] endoseBizBills = BotpHelper.pushBySpecifiedEntry(new DynamicObject[]{allocBill}, "entryentity", entryIdSet,
                "cdm_drafttradebill");
        DynamicObject endoseBizBill = endoseBizBills[0];
        DynamicObject bankacct = allocBill.getDynamicObject("inaccount");
        DynamicObject beendorsor = allocBill.getDynamicObject("incompany");
        // 间接调拨时，被背书人取票据池所属组织，银行账号取票据池账号
        if (context.isIndrectTransfer()) {
            bankacct = allocBill.getDynamicObject("createpoolaccount");
            DynamicObject billPool = allocBill.getDynamicObject("billpool");
            DynamicObject billPoolOrg = billPool.getDynamicObject("company");
            beendorsor = BusinessDataServiceHelper.loadSingle(billPoolOrg.getPkValue(), "bos_org");
        }
        if (beendorsor == null) {
            throw new KDBizException("endorseor is empty");
        }
        endoseBizBill.set("payeetype", "bos_org");
        endoseBizBill.set("payeetypetext", "bos_org");
        endoseBizBill.set("beendorsor", beendorsor);
        endoseBizBill.set("beendorsortext", beendorsor.getString("name"));
        // 银行账号信息
        if (bankacct != null) {
            endoseBizBill.set("bankacct", bankacct.getString("bankaccountnumber"));
            // 查询开户银行的联行号
            DynamicObject bank = bankacct.getDynamicObject("bank");
            // The bank account's bank id is looked up in bd_finorginfo to read its bebank
            // reference. The bank and bankcode fields are set only when that reference is
            // non-empty.
            DynamicObject finorg = QueryServiceHelper.queryOne("bd_finorginfo", "id,bebank", new QFilter[]{new QFilter("id", "=", bank.getLong("id"))});
            Long bebank = finorg.getLong("bebank");
            if (EmptyUtil.isNoEmpty(bebank)) {
                // 开户银行有设置联行号
                DynamicObject bebankObj = BusinessDataServiceHelper.loadSingle(bebank, "bd_bebank");
                endoseBizBill.set("bank", bebankObj);
                endoseBizBill.set("bankcode", bebankObj.getString("union_number"));
            }
        }

        return endoseBizBill;
    }
}
