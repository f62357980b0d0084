// Stand-in for the host program's object-model helpers.
package z9.meta;

import org.hibernate.Hibernate;

public class ObjectModel {
    /** Casts the real object behind a Hibernate proxy. */
    public static <T> T proxySafeCast(Object o, Class<T> clazz) {
        return clazz.cast(Hibernate.unproxy(o));
    }
}
