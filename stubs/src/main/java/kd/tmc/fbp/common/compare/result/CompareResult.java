package kd.tmc.fbp.common.compare.result;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/** 资金框架替身：一个匹配组（源记录 id 集合与匹配上的目标记录 id 集合）。 */
public class CompareResult {
    private final Set<Object> srcIdSet = new LinkedHashSet<>();
    private final Set<Object> tarIdSet = new LinkedHashSet<>();

    public CompareResult() {
    }

    public CompareResult(Collection<?> srcIds, Collection<?> tarIds) {
        srcIdSet.addAll(srcIds);
        tarIdSet.addAll(tarIds);
    }

    public Set<Object> getSrcIdSet() {
        return srcIdSet;
    }

    public Set<Object> getTarIdSet() {
        return tarIdSet;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CompareResult)) {
            return false;
        }
        CompareResult that = (CompareResult) o;
        return srcIdSet.equals(that.srcIdSet) && tarIdSet.equals(that.tarIdSet);
    }

    @Override
    public int hashCode() {
        return Objects.hash(srcIdSet, tarIdSet);
    }

    @Override
    public String toString() {
        return "CompareResult{src=" + srcIdSet + ", tar=" + tarIdSet + "}";
    }
}
