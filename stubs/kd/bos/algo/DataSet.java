// Stand-in for the host platform (kd.bos): a query result set of rows.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    @Override
    void close();
}
