/*
 * Fetches the bank's on-hand electronic drafts as a scheduled task, using the bank-enterprise
 * direct-connect service. execute reads the optional company, interfacetype and drafttype
 * parameters. It resolves the default direct-connect accounts through getIdAccounts and groups
 * them by organization. It then calls queryOp once per organization. Each queryOp call asks the
 * bank facade for the current day's drafts. Its per-note results are merged into one
 * OperationResult that is only logged, never thrown.
 */
package kd.tmc.cdm.business.task.elecdraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.cdm.business.ebservice.api.IEBServiceFacade;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

/**
 *  电票自动获取在手票据任务
 */
public class QueryBankDraftForInventoryAutoTask extends AbstractTask {
    private static Log logger = LogFactory.getLog(QueryBankDraftForInventoryAutoTask.class);
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        logger.info("电票自动获取在手票据任务开始");

        // With no parameters at all, nothing is queried; the run only logs its start, this message
        // and its end.
        if (paramMap == null || paramMap.isEmpty()) {
            logger.info("电票自动获取在手票据任务参数为空");
        } else {
            Object company = paramMap.get("company");
            logger.info("参数company{}",company);
            List<Long> companyIds = new ArrayList<>(4);
            // When company is absent, companyIds stays empty, so every configured default account
            // is used and grouped by its own organization further down.
            if (EmptyUtil.isNoEmpty(company)) {
                // 界面填写的组织编码转化为组织Id，仅支持单个组织
                String[] orgNo = company.toString().split(",");
                // Only one organization number is accepted: "A,B" or "0" stops the task. This
                // early return and the one below also skip the end-of-task log line.
                if (orgNo.length != 1 || "0".equals(orgNo[0])) {
                    logger.info("not only one org");
                    return;
                }
                companyIds = getOrgIds(orgNo);
                // Numbers that match no bos_org row give an empty list, so an unknown organization
                // ends the run without querying.
                if (companyIds.isEmpty()) {
                    logger.info("组织编码不存在：" + company);
                    return;
                }
            }

            // 获取符合条件的银企直连账号
            List<Long> bankList = getIdAccounts(companyIds);
            // Without any default direct-connect account there is nothing to send to the bank, so
            // the run stops here.
            if(bankList == null||bankList.size() == 0){
                logger.info("银企直连账号未维护");
                return;
            }
            //默认查询托收在手
            List<String> ticStatusEnums = Collections.singletonList("100006");
            //入账类型+状态
            Object interfaceTypeObj = paramMap.get("interfacetype");
            List<String> interfaceTypeList = new ArrayList<>(2);
            Map<String, List<String>> interfaceTypeMap = new HashMap<>(4);
            if (EmptyUtil.isNoEmpty(interfaceTypeObj)) {
                interfaceTypeList = Arrays.stream(interfaceTypeObj.toString().split(",")).collect(Collectors.toList());
            }
            // A blank first entry, as in ",1", which splits into ["", "1"], falls back to the two
            // default types. Every type given maps to the same single-status list.
            if (interfaceTypeList.size() != 0 && !"".equals(interfaceTypeList.get(0))) {
                for (Object interfaceType : interfaceTypeList) {
                    interfaceTypeMap.put(String.valueOf(interfaceType), ticStatusEnums);
                }
            } else {
                //未指定入账类型时默认查询入账类型0和1的在手
                interfaceTypeMap.put("0", ticStatusEnums);
                interfaceTypeMap.put("1", ticStatusEnums);
            }

            Object draftTypes = paramMap.get("drafttype");
            List<String> draftTypeEnums;
            // With no drafttype parameter, both AC01 and AC02 are requested.
            if (EmptyUtil.isEmpty(draftTypes)) {
                draftTypeEnums = Arrays.asList("AC01", "AC02");
            } else {
                String[] draftTypeArray = draftTypes.toString().split(",");
                draftTypeEnums = Arrays.stream(draftTypeArray).map(Object::toString)
                        .collect(Collectors.toList());
            }

            // 未指定组织时，各账户按所属组织分别查询
            Map<Long, List<Long>> orgAccountMap = EmptyUtil.isNoEmpty(companyIds) ? Collections.singletonMap(companyIds.get(0), bankList)
                    : QueryServiceHelper.query("bd_accountbanks", "id,company", new QFilter("id", "in", bankList).toArray()).stream()
                    .collect(Collectors.groupingBy(e -> e.getLong("company"), Collectors.mapping(e -> e.getLong("id"), Collectors.toList())));
            // Collects errors from every organization. Its success flag is ANDed with each
            // organization's flag, so one failing organization marks the whole run failed.
            OperationResult operationResult = new OperationResult();
            // One facade call per organization. For example, accounts 11 and 12 in org 1 and
            // account 13 in org 2 give two calls: (1, [11,12]) and (2, [13]).
            for (Map.Entry<Long, List<Long>> orgAccounts : orgAccountMap.entrySet()) {
                OperationResult orgResult = queryOp(orgAccounts.getValue(), interfaceTypeMap, draftTypeEnums, orgAccounts.getKey());
                orgResult.getAllErrorInfo().forEach(operationResult::addErrorInfo);
                operationResult.setSuccess(operationResult.isSuccess() && orgResult.isSuccess());
            }

            if (operationResult.isSuccess()) {
                logger.info("电票自动获取在手票据任务执行成功");
            } else {
                logger.info("电票自动获取在手票据任务执行失败{}", operationResult.getAllErrorInfo());
            }
        }
        logger.info("电票自动获取在手票据任务结束");
    }

    private List<Long> getIdAccounts(List<Long> companyIds) {
        // A null filter array makes the query return every direct-connect configuration, not just
        // those of one company.
        QFilter[] orgFilter = EmptyUtil.isEmpty(companyIds) ? null : new QFilter("company.id", "in", companyIds).toArray();
        // 获取银企直连配置的默认账户
        DynamicObjectCollection eleTicDys = QueryServiceHelper.query("cdm_electicdirconset",
                "defaultaccount.id as accountid",
                orgFilter);
        List<Long> bankList = eleTicDys.stream().map(i -> i.getLong("accountid")).collect(Collectors.toList());

        return bankList;
    }

    /**
     * Queries the bank for drafts on today's date for the given accounts and organization. It
     * turns each returned NoteResult into either a success bill id or an Error-level message in
     * the result it builds.
     */
    private OperationResult queryOp(List<Long> accountIdSet, Map<String, List<String>> interfaceTypeMap, List<String> draftTypeEnums, long orgId) {

        //当天日期，精确到天
        Date dataDate = DateUtils.stringToDate(DateUtils.formatString(new Date(),
                "yyyy-MM-dd"), "yyyy-MM-dd");

        String bizTypeStr = "rec";

        OperationResult operationResult = new OperationResult();
        IEBServiceFacade bankService = EBServiceFacadeFactory.getBankService();
        // 调用前置接口,会解析并返回处理结果
        List<NoteResult> noteResults = bankService.queryDraftBillByImportBankData(draftTypeEnums,
                interfaceTypeMap, accountIdSet, true, dataDate, bizTypeStr, orgId);
        List<Object> successBillIdList = new ArrayList<>(10);
        for (NoteResult noteResult : noteResults) {
            // A successful note records its bill id. A failed note is logged with its code and
            // message and added as an error. Each note also sets the success flag, so later notes
            // overwrite earlier ones.
            if (EBResultStatusCode.SUCCESS.equals(noteResult.getStatusCode())) {
                successBillIdList.add(noteResult.getBillId());
                operationResult.setSuccess(true);
            } else {
                logger.error(String.format("查询数据失败，errCode:{%s}，errMsg:{%s}。", noteResult.getErrCode(), noteResult.getErrMsg()));
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setLevel(ErrorLevel.Error);
                operateErrorInfo.setMessage(noteResult.getErrMsg());
                operationResult.addErrorInfo(operateErrorInfo);
                operationResult.setSuccess(false);
            }
        }
        // The bill count is the number of notes returned by the bank, successful or not.
        operationResult.setBillCount(noteResults.size());
        operationResult.setSuccessPkIds(successBillIdList);
        return operationResult;
    }

    /**
     * Maps organization numbers to bos_org ids; numbers with no match are simply absent from the
     * result.
     */
    private List<Long> getOrgIds(String[] orgNo) {
        List<Long> orgIds = new ArrayList<>(10);
        if (orgNo.length > 0) {
            DynamicObjectCollection coll = QueryServiceHelper.query("bos_org", "id",
                    new QFilter[]{new QFilter("number", "in", orgNo)});
            for(DynamicObject org : coll){
                orgIds.add(org.getLong("id"));
            }
        }
        return orgIds;
    }
}
