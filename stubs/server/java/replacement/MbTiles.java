// Part of the replacement server: a stand-in for the app's offline map server, which cannot be had
// here. Writes a small MBTiles map (an SQLite 3 database file with the tables "metadata" and
// "tiles") directly in the SQLite file format, so that no SQLite library is needed on the server.
package replacement;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class MbTiles {

    private static final int PAGE = 4096;

    private MbTiles() {
    }

    /** The map of an area (degrees) at zoom levels min..max; tiles stored with TMS rows. */
    static byte[] build(double south, double west, double north, double east, int minZoom, int maxZoom, Map<String, String> metadata) {
        List<Object[]> meta = new ArrayList<>();
        for (Map.Entry<String, String> m : metadata.entrySet()) {
            meta.add(new Object[]{m.getKey(), m.getValue()});
        }
        List<Object[]> tiles = new ArrayList<>();
        for (int z = minZoom; z <= maxZoom; z++) {
            int n = 1 << z;
            int x0 = tileX(west, n), x1 = tileX(east, n), y0 = tileY(north, n), y1 = tileY(south, n);
            for (int x = x0; x <= x1; x++) {
                for (int y = y0; y <= y1; y++) {
                    tiles.add(new Object[]{(long) z, (long) x, (long) (n - 1 - y), Images.tile(z, x, y)});
                }
            }
        }
        List<byte[]> pages = new ArrayList<>();
        pages.add(null); // page 1: the schema, written last
        int metaRoot = table(pages, meta);
        int tilesRoot = table(pages, tiles);
        List<Object[]> schema = new ArrayList<>();
        schema.add(new Object[]{"table", "metadata", "metadata", (long) metaRoot, "CREATE TABLE metadata (name text, value text)"});
        schema.add(new Object[]{"table", "tiles", "tiles", (long) tilesRoot,
                "CREATE TABLE tiles (zoom_level integer, tile_column integer, tile_row integer, tile_data blob)"});
        List<byte[]> cells = new ArrayList<>();
        for (int i = 0; i < schema.size(); i++) {
            cells.add(leafCell(i + 1, record(schema.get(i))));
        }
        pages.set(0, leafPage(cells, 100));
        byte[] first = pages.get(0);
        byte[] h = "SQLite format 3\0".getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(h, 0, first, 0, 16);
        first[16] = (byte) (PAGE >> 8);
        first[17] = (byte) PAGE;
        first[18] = 1;
        first[19] = 1;
        first[21] = 64;
        first[22] = 32;
        first[23] = 32;
        be(first, 24, 1);          // change counter
        be(first, 28, pages.size()); // pages in the file
        be(first, 40, 1);          // schema cookie
        be(first, 44, 4);          // schema format
        be(first, 56, 1);          // UTF-8
        be(first, 92, 1);          // version-valid-for
        be(first, 96, 3040001);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : pages) {
            out.write(p, 0, PAGE);
        }
        return out.toByteArray();
    }

    private static int tileX(double lng, int n) {
        return Math.max(0, Math.min(n - 1, (int) Math.floor((lng + 180) / 360 * n)));
    }

    private static int tileY(double lat, int n) {
        double r = Math.toRadians(lat);
        return Math.max(0, Math.min(n - 1, (int) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * n)));
    }

    /** Writes a table's rows (rowids 1..n) as leaf pages, under one interior root if needed. */
    private static int table(List<byte[]> pages, List<Object[]> rows) {
        List<Integer> leaves = new ArrayList<>();
        List<Long> lastKeys = new ArrayList<>();
        List<byte[]> cells = new ArrayList<>();
        int used = 8;
        for (int i = 0; i <= rows.size(); i++) {
            byte[] cell = i < rows.size() ? leafCell(i + 1, record(rows.get(i))) : null;
            // A row whose cell does not fit in one page is refused here, whereas SQLite itself
            // keeps the start of such a payload in the page and spills the rest into overflow
            // pages.
            if (cell != null && cell.length > PAGE - 35 - 8) {
                throw new IllegalStateException("row too large for one page");
            }
            if (cell == null || used + cell.length + 2 > PAGE) {
                if (!cells.isEmpty() || leaves.isEmpty()) {
                    pages.add(leafPage(cells, 0));
                    leaves.add(pages.size());
                    lastKeys.add((long) i);
                }
                cells = new ArrayList<>();
                used = 8;
            }
            if (cell != null) {
                cells.add(cell);
                used += cell.length + 2;
            }
        }
        if (leaves.size() == 1) {
            return leaves.get(0);
        }
        byte[] page = new byte[PAGE];
        page[0] = 0x05;
        int n = leaves.size() - 1;
        be2(page, 3, n);
        be(page, 8, leaves.get(n));
        int content = PAGE;
        for (int i = 0; i < n; i++) {
            ByteArrayOutputStream c = new ByteArrayOutputStream();
            byte[] child = new byte[4];
            be(child, 0, leaves.get(i));
            c.write(child, 0, 4);
            varint(c, lastKeys.get(i));
            byte[] cell = c.toByteArray();
            content -= cell.length;
            System.arraycopy(cell, 0, page, content, cell.length);
            be2(page, 12 + 2 * i, content);
        }
        be2(page, 5, content);
        pages.add(page);
        return pages.size();
    }

    private static byte[] leafPage(List<byte[]> cells, int headerAt) {
        byte[] page = new byte[PAGE];
        page[headerAt] = 0x0D;
        be2(page, headerAt + 3, cells.size());
        int content = PAGE;
        for (int i = 0; i < cells.size(); i++) {
            byte[] cell = cells.get(i);
            content -= cell.length;
            System.arraycopy(cell, 0, page, content, cell.length);
            be2(page, headerAt + 8 + 2 * i, content);
        }
        be2(page, headerAt + 5, content);
        return page;
    }

    private static byte[] leafCell(long rowid, byte[] record) {
        ByteArrayOutputStream c = new ByteArrayOutputStream();
        varint(c, record.length);
        varint(c, rowid);
        c.write(record, 0, record.length);
        return c.toByteArray();
    }

    /** An SQLite record: header (size, serial types), then the values. */
    private static byte[] record(Object[] values) {
        ByteArrayOutputStream types = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (Object v : values) {
            if (v instanceof Long) {
                long l = (Long) v;
                // Every integer gets serial type 6 (eight bytes), even a small one, whereas SQLite
                // itself picks the smallest type that holds the value (types 1 to 6, or 8 and 9
                // for the constants 0 and 1); readers accept either.
                varint(types, 6);
                for (int i = 7; i >= 0; i--) {
                    data.write((int) (l >>> (8 * i)));
                }
            } else {
                byte[] b = v instanceof byte[] ? (byte[]) v : ((String) v).getBytes(StandardCharsets.UTF_8);
                varint(types, 2L * b.length + (v instanceof byte[] ? 12 : 13));
                data.write(b, 0, b.length);
            }
        }
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        int size = types.size() + 1;
        if (size > 127) {
            size++;
        }
        varint(r, size);
        r.write(types.toByteArray(), 0, types.size());
        r.write(data.toByteArray(), 0, data.size());
        return r.toByteArray();
    }

    private static void varint(ByteArrayOutputStream out, long v) {
        byte[] tmp = new byte[9];
        int n = 0;
        do {
            tmp[n++] = (byte) (v & 0x7f);
            v >>>= 7;
        } while (v != 0);
        for (int i = n - 1; i >= 0; i--) {
            out.write(tmp[i] | (i > 0 ? 0x80 : 0));
        }
    }

    private static void be(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >>> (8 * (3 - i)));
        }
    }

    private static void be2(byte[] b, int at, int v) {
        b[at] = (byte) (v >> 8);
        b[at + 1] = (byte) v;
    }
}
