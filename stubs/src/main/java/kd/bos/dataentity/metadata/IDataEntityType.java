package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * Stand-in for the host platform's entity type: a name, a table (its alias) and properties.
 */
public interface IDataEntityType {

    String getName();

    /** The table name of the type. */
    String getAlias();

    DataEntityPropertyCollection getProperties();

    LocaleString getDisplayName();
}
