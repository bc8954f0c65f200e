package util;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ProxyListProvider {
    private ProxyListProvider() {
    }

    public static List listOf(Object element) {
        return CollectionsKt.listOf(element);
    }
}
