/*
 * Finds which entry of a receivable-bill claim notice rule applies to one receivable bill, or
 * returns null. getClaimInfoByNoticeRule loads the bill's id and company, and getRecNoticeRule
 * picks an enabled rule for that company and handle scheme, falling back to rules with an empty
 * organization. getDraftRecBillDy then queries only the bill fields named in the rule's entry
 * conditions. It also fills a shared field-to-property map, which isMatchRule uses to evaluate
 * each entry's formula against the first queried row. The first entry of the requested scheme
 * whose condition holds is returned.
 */
package kd.tmc.cdm.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.helper.CasHelper;
import kd.tmc.fbp.common.builder.FormulaGetHandle;
import kd.tmc.fbp.common.builder.ISingleTaskContext;
import kd.tmc.fbp.common.builder.SingleTaskContext;
import kd.tmc.fbp.common.util.EmptyUtil;

public class NewRecBillAutoClaimNoticeHelper {
	private static final Log logger = LogFactory.getLog(NewRecBillAutoClaimNoticeHelper.class);
	/**
	 * 根据回单认领通知规则获取匹配的规则分录
	 * @param sourceId
	 * @param handleScheme
	 * @return
	 */
	public static DynamicObject getClaimInfoByNoticeRule(Long sourceId,String handleScheme) {
		
		// Filled by getDraftRecBillDy and then read by isMatchRule, so the query must run before
		// any entry is evaluated; keys are select paths such as "company.id".
		Map<String, DynamicProperty> fldProperties=new HashMap<>();
		//1、获取当前正使用的回单认领通知规则
		QFilter filter = new QFilter("id", "=", sourceId);
		// Only id and company are loaded, because company drives the organization filter; the same
		// id filter is reused for the field query below.
		DynamicObject[] cdmRecBill = BusinessDataServiceHelper.load("cdm_receivablebill", "id,company", new QFilter[]{filter});
		DynamicObject recNoticeRule = null;
		//获取用户的单据快照数据
		if (!ObjectUtils.isEmpty(cdmRecBill)) {
			// If no bill row exists, recNoticeRule stays null and the check below returns null.
			recNoticeRule = getRecNoticeRule(cdmRecBill[0],handleScheme);  //获取通知规则数据
			if(recNoticeRule == null) {
				return null;
			}
		}
		//获取草稿的应收票据数据,用于计算条件
		if (null==recNoticeRule) {
			return null;
		}
		// Restricted to the same bill id; only the first returned row is evaluated below.
		DynamicObjectCollection recBillDys = getDraftRecBillDy(recNoticeRule,fldProperties,new QFilter[] {filter});
		if (!ObjectUtils.isEmpty(recBillDys) && !ObjectUtils.isEmpty(recNoticeRule)) {
			//2、判断是否符合当前规则，若符合，再继续判断规则内的规则是否符合
			List<DynamicObject> entryEntity = recNoticeRule == null ? null : 
				recNoticeRule.getDynamicObjectCollection("rule_entity").stream().filter(o -> handleScheme.equals(o.getString("e_handlescheme"))).collect(Collectors.toList());
			if (null != entryEntity) {
				//3、判断是否符合规则条件,若符合，则终止查询；否则继续查询其他规则
				for (DynamicObject entryRule : entryEntity) {
					// Entries are tried in order and the first match wins, so later entries of the
					// same scheme are never evaluated.
					if(isMatchRule(entryRule, recBillDys.get(0),fldProperties)) {
						return entryRule;
					}
				}
			}
		}
		return null;
	}

	/**
	 * 获取回单认领通知规则
	 * @return
	 */
	private static DynamicObject getRecNoticeRule(DynamicObject cdmElectRecBill,String handleScheme) {
		// 获取指定企业下有效回单认领通知规则
		QFilter ruleCommonFilter = getRuleCommonFilter(cdmElectRecBill, false,handleScheme);
		// e_datafilter_TAG is the serialized condition that both isMatchRule and getDraftRecBillDy
		// parse.
		String properties = "org_entry.u_org,rule_entity,rule_entity.e_rulesname,rule_entity.e_datafilterdesc,"+
                "rule_entity.e_datafilter_TAG,rule_entity.e_datafilter,rule_entity.e_remark,rule_entity.e_savenotifi,rule_entity.e_savenotifi_TAG,"+
				"rule_entity.e_handlescheme,rule_entity.e_receivingtype,rule_entity.e_payertype,rule_entity.e_payerbasetype,"+
                		"rule_entity.e_payerid,rule_entity.e_payer,rule_entity.e_fundflowitem,rule_entity.e_settletype,rule_entity.e_explain";
		// Company-specific rules are searched first.
		DynamicObject[] rules = BusinessDataServiceHelper.load("cdm_recbill_noticerule",properties,new QFilter[] { ruleCommonFilter });
		if (rules.length == 0) {
			// 若没找到适用规则，则获取适用于所有企业的回单认领通知规则
			ruleCommonFilter = getRuleCommonFilter(cdmElectRecBill, true,handleScheme);
			// Second pass, only when no company rule was found: rules whose organization entry is
			// empty.
			rules = BusinessDataServiceHelper.load("cdm_recbill_noticerule",properties, new QFilter[] { ruleCommonFilter });
		}
		if (rules.length == 0) {
			return null;
		}
		// With several matching rules, the first one in load order is used; no sort is applied.
		return rules[0];
	}

	/**
	 * Builds enable = "1" AND (optional) entry handle scheme AND either org = bill company or org
	 * is null. For example, company 100 with isFaceAllOrg false gives enable=1,
	 * e_handlescheme=scheme, u_org=100.
	 */
	private static QFilter getRuleCommonFilter(DynamicObject cdmElectRecBill, Boolean isFaceAllOrg, String handleScheme) {
		Object company = cdmElectRecBill.get("company.id");// 单据快照上的收款人
		QFilter filter = new QFilter("enable", "=", "1");// 是否启用为 是
		// A null or empty handleScheme adds no scheme condition.
		if(StringUtils.isNotEmpty(handleScheme)) filter.and(new QFilter("rule_entity.e_handlescheme", "=", handleScheme));// 处理方案
		if (!isFaceAllOrg) {
			filter.and(new QFilter("org_entry.u_org", "=", company));// 若不只查全部企业的通知规则，则才需要添加组织过滤
		} else {
			filter.and(QFilter.isNull("org_entry.u_org"));// 若为"适用全部企业"，则要求组织为空
		}
		return filter;
	}
	
	/**
	 * 判断是否符合规则条件
	 * @param entryRule
	 * @param ElectRecBillDy
	 * @return
	 */
	private static boolean isMatchRule(DynamicObject entryRule, DynamicObject ElectRecBillDy,Map<String, DynamicProperty> fldProperties) {
		// Stays false only when the formula evaluates false or evaluation throws.
		boolean isMatchRule = false;
		String filterStr = entryRule.getString("e_datafilter_TAG");
		if(!ObjectUtils.isEmpty(filterStr)) {
			// e_datafilter_TAG holds a JSON-serialized CRCondition.
			CRCondition  filterObj = (CRCondition) SerializationUtils.fromJsonString(filterStr, CRCondition.class);
			MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("cdm_receivablebill");
			String baseFilterStr	=	filterObj.buildFullFormula(mainEntityType);
			ISingleTaskContext taskContext	=	(ISingleTaskContext)new SingleTaskContext();
			taskContext.setSrcEntityType(mainEntityType);
			// An empty built formula means the entry has no effective condition and counts as a
			// match.
			if(!"".equals(baseFilterStr)) {
				try {
					FormulaGetHandle<Boolean> basebillFilterHandle	=	new FormulaGetHandle<Boolean>(taskContext, baseFilterStr, Boolean.FALSE);
					// Field values are read from the queried row through fldProperties;
					// Boolean.FALSE is passed as the handle's default.
					Boolean baseBoolean = basebillFilterHandle.GetVchFldValue(fldProperties, ElectRecBillDy, null);
					if( baseBoolean ) {
						isMatchRule	= true;
					}
				}catch(Exception ee) {
					// Any evaluation failure, including unboxing a null result, is logged and
					// leaves the entry unmatched.
					logger.error(ee);
				}
					
			}
			else {
				isMatchRule = true;
			}
		}else {
			// An entry with no stored condition matches unconditionally.
			isMatchRule = true;
		}
		return isMatchRule;
	}

	/**
	 * Selects the bill fields used by any entry's condition, across all entries regardless of
	 * handle scheme, and records their properties in fldProperties.
	 */
	private static DynamicObjectCollection getDraftRecBillDy(DynamicObject noticeRule,Map<String, DynamicProperty> fldProperties, QFilter[] filters) {
		DynamicObjectCollection entryentity = noticeRule.getDynamicObjectCollection("rule_entity");
		// id and company.id are always kept in the select list, even if no condition uses them.
		Set<String>ruleFieldSet = new HashSet<String>(8);
		ruleFieldSet.add("company.id");
		ruleFieldSet.add("id");
		if( !EmptyUtil.isEmpty(entryentity)) {
			for(DynamicObject entryrule:entryentity) {
				String filterStr = entryrule.getString("e_datafilter_TAG");
				if( !CasHelper.isEmpty(filterStr) ) {
					CRCondition  filterObj = (CRCondition) SerializationUtils.fromJsonString(filterStr, CRCondition.class);
					FilterCondition filterCondition = filterObj.getFilterCondition();
					if(EmptyUtil.isNoEmpty(filterCondition)) {
						List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
						for(SimpleFilterRow filterRow:filterRows) {
							ruleFieldSet.add(filterRow.getFieldName());
						}
					}
				}
			}
		}
		// Candidate paths come from the bill metadata, at most two levels into base data. For
		// example, base data "company" with sub-property "id" yields "company.id", and a nested
		// base data field yields "a.b.c".
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("cdm_receivablebill");
		List<String> selProps = new ArrayList<>();
		DataEntityPropertyCollection properties = mainEntityType.getProperties();
		for (IDataEntityProperty property : properties) {
			// Properties with a blank alias are skipped at every level.
			if (StringUtils.isBlank(property.getAlias())) // 过滤掉非业务字段
				continue;
			String propName = property.getName();
			// Top-level names containing "_id" are skipped.
			if (propName.contains("_id"))
				continue;
			if (property instanceof BasedataProp) {
				BasedataProp bdProp = (BasedataProp) property;

				DataEntityPropertyCollection bdProperties = bdProp.getComplexType().getProperties();
				for (IDataEntityProperty prop : bdProperties) {
					if (StringUtils.isBlank(prop.getAlias()))
						continue;
					String secPropName = propName + "." + prop.getName();
					if (prop instanceof BasedataProp) {
						BasedataProp tProp = (BasedataProp) prop;
						DataEntityPropertyCollection tProperties = tProp.getComplexType().getProperties();
						for (IDataEntityProperty tp : tProperties) {
							if (StringUtils.isBlank(tp.getAlias()))
								continue;
							selProps.add(secPropName + "." + tp.getName());
						}
					} else
						selProps.add(secPropName);
				}
			} else
				selProps.add(propName);
		}
		//仅查询规则条件用到的字段
		selProps.retainAll(ruleFieldSet);
		// The select list keeps metadata order; condition fields that have no matching metadata
		// path are dropped by retainAll.
		String selectString = StringUtils.join(selProps.toArray(new Object[selProps.size()]),",");
		DynamicObjectCollection rows;
		// try-with-resources closes the DataSet once it has been copied into a plain collection.
		try (DataSet dsn = QueryServiceHelper.queryDataSet( NewRecBillAutoClaimNoticeHelper.class.getName(),"cdm_receivablebill",
				selectString,
				filters,null) ) {
			rows = ORM.create().toPlainDynamicObjectCollection(dsn);
		}
		// fldProperties is only filled when at least one row was returned.
		if( rows!=null && rows.size()>0 ) {
			DynamicObjectType dType = rows.getDynamicObjectType();
			for(String prop:selProps) {
				fldProperties.put(prop, dType.getProperty(prop));
			}
		}
		int rowSize = rows==null?0:rows.size();
		logger.info("得到转换后的应收票据数量为: "+rowSize+"");
		return rows;
	}
}
