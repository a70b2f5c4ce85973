/*
 * Encodes sample values with each converter and decodes them again, expecting the value it started
 * with. The types covered are boolean, int, long, double, strings in a given or fixed charset, and
 * JSON objects. Malformed JSON is also checked and must decode to null.
 */
package vn.jalnovio.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import vn.jalnovio.LevelDB_Converter;
import vn.jalnovio.map.MapInfo;

public class ConverterTest {

    /**
     * Decodes the bytes that encoding just produced, so equality shows that the two methods undo
     * each other.
     */
    private static <V> V roundTrip(LevelDB_Converter<V> converter, V value) {
        return converter.bytesToObject(converter.objectToBytes(value));
    }

    @Test
    public void convertersRoundTrip() {
        assertEquals(true, roundTrip(Converter_Boolean.getInstance(), true));
        assertEquals(false, roundTrip(Converter_Boolean.getInstance(), false));
        assertEquals(Integer.valueOf(-70000), roundTrip(Converter_Integer.INSTANCE, -70000));
        assertEquals(Long.valueOf(1L << 40), roundTrip(Converter_Long.INSTANCE, 1L << 40));
        assertEquals(Double.valueOf(-3.25), roundTrip(Converter_Double.INSTANCE, -3.25));
        // The non-ASCII letter checks that the charset named in the constructor is the one used
        // both ways.
        assertEquals("chào", roundTrip(new Converter_String("UTF-16"), "chào"));
        assertEquals("xin chào", roundTrip(Converter_UTF8String.INSTANCE, "xin chào"));

        MapInfo info = new MapInfo();
        info.size = 3;
        info.maxId = 7;
        // The objects are compared through toString, so matching field values are enough to pass.
        assertEquals(info.toString(), roundTrip(new Converter_JSON<>("UTF-8", MapInfo.class), info).toString());
        assertEquals(info.toString(), roundTrip(new Converter_UTF8JSON<>(MapInfo.class), info).toString());
        // Truncated JSON makes bytesToObject return null rather than throw.
        assertNull(new Converter_UTF8JSON<>(MapInfo.class).bytesToObject("{size:".getBytes()));
    }
}
