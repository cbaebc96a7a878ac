/*
 * Gives each driver setting a fixed name as an enum constant; nothing here holds a value or
 * default, or acts on the setting.
 */
package PeldaDor;

/**
 * Names of the driver's settings. Their values are read from the connection and from
 * GlobalSettings.
 */
public enum ConfigOption {
    /**
     * The constants run in character-code order, capitals before lower case, as AllowUpdateView
     * before AllowUpdatesWithoutKey; values() and ordinal() follow this order, so a constant added
     * in the middle shifts the ordinal of each one after it.
     */
    AllowMultipleSchemas, AllowQueryPassThroughForSP, AllowScalarFunctions, AllowUpdateKeys, AllowUpdateView,
    AllowUpdatesWithoutKey, BatchOperationMode, CacheMetadataTables, CheckCacheUseParentId,
    CreateSchemaProcedures, Dialect, EnableEFAdvancedQuery, ExpandAsteriskColumn, ExpandCatalogSchemas,
    FixedPageSize, FlexibleSchema, IdentifierCloseQuote, IdentifierOpenQuote, IdentifierPattern,
    IgnoreIntervalsOnInitialReplicate, InsertOptimizationBehavior, KeyProperties, MergeAlways,
    /**
     * ConfigOption.valueOf needs the exact spelling: "ParseSql" gives ParseSql, but "PARSESQL"
     * throws IllegalArgumentException.
     */
    NormalizationOptions, NumericFunctions, OptimizationEtc, PageSizeValueSource, ParseSql,
    PreferredCacheOptions, PreserveAsteriskProjection, ProjectionInclusionRuleManager, PseudoColumns,
    RebuildExecIntoCall, RebuildSPIntoCall, ReplicationMaxDateQuery, ReplicationMaxFunction,
    ReplicationMinDateQuery, ReplicationMinFunction, ReplicationSkipTables, ReplicationStartDate,
    ReplicationTimeCheckColumns, SchemaProperty, SortTables, SourceResolvesAliases, StatementFactory,
    StringFunctions, SupportInsertWithoutCreateTable, SupportMetaQueryFilter, SupportTransaction,
    SupportsMultipleCatalogs, SupportsMultipleSchemas, TableCapabilityErrorCustomizer,
    TimeDateFunctions, UpdateOptimizationBehavior, UseStoredProcedureIdentifiers,
    ValidateInsertColumns, ValidateUpdateColumns
}
