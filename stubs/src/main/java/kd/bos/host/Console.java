package kd.bos.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 平台替身的控制台：每行命令是用户或调度做的一件事，操作结果连同其全部消息打印出来。参数即一条命令；无参数时逐行读标准输入。
 * <pre>
 * op &lt;opKey&gt; &lt;entity&gt; &lt;id,id,…|@bills.json&gt; [name=value …]   执行操作（save 可给 JSON 单据）
 * task &lt;class&gt; [name=value …]                                执行调度任务或数据检查
 * show &lt;entity&gt; &lt;id,…&gt;                                        以 JSON 打印单据
 * </pre>
 */
public class Console {

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            run(args);
            return;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                System.out.println("> " + line);
                try {
                    run(line.split("\\s+"));
                } catch (Exception e) {
                    // 反射调用的任务抛出的异常：打印任务自己的消息
                    Throwable t = e instanceof java.lang.reflect.InvocationTargetException && e.getCause() != null ? e.getCause() : e;
                    System.out.println("error: " + t.getMessage());
                }
            }
        }
    }

    static void run(String[] cmd) throws Exception {
        switch (cmd[0]) {
            case "op":
                OperateOption option = OperateOption.create();
                variables(cmd, 4).forEach(option::setVariableValue);
                OperationResult result = cmd[3].startsWith("@")
                        ? OperationServiceHelper.executeOperate(cmd[1], cmd[2], Bills.fromJson(cmd[2], read(cmd[3].substring(1))), option)
                        : OperationServiceHelper.executeOperate(cmd[1], cmd[2], cmd[3].split(","), option);
                print(result);
                break;
            case "task":
                task(cmd[1], variables(cmd, 2));
                break;
            case "show":
                for (DynamicObject obj : Store.load(Metadata.get(cmd[1]), cmd[2].split(","))) {
                    System.out.println(JSON.toJSONString(Bills.toJson(obj), SerializerFeature.PrettyFormat));
                }
                break;
            default:
                throw new IllegalArgumentException("未知命令：" + cmd[0] + "（op、task、show）");
        }
    }

    private static JSONArray read(String file) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8).trim();
        return text.startsWith("[") ? JSON.parseArray(text) : JSON.parseArray("[" + text + "]");
    }

    private static Map<String, String> variables(String[] cmd, int from) {
        Map<String, String> map = new HashMap<>();
        for (int i = from; i < cmd.length; i++) {
            int eq = cmd[i].indexOf('=');
            map.put(cmd[i].substring(0, eq), cmd[i].substring(eq + 1));
        }
        return map;
    }

    /** 调度任务 execute(RequestContext, Map)，或数据检查 execute()。 */
    private static void task(String className, Map<String, String> params) throws Exception {
        Object task = Operations.newInstance(className);
        for (Method m : task.getClass().getMethods()) {
            if ("execute".equals(m.getName()) && m.getParameterCount() == 2) {
                m.invoke(task, RequestContext.get(), new HashMap<String, Object>(params));
                System.out.println("task done: " + className);
                return;
            }
        }
        System.out.println("task result: " + task.getClass().getMethod("execute").invoke(task));
    }

    static void print(OperationResult result) {
        System.out.println("success: " + result.isSuccess() + ", success ids: " + result.getSuccessPkIds());
        if (!result.getBillNos().isEmpty()) {
            System.out.println("  bill nos: " + result.getBillNos());
        }
        StringBuilder joined = new StringBuilder();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            System.out.println("  " + info);
            joined.append(joined.length() == 0 ? "" : "\n").append(info.getMessage());
        }
        // 服务以 setMessage 给出的消息（如提交电票失败），不在错误列表中时另行打印
        String message = result.getMessage();
        if (message != null && !message.isEmpty() && !message.contentEquals(joined)) {
            System.out.println("  " + message);
        }
    }
}
