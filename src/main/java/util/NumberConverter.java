package util;

import java.io.Reader;

import kotlin.io.TextStreamsKt;

public final class NumberConverter {
    private NumberConverter() {
    }

    public static String readText(Reader reader) {
        return TextStreamsKt.readText(reader);
    }
}
