// Stand-in for the host program's notice of one committed database change.
package z9.db;

public class DbChange {
    public final DbChangeOp op;
    public final Class<?> clazz;
    public final Integer unid;

    public DbChange(DbChangeOp op, Class<?> clazz, Integer unid) {
        this.op = op;
        this.clazz = clazz;
        this.unid = unid;
    }

    @Override
    public String toString() {
        return "DbChange(" + op + " " + clazz.getSimpleName() + " unid=" + unid + ")";
    }
}
