/*
 * Runs a bank draft query for each selected record and folds the bank's results into this
 * operation's result. For each record, process reads the bank account, org, business type, data
 * date and new-draft flag, and builds the query parameters. It passes them to queryOp, which calls
 * the bank service facade and turns each returned note into a success id or an error entry.
 * process then copies those errors into the shared operationResult and combines the success flags,
 * so one failed record makes the whole operation fail.
 */
package kd.tmc.cdm.business.opservice.bankdrafts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.cdm.business.ebservice.api.IEBServiceFacade;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

/**
 *  导入汇票查询
 */

public class QueryBankDraftsService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(QueryBankDraftsService.class);

    /**
     * Lists the six fields that process reads, so the framework loads them onto each data entity
     * before process runs.
     */
    @Override
    public List<String> getSelector() {
    	
    	List<String> selector = new ArrayList<>(16);
        selector.add("bankaccount");
        selector.add("org");
        selector.add("biztype");
        selector.add("datadate");
        selector.add("importway");
        selector.add("isonlynewdraft");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
    	
    	// Each record triggers its own bank query, and its errors are added to the same shared
    	// operationResult.
    	for (DynamicObject data : dataEntities) {
    		DynamicObject orgDy = data.getDynamicObject("org");
			DynamicObject bankaccountDy = data.getDynamicObject("bankaccount");
			String bizTypeStr = data.getString("biztype");
            Date dataDateTime = data.getDate("datadate");
            // Formats the date to day precision and parses it back, dropping the time, so a value
            // taken at 14:30 becomes midnight of the same day before it is sent to the bank.
            Date dataDate = DateUtils.stringToDate(DateUtils.formatString(dataDateTime, "yyyy-MM-dd"), "yyyy-MM-dd");
            data.getString("importway");
            Boolean isOnlynewDraft = data.getBoolean("isonlynewdraft");
            
            // The facade takes a list of account ids, but this list only ever holds the single
            // account of the current record.
            List<Long> bankList = new ArrayList<>(1);
            	bankList.add(bankaccountDy.getLong("id"));
            	
            Map<String , List<String>> interfaceTypeMap = new HashMap<>(2);
            // 查询收票
    		List<String> ticStatusEnums = Collections.singletonList("100006");
    		interfaceTypeMap.put("0", ticStatusEnums);
            // Key "1" is added only when the flag is false, so a record limited to new drafts
            // queries only under key "0".
            if (Boolean.FALSE.equals(isOnlynewDraft)) {
            	 // 出票查询
	    		interfaceTypeMap.put("1", ticStatusEnums);
            }
            List<String> draftTypeEnums = Arrays.asList("AC01", "AC02");
           
            OperationResult queryResult = queryOp(bankList, interfaceTypeMap, draftTypeEnums,dataDate,bizTypeStr,orgDy.getLong("id"));
            // 银行查询的错误带回操作结果
            queryResult.getAllErrorInfo().forEach(operationResult::addErrorInfo);
            // Combined with AND, so once any record's query fails, success stays false for every
            // later record in the loop.
            operationResult.setSuccess(operationResult.isSuccess() && queryResult.isSuccess());
		
    		
		}
    }

    
    /**
     * 查询操作
     * @param accountIdSet
     * @param interfaceTypeMap
     * @param draftTypeEnums
     * @param dataDate
     * @param bizTypeStr
     * @param orgId
     */
    private OperationResult queryOp(List<Long> accountIdSet, Map<String , List<String>> interfaceTypeMap, List<String> draftTypeEnums,Date dataDate,String bizTypeStr,long orgId) {
    	
    	  // A local result separate from the inherited operationResult; process merges it back
    	  // after the call.
    	  OperationResult operationResult = new OperationResult();
    	
        IEBServiceFacade bankService = EBServiceFacadeFactory.getBankService();

        List<NoteResult> noteResults = bankService.queryDraftBillByImportBankData(draftTypeEnums, interfaceTypeMap, accountIdSet,true,dataDate,bizTypeStr,orgId);
        List<Object> successBillIdList = new ArrayList<>(10);
        for (NoteResult noteResult : noteResults) {
            // Success is reset on every note, so the final flag follows the last note only: a
            // failing note then a succeeding one leaves success true, though the first note's
            // error entry remains.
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
        // The count includes every returned note, failed ones too, while only successful bill ids
        // go into the success list.
        operationResult.setBillCount(noteResults.size());
        operationResult.setSuccessPkIds(successBillIdList);
        return operationResult;
    }
}
