/*
 * Sink for an object's named fields. Each write takes a FieldDescriptor and returns an
 * ObjectContext, so writes can be chained.
 */
package encoding;

import java.io.IOException;

public interface ObjectContext {
    ObjectContext writeBoolean(FieldDescriptor field, boolean booleanValue) throws IOException;
    ObjectContext writeLong(FieldDescriptor field, long longValue) throws IOException;
    ObjectContext writeInt(FieldDescriptor field, int intValue) throws IOException;
    ObjectContext writeObject(FieldDescriptor field, Object objectValue) throws IOException;
}
