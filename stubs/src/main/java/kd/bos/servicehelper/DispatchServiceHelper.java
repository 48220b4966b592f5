package kd.bos.servicehelper;

import java.lang.reflect.Method;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Metadata;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 平台替身：微服务调用。服务名到实现类的对照在类路径 metadata/dispatch/services.json（键为 云.应用.服务）；
 * 没有对照的是其他模块的服务，替身不重写它们，调用只记日志并返回 null。
 */
public class DispatchServiceHelper {
    private static final Log LOG = LogFactory.getLog(DispatchServiceHelper.class);

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        JSONObject services = Metadata.resource("metadata/dispatch/services.json");
        String className = services == null ? null : services.getString(cloud + "." + app + "." + service);
        if (className == null) {
            LOG.info("未实现的服务 {}.{}.{}.{}", cloud, app, service, method);
            return null;
        }
        try {
            // Instead of making a remote call, each call builds a new local instance and runs the
            // first public method whose name and argument count match.
            Object target = Class.forName(className).getDeclaredConstructor().newInstance();
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    return m.invoke(target, args);
                }
            }
            throw new IllegalStateException(className + " 没有方法 " + method);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
