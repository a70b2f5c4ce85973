/*
 * Opens a LevelDB store in the folder named by the first argument, then writes two string pairs
 * through a string-to-string map and three integers under one key through a list, printing what
 * each reads back.
 */
import org.jalnovio.LevelDBFactory;

import vn.jalnovio.LevelDBConfig;
import vn.jalnovio.converter.Converter_Integer;
import vn.jalnovio.converter.Converter_UTF8String;
import vn.jalnovio.list.LevelDB_List;
import vn.jalnovio.map.LevelDB_Map;

public class Example {

    public static void main(String[] args) {
        // With no argument this throws ArrayIndexOutOfBoundsException.
        String folder = args[0];
        LevelDBFactory.open(folder, null);

        // The map and the list take configs on the same folder with different byte values, 1 and
        // 2.
        LevelDB_Map<String, String> capitals = new LevelDB_Map<>(new LevelDBConfig(folder, (byte) 1),
                Converter_UTF8String.INSTANCE, Converter_UTF8String.INSTANCE);
        capitals.put("vn", "Hanoi");
        capitals.put("fr", "Paris");
        System.out.println("map: vn=" + capitals.get("vn") + ", fr=" + capitals.get("fr")
                + ", size " + capitals.getInfo().size);

        LevelDB_List<String, Integer> scores = new LevelDB_List<>(new LevelDBConfig(folder, (byte) 2), 4,
                Converter_UTF8String.INSTANCE, Converter_Integer.INSTANCE);
        scores.add("alice", 7);
        scores.add("alice", 9);
        scores.insert("alice", 3, 0);
        System.out.println("list: alice=" + scores.get("alice").values);
    }
}
