/*
 * Test-data helpers. resetWithBaseData wipes the in-process store and saves the fixed ids that
 * other tests use: organizations 100 and 101, currency 1 and bank account 200. The two op
 * overloads run an operation with default options, either on bills built from a JSON array string
 * or on existing bills given by primary key.
 */
package kd.tmc.cdm;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Bills;
import kd.bos.host.Db;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** 测试数据：清空库、建基础资料，并像控制台一样以 JSON 单据执行操作。 */
public final class TestBills {
    private TestBills() {
    }

    public static void resetWithBaseData() {
        Db.reset();
        op("save", "bos_org", "[{id:100,number:'1001',name:'华东资金中心'},{id:101,number:'1002',name:'华南分公司'}]");
        op("save", "bd_currency", "[{id:1,number:'CNY',name:'人民币'}]");
        op("save", "bd_accountbanks", "[{id:200,number:'6222001',name:'工行基本户',company:100}]");
    }

    public static OperationResult op(String opKey, String entity, String bills) {
        return OperationServiceHelper.executeOperate(opKey, entity, Bills.fromJson(entity, JSON.parseArray(bills)), OperateOption.create());
    }

    public static OperationResult op(String opKey, String entity, Object... pks) {
        return OperationServiceHelper.executeOperate(opKey, entity, pks, OperateOption.create());
    }
}
