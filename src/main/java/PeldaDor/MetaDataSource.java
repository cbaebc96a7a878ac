package PeldaDor;

/**
 * A data model that serves the driver's meta tables itself; an execution model over it runs no
 * meta phase.
 */
public interface MetaDataSource extends Session
{
}
