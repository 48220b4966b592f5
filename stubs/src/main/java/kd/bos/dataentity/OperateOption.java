package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/** 平台替身：操作参数（字符串变量表）。 */
public class OperateOption {
    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String key, String value) {
        variables.put(key, value);
    }

    public String getVariableValue(String key) {
        return variables.get(key);
    }

    public String getVariableValue(String key, String defaultValue) {
        return variables.getOrDefault(key, defaultValue);
    }

    public boolean containsVariable(String key) {
        return variables.containsKey(key);
    }

    public Map<String, String> getVariables() {
        return variables;
    }
}
