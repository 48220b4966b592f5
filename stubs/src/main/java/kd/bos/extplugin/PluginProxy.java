package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

/** 平台替身：扩展点插件代理；扩展插件以 Java ServiceLoader 登记。 */
public class PluginProxy<T> {
    private final List<T> plugins = new ArrayList<>();

    /**
     * The extensionPoint argument is ignored in this stub. Every provider of the given type that
     * ServiceLoader finds is loaded, whichever extension point is named.
     */
    public static <T> PluginProxy<T> create(Class<T> type, String extensionPoint) {
        PluginProxy<T> proxy = new PluginProxy<>();
        ServiceLoader.load(type).forEach(proxy.plugins::add);
        return proxy;
    }

    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
