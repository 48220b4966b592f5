/*
 * Matches an electronic bill-receipt record (cdm_electronic_sign_deal) against enabled notice
 * rules (cdm_ele_notice_rule) and returns the first rule entry whose stored filter condition
 * evaluates true for that record. It also blanks the claim notice number on such records and adds
 * receivable bill details to the cash receipt generated from a claim. For matching,
 * getEleNoticeRule picks one rule header, first by the record's company and then among rules with
 * no organization. Next, getElectRecBillDy turns the record into a row and fills a shared property
 * map, and isMatchRule evaluates each entry's formula against that row using that map. Because the
 * map is filled by getElectRecBillDy and only read by isMatchRule, the row must be built before
 * any entry is tested. recBillNoticeFromEle follows receivable bill to claim center bill to cash
 * receipt and saves the receipt in a new transaction.
 */
package kd.tmc.cdm.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.helper.CasHelper;
import kd.tmc.fbp.common.builder.FormulaGetHandle;
import kd.tmc.fbp.common.builder.ISingleTaskContext;
import kd.tmc.fbp.common.builder.SingleTaskContext;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

public class ElectRecClaimRuleHelper {

    private static final Log logger=LogFactory.getLog(ElectRecClaimRuleHelper.class);
    /**
     * 根据通知规则获取匹配的规则分录
     * */
    public static DynamicObject getClaimInfoByNoticeRule(Long sourceId,String handleScheme){
        // Starts empty; getElectRecBillDy fills it with select path to property pairs, and
        // isMatchRule hands it to the formula handle so the formula can read fields from the row.
        Map<String, DynamicProperty> fldProperties = new HashMap<>();
        QFilter filter = new QFilter("id","=",sourceId);
        // Only id and company are loaded because getRuleCommonFilter reads nothing but company.id
        // from this object.
        DynamicObject[] cdmElectRecBill=BusinessDataServiceHelper.load("cdm_electronic_sign_deal","id,company", new QFilter[]{filter});
        DynamicObject eleNoticeRule=null;
        // When no record has this id, eleNoticeRule stays null and the isEmpty check below makes
        // the method return null.
        if(!ObjectUtils.isEmpty(cdmElectRecBill)){
            eleNoticeRule = getEleNoticeRule(cdmElectRecBill[0],handleScheme);
            if(null==eleNoticeRule){//匹配不到通知规则则不处理
                return null;
            }
        }
        // Queries the same record again with the full flattened select list, so the row carries
        // every field a rule formula may reference.
        DynamicObjectCollection ElectRecBillDys = getElectRecBillDy(fldProperties,new QFilter[]{filter});
        if(!ObjectUtils.isEmpty(ElectRecBillDys)&&!ObjectUtils.isEmpty(eleNoticeRule)){
            // Without a handling scheme, every entry of the chosen rule is a candidate.
            List<DynamicObject> entryEntity =eleNoticeRule==null?null:new ArrayList<>(eleNoticeRule.getDynamicObjectCollection("rule_entity"));
            if(StringUtils.isNotEmpty(handleScheme)) {//按处理方案过滤分录
                // Entries are narrowed in memory so only those whose e_handlescheme equals
                // handleScheme are tested.
                entryEntity =eleNoticeRule==null?null:eleNoticeRule.getDynamicObjectCollection("rule_entity").stream().filter(o->handleScheme.equals(o.getString("e_handlescheme")))
                        .collect(Collectors.toList());
            }
            if(null != entryEntity){
                for (DynamicObject entryRule:entryEntity) {
                    // Entries are tested in stored order and the first match wins; if entries 1
                    // and 3 both match, entry 1 is returned.
                    if(isMatchRule(entryRule,ElectRecBillDys.get(0),fldProperties)){
                        return entryRule;//不需要匹配了，找到一张规则直接返回即可
                    }
                }
            }
        }
        return null;
    }

    /**
     * Overload for a record the caller already loaded: the object itself is used as the row and no
     * query is made. Unlike the id overload, entries are not narrowed by handleScheme here, so any
     * entry of the chosen rule can match.
     */
    public static DynamicObject getClaimInfoByNoticeRule(DynamicObject cdmElectRecBill,String handleScheme){
        // Eight is only the initial capacity; the map grows as getElectRecBillDy adds one key per
        // select path.
        Map<String, DynamicProperty> fldProperties = new HashMap<>(8);
        DynamicObject eleNoticeRule=null;
        if(!ObjectUtils.isEmpty(cdmElectRecBill)){
            eleNoticeRule = getEleNoticeRule(cdmElectRecBill,handleScheme);
            if(null==eleNoticeRule){//匹配不到通知规则则不处理
                return null;
            }
        }
        DynamicObjectCollection ElectRecBillDys = getElectRecBillDy(fldProperties,cdmElectRecBill);
        if(!ObjectUtils.isEmpty(ElectRecBillDys)&&!ObjectUtils.isEmpty(eleNoticeRule)){
            DynamicObjectCollection entryEntity =eleNoticeRule==null?null:eleNoticeRule.getDynamicObjectCollection("rule_entity");
            if(null != entryEntity){
                for (DynamicObject entryRule:entryEntity) {
                    if(isMatchRule(entryRule,ElectRecBillDys.get(0),fldProperties)){
                        return entryRule;//不需要匹配了，找到一张规则直接返回即可
                    }
                }
            }
        }
        return null;
    }

    /**
     * Looks first for rules that list the record's company in org_entry, then for rules with no
     * organization. The first rule loaded is returned and any further ones are ignored; null means
     * neither search found a rule.
     */
    private static DynamicObject getEleNoticeRule(DynamicObject cdmElectRecBill,String handleScheme){
        QFilter ruleCommonFilter=getRuleCommonFilter(cdmElectRecBill,false,handleScheme);
        // Includes e_datafilter_TAG, which isMatchRule deserializes, and e_handlescheme, which the
        // id overload uses to narrow entries.
        String  properties = "org_entry.u_org,rule_entity.e_rulesname,rule_entity.e_datafilterdesc,rule_entity.e_datafilter_TAG,rule_entity.e_datafilter,rule_entity.e_remark,rule_entity.e_savenotifi,rule_entity.e_savenotifi_TAG,rule_entity.e_handlescheme,rule_entity.e_refuseremark";
        DynamicObject[] rules=BusinessDataServiceHelper.load("cdm_ele_notice_rule",properties,new QFilter[]{ruleCommonFilter});
        if(rules.length==0){//匹配不到适用本组织的则找所有组织的
            ruleCommonFilter=getRuleCommonFilter(cdmElectRecBill,true,handleScheme);
            rules=BusinessDataServiceHelper.load("cdm_ele_notice_rule",properties,new QFilter[]{ruleCommonFilter});
        }
        if(rules.length==0){
            return null;
        }
        else{
            return rules[0];
        }
    }
    //过滤公共条件 启用状态、处理方案、适用组织
    private static QFilter getRuleCommonFilter(DynamicObject cdmElectRecBill,Boolean isFaceAllOrg,String handleScheme){
        Object company=cdmElectRecBill.get("company.id");
        QFilter filter=new QFilter("enable", "=", "1");//状态启用
        if(StringUtils.isNotEmpty(handleScheme)){
            filter.and(new QFilter("rule_entity.e_handlescheme", "=", handleScheme));
        }
        if(!isFaceAllOrg){
            filter.and(new QFilter("org_entry.u_org", "=", company));
        }
        else{
            filter.and(QFilter.isNull("org_entry.u_org"));
        }
        return filter;
    }
    //判断是否符合分录的适用条件。
    private static boolean isMatchRule(DynamicObject entryRule, DynamicObject ElectRecBillDy,Map<String, DynamicProperty> fldProperties){
        boolean isMatchRule=false;
        String filterStr = entryRule.getString("e_datafilter_TAG");//单据规则过滤条件
        if (!ObjectUtils.isEmpty(filterStr)) {
            // e_datafilter_TAG holds a JSON-serialized CRCondition, which buildFullFormula turns
            // into an expression over the cdm_electronic_sign_deal metadata.
            CRCondition filterObj = (CRCondition) SerializationUtils.fromJsonString(filterStr, CRCondition.class);
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("cdm_electronic_sign_deal");
            String baseFilterStr = filterObj.buildFullFormula(mainEntityType);
            ISingleTaskContext taskContext = new SingleTaskContext();
            taskContext.setSrcEntityType(mainEntityType);
            if(!"".equals(baseFilterStr)) {//单据过滤条件
                try{
                    FormulaGetHandle<Boolean> basebillFilterHandle = new FormulaGetHandle<Boolean>(taskContext,baseFilterStr,false);
                    // The formula reads field values from ElectRecBillDy through the properties
                    // that getElectRecBillDy stored in fldProperties.
                    Boolean baseBoolean=(Boolean) basebillFilterHandle.GetVchFldValue(fldProperties,ElectRecBillDy,null);
                    // A null result fails when it is unboxed here, and the catch below then leaves
                    // the entry unmatched.
                    if(baseBoolean){
                        isMatchRule=true;
                    }
                }
                catch(Exception ee){
                    // The exception is only logged, so a formula that cannot be evaluated makes
                    // this entry count as not matching and the caller moves on to the next entry.
                    logger.error(ee);
                }
            }
            else{
                isMatchRule=true;
            }
        }
        else{
            isMatchRule=true;
        }
        return isMatchRule;
    }
    /*
     *收票的单据转换
     */
    private static DynamicObjectCollection getElectRecBillDy(Map<String, DynamicProperty> fldProperties,QFilter[] filters) {
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("cdm_electronic_sign_deal");
        DynamicObjectCollection rows;
        List<String> selProps = new ArrayList<>();
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        for (IDataEntityProperty property : properties) {
            // A property without an alias is skipped along with everything beneath it.
            if (StringUtils.isBlank(property.getAlias()))                continue;

            String propName = property.getName();

            // Any top-level property whose name contains "_id" anywhere is left out of the select
            // list.
            if (propName.contains("_id"))                continue;

            if (property instanceof BasedataProp) {
                BasedataProp bdProp = (BasedataProp) property;
                DataEntityPropertyCollection bdProperties = bdProp.getComplexType().getProperties();

                for (IDataEntityProperty prop : bdProperties) {
                    if (StringUtils.isBlank(prop.getAlias()))                    continue;

                    String secPropName = propName + "." + prop.getName();                    //二级属性（基础资料当前单据体属性）
                    if (prop instanceof BasedataProp) {
                        BasedataProp tProp = (BasedataProp) prop;
                        DataEntityPropertyCollection tProperties = tProp.getComplexType().getProperties();                        //三级属性（基础资料的上级属性）

                        for (IDataEntityProperty tp : tProperties) {
                            if (StringUtils.isBlank(tp.getAlias()))                            continue;

                            selProps.add(secPropName + "." + tp.getName());                        }                    } else {
                        selProps.add(secPropName);                    }                }            } else {
                selProps.add(propName);            }

        }

        // The paths are joined with commas into the select string for the query below.
        String selectString = StringUtils.join(selProps.toArray(new Object[selProps.size()]), ",");
        //多行
        try (DataSet dsn = QueryServiceHelper.queryDataSet(ElectRecClaimRuleHelper.class.getName(),
                "cdm_electronic_sign_deal", selectString,
                filters, null)) {
            // The DataSet is closed by the try block once it has been copied into a collection,
            // and each select path is then looked up as a property name of that collection's type.
            rows = ORM.create().toPlainDynamicObjectCollection(dsn);
        }
        // When no row is found, fldProperties stays empty and the caller sees an empty collection
        // and returns null.
        if (rows != null && rows.size() > 0) {
            DynamicObjectType dType = rows.getDynamicObjectType();
            for (String prop : selProps) {
                fldProperties.put(prop, dType.getProperty(prop));
            }
        }
        int rowSize = rows == null ? 0 : rows.size();
        logger.info("得到转换后的待签收票据数量为: " + rowSize + "");
        return rows;
    }

    /*
     *收票的单据转换
     */
    private static DynamicObjectCollection getElectRecBillDy(Map<String, DynamicProperty> fldProperties,DynamicObject cdmElectRecBill) {
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("cdm_electronic_sign_deal");
        DynamicObjectCollection rows  ;
        List<String> selProps = new ArrayList<>();
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        for (IDataEntityProperty property : properties) {
            if (StringUtils.isBlank(property.getAlias()))                continue;

            String propName = property.getName();

            if (propName.contains("_id"))                continue;

            if (property instanceof BasedataProp) {
                BasedataProp bdProp = (BasedataProp) property;
                DataEntityPropertyCollection bdProperties = bdProp.getComplexType().getProperties();

                for (IDataEntityProperty prop : bdProperties) {
                    if (StringUtils.isBlank(prop.getAlias()))                    continue;

                    String secPropName = propName + "." + prop.getName();                    //二级属性（基础资料当前单据体属性）
                    if (prop instanceof BasedataProp) {
                        BasedataProp tProp = (BasedataProp) prop;
                        DataEntityPropertyCollection tProperties = tProp.getComplexType().getProperties();                        //三级属性（基础资料的上级属性）

                        for (IDataEntityProperty tp : tProperties) {
                            if (StringUtils.isBlank(tp.getAlias()))                            continue;

                            selProps.add(secPropName + "." + tp.getName());                        }                    } else {
                        selProps.add(secPropName);                    }                }            } else {
                selProps.add(propName);            }

        }

        // A fresh collection wrapping just the given object, which lets callers treat both
        // versions alike and read the row at index 0.
        rows = new DynamicObjectCollection();
        rows.add(cdmElectRecBill);
        DynamicObjectType dType = cdmElectRecBill.getDynamicObjectType();
        for (String prop : selProps) {
            fldProperties.put(prop, dType.getProperty(prop));
        }
        int rowSize = rows.size();
        logger.info("得到转换后的待签收票据数量为: " + rowSize + "");
        return rows;
    }

    /**
     * 电子认领单撤销写认领单编号
     */
    public static void cancelWriteClaimNo(Object[] electSignIds) {
        if(electSignIds == null || electSignIds.length == 0)
            return;

        DynamicObjectType type = EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal");
        Long[] longElectSignIds = new Long[electSignIds.length];
        int index = 0;
        for(Object electSignId : electSignIds) {
            // A non-blank String is parsed with Long.valueOf; any other value, including a blank
            // string, goes through the Long cast below.
            if(electSignId instanceof String && !StringUtils.isBlank(electSignId))
                longElectSignIds[index++] = Long.valueOf((String) electSignId);
            else {
                assert electSignId instanceof Long;
                longElectSignIds[index++] = (Long) electSignId;
            }
        }
        // Ids with no stored record are simply absent from the result, so fewer objects than ids
        // may be updated.
        DynamicObject[] electSigns = BusinessDataServiceHelper.load(longElectSignIds, type);

        for(DynamicObject electSign : electSigns) {
            electSign.set("signnoticebill", "");
        }

        Object[] objects = SaveServiceHelper.save(electSigns);

        if(objects == null || objects.length == 0)
            throw new KDBizException(ResManager.loadKDString("收款认领单更新失败", "RecClaimBillHelper_2", "tmc-cdm-common"));
    }

    /**
     * 收款结算
     */
    public static void recBillNoticeFromEle(Long cdmRecBillId) {
        //1、校验收票来源为电子票据且认领通知单号不为空
        //2、查找对应的认领单及其生成的收款单
        //3、补充票据信息后保存收款单
        DynamicObject[] existRecBill = TmcDataServiceHelper.load(new Object[]{cdmRecBillId},
                EntityMetadataCache.getDataEntityType("cdm_receivablebill"));
        // An unknown receivable bill id is only logged and ends the method without changes.
        if (existRecBill.length == 0) {
            logger.info("ElectRecClaimRuleHelper.RecBillNoticeFromEle existRecBill.length = {}", existRecBill.length);
            return;
        }
        DynamicObject cdmRecBill = existRecBill[0];
        String draftBillNo = cdmRecBill.getString("draftbillno");
        String source = cdmRecBill.getString("source");
        long sourceBillId = cdmRecBill.getLong("sourcebillid");
        String sourceBillType = cdmRecBill.getString("sourcebilltype");
        String claimNoticeBillNo = cdmRecBill.getString("claimnoticebillno");
        // Continues only for bills whose source is "bei", whose source type is cdm_electronicbill,
        // whose source id is positive and whose claim notice number is set; any other bill is left
        // untouched.
        if ("bei".equals(source)
                && "cdm_electronicbill".equals(sourceBillType)
                && sourceBillId > 0 && StringUtils.isNotEmpty(claimNoticeBillNo)) {
            //认领通知单号不为空
            QFilter claimFilter = new QFilter("sourceid", "=", String.valueOf(sourceBillId));
            claimFilter.and(new QFilter("datasource", "=", "elerecticket"));//标识为电子票据生成
            // Only claim bills created from electronic tickets (datasource elerecticket) with
            // claim status codes 2 to 5 are considered.
            claimFilter.and(new QFilter("claimstatus", "in",
                    new String[]{"2", "3", "4", "5"}));
            DynamicObject[] claimCenterBills = BusinessDataServiceHelper.load("cas_claimcenterbill",
                    "id,billno,datasource,sourceid,sourcetype", new QFilter[]{claimFilter});
            logger.info("ElectRecClaimRuleHelper.RecBillNoticeFromEle draftBillNo ={},claimCenterBills.length = {}", draftBillNo, claimCenterBills.length);
            if (claimCenterBills.length > 0) {
                // When several claim bills qualify, only the first one's id is followed.
                long claimCenterBillId = claimCenterBills[0].getLong("id");//认领单id
                QFilter casRecBillFilter = new QFilter("sourcebillid", "=", claimCenterBillId);
                casRecBillFilter.and(new QFilter("sourcebilltype", "=", "cas_claimcenterbill"));
                DynamicObject[] casRecBills = BusinessDataServiceHelper.load("cas_recbill",
                        "id,billno,settletnumber,cas_draftinfo,draftbill,cas_draftinfo.draftbillinfo,cas_draftinfo.transamount,cas_draftinfo.recbillcurrency", new QFilter[]{casRecBillFilter});
                logger.info("ElectRecClaimRuleHelper.RecBillNoticeFromEle draftBillNo ={},casRecBills.length = {}", draftBillNo, casRecBills.length);
                if (casRecBills.length > 0) {
                    // Reloads the first matching receipt with its full entity type, so every field
                    // and entry is present before it is changed and saved.
                    casRecBills = BusinessDataServiceHelper.load(new Object[]{casRecBills[0].getPkValue()},
                            EntityMetadataCache.getDataEntityType("cas_recbill"));
                    DynamicObject casRecBill = casRecBills[0];//收款单
                    DynamicObjectCollection draftBills = casRecBill.getDynamicObjectCollection("draftbill");
                    // The draft bill number becomes the receipt's settlement number, and a new
                    // draftbill entry references the receivable bill by both object and id.
                    casRecBill.set("settletnumber", draftBillNo);//结算号
                    DynamicObject payEntry = draftBills.addNew();
                    payEntry.set("fbasedataid", cdmRecBill);
                    payEntry.set("fbasedataid_id", cdmRecBill.getPkValue());
                    //关联的单据ID. AND 票据汇总信息
                    DynamicObjectCollection draftInfoEntries = casRecBill.getDynamicObjectCollection("cas_draftinfo");//票据汇总信息
                    // CasHelper adds the receivable bill's summary to the receipt's cas_draftinfo
                    // entries.
                    CasHelper.addCasRecDraftInfoEntry(draftInfoEntries, new DynamicObject[]{cdmRecBill});

                    // The save runs in a new transaction, apart from any caller's transaction, and
                    // passes fromRecClaim = "true" to the save operation. Its result is only
                    // logged, so a failed save does not throw here.
                    try (TXHandle tx = TX.requiresNew()) {
                        OperateOption operateOption = OperateOption.create();
                        operateOption.setVariableValue("fromRecClaim", "true");//新事务提交保存收款单
                        OperationResult operationResult = TmcOperateServiceHelper.executeOperate("save",
                                "cas_recbill", new DynamicObject[]{casRecBill}, operateOption);
                        logger.info("ElectRecClaimRuleHelper.RecBillNoticeFromEle casRecBill = {}," +
                                        "operationResult.isSuccess = {},operationResult = {}",
                                casRecBill.getString("billno"),
                                operationResult.isSuccess(),decodeMultiErrorMessage(operationResult));
                    }
                }
            }
        }

    }

    /**
     * Joins every error or validation message as "pk:message;". For example, two errors on bill
     * 100 give "100:A;100:B;", and the result is an empty string when there are none. Each primary
     * key is cast to Long.
     */
    private static String decodeMultiErrorMessage(OperationResult operationResult) {
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
        StringBuilder stringBuilder=new StringBuilder();
        for (IOperateInfo iOperateInfo:errorInfos){
            String message = iOperateInfo.getMessage();
            Long pkValue = (Long) iOperateInfo.getPkValue();
            stringBuilder.append(pkValue).append(":");
            stringBuilder.append(message).append(";");
        }
        return stringBuilder.toString();
    }


}
