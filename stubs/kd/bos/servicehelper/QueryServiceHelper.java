// Stand-in for the host platform (kd.bos): the query service over the in-memory store; flat rows, one per entry row when an entry field is used.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        List<String[]> cols = new ArrayList<>();
        if (fields != null) {
            for (String item : fields.split(",")) {
                String[] parts = item.trim().split("\\s+");
                if (!parts[0].isEmpty()) {
                    cols.add(new String[] {parts[0], parts.length > 1 ? parts[parts.length - 1] : parts[0]});
                }
            }
        }
        List<String> paths = new ArrayList<>();
        cols.forEach(c -> paths.add(c[0]));
        List<Hit> hits = expand(entity, paths, filters);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (Hit hit : hits) {
            DynamicObject row = new DynamicObject(rowType);
            row.getValues().clear();
            for (String[] col : cols) {
                row.getValues().put(col[1], hit.value(col[0]));
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !expand(entity, Collections.<String>emptyList(), filters).isEmpty();
    }

    /**
     * algoKey and orderBy are ignored here, so rows come back in store order, unlike the platform,
     * which sorts the data set by orderBy.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return new DataSet() {
            @Override
            public Iterator<Row> iterator() {
                Iterator<DynamicObject> it = rows.iterator();
                return new Iterator<Row>() {
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    public Row next() {
                        return new RowView(it.next());
                    }
                };
            }

            @Override
            public void close() {
            }
        };
    }

    /** The live stored objects that have a row matching the filters. */
    static List<DynamicObject> match(String entity, QFilter[] filters) {
        Set<DynamicObject> out = new LinkedHashSet<>();
        for (Hit hit : expand(entity, Collections.<String>emptyList(), filters)) {
            out.add(hit.obj);
        }
        return new ArrayList<>(out);
    }

    /** Matching (object, entry row) pairs; entry rows are expanded when a path starts with an entry of the objects. */
    private static List<Hit> expand(String entity, List<String> paths, QFilter[] filters) {
        List<DynamicObject> objs = HostStore.all().get(entity);
        List<Hit> hits = new ArrayList<>();
        if (objs == null) {
            return hits;
        }
        List<QFilter> fs = new ArrayList<>();
        List<String> all = new ArrayList<>(paths);
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    fs.add(f);
                    all.addAll(f.getProperties());
                }
            }
        }
        String entry = null;
        for (String path : all) {
            String head = path.split("\\.")[0];
            for (DynamicObject obj : objs) {
                if (obj.getValues().get(head) instanceof DynamicObjectCollection) {
                    entry = head;
                    break;
                }
            }
            if (entry != null) {
                break;
            }
        }
        boolean entryFiltered = false;
        for (QFilter f : fs) {
            for (String path : f.getProperties()) {
                entryFiltered |= entry != null && (path.equals(entry) || path.startsWith(entry + "."));
            }
        }
        for (DynamicObject obj : objs) {
            List<DynamicObject> rows = Collections.singletonList(null);
            if (entry != null && obj.getValues().get(entry) instanceof DynamicObjectCollection
                && !((DynamicObjectCollection) obj.getValues().get(entry)).isEmpty()) {
                rows = (DynamicObjectCollection) obj.getValues().get(entry);
            }
            for (DynamicObject row : rows) {
                if (row == null && entryFiltered) {
                    continue;
                }
                Hit hit = new Hit(obj, entry, row);
                boolean ok = true;
                for (QFilter f : fs) {
                    ok = ok && f.test(hit::value);
                }
                if (ok) {
                    hits.add(hit);
                }
            }
        }
        return hits;
    }

    /** A stored object with one of its entry rows (or null). */
    private static final class Hit {
        final DynamicObject obj;
        final String entry;
        final DynamicObject row;

        Hit(DynamicObject obj, String entry, DynamicObject row) {
            this.obj = obj;
            this.entry = entry;
            this.row = row;
        }

        /** The value at the path; entry paths read the entry row; base data gives its id. */
        Object value(String path) {
            Object v;
            if (entry != null && (path.equals(entry) || path.startsWith(entry + "."))) {
                v = row == null ? null : row.get(path.equals(entry) ? "id" : path.substring(entry.length() + 1));
            } else {
                v = obj.get(path);
            }
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        }
    }

    /** A DataSet row over a query row. */
    private static final class RowView implements Row {
        private final DynamicObject row;

        RowView(DynamicObject row) {
            this.row = row;
        }

        public Object get(String field) {
            return row.get(field);
        }
    }
}
