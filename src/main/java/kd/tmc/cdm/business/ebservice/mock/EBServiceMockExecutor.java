/*
 * Executes a bank service against canned replies read from t_cdm_bank_mock instead of a bank.
 * execute runs the service's usual steps in order: validate, beforeRequest, build the request,
 * then one of rollback, handleEBException or handleResultBody. Every path returns getEBResult.
 * findMock picks the row for the service URL, and expand fills the reply template from the
 * request.
 */
package kd.tmc.cdm.business.ebservice.mock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.service.ebservice.service.IEBServiceExecutor;

/**
 * 测试环境的银企执行器：不连银行，按模拟报文表 t_cdm_bank_mock 应答。
 * 表的列：fserviceurl 接口地址，fmatch 请求报文须含的文本（空为任意请求，有匹配的行优先），
 * fresponse 应答报文模板，ferrmsg 银行错误信息（非空时按银行报错处理）。
 * 模板中 ${名称} 取请求报文的同名字段；模板的 details 只有一条时按请求的每条明细各生成一条，其中 ${detail.名称} 取该明细的字段，
 * 这样同步应答的批次号与明细号（电票id）总与请求一致。
 */
public class EBServiceMockExecutor implements IEBServiceExecutor {

    private static final Log logger = LogFactory.getLog(EBServiceMockExecutor.class);

    @Override
    public <T> T execute(IEBService<T> service) {
        // A service that fails validation gets no request and no lookup.
        if (!service.validate()) {
            return service.getEBResult();
        }
        service.beforeRequest();
        String url = service.getServiceUrl();
        String request;
        Row mock;
        // Failures while building the body or querying the table roll the service back, since no
        // reply exists yet.
        try {
            request = service.getRequestBuilder().buildRequestBody();
            mock = findMock(url, request);
        } catch (RuntimeException e) {
            logger.error("EBServiceMockExecutor request error:", e);
            service.rollback(e.getMessage(), e);
            return service.getEBResult();
        }
        // A missing row for the URL is also reported through rollback, not as a bank error.
        if (mock == null) {
            String msg = String.format(ResManager.loadKDString("模拟报文表中没有接口 %s 的应答。", "EBServiceMockExecutor_0", "tmc-cdm-business"), url);
            service.rollback(msg, new KDBizException(msg));
            return service.getEBResult();
        }
        // The request must parse as a JSON object for placeholder filling.
        String response = expand(mock.getString("fresponse"), JSON.parseObject(request));
        logger.info("EBServiceMockExecutor url = {}, request = {}, response = {}", url, request, response);
        String errMsg = mock.getString("ferrmsg");
        // A non-blank ferrmsg makes the reply a bank error, and the result body is not processed.
        if (errMsg != null && !errMsg.trim().isEmpty()) {
            service.handleEBException(response, errMsg, new KDBizException(errMsg));
            return service.getEBResult();
        }
        try {
            service.handleResultBody(response);
        } catch (RuntimeException e) {
            logger.error("EBServiceMockExecutor handleResultBody error:", e);
            service.handleEBException(response, e.getMessage(), e);
        }
        return service.getEBResult();
    }

    /** 接口地址相同且请求含 fmatch 文本的行，fmatch 非空的优先 */
    private static Row findMock(String url, String request) {
        // Single quotes in the URL are doubled so it stays one SQL string literal.
        String sql = "select fserviceurl, fmatch, fresponse, ferrmsg from t_cdm_bank_mock where fserviceurl = '" + url.replace("'", "''") + "'";
        Row found = null;
        try (DataSet rows = DB.queryDataSet("EBServiceMockExecutor", DBRouteConst.TMC, sql)) {
            for (Row row : rows) {
                String match = row.getString("fmatch");
                boolean blank = match == null || match.trim().isEmpty();
                // The first row whose match text occurs in the request is returned at once.
                if (!blank && request.contains(match)) {
                    return row;
                }
                // The first blank-match row is kept as a fallback. Example: rows (blank, "X")
                // return the second when the request contains X, otherwise the first; null is
                // returned when no row applies.
                if (blank && found == null) {
                    found = row;
                }
            }
        }
        return found;
    }

    private static String expand(String template, JSONObject request) {
        Object parsed = JSON.parse(template);
        JSONArray requestDetails = request.getJSONArray("details");
        // Detail expansion applies only when the template is an object and the request has a
        // details array.
        if (parsed instanceof JSONObject && requestDetails != null) {
            JSONArray details = ((JSONObject) parsed).getJSONArray("details");
            if (details != null && details.size() == 1) {
                String item = details.getJSONObject(0).toJSONString();
                JSONArray expanded = new JSONArray();
                for (int i = 0; i < requestDetails.size(); i++) {
                    // Example: a request with three details and a one-item template yields three
                    // reply details, each with ${detail.detailSeqID} set from its own detail.
                    expanded.add(JSON.parse(replace(item, requestDetails.getJSONObject(i), "detail.")));
                }
                ((JSONObject) parsed).put("details", expanded);
                template = ((JSONObject) parsed).toJSONString();
            }
        }
        // Top-level placeholders are filled afterwards, so ${name} inside the expanded details
        // also takes the request's top-level value.
        return replace(template, request, "");
    }

    private static String replace(String text, JSONObject values, String prefix) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            // Only scalar fields are substituted; nested objects and arrays are skipped, null
            // becomes empty text, and placeholders without a matching key stay as written.
            if (!(value instanceof JSONObject) && !(value instanceof JSONArray)) {
                text = text.replace("${" + prefix + entry.getKey() + "}", value == null ? "" : value.toString());
            }
        }
        return text;
    }
}
